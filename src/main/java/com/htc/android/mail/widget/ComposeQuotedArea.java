/*
 * Shows the header of a quoted message in a compose screen and builds the header text sent with a
 * reply or forward. The header row, delete button, from and date fields exist from construction.
 * The to, cc and subject fields are inflated from a ViewStub only on the first setExpanded call.
 * bindQuotedInfo should run before expanding, since the detail fields read quotedInfo and
 * textWatcher when inflated. When a slide animation ends, the ComposeNavigationController is asked
 * to update focus order.
 */
package com.htc.android.mail.widget;

import android.content.Context;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.inputmethod.EditorInfo;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.htc.android.mail.R;
import com.htc.android.mail.Logger;
import com.htc.android.mail.MailSettings;
import com.htc.android.mail.compose.ComposeNavigationController;
import com.htc.android.mail.compose.ComposeUtil;
import com.htc.android.mail.util.ListItemUtil;
import com.htc.lib1.popup.widget.HtcEditText;
import com.htc.lib1.popup.widget.HtcImageButton;
import com.htc.lib1.popup.widget.HtcListItem;
import com.htc.lib1.popup.widget.HtcListItem2LineText;

public class ComposeQuotedArea extends LinearLayout implements SlideAnimationLayout.SlideAnimationListener {

    private static final String TAG = "ComposeQuotedArea";

    /**
     * Null until the detail views are inflated; it animates the to, cc and subject block in and
     * out.
     */
    SlideAnimationLayout slideLayout;

    private Context context;
    private View quotedView;
    private View detailView;

    private HtcListItem headerItem;
    private HtcListItem2LineText labelText;
    private HtcImageButton deleteButton;
    private HtcListItem fromBlock;
    private HtcEditText fromField;
    private HtcImageButton fromButton;
    private HtcListItem dateBlock;
    private HtcEditText dateField;

    private HtcListItem toBlock;
    private HtcEditText toField;
    private HtcListItem ccBlock;
    private HtcEditText ccField;
    private HtcListItem subjectBlock;
    private HtcEditText subjectField;

    private View headerDivider;
    private View fromBottomDivider;
    private View toDivider;
    private View ccDivider;

    /**
     * Tag put on the cc field when the quoted message has no cc, so expanding keeps the cc row
     * hidden.
     */
    private String emptyTag = "empty";
    boolean expanded = false;
    /**
     * Starts as an empty header, so reading it before bindQuotedInfo still works.
     */
    private ComposeUtil.ComposeHeader quotedInfo = new ComposeUtil.ComposeHeader();

    private TextWatcher textWatcher;

    private ComposeNavigationController listener;

    public ComposeQuotedArea(Context context) {
        super(context);
        this.context = context;

        initViews();
    }

    public ComposeQuotedArea(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;

        initViews();
    }

    private void initViews() {
        final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        quotedView = inflater.inflate(R.layout.specific_compose_activity_quoted_area, this);

        setOrientation(LinearLayout.VERTICAL);

        headerItem = (HtcListItem) findViewById(R.id.quoted_text_header);
        headerItem.setLastComponentAlign(true);

        labelText = (HtcListItem2LineText) findViewById(R.id.quoted_text_label);
        labelText.setPrimaryText(R.string.compose_quoted_text_label);
        labelText.setSecondaryTextVisibility(View.GONE);
        deleteButton = (HtcImageButton) findViewById(R.id.quoted_text_delete);
        deleteButton.setIconResource(R.drawable.icon_btn_cancel_light_s);

        try {
            // Width is the list leading offset and height fills the parent; a ClassCastException
            // is logged so construction continues.
            deleteButton.setLayoutParams(new FrameLayout.LayoutParams(ListItemUtil.getLeadingOffset(context), ViewGroup.LayoutParams.MATCH_PARENT));
        } catch (ClassCastException e) {
            Logger.i(TAG, "The Delete button initial failed because ClassCastException happens");
            e.printStackTrace();
        }

        headerDivider = findViewById(R.id.quoted_text_header_divider);
        fromBlock = (HtcListItem) findViewById(R.id.quoted_header_pannel_from_block);
        fromBlock.setLastComponentAlign(true);

        fromField = (HtcEditText) findViewById(R.id.quoted_from);
        fromField.setImeOptions(EditorInfo.IME_FLAG_NO_FULLSCREEN);
        fromButton = (HtcImageButton) findViewById(R.id.quoted_from_button);
        fromButton.setIconResource(R.drawable.common_expand);
        fromButton.setContentDescription(context.getString(R.string.expand));

        try {
            fromButton.setLayoutParams(new FrameLayout.LayoutParams(ListItemUtil.getLeadingOffset(context), ViewGroup.LayoutParams.MATCH_PARENT));
        } catch (ClassCastException e) {
            Logger.i(TAG, "The From button initial failed because ClassCastException happens");
            e.printStackTrace();
        }

        dateBlock = (HtcListItem) findViewById(R.id.quoted_header_pannel_date_block);
        dateField = (HtcEditText) findViewById(R.id.quoted_date);

        dateField.setImeOptions(EditorInfo.IME_FLAG_NO_FULLSCREEN);
    }

