/*
 * Declares a class with no members or behaviour of its own.
 */
package com.htc.android.mail.read;

class EmptyHolder {
}
