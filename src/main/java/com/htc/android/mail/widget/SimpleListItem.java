/*
 * A general list row that holds a two-line text item, one swappable leading view and an optional
 * trailing checkbox. BadgeHolder keeps at most one of its tile image, plain image or contact badge
 * at child index 0, and removes the others first. CheckBoxHolder creates the checkbox lazily and
 * adds it only once. The bind methods fill the text and avatar. The placeholder methods swap the
 * text item for a centred one-line item. When mClickHelper is set, it sees key and touch events
 * before the base class.
 */
package com.htc.android.mail.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.htc.android.mail.Logger;
import com.htc.android.mail.MailSettings;
import com.htc.android.mail.R;
import com.htc.android.mail.ReceiverList;
import com.htc.android.mail.activity.managerecipient.RecipientItem;
import com.htc.android.mail.util.ClickAnimationWrapper;
import com.htc.android.mail.util.ThemeUtil;
import com.htc.lib1.cc.c.a.c_2;
import com.htc.lib1.popup.widget.HtcCheckBox;
import com.htc.lib1.popup.widget.HtcImageButton;
import com.htc.lib1.popup.widget.HtcListItem;
import com.htc.lib1.popup.widget.HtcListItem1LineCenteredText;
import com.htc.lib1.popup.widget.HtcListItem2LineText;
import com.htc.lib1.popup.widget.HtcListItemColorIcon;
import com.htc.lib1.popup.widget.HtcListItemQuickContactBadge;
import com.htc.lib1.popup.widget.HtcListItemTileImage;

public class SimpleListItem extends HtcListItem {

    private Context m_context = null;
    private HtcListItem2LineText textItem;
    private HtcListItem1LineCenteredText placeholderItem;
    private ClickAnimationWrapper mClickHelper;
    /**
     * Each show method creates its view on first use and reinserts it at index 0 only when it is
     * not already the first child.
     */
    public class BadgeHolder {

        private HtcListItemColorIcon icon = null;
        private HtcListItemTileImage tileImage = null;
        private ImageView imageView = null;
        private HtcListItemQuickContactBadge badge = null;

        public void showBadge() {
            if (badge == null) {
                // Made non-focusable when created, like the checkbox.
                badge = new HtcListItemQuickContactBadge(m_context);
                badge.setFocusable(false);
            }
            if (getChildAt(0) != badge) {
                clearViews();
                addView(badge, 0);
            }
        }

        public void showImage() {
            if (imageView == null) {
                imageView = new ImageView(m_context);
            }
            if (getChildAt(0) != imageView) {
                clearViews();
                // The plain image is added at its natural size through wrap-content layout params.
                ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                addView(imageView, 0, params);
            }
        }

        public void clearViews() {
            if (icon != null) {
                removeView(icon);
            }
            if (tileImage != null) {
                removeView(tileImage);
            }
            if (imageView != null) {
                removeView(imageView);
            }
            if (badge != null) {
                removeView(badge);
            }
        }
    }

    public BadgeHolder badgeHolder;

    private class CheckBoxHolder {
        public HtcCheckBox checkBox;
        private HtcImageButton button = null;

