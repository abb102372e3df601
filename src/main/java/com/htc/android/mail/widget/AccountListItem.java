/*
 * Binds one account row from a cursor into this list item: a two-line text, an optional branding
 * icon, a count bubble and an optional folder button. The child views are inflated on the first
 * bindItem call. The dark or light layout is chosen from inverseBackground at that moment, so
 * setInverseBackgroundColor must be called before the first bind. On each bind, the row's _id
 * picks a special case: -1 is the "new account" row and Long.MAX_VALUE is the all-accounts row.
 * The row's _item_type decides whether the folder button is shown. After the first layout of a row
 * whose type is 0, onLayout widens the folder button's touch area once.
 */
package com.htc.android.mail.widget;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.htc.android.mail.Account;
import com.htc.android.mail.DateFormatter;
import com.htc.android.mail.MailSettings;
import com.htc.android.mail.MailUtils;
import com.htc.android.mail.R;
import com.htc.android.mail.eassvc.account.EasCommon;
import com.htc.android.mail.util.ListItemUtil;
import com.htc.lib1.popup.widget.HtcIconButton;
import com.htc.lib1.popup.widget.HtcListItem;
import com.htc.lib1.popup.widget.HtcListItem2LineText;
import com.htc.lib1.popup.widget.HtcListItemColorIcon;

/**
 * AccountItem : An account list item widget
 */

public class AccountListItem extends HtcListItem {
    /**
     * Taken from the constructor; bindItem reads resources through this field, not through its own
     * context parameter.
     */
    Context context = null;

    HtcListItem2LineText contentText;

    TextView countBubble;
    private HtcIconButton folderButton;
    private HtcListItemColorIcon colorIcon = null;

    /**
     * Read in initViews and again when choosing the AOL icon, so changing it after the first bind
     * changes only the icon, not the layout already inflated.
     */
    private boolean inverseBackground = false; //false to use dark text color, true for white text color

    /**
     * Set the first time onLayout widens the folder button's touch area and never reset, so the
     * widening happens at most once per item.
     */
    private boolean adjusted = false;
    /**
     * Default colour of the primary text as inflated, captured before any account colour is
     * applied; rows that must not carry an account colour are reset to it.
     */
    private int primaryTextColor = 0;

    //Item type.
 	//-1 means it is an account item, no folder button.
    //0 means the folder button is shown.
    //1 means no folder button.
    private int  itemType = -1;

    public AccountListItem(Context context) {
        super(context);
        this.context = context;
    }

    /**
     * Inflates into this item itself and caches the child views; every view field used by bindItem
     * is null until this has run.
     */
    private final void initViews() {
        LayoutInflater inflater = LayoutInflater.from(context);

        if (inverseBackground) {
            inflater.inflate(R.layout.specific_account_address_list_item_dark, this);
        } else {
            inflater.inflate(R.layout.specific_account_address_list_item, this);
        }

        contentText = (HtcListItem2LineText) findViewById(R.id.text);
        primaryTextColor = contentText.getPrimaryTextView().getCurrentTextColor();
        countBubble = (TextView) findViewById(R.id.bubble);
        colorIcon = (HtcListItemColorIcon)findViewById(R.id.icon);
        folderButton = (HtcIconButton) findViewById(R.id.folder);
    }

    /**
     * One listener shared by every bind; the folder button's tag carries the account id, so the
     * listener needs no per-row state.
     */
    private View.OnClickListener folderClickListener = new FolderClickListener(AccountListItem.this);

