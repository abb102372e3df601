/*
 * Empty package-private class with no members.
 */
package com.htc.android.mail.eassvc.core;

class UnusedStub {}