        /**
         * Checks the children one by one so that repeated calls never add the checkbox twice.
         */
        public void ensureCheckBox() {
            if (checkBox == null) {
                checkBox = new HtcCheckBox(m_context);
                ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.MATCH_PARENT);
                checkBox.setLayoutParams(params);
                checkBox.setFocusable(false);
            }
            for (int i = 0; i < getChildCount(); i++) {
                if (getChildAt(i) == this.checkBox)
                    return;
            }
            addView(checkBox);
        }
    }

    public CheckBoxHolder checkBoxHolder;

    public SimpleListItem(Context context) {
        super(context);
        m_context = context;
        initViews();
    }

    private void initViews() {
        ((LayoutInflater) m_context.getSystemService("layout_inflater")).inflate(R.layout.common_mail_simple_list_item, this);
        badgeHolder = new BadgeHolder();
        badgeHolder.tileImage = (HtcListItemTileImage) findViewById(R.id.list_item_image);
        checkBoxHolder = new CheckBoxHolder();
        this.setFocusable(false);
        textItem = (HtcListItem2LineText) findViewById(R.id.list_item_text);
    }

    /**
     * Returns false when setCheckListener has never created a checkbox.
     */
    public boolean isCheckBoxChecked() {
        if (this.checkBoxHolder.checkBox != null)
            return this.checkBoxHolder.checkBox.isChecked();
        else
            return false;
    }

    public void setCheckBox(boolean checked) {
        if (this.checkBoxHolder.checkBox != null)
            this.checkBoxHolder.checkBox.setChecked(checked);
    }

    /**
     * Must run before bindRecipient for the checkbox to receive the row position tag and checked
     * state. setLastComponentAlign is set before the checkbox is added.
     */
    public void setCheckListener(View.OnClickListener listener) {

        setLastComponentAlign(true);
        this.checkBoxHolder.ensureCheckBox();
        this.checkBoxHolder.checkBox.setOnClickListener(listener);

    }

    public void bindRecipient(RecipientItem ri, boolean checked, int position) {
        this.setPrimaryText(ri.getName());
        this.setSecondaryText(ri.getEmail());

        if (this.checkBoxHolder.checkBox != null) {
            // The position tag lets a listener shared by all rows find out which row was tapped.
            this.checkBoxHolder.checkBox.setTag(Integer.valueOf(position));
            this.checkBoxHolder.checkBox.setChecked(checked);
        }

        // Ensures the badge exists and leads the row before its image is set. Otherwise the badge
        // field could still be null.
        this.badgeHolder.showBadge();
        if (ri.getAvatar() != null) {
            this.badgeHolder.badge.getBadge().setImageDrawable(ri.getAvatar());
            c_2.a(this.badgeHolder.badge.getBadge(), null);
        } else {
            // Recipients without an avatar get the theme's default avatar drawable.
            this.badgeHolder.badge.getBadge().setImageDrawable(ThemeUtil.getHtcDefaultAvatar
                    (this.m_context,false));
            c_2.a(this.badgeHolder.badge.getBadge(), null);
        }
    }

    /**
     * Replaces the text item with a new one-line item and shows the search icon as the leading
     * image. Each call adds another placeholder item.
     */
    public void showSearchPlaceholder(Context context) {
        badgeHolder.showImage();
        badgeHolder.imageView.setImageResource(R.drawable.icon_btn_search_light);

        removeView(textItem);
        placeholderItem = new HtcListItem1LineCenteredText(m_context);
        addView(placeholderItem);
        setFirstComponentAlign(true);
    }

    public void showCenteredPlaceholder(Context context) {

        // Removes every leading view, so the centred text spans the row without an icon.
        badgeHolder.clearViews();

        removeView(textItem);
        placeholderItem = new HtcListItem1LineCenteredText(m_context);
        placeholderItem.setGravityCenterHorizontal(true);
        addView(placeholderItem);
    }

    /**
     * Needs one of the placeholder methods first, because placeholderItem is null until one of
     * them runs.
     */
    public void setPlaceholderText(String text) {

        placeholderItem.setText(text);
    }

    public void setPlaceholderLabel(String text) {

        placeholderItem.setText(text);
    }

    public void resetBadge() {
        badgeHolder.showBadge();
    }

    /**
     * The badge must already be shown (for example through resetBadge), because this dereferences
     * badgeHolder.badge without creating it. A null receiver only logs and returns.
     */
    public void bindReceiver(ReceiverList receiver) {
        if (receiver == null) {
            if (MailSettings.debugLog == true)
                Logger.debug("MailSimpleListItem", "bindContacts receiver is null");
            return;
        }

        setPrimaryText(receiver.displayName);
        setSecondaryText(receiver.emailAddress);
        // Contacts with an id use their lookup URI. Others get a URI built from the email address.
        if (receiver.hasContactId()) {
            badgeHolder.badge.getBadge().assignContactUri(receiver.lookupUri);
        } else {
            badgeHolder.badge.getBadge().assignContactUri(ReceiverList.buildLookupUri(receiver.emailAddress));
        }

        Drawable pic = receiver.getPhotoDrawable(m_context);
        // The contact photo is used only when the receiver has a contact id and a drawable exists.
        // Otherwise the default avatar is shown.
        if (receiver.hasContactId() && pic != null) {
            badgeHolder.badge.getBadge().setImageDrawable(pic);

            c_2.a(badgeHolder.badge.getBadge(), null);
        }else{
            badgeHolder.badge.getBadge().setImageDrawable(ThemeUtil.getHtcDefaultAvatar
                    (m_context,false));
            c_2.a(badgeHolder.badge.getBadge(), null);
        }
    }

    public void clearBadge() {
        badgeHolder.clearViews();
    }

    public void setTexts(CharSequence primary, CharSequence secondary) {
        this.setPrimaryText(primary);
        this.setSecondaryText(secondary);
    }

    /**
     * Also removes the leading view, so the row keeps only the primary text.
     */
    public void hideSecondaryText() {
        this.badgeHolder.clearViews();
        this.textItem.setSecondaryTextVisibility(View.GONE);
    }

    public void setPrimaryOnly(CharSequence primary) {
        this.setPrimaryText(primary);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent msg) {
        // The helper is notified first and its result is ignored, so the base class still handles
        // every event.
        if (mClickHelper != null) {
            mClickHelper.onKeyDown(keyCode, msg);
        }
        return super.onKeyDown(keyCode, msg);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent msg) {
        if (mClickHelper != null) {
            mClickHelper.onKeyUp(keyCode, msg);
        }
        return super.onKeyUp(keyCode, msg);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mClickHelper != null) {
            mClickHelper.onTouchEvent(event);
        }
        return super.onTouchEvent(event);
    }

    /**
     * With a click helper set, a trailing space is appended to the text.
     */
    private void setPrimaryText(CharSequence text) {
        if (mClickHelper != null) {
            textItem.setPrimaryText(text + " ");
        } else {
            textItem.setPrimaryText(text);
        }
    }

    private void setPrimaryText(int resId) {
        setPrimaryText(m_context.getText(resId).toString());
    }

    private void setSecondaryText(CharSequence text) {
        if (mClickHelper != null) {
            textItem.setSecondaryText(text + " ");
        } else {
            textItem.setSecondaryText(text);
        }
    }

    private void setSecondaryText(int resId) {
        setSecondaryText(m_context.getText(resId).toString());
    }
}
