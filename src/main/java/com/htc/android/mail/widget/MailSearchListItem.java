/*
 * Renders one row of mail search results. bindCursor reads the current cursor row and fills a
 * two-line text item with the subject and either the sender or the combined To and Cc recipients.
 * When a search query is set, it highlights the first case-insensitive match of the query in each
 * line. It also sets the date, flag, attachment, priority and meeting-request stamps. Column
 * indices are cached in fields, and the account object is kept between binds. The indices are
 * loaded on the first bind and loaded again after setShowSender switches mode. setSearchQuery and
 * setSwapped only take effect at the next bindCursor.
 */
package com.htc.android.mail.widget;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.widget.TextView;

import com.htc.android.mail.Account;
import com.htc.android.mail.AccountPool;
import com.htc.android.mail.DateFormatter;
import com.htc.android.mail.MailUtils;
import com.htc.android.mail.R;
import com.htc.android.mail.SearchFilterAdapter;
import com.htc.android.mail.provider.MailProviderColumns;
import com.htc.android.mail.util.BatchMoveTask;
import com.htc.android.mail.util.ItemSelection;
import com.htc.android.mail.util.ListItemUtil;
import com.htc.lib1.popup.widget.HtcListItem;
import com.htc.lib1.popup.widget.HtcListItem2LineText;
import com.htc.lib1.popup.widget.HtcListItem7Badges1LineBottomStamp;

public class MailSearchListItem extends HtcListItem {

    private HtcListItem2LineText textItem;
    private HtcListItem7Badges1LineBottomStamp stampItem;

    private TextView primaryText;
    private TextView secondaryText;
    private Context context;
    private String swapType = "MailListItemBig";

    /**
     * Recomputed from the cursor on every bind. These fields only carry values between steps of a
     * single bindCursor call.
     */
    private int flagState;
    private int priorityState;
    private int indicatorState = 0;

    /**
     * The value 0 selects the bold, account-coloured styling. Any other value selects the plain
     * styling.
     */
    private int readFlag = 0;
    /**
     * Set to true only by setSearchQuery. Nothing in this class sets it back to false.
     */
    private boolean searchEnabled = false;
    private boolean showSender = true;
    private boolean subjectMatched = false;
    private boolean senderMatched = false;
    private boolean swapLines = false;
    /**
     * A filter mask tested through SearchFilterAdapter. The value 0 turns off all highlighting,
     * even when searchEnabled is true.
     */
    private int searchAccountType = 0;
    public long messageId;
    /**
     * Stored in lower case, so indexOf against the lowercased subject or sender gives a
     * case-insensitive match.
     */
    private String query;
    private String subject;
    private String senderText;
    /**
     * Rebuilt only when a match is found. Older spans may remain, but they are only shown when the
     * matching flag was set in the same bind.
     */
    private SpannableString subjectSpan;
    private SpannableString senderSpan;

    /**
     * Cached between binds and fetched again from AccountPool only when the row's account id
     * differs from the cached one.
     */
    private Account account;
    private long accountId;
    private int textColor;
    /**
     * The value -1 means "not loaded". bindCursor checks it to decide whether to call
     * loadColumnIndices.
     */
    private int idColumn;
    private int readColumn;
    private int internalDateColumn;
    private int incAttachmentColumn;
    private int subjectColumn;
    private int subjTypeColumn;
    /**
     * Filled only by the recipients branch of loadColumnIndices. It stays -1 in sender mode.
     */
    private int toColumn;
    private int toStringColumn;
    private int ccColumn;
    private int ccStringColumn;
    private int senderColumn;
    private int importanceColumn;
    private int messageClassColumn;
    private int flagsColumn;
    private int mailActColumn;
    private int downloadSizeColumn;
    private int messageSizeColumn;
    private int mailboxIdColumn;
    private int accountColumn;
    private int groupColumn;
    private int previewColumn;

    /**
     * Every column index starts at -1, so the first bindCursor always loads the indices that match
     * showSender.
     */
    public MailSearchListItem(Context context, boolean showSender) {
        super(context);
        this.context = context;
        account = null;
        textColor = -1;
        idColumn = -1;
        readColumn = -1;
        internalDateColumn = -1;
        incAttachmentColumn = -1;
        subjectColumn = -1;
        subjTypeColumn = -1;
        toColumn = -1;
        toStringColumn = -1;
        ccColumn = -1;
        ccStringColumn = -1;
        senderColumn = -1;
        importanceColumn = -1;
        messageClassColumn = -1;
        flagsColumn = -1;
        mailActColumn = -1;
        downloadSizeColumn = -1;
        messageSizeColumn = -1;
        mailboxIdColumn = -1;
        accountColumn = -1;
        groupColumn = -1;
        previewColumn = -1;
        LayoutInflater.from(context).inflate(R.layout.common_mail_list_search_item, this);
        initViews();
    }

