package com.htc.android.mail;

/** The older code's name of {@link Logger}: ll.d/e/i/w are Logger's methods. */
public class ll extends Logger {
}
