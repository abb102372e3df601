/*
 * Declares an empty class with no fields, constructors or methods.
 */
package com.htc.android.mail;

class EmptyPlaceholder {
}
