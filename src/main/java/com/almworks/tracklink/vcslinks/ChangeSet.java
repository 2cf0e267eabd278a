/*
 * Holds, in final fields, one repository version together with the module content root and VCS it
 * was read from, so that versions gathered from several roots can travel in one list and still be
 * traced back to their origin.
 */
package com.almworks.tracklink.vcslinks;

import com.intellij.openapi.vcs.AbstractVcs;
import com.intellij.openapi.vcs.versionBrowser.RepositoryVersion;
import com.intellij.openapi.vfs.VirtualFile;

public class ChangeSet {
    private final VirtualFile myContentRoot;
    private final RepositoryVersion myVcsChangeSet;
    private final AbstractVcs myVcs;

    public ChangeSet(VirtualFile contentRoot, AbstractVcs vcs, RepositoryVersion vcsChangeSet) {
        myContentRoot = contentRoot;
        myVcs = vcs;
        myVcsChangeSet = vcsChangeSet;
    }

    public VirtualFile getContentRoot() {
        return myContentRoot;
    }

    public AbstractVcs getVcs() {
        return myVcs;
    }

    public RepositoryVersion getVcsChangeSet() {
        return myVcsChangeSet;
    }
}
