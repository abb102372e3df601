/*
 * Declares a single getter for an integer right margin.
 */
package com.htc.lib1.popup.widget;

public interface RightMarginProvider {
    int getRightMargin();
}
