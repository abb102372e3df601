/*
 * Package-private class with only a package-private no-argument constructor.
 */
package com.htc.lib1.d.a;

class ContactsBase {

    ContactsBase() {
    }

}