    /**
     * Every view state is set again on each call, because the item may be reused for a different
     * row. Each column read here must exist, or getColumnIndexOrThrow throws
     * IllegalArgumentException.
     */
    public final void bindItem(final View view, final Cursor cursor, final Context context,
            final boolean isSingleMode, final boolean isActionModeOn) {
    	if (contentText == null) {
            initViews();
        }

        long id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
        itemType = cursor.getInt(cursor.getColumnIndexOrThrow("_item_type"));
        cursor.getInt(cursor.getColumnIndexOrThrow("_concurrent_account"));
        // Tags the row view with {itemType, id} so that code holding only the view can tell the
        // row's kind and account.
        view.setTag(new Long[] { Long.valueOf(itemType), Long.valueOf(id) });

        // The "new account" row shows only its label; the secondary line, bubble, icon and folder
        // button are all hidden.
        if (id == -1) { // New Account Item
            contentText.setPrimaryText(this.context.getText(R.string.newAccount));
            contentText.setSecondaryTextVisibility(View.GONE);
            countBubble.setVisibility(View.GONE);
            colorIcon.setVisibility(View.GONE);
            folderButton.setVisibility(View.GONE);
        } else {
            String desc = cursor.getString(cursor.getColumnIndexOrThrow("_desc"));
            String emailAddress = cursor.getString(cursor.getColumnIndexOrThrow("_emailaddress"));
            int count = cursor.getInt(cursor.getColumnIndexOrThrow("_count"));
            int isDefault = cursor.getInt(cursor.getColumnIndexOrThrow("_defaultaccount"));
            String accountBranding = cursor.getString(cursor.getColumnIndexOrThrow("_provider"));
            int protocol = cursor.getInt(cursor.getColumnIndexOrThrow("_protocol"));
            // The branding icon is shown only when this device flag is set; otherwise it is always
            // hidden. An empty branding still selects an image, but the icon stays hidden.
            if(MailSettings.isDeviceFlagOneSetAgain()) {
            	if(TextUtils.isEmpty(accountBranding)) {
            		colorIcon.setVisibility(View.GONE);
            	} else {
            		colorIcon.setVisibility(View.VISIBLE);
            	}
            	// For protocol 6 the image is chosen by exact branding name. Other protocols match
            	// "Verizon" ignoring case, and "WindowsLive" only together with protocol 4 or 10.
            	// Everything else falls back to the generic mail icon.
            	if(protocol == 6) {
            		if("Yahoo".equals(accountBranding)) {
            			colorIcon.setColorIconImageResource(R.drawable.icon_launcher_yahoo);
            		} else if("AOL".equals(accountBranding)) {
            		    if (inverseBackground) {
                            colorIcon.setColorIconImageResource(R.drawable.icon_launcher_aol_white);
            		    } else {
            		        colorIcon.setColorIconImageResource(R.drawable.icon_launcher_aol_black);
            		    }
            		} else if ("MSN".equals(accountBranding)) {
            		    colorIcon.setColorIconImageResource(R.drawable.icon_launcher_hotmail);
            		} else if ("Google".equals(accountBranding)) {
                        colorIcon.setColorIconImageResource(R.drawable.icon_launcher_gmail);		
            		} else {
            		    colorIcon.setColorIconImageResource(R.drawable.icon_launcher_mail);
            		}
            	} else {
                    if ("Verizon".equalsIgnoreCase(accountBranding)) {
                        colorIcon.setColorIconImageResource(R.drawable.icon_launcher_verizon_net);
                    } else if ((protocol == 4 || protocol == 10)
                            && "WindowsLive".equals(accountBranding)) {
                        colorIcon.setColorIconImageResource(R.drawable.icon_launcher_outlook);
                    } else {
                        colorIcon.setColorIconImageResource(R.drawable.icon_launcher_mail);
            		}
            	}
            } else {
            	colorIcon.setVisibility(View.GONE);
            }

            contentText.setPrimaryText(desc);
            contentText.setSecondaryText(emailAddress);
            contentText.setPrimaryTextVisibility(View.VISIBLE);
            contentText.setSecondaryTextVisibility(View.VISIBLE);

            // The all-accounts row keeps the default text colour, shows no secondary line, and
            // gives its bubble the accent colour.
            if (id == Long.MAX_VALUE) {// Show All Accounts item
                contentText.getPrimaryTextView().setTextColor(primaryTextColor);
                contentText.setSecondaryTextVisibility(View.GONE);
                countBubble.setTextColor(ListItemUtil.getAccentColor(this.context));
            }
            // The count is shown only when it is positive and action mode is off. It is capped for
            // display: 42 becomes "(42)" and 123456 becomes "(99999+)".
            if (count > 0 && !isActionModeOn) {
                String countStr = (count > 99999) ? "(99999+)" : "(" + count + ")";
                countBubble.setText(countStr);
                countBubble.setVisibility(View.VISIBLE);
            } else {
                countBubble.setVisibility(View.GONE);
            }
            String addition = " (" + this.context.getText(R.string.text_default_account) + ")";

            // In multi-account mode, a default account's secondary text becomes its address
            // followed by the bracketed default-account label.
            if (!isSingleMode) {
                if (isDefault > 0) {
                    contentText.setSecondaryText(contentText.getSecondaryText() + addition);
                }
            }

            // Plain account rows get a per-account text colour only in multi-account mode, and
            // never on the all-accounts row.
            if (itemType == -1) {
                setVerticalDividerEnabled(false);
                folderButton.setVisibility(View.GONE);
                if (!isSingleMode && id != Long.MAX_VALUE) {
                    setAccountListItemTextColor(cursor);
                }
            } else if (itemType == 0) {
                folderButton.setIconResource(R.drawable.icon_btn_folders_light);
                setVerticalDividerEnabled(true);
                setLastComponentAlign(true);
                folderButton.setOnClickListener(folderClickListener);
                folderButton.setVisibility(View.VISIBLE);
                // The folder click listener reads the account id from this tag.
                folderButton.setTag(new Long(id));
                contentText.setFocusable(false);
                countBubble.setFocusable(false);
                colorIcon.setFocusable(false);
                folderButton.setFocusable(false);
                if (id != Long.MAX_VALUE) {
                    setAccountListItemTextColor(cursor);
                }
            } else if (itemType == 1) {
                setVerticalDividerEnabled(false);
                folderButton.setVisibility(View.GONE);
                contentText.getPrimaryTextView().setTextColor(primaryTextColor);
                countBubble.setTextColor(ListItemUtil.getAccentColor(this.context));
                if (emailAddress == null || isSingleMode) {
                    contentText.setSecondaryTextVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Runs the touch-area widening only once, after the first layout of a type-0 row. It passes
     * the button's parent, the negated left margin, and extreme values for the other three bounds.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (!adjusted && itemType == 0) {
            adjusted = true;
            DateFormatter.expandTouchArea(folderButton, (View) folderButton.getParent(),
                    -ListItemUtil.getMarginL(context), Integer.MIN_VALUE, Integer.MAX_VALUE,
                    Integer.MAX_VALUE);
        }
    }

    /**
     * Only takes effect for the layout choice if called before the first bindItem.
     */
    public void setInverseBackgroundColor(boolean inverse) {
        inverseBackground = inverse;
    }

    /**
     * Splits _colorIdx with Account.splitShort into a row and a theme column of
     * MailUtils.accountColorTable. It resolves that entry through EasCommon.getAccountColor and
     * applies the result to the primary text and the bubble. Needs initViews to have run.
     */
    public void setAccountListItemTextColor(Cursor cursor) {
        int colorIdx = cursor.getInt(cursor.getColumnIndexOrThrow("_colorIdx"));
        int[] colorArray = Account.splitShort(colorIdx);
        int arrayIdx = colorArray[0];
        int colorIdxThemeType = colorArray[1];
        TextView v = contentText.getPrimaryTextView();
        int accountColor = EasCommon.getAccountColor(MailUtils.accountColorTable[arrayIdx][colorIdxThemeType]);

        v.setTextColor(accountColor);
        countBubble.setTextColor(accountColor);
    }
}
