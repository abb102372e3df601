/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.htc.android.mail.easdp;

class DirectpushPlaceholder {
}
