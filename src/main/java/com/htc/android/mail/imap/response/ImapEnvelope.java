/*
 * Holds the ENVELOPE of a message/rfc822 part as ten string fields, read in protocol order: date,
 * subject, from, sender, reply-to, to, cc, bcc, in-reply-to and message-id. Only the subject has a
 * getter; ImapLeafPart uses it to name an attached message.
 */
package com.htc.android.mail.imap.response;

import java.io.IOException;
import java.io.PushbackInputStream;

/**
 * Not all fields are used here.
 *
 */
public class ImapEnvelope {
    private String date;
    private String subject;
    private String from;
    private String sender;
    private String replyTo;
    private String to;
    private String cc;
    private String bcc;
    private String inReplyTo;
    private String messageId;

    public void setDate(String date) {
        this.date = date;
    }
    
    public String getSubject() {
        return subject;
    }
    
    public void setSubject(String subject) {
        this.subject = subject;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public void setSender(String sender) {
        this.sender = sender;
    }

    public void setReplyTo(String replyTo) {
        this.replyTo = replyTo;
    }

    public void setTo(String to) {
        this.to = to;
    }

    public void setCc(String cc) {
        this.cc = cc;
    }

    public void setBcc(String bcc) {
        this.bcc = bcc;
    }

    public void setInReplyTo(String inReplyTo) {
        this.inReplyTo = inReplyTo;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }
    
    /**
     * Like ImapDisposition.parse, this pushes the parenthesis back and reads it again inside the
     * loop. The '(' branch then reads the ten fields, followed by readNested for any extension
     * data. The reads must stay in this order, since each value is stored by position. The
     * envelope object exists as soon as a parenthesis is seen, so a stream that ends early returns
     * it with later fields still null. A NIL envelope is consumed and yields null.
     */
    public static ImapEnvelope parse(PushbackInputStream in) throws IOException {
        int result;
        ImapEnvelope envelope = null;
        
        ImapResponseParser.skipSpaces(in);

        if ((result = in.read()) == '(') {
            in.unread(result);
            
            envelope = new ImapEnvelope();

            while ((result = in.read()) != -1) {
                if (result == ')') {
                    break;
                } else if(result == '('){
                    String value = ImapResponseParser.readNString(in);
                    envelope.setDate(value);
                    
                    value = ImapResponseParser.readNString(in);
                    envelope.setSubject(value);

                    value = ImapResponseParser.readNString(in);
                    envelope.setFrom(value);
                    
                    value = ImapResponseParser.readNString(in);
                    envelope.setSender(value);
                    
                    value = ImapResponseParser.readNString(in);
                    envelope.setReplyTo(value);
                    
                    value = ImapResponseParser.readNString(in);
                    envelope.setTo(value);
                    
                    value = ImapResponseParser.readNString(in);
                    envelope.setCc(value);
                    
                    value = ImapResponseParser.readNString(in);
                    envelope.setBcc(value);
                    
                    value = ImapResponseParser.readNString(in);
                    envelope.setInReplyTo(value);
                    
                    value = ImapResponseParser.readNString(in);
                    envelope.setMessageId(value);
                    
                    // extensions
                    ImapResponseParser.readNested(in);
                }
            }
        } else {
            // NIL or error response
            in.unread(result);
            ImapResponseParser.readNString(in);
        }

        return envelope;
    }
}
