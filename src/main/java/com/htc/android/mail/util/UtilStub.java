/*
 * Declares an empty package-private class with no members.
 */
package com.htc.android.mail.util;

class UtilStub {
}
