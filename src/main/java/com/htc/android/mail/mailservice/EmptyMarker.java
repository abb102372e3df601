/*
 * Declares an empty package-private class that holds no fields or methods.
 */
package com.htc.android.mail.mailservice;

class EmptyMarker {};
