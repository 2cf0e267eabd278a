package com.almworks.tracklink.toolwindow.actions;

/**
 * A public class with no members, no declared superclass and no behaviour.
 */
public class PrintStackTraceAction {
}
