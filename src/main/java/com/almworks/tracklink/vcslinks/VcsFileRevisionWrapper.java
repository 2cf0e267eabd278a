/*
 * Wraps a VCS file revision so that its content is loaded at most once, however many times
 * loadContent or getContent is called, and ties it to the working file and project it was read
 * for. Every other piece of revision data is read straight from the wrapped revision.
 */
package com.almworks.tracklink.vcslinks;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vcs.VcsException;
import com.intellij.openapi.vcs.history.VcsFileRevision;
import com.intellij.openapi.vcs.history.VcsRevisionNumber;
import com.intellij.openapi.vfs.VirtualFile;

import java.io.IOException;
import java.util.Date;

public class VcsFileRevisionWrapper implements VcsFileRevision {
    private final VirtualFile myFile;
    private Project myProject;
    private final VcsFileRevision myRevision;
    /**
     * Set only after a load succeeds, so a failed load is tried again on the next call.
     */
    private boolean isContentLoaded = false;

    public VcsFileRevisionWrapper(VirtualFile file, Project project, VcsFileRevision revision) {
        myFile = file;
        myProject = project;
        myRevision = revision;
    }

    /**
     * Synchronized, so two threads cannot both load the same revision.
     */
    private synchronized void checkLoading() throws VcsException {
        if (!isContentLoaded) {
            myRevision.loadContent();
            isContentLoaded = true;
        }
    }


    public VcsRevisionNumber getRevisionNumber() {
        return myRevision.getRevisionNumber();
    }

    public String getBranchName() {
        return myRevision.getBranchName();
    }

    public Date getRevisionDate() {
        return myRevision.getRevisionDate();
    }

    public String getAuthor() {
        return myRevision.getAuthor();
    }

    public String getCommitMessage() {
        return myRevision.getCommitMessage();
    }

    public void loadContent() throws VcsException {
        checkLoading();
    }

    /**
     * A VcsException from loading becomes an IOException with a fixed message, and the original
     * exception is not attached.
     */
    public byte[] getContent() throws IOException {
        try {
            checkLoading();
        } catch (VcsException e) {
            throw new IOException("Content loading failed");
        }
        return myRevision.getContent();
    }

    public VirtualFile getFile() {
        return myFile;
    }

    public Project getProject() {
        return myProject;
    }

    public String toString() {
        return String.valueOf(myRevision);
    }
}
