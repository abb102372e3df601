/*
 * Holds the results of processing a batch of mail: an unread count plus four public lists
 * (new-mail attachments, added server ids, mails to update, mails to delete) that callers fill
 * directly.
 */
package com.htc.android.mail.eassvc.core;

import com.htc.android.mail.eassvc.common.EASEMail;

import java.util.ArrayList;

class EASMailProcessing
{
    public int unreadMailCound;
    public ArrayList<EASEMail.AttachInfo> newMailAttachList;
    public ArrayList<String> addSvrIdList;
    public ArrayList<EASEMail> updObjList;
    public ArrayList<EASEMail> delObjList;

    /**
     * Starts with a zero count and empty, non-null lists, so callers can add to them without null
     * checks.
     */
    public EASMailProcessing()
    {
        this.unreadMailCound = 0;
        this.newMailAttachList = new ArrayList<EASEMail.AttachInfo>();
        this.addSvrIdList = new ArrayList<String>();
        this.updObjList = new ArrayList<EASEMail>();
        this.delObjList = new ArrayList<EASEMail>();
    }

}