    // set flag here; a change of mode makes the next bind reload the column indices
    public void setShowSender(boolean flag){
        // Clearing idColumn makes the next bind load the other column set. Without this, a row
        // would keep reading the columns of its previous mode.
        if (showSender != flag)
            idColumn = -1;
        showSender = flag;
    }

    /**
     * Slot numbers set here are the same ones bindCursor updates. Per the drawables and the bind
     * comments, slot 0 is the meeting request, slot 1 is high priority, slot 2 is low priority and
     * slot 3 is the attachment.
     */
    private void initViews() {

        textItem = (HtcListItem2LineText) findViewById(R.id.text);
        stampItem = (HtcListItem7Badges1LineBottomStamp) findViewById(R.id.stamp);
        primaryText = textItem.getPrimaryTextView();
        secondaryText = textItem.getSecondaryTextView();

        primaryText
                .setEllipsize(android.text.TextUtils.TruncateAt.END);
        secondaryText
                .setEllipsize(android.text.TextUtils.TruncateAt.END);

        //set stamp
        stampItem.a(0,
                R.drawable.icon_indicator_mail_calendar_s);
        stampItem.a(1,
                R.drawable.icon_indicator_highpriority_s);
        stampItem.a(2,
                R.drawable.icon_indicator_lowpriority_s);
        stampItem.a(3,
                R.drawable.icon_indicator_mail_attachment_s);
        stampItem.a(6, true);
        stampItem.setFlagButtonClickable(false);

    }

    /**
     * The indices come from constants in MailProviderColumns, not from the cursor's own column
     * lookup. The sender set has no To or Cc columns, and the recipients set has no sender column.
     */
    private void loadColumnIndices(Cursor cursor)
    {
        if (showSender){
            idColumn = MailProviderColumns.idIndex;
            senderColumn = MailProviderColumns.senderIndex;
            subjectColumn = MailProviderColumns.subjectIndex;
            internalDateColumn = MailProviderColumns.internalDateIndex;
            flagsColumn = MailProviderColumns.flagsIndex;
            readColumn = MailProviderColumns.readIndex;
            downloadSizeColumn = MailProviderColumns.downloadTotalSizeIndex;
            messageSizeColumn = MailProviderColumns.messageSizeIndex;
            incAttachmentColumn = MailProviderColumns.incAttachmentIndex;
            mailActColumn =  MailProviderColumns.mailActIndex;
            subjTypeColumn = MailProviderColumns.subjTypeIndex;
            importanceColumn = MailProviderColumns.importanceIndex;
            messageClassColumn = MailProviderColumns.messageClassIntIndex;
            accountColumn = MailProviderColumns.accountIndex;
            mailboxIdColumn = MailProviderColumns.mailboxIdIndex;
            groupColumn = MailProviderColumns.groupIndex;
            previewColumn = MailProviderColumns.previewIndex;
        }else{
            idColumn = MailProviderColumns.recipientsIdIndex;
            subjectColumn = MailProviderColumns.recipientsSubjectIndex;
            internalDateColumn = MailProviderColumns.recipientsInternalDateIndex;
            flagsColumn = MailProviderColumns.recipientsFlagsIndex;
            readColumn = MailProviderColumns.recipientsReadIndex;
            downloadSizeColumn = MailProviderColumns.recipientsDownloadTotalSizeIndex;
            messageSizeColumn = MailProviderColumns.recipientsMessageSizeIndex;
            incAttachmentColumn = MailProviderColumns.recipientsIncAttachmentIndex;
            mailActColumn =  MailProviderColumns.recipientsMailActIndex;
            subjTypeColumn = MailProviderColumns.recipientsSubjTypeIndex;
            importanceColumn = MailProviderColumns.recipientsImportanceIndex;
            messageClassColumn = MailProviderColumns.recipientsMessageClassIntIndex;
            accountColumn = MailProviderColumns.recipientsAccountIndex;
            mailboxIdColumn = MailProviderColumns.recipientsMailboxIdIndex;
            toColumn = MailProviderColumns.recipientsToIndex;
            toStringColumn = MailProviderColumns.recipientsToStringIndex;
            ccColumn = MailProviderColumns.recipientsCcIndex;
            ccStringColumn = MailProviderColumns.recipientsCcStringIndex;
            groupColumn = MailProviderColumns.recipientsGroupIndex;
            previewColumn = MailProviderColumns.recipientsPreviewIndex;
        }
    }