    /**
     * Fills the from and date fields and attaches the watcher to both. The info and watcher are
     * kept for the detail fields that are inflated later.
     */
    public void bindQuotedInfo(final ComposeUtil.ComposeHeader quotedInfo, final TextWatcher textWatcher, final OnClickListener deleteClickListener, ComposeNavigationController listener) {
        this.quotedInfo = quotedInfo;
        this.textWatcher = textWatcher;
        this.deleteButton.setOnClickListener(deleteClickListener);
        this.fromField.setText(quotedInfo.from);
        this.fromField.addTextChangedListener(this.textWatcher);
        // expandClickListener is already set here because field initializers run before any
        // constructor body.
        this.fromButton.setOnClickListener(expandClickListener);
        this.dateField.setText(quotedInfo.body);
        this.dateField.addTextChangedListener(this.textWatcher);
        this.listener = listener;
    }

    private OnClickListener expandClickListener = new QuotedAreaClickListener(this);

    private void inflateDetailViews() {
        // Runs only once; after the first call detailView is set and later calls return at once.
        if (detailView == null) {
            ViewStub stub = (ViewStub) quotedView.findViewById(R.id.compose_activity_quoted_area_detail);
            detailView = stub.inflate();

            slideLayout = (SlideAnimationLayout) detailView.findViewById(R.id.quoted_detail_layout);
            slideLayout.addAnimationListener(this);
            fromBottomDivider = slideLayout.findViewById(R.id.quoted_from_bottom);

            toBlock = (HtcListItem) detailView.findViewById(R.id.quoted_to_block);
            toBlock.setLeftIndent(true);
            toField = (HtcEditText) detailView.findViewById(R.id.quoted_to);

            final String to = quotedInfo.to;
            toField.setText(to);
            toField.setImeOptions(EditorInfo.IME_FLAG_NO_FULLSCREEN);
            toField.addTextChangedListener(textWatcher);
            toDivider = detailView.findViewById(R.id.quoted_to_divider);

            ccBlock = (HtcListItem) detailView.findViewById(R.id.quoted_cc_block);
            ccBlock.setLeftIndent(true);
            ccField = (HtcEditText) detailView.findViewById(R.id.quoted_cc);
            ccDivider = detailView.findViewById(R.id.quoted_cc_divider);

            // With no cc, the cc row and divider are hidden and tagged, and no watcher is attached
            // to the cc field.
            if (quotedInfo.cc == null || quotedInfo.cc.isEmpty()) {
                ccField.setTag(emptyTag);
                ccBlock.setVisibility(View.GONE);
                ccDivider.setVisibility(View.GONE);
            } else {
                ccField.setImeOptions(EditorInfo.IME_FLAG_NO_FULLSCREEN);
                ccField.setText(quotedInfo.cc);
                ccField.addTextChangedListener(textWatcher);
            }

            subjectBlock = (HtcListItem) detailView.findViewById(R.id.quoted_subject_block);
            subjectBlock.setLeftIndent(true);
            subjectField = (HtcEditText) detailView.findViewById(R.id.quoted_subject);

            subjectField.setImeOptions(EditorInfo.IME_FLAG_NO_FULLSCREEN);
            subjectField.setText(quotedInfo.subject);
            subjectField.addTextChangedListener(textWatcher);

            // Detail content starts hidden with sliding enabled, so the showChild in setExpanded
            // moves it from hidden to shown.
            expandDetail();
        }
    }

