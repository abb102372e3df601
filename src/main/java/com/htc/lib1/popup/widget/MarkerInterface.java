/*
 * Declares an empty package-private marker interface with no methods.
 */
package com.htc.lib1.popup.widget;

interface MarkerInterface {
}
