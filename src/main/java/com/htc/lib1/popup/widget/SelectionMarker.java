/*
 * Declares an empty public marker interface with no methods.
 */
package com.htc.lib1.popup.widget;

public interface SelectionMarker {
}