    private void expandDetail() {
        if (slideLayout != null) {
            slideLayout.hideChild();
            slideLayout.setEnableSlideAnimating(true);
        }
    }

    /**
     * Both branches inflate the detail views first, so even a first collapse call creates them.
     */
    void setExpanded(boolean isExpand) {
        inflateDetailViews();
        if (isExpand) {
            fromButton.setIconResource(R.drawable.common_collapse);
            fromButton.setContentDescription(context.getString(R.string.collapse));
            // The cc row is shown only when its field is not tagged empty; otherwise it stays
            // hidden from inflation.
            if (ccField.getTag() == null || (!ccField.getTag().toString().equals(emptyTag))) {
                ccBlock.setVisibility(View.VISIBLE);
                ccDivider.setVisibility(View.VISIBLE);
            }
            slideLayout.showChild();
        } else {
            slideLayout.hideChild();
            fromButton.setIconResource(R.drawable.common_expand);
            fromButton.setContentDescription(context.getString(R.string.expand));
        }
    }

    public void setComposeQuotedAreaVisibility(boolean visible) {
        if (visible) {
            this.setVisibility(View.VISIBLE);
        } else {
            this.setVisibility(View.GONE);
        }

    }

    public int getComposeQuotedAreaVisibility() {
        return this.getVisibility();
    }

    /**
     * Returns an empty string when the area is GONE; an INVISIBLE area still builds the header.
     */
    public String getReplyForwardHeader(final String prefixTag) {
        String ret;

        int visibility = getComposeQuotedAreaVisibility();
        if (visibility == View.GONE) {
            if (MailSettings.verboseCharsetLog) {
                Logger.i(TAG, "getReplyForwardHeader> invisibility.");
            }
            ret = "";
        } else {
            final String from = normalize(fromField.getText().toString());
            // Before the detail views are inflated, to, cc and subject come from quotedInfo
            // instead of the fields.
            final String to = this.toField != null ? normalize(toField.getText().toString()) : normalize(quotedInfo.to);
            final String cc = this.ccField != null ? normalize(ccField.getText().toString()) : normalize(quotedInfo.cc);
            final String subject = this.subjectField != null ? normalize(subjectField.getText().toString()) : normalize(quotedInfo.subject);

            final String date = normalize(dateField.getText().toString());

            ret = quotedInfo.buildHeaderHtml(prefixTag, from, to, cc, subject, date);
        }
        return ret;
    }

    private static String normalize(final String str) {
        // Trims first, then removes newlines, so " Re:\nHi " becomes "Re:Hi"; null becomes "".
        return str != null ? str.trim().replace("\n", "") : "";
    }

    public void setDateBlockVisibility(int visibility) {
        if (dateBlock != null) {
            dateBlock.setVisibility(visibility);
        }
    }

    public HtcEditText getQuotedFrom() {
        return fromField;
    }

    /**
     * Null until the detail views have been inflated.
     */
    public HtcEditText getQuotedSubject() {
        return subjectField;
    }

    public HtcEditText getQuotedDate() {
        return dateField;
    }

    @Override
    public void onShowAnimationStart() {

    }

    @Override
    public void onShowAnimationEnd() {
        // Focus order is refreshed after each show and hide, since the set of visible fields has
        // changed.
        if (listener != null) {
            listener.updateNextFocusIds();
        }
    }

    @Override
    public void onHideAnimationStart() {

    }

    @Override
    public void onHideAnimationEnd() {
        if (listener != null) {
            listener.updateNextFocusIds();
        }
    }

}
