package com.almworks.tracklink.filemonitoring;

import com.intellij.psi.PsiTreeChangeAdapter;
import com.intellij.psi.PsiTreeChangeEvent;

/**
 * Runs itself after each change of the PSI tree; the "before" events are ignored.
 */
public abstract class PsiTreeChangeChecker extends PsiTreeChangeAdapter implements Runnable {
	public void childAdded(PsiTreeChangeEvent event) {
		run();
	}

	public void childRemoved(PsiTreeChangeEvent event) {
		run();
	}

	public void childReplaced(PsiTreeChangeEvent event) {
		run();
	}

	public void childMoved(PsiTreeChangeEvent event) {
		run();
	}

	public void childrenChanged(PsiTreeChangeEvent event) {
		run();
	}
}
