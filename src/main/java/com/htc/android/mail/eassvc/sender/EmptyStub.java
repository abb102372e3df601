/*
 * Declares a package-private class with no fields or methods.
 */
package com.htc.android.mail.eassvc.sender;

class EmptyStub {
}
