/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.htc.lib1.popup.widget;

class EmptyPlaceholder {
}
