/*
 * Parses a body disposition such as ("attachment" ("filename" "a.pdf")) into a lower-case type and
 * its parameters; NIL yields null.
 */
package com.htc.android.mail.imap.response;

import android.content.Context;

import com.htc.android.mail.DebugFlags;
import com.htc.android.mail.Logger;

import java.io.IOException;
import java.io.PushbackInputStream;

public class ImapDisposition {

    private String type = null;
    private ImapParams params = null;

    /**
     * type must be non-null, since it is lower-cased here.
     */
    public ImapDisposition(String type) {
        super();
        this.type = type.toLowerCase();
    }

    public void setParams(ImapParams params) {
        this.params = params;
    }

    public String getParam(String key) {
        return (params == null) ? null : params.getValue(key);
    }

    /**
     * The opening parenthesis is pushed back and read again by the loop, which then takes the '('
     * branch. That branch reads the type, the parameter list and any remaining nested data, and
     * the next ')' ends the loop. Parameters read without a type are only logged and then dropped.
     * NIL or any other token is consumed as an nstring, and the result is null.
     */
    public static ImapDisposition parse(Context context, PushbackInputStream in) throws IOException {

        int result;
        ImapDisposition disposition = null;

        ImapResponseParser.skipSpaces(in);

        if ((result = in.read()) == '(') {
            in.unread(result);

            while ((result = in.read()) != -1) {

                if (result == ')') {
                    break;
                } else if (result == '(') {

                    String type = ImapResponseParser.readNString(in);

                    if (type != null) {
                        disposition = new ImapDisposition(type);
                    }

                    ImapParams params = ImapParams.parse(context, in);

                    if (params != null) {
                        if (disposition != null) {
                            disposition.setParams(params);
                        } else if (DebugFlags.debugLog) {
                            Logger.debug("ImapDisposition", "parse>> disposition is null ");
                        }
                    }
                    ImapResponseParser.readNested(in);
                }
            }

        } else {
            // NIL or error response
            in.unread(result);
            ImapResponseParser.readNString(in);
        }

        return disposition;
    }
}
