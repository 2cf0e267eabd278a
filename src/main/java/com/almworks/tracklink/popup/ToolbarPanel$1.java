package com.almworks.tracklink.popup;

/**
 * Declares no fields or methods.
 */
class ToolbarPanel$1 {
}