    /**
     * The cursor must already be positioned on the row to show. The steps are account, read state,
     * subject with highlight, date, sender or recipients with highlight, line order, then the
     * stamps.
     */
    public final void bindCursor(Cursor cursor, int position,
                                 BatchMoveTask moveTask, ItemSelection selectionStatus) {

        // Guards against the child views not having been looked up yet before they are used below.
        if (primaryText == null) {
            initViews();
        }

        // The toColumn test catches recipients mode when the indices were loaded with the sender
        // set, which leaves toColumn at -1.
        if (idColumn == -1 || (toColumn == -1 && showSender==false))
            loadColumnIndices(cursor);

        accountId = cursor.getLong(accountColumn);
        if (account == null || account.getAccountId() != accountId) {
            account = AccountPool.AccountLookup.getAccount(context, accountId);
        }

        messageId = cursor.getLong(idColumn);

        // Show flag state
        flagState = cursor.getInt(flagsColumn);

        // Show read/unread state
        readFlag = cursor.getInt(readColumn);
        // Only unread rows get the account colour on the secondary line. It is kept in textColor
        // and passed back to getAccountColor on the next bind.
        if (readFlag == 0) {
            textItem.setPrimaryTextStyle(R.style.list_primary_m_bold);
            textItem.setSecondaryTextStyle(R.style.mail_01);
            textColor = ListItemUtil.getAccountColor(account, textColor);
            secondaryText.setTextColor(textColor);
        } else {
            textItem.setPrimaryTextStyle(R.style.info_primary_l);
            textItem.setSecondaryTextStyle(R.style.mail_02);
        }

        // set Subject
        subject = cursor.getString(subjectColumn);
        // Both null and the empty string fall back to the no_subject placeholder text.
        if (subject == null || subject.equals(""))
            subject = getContext().getString(R.string.no_subject);

        // set subject type
        String subjType = cursor.getString(subjTypeColumn);
        // The subject type is put in front of the subject, so the highlight search also covers
        // that prefix.
        if (subjType != null)
            subject = (new StringBuilder(subjType).append(subject)).toString();

        // The subject is highlighted only when searching in all fields or when filter bit 4 is
        // set. For example, with query "due" and subject "Invoice due", pos is 8 and the span
        // covers characters 8 to 11.
        if (searchEnabled == true && searchAccountType != 0) {
            if (SearchFilterAdapter.isSearchInAll(searchAccountType) || SearchFilterAdapter.isFilterBit4(searchAccountType)) {
                int pos = subject.toLowerCase().indexOf(query);
                if (pos >= 0) {
                    subjectMatched = true;
                    subjectSpan = new SpannableString(subject);
                    subjectSpan.setSpan(new BackgroundColorSpan(ListItemUtil.getTextSelectionColor(context)), pos, pos + query.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    subjectSpan.setSpan(new ForegroundColorSpan(Color.BLACK), pos, pos + query.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                } else {
                    subjectMatched = false;
                }
            } else
                subjectMatched = false;
        } else {
            subjectMatched = false;
        }
        // set time
        stampItem.setTextStamp(DateFormatter
                .formatDate(context,
                        cursor.getLong(internalDateColumn),
                        MailUtils.dateFormatOption).toString()
                .toUpperCase());

        // set Sender
        if (showSender==false) {
            // Raw name and address columns for To and Cc are merged by ListItemUtil into display
            // lists. A null result is treated as "no addresses".
            String toUserStr = cursor.getString(toColumn);
            String toEmailStr = cursor.getString(toStringColumn);
            String ccUserStr = cursor.getString(ccColumn);
            String ccEmailStr = cursor.getString(ccStringColumn);
            StringBuilder to = ListItemUtil.buildAddressList(toUserStr, toEmailStr);
            StringBuilder cc = ListItemUtil.buildAddressList(ccUserStr, ccEmailStr);
            boolean haveTo = false;

            if (to != null) {
                if (cc != null) {
                    // When both lists exist, Cc is appended to To with a comma. For example, "Ann"
                    // and "Bob" become "Ann, Bob".
                    to.append(", ").append(cc);
                }

                senderText = to.toString();
                haveTo = true;
            } else if (cc != null) {
                senderText = cc.toString();
            } else {
                // With no recipients the placeholder is shown through the swap step below.
                senderText = getContext().getString(R.string.no_recipient);
                senderMatched = false;
            }

            // highlight only when there is any recipient
            if (to != null || cc != null) {
                if (searchEnabled == true && searchAccountType != 0) {
                    // Highlighting needs a To list (haveTo), so a row with only Cc recipients is
                    // never highlighted, even under filter bit 2.
                    if (haveTo == true && (SearchFilterAdapter.isSearchInAll(searchAccountType) || SearchFilterAdapter.isFilterBit2(searchAccountType))) {
                        int pos = senderText.toLowerCase().indexOf(query);
                        if (pos >= 0) {
                            senderMatched = true;
                            senderSpan = new SpannableString(senderText);
                            senderSpan.setSpan(new BackgroundColorSpan(ListItemUtil.getTextSelectionColor(context)), pos, pos + query.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            senderSpan.setSpan(new ForegroundColorSpan(Color.BLACK), pos, pos + query.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        } else {
                            senderMatched = false;
                        }
                    } else
                        senderMatched = false;
                } else {
                    senderMatched = false;
                }
            }
        } else {

            // A null sender becomes an empty string, so the lowercase search below cannot fail on
            // it.
            senderText = cursor.getString(senderColumn);

            if (senderText == null )
                senderText = "";

            if (searchEnabled == true && searchAccountType != 0) {
                // In sender mode, highlighting follows filter bit 1 instead of bit 2 or bit 4.
                if (SearchFilterAdapter.isSearchInAll(searchAccountType) || SearchFilterAdapter.isFilterBit1(searchAccountType)) {
                    int pos = senderText.toLowerCase().indexOf(query);
                    if (pos >= 0) {
                        senderMatched = true;
                        senderSpan = new SpannableString(senderText);
                        senderSpan.setSpan(new BackgroundColorSpan(ListItemUtil.getTextSelectionColor(context)), pos, pos + query.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        senderSpan.setSpan(new ForegroundColorSpan(Color.BLACK), pos, pos + query.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    } else {
                        senderMatched = false;
                    }
                } else
                    senderMatched = false;
            } else {
                senderMatched = false;
            }
        }

        // Swapped rows show the subject on the first line. The default puts the sender or
        // recipients first and the subject second.
        if (swapLines) {
            if (subjectMatched)
                primaryText.setText(subjectSpan);
            else
                primaryText.setText(subject);

            if (senderMatched)
                secondaryText.setText(senderSpan);
            else
                secondaryText.setText(senderText);
        } else {
            if (senderMatched)
                primaryText.setText(senderSpan);
            else
                primaryText.setText(senderText);
            if (subjectMatched)
                secondaryText.setText(subjectSpan);
            else
                secondaryText.setText(subject);
        }

        // Show flag button for accounts of protocol 4

        if (account != null && account.getProtocol() == 4) {
            // Only protocol 4 accounts show the flag button, checked when the flags column equals
            // 2.
            if (flagState == 2) {
                stampItem.setFlagButtonChecked(true);
            } else {
                stampItem.setFlagButtonChecked(false);
            }
            // Slot 3 is written again by the attachment step below, so its final state depends
            // only on the attachment count.
            stampItem.a(3,true);
            stampItem.a(6,
                    true);
        } else {
            stampItem.a(3,false);
            stampItem.a(6,
                    false);
        }

        // Show attachment indicator
        if (cursor.getInt(incAttachmentColumn) > 0) {
            stampItem.a(3, true);
        } else {
            stampItem.a(3, false);
        }

        // Show priority state
        priorityState = cursor.getInt(importanceColumn);
        // The values 0, 1 and 2 mean low, normal and high. Any other value leaves slots 1 and 2 as
        // the previous bind set them.
        switch (priorityState) {
            // show low importance
            case 0:
                stampItem.a(2, true);
                stampItem.a(1, false);
                break;
            // show normal importance
            case 1:
                stampItem.a(2, false);
                stampItem.a(1, false);
                break;
            // show high importance
            case 2:
                stampItem.a(2, false);
                stampItem.a(1, true);
                break;
        }

        // Show message class info
        indicatorState = 0;

        int messageClass = cursor.getInt(messageClassColumn);
        // Message classes 6, 20 and 21 map to indicator state 1, which the switch below shows
        // through slot 0.
        if (messageClass == 6
                || messageClass == 20
                || messageClass == 21) {
            indicatorState = 1;
        }

        switch (indicatorState) {
            case 0:
                stampItem.a(0, false);
                break;
            // meeting request
            case 1:
                stampItem.a(0, true);
                break;
        }
    }

    /**
     * Takes effect at the next bindCursor. It does not redraw rows that are already bound.
     */
    public void setSwapped(boolean flag)
    {
        swapLines = flag;
    }

    /**
     * The query must be non-null because it is lowercased right away. Calling this turns search
     * highlighting on for every later bind.
     */
    public void setSearchQuery(String _query, int searchAccount) {
        searchEnabled = true;
        query = _query.toLowerCase();
        searchAccountType = searchAccount;
    }

}
