/*
 * Collects a parenthesised list of parsed values as strings and exposes them joined with commas
 * through getText.
 */
package com.htc.android.mail.imap.response;

import android.content.Context;

import java.io.IOException;
import java.io.PushbackInputStream;
import java.util.ArrayList;

public class ImapStringList extends ImapValue {
    
    private ArrayList<String> values;

    public void setValues(ArrayList<String> aList) {
        values = aList;
    }
    
    public ImapStringList() {
        super();
        // Sets a fixed flag bit so this value can be recognised with hasFlag.
        addFlags(16384);
    }

    @Override
    public String getText() {
        // Null when there are no values; otherwise the values are joined with commas and no
        // spaces, so a, b, c becomes "a,b,c".
        if(values == null || values.size() <= 0) {
            return null;
        }
        
        StringBuilder builder = new StringBuilder();
        
        builder.append(values.get(0));
        
        for(int icnt = 1, size = values.size(); icnt < size; icnt ++) {
            builder.append(",").append(values.get(icnt));
        }
        
        return builder.toString();
    }

    /**
     * Reads until ']' or the end of the stream, and characters outside parentheses are skipped.
     * Inside each parenthesised group, the first character of every value is pushed back and the
     * value is parsed with parseBody. Only each value's text is kept. Every parsed value stays
     * open until parsing ends, and the finally block closes them all, even when an IOException is
     * thrown. Several groups append to the same list.
     */
    public static ImapStringList parse(Context context, PushbackInputStream in) throws IOException {
        ImapStringList list = new ImapStringList();

        ArrayList<String> valueList = new ArrayList<String>();
        ArrayList<ImapValue> delayReleaseList = null;
        
        try {
        int result;
        while ((result = in.read()) != -1) {
            if(result == ']') {
                break;
            }

            if (result == '(') {
                while ((result = in.read()) != -1) {
                    if (result == ')') {
                        break;
                    }

                    in.unread(result);
                    
                    if(delayReleaseList == null) {
                        delayReleaseList = new ArrayList<ImapValue>();
                    }

                    ImapValue value = ImapResponseParser.parseBody(context, in);
                    if (value != null) {
                        valueList.add(value.getText());
                        delayReleaseList.add(value);
                    }
                }
            }
        }
        
        } finally {
            if(delayReleaseList != null) {
                ArrayList<ImapValue> releaseList = delayReleaseList;
                for(ImapValue value: releaseList) {
                   value.close(); 
                }
            }
        }
        
        list.setValues(valueList);
        
        return list;
    }
}
