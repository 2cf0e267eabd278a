/*
 * Pairs a search regex, inherited from IndexPattern, with a replacement pattern that turns matched
 * text into a URL. getVisualID goes the other way: it asks PatternInversion to swap the two
 * patterns, compiles the result and rewrites a URL back into its visible id, keeping the inverted
 * pattern and replacement in transient fields. Both setters clear myInverseDone so those fields
 * are rebuilt from the new patterns. Equality and hashing use the pattern string and replacement
 * together.
 */
package com.almworks.tracklink.codelinks;

import com.almworks.tracklink.util.Utils;
import com.almworks.util.Log;
import com.almworks.util.PatternInversion;
import com.intellij.openapi.util.Comparing;
import com.intellij.psi.search.IndexPattern;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;

public class CodeLinkType extends IndexPattern {
	private String myReplacePattern;
	/**
	 * Inversion state derived from the two patterns; transient, so serializers honouring the
	 * modifier skip it, and getVisualID rebuilds it on demand.
	 */
	private transient boolean myInverseDone;
	private transient Pattern myInversePattern;
	private transient String myInverseReplacement;

	public CodeLinkType() {
		this("", "");
	}

	public CodeLinkType(@NotNull String searchPattern, @NotNull String replacePattern) {
		super(searchPattern, true);
		myInverseDone = false;
		myInversePattern = null;
		myInverseReplacement = null;
		setReplacePattern(replacePattern);
	}

	@NotNull
	public String getReplacePattern() {
		return myReplacePattern;
	}

	public void setReplacePattern(String replacePattern) {
		// Null trips the assertion when assertions are on and becomes an empty string when they
		// are off.
		assert replacePattern != null;
		if (replacePattern == null)
			replacePattern = "";
		myReplacePattern = replacePattern;
		myInverseDone = false;
	}

	public void setPatternString(String patternString) {
		super.setPatternString(patternString);
		myInverseDone = false;
	}

	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!(obj instanceof CodeLinkType))
			return false;
		CodeLinkType type = (CodeLinkType) obj;
		return Utils.equals(type.getPatternString(), getPatternString()) && Utils.equals(type.getReplacePattern(),
			getReplacePattern());
	}

	public int hashCode() {
		int result = 29 * super.hashCode() + Comparing.hashcode(getPatternString());
		result = 29 * result + Comparing.hashcode(myReplacePattern);
		return result;
	}

	public String toString() {
		return "CodeLinkType{pattern=[" + getPatternString() + "], url=[" + myReplacePattern + "]}";
	}

	/**
	 * Synchronized because it rewrites and reads the shared inversion fields; a failed inversion
	 * or an uncompilable inverted pattern leaves both fields null, and then every URL yields null.
	 */
	public synchronized String getVisualID(String url) {
		if (!myInverseDone)
			try {
				myInversePattern = null;
				myInverseReplacement = null;
				PatternInversion inversion = new PatternInversion(getPatternString(), getReplacePattern());
				inversion.invert();
				try {
					myInversePattern = Pattern.compile(inversion.getInvertedPattern());
					myInverseReplacement = inversion.getInvertedReplacement();
				} catch (Exception e) {
					Log.warn("bad result of pattern inversion (" + inversion.getInvertedPattern() + ")");
				}
			} catch (PatternInversion.InversionImpossibleException e) {
			}
		if (myInversePattern != null && myInverseReplacement != null) {
			Matcher matcher = myInversePattern.matcher(url);
			// The whole URL must match the inverted pattern; a URL that merely contains a match
			// yields null.
			if (matcher.matches())
				return matcher.replaceAll(myInverseReplacement);
			return null;
		} else {
			return null;
		}
	}
}
