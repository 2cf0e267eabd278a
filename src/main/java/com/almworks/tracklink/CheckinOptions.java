/*
 * Holds four commit-message settings, stores them as attributes of one child element, and runs
 * registered listeners whenever a setter is called. readExternal reads that child and falls back
 * to each setting's default when the child or an attribute is missing. Loading does not run any
 * listener. A listener stays registered until the lifespan it was added with is detached.
 */
package com.almworks.tracklink;

import com.almworks.dup.util.Detach;
import com.almworks.dup.util.DetachComposite;

import java.util.ArrayList;
import java.util.List;

import org.jdom.Element;

public class CheckinOptions {
    private static final int DEFAULT_COLUMNS = 80;
    private static final String CHECKIN_OPTIONS_ELEMENT = "checkinOptions";
    private static final String ALLOW_MULTILINE = "allowMultiline";
    private static final String REPLACE_USER_COMMENT = "replaceUserComment";
    private static final String INCLUDE_SUMMARY = "includeSummary";
    private static final String MAXIMUM_COLUMNS = "maximumColumns";

    private final List<Runnable> myListeners = new ArrayList<Runnable>();

    private boolean myAllowMultiline = false;
    private boolean myReplaceUserComment = false;
    private boolean myIncludeSummary = true;
    private int myMaximumColumns = DEFAULT_COLUMNS;

    public void readExternal(Element element) {
        Element options = element.getChild(CHECKIN_OPTIONS_ELEMENT);
        // If there is no such child, options is null and every setting gets its default.
        myAllowMultiline = getBoolean(options, ALLOW_MULTILINE, false);
        myReplaceUserComment = getBoolean(options, REPLACE_USER_COMMENT, false);
        myIncludeSummary = getBoolean(options, INCLUDE_SUMMARY, true);
        myMaximumColumns = getInt(options, MAXIMUM_COLUMNS, DEFAULT_COLUMNS);
    }

    private boolean getBoolean(Element options, String attribute, boolean defaultValue) {
        String value = options == null ? null : options.getAttributeValue(attribute);
        // Boolean.valueOf gives false for any text other than "true" in any letter case, so a
        // stored "yes" reads as false rather than as the default.
        return value != null ? Boolean.valueOf(value).booleanValue() : defaultValue;
    }

    private int getInt(Element options, String attribute, int defaultValue) {
        String value = options == null ? null : options.getAttributeValue(attribute);
        if (value != null)
            try {
                // The value read here is not clamped the way the setter clamps it, so a stored
                // "12000" stays 12000.
                return Integer.valueOf(value);
            } catch (NumberFormatException ex) {
                return defaultValue;
            }
        else
            return defaultValue;
    }

    public void writeExternal(Element element) {
        Element e = new Element(CHECKIN_OPTIONS_ELEMENT);
        e.setAttribute(ALLOW_MULTILINE, String.valueOf(myAllowMultiline));
        e.setAttribute(REPLACE_USER_COMMENT, String.valueOf(myReplaceUserComment));
        e.setAttribute(INCLUDE_SUMMARY, String.valueOf(myIncludeSummary));
        e.setAttribute(MAXIMUM_COLUMNS, String.valueOf(myMaximumColumns));
        // This adds a new child on every call, so writing twice to the same element leaves two
        // children, and readExternal's getChild then reads the first one.
        element.addContent(e);
    }

    public boolean isAllowMultiline() {
        return myAllowMultiline;
    }

    public void setAllowMultiline(boolean allowMultiline) {
        myAllowMultiline = allowMultiline;
        fireChanged();
    }

    public boolean isIncludeSummary() {
        return myIncludeSummary;
    }

    public void setIncludeSummary(boolean includeSummary) {
        myIncludeSummary = includeSummary;
        fireChanged();
    }

    public int getMaximumColumns() {
        return myMaximumColumns;
    }

    public void setMaximumColumns(int maximumColumns) {
        // Clamps to 0..9999, so -5 becomes 0 and 12000 becomes 9999; listeners run even when the
        // value is unchanged.
        myMaximumColumns = Math.max(0, Math.min(9999, maximumColumns));
        fireChanged();
    }

    public boolean isReplaceUserComment() {
        return myReplaceUserComment;
    }

    public void setReplaceUserComment(boolean replaceUserComment) {
        myReplaceUserComment = replaceUserComment;
        fireChanged();
    }

    public void addChangeListener(DetachComposite lifespan, final Runnable listener) {
        myListeners.add(listener);
        // The Detach removes this exact listener, so adding one runnable twice needs two detaches.
        lifespan.add(new Detach() {
            protected void doDetach() {
                myListeners.remove(listener);
            }
        });
    }

    protected void fireChanged() {
        // Loops over a copy, so a listener that removes itself or another listener while running
        // does not upset the loop.
        Object[] objects = myListeners.toArray();
        for (Object obj : objects)
            ((Runnable)obj).run();
    }
}
