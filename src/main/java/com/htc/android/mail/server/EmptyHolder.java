/*
 * Declares a package-private class with no members and no behavior.
 */
package com.htc.android.mail.server;

class EmptyHolder {
}
