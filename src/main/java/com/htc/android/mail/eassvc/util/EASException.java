/*
 * Checked exception with an optional detail message and no added behavior.
 */
package com.htc.android.mail.eassvc.util;

public class EASException extends Exception {

    public EASException() {
        super();
    }

    public EASException(String dataError) {
        super(dataError);
    }
}
