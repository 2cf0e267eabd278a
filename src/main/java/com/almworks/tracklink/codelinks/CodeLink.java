/*
 * Value object pairing a code fragment with the URL it links to, equal to another only when both
 * strings match, with a lazily cached hash.
 */
package com.almworks.tracklink.codelinks;

import com.intellij.openapi.util.Comparing;

import org.jetbrains.annotations.NotNull;

public class CodeLink {
	private final String myCodeFragment;
	private final String myUrl;
	/**
	 * Cached hash where 0 means not computed yet; a pair whose real hash is 0 is simply recomputed
	 * on each call, giving the same value.
	 */
	private int myHash;

	public CodeLink(@NotNull String codeFragment, @NotNull String url) {
		myHash = 0;
		myCodeFragment = codeFragment;
		myUrl = url;
	}


	public String getCodeFragment() {
		return myCodeFragment;
	}

	public String getUrl() {
		return myUrl;
	}

	public int hashCode() {
		int h = myHash;
		if (h == 0) {
			h = Comparing.hashcode(myCodeFragment) + 37 * Comparing.hashcode(myUrl);
			myHash = h;
		}
		return h;
	}

	public String toString() {
		return "CodeLink: [" + myCodeFragment + "] -> [" + myUrl + "]";
	}

	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj instanceof CodeLink) {
			// Differing hashes rule out equality cheaply before the two string comparisons run.
			if (hashCode() != obj.hashCode())
				return false;
			CodeLink otherLink = (CodeLink) obj;
			return Comparing.strEqual(otherLink.myUrl, myUrl) && Comparing.strEqual(otherLink.myCodeFragment, myCodeFragment);
		}
		return false;
	}
}
