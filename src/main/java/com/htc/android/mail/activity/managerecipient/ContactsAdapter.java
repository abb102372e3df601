/*
 * List adapter for one recipient tab that draws each RecipientItem with a SimpleListItem.
 * Selection is kept in two places that are updated together: each item's selected flag, and the
 * checkedItems list used for counting and removal. Every mutating method ends with
 * notifyDataSetChanged so the list redraws. loadPhotos is called from FetchPhotosTask's background
 * step and fills in rounded avatars batch by batch, checking for cancellation before each contact.
 */
package com.htc.android.mail.activity.managerecipient;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.htc.android.mail.DebugFlags;
import com.htc.android.mail.Logger;
import com.htc.android.mail.util.ContactPhotoUtils;
import com.htc.android.mail.util.ImageUtils;
import com.htc.android.mail.widget.SimpleListItem;

import java.util.ArrayList;

public class ContactsAdapter extends BaseAdapter {
    private static boolean debug = DebugFlags.debugLog;
    private static String TAG = "ContactsAdapter";

    private Context context;
    private ArrayList<RecipientItem> contacts;
    private View.OnClickListener clickListener;
    /**
     * Starts empty. The three-argument constructor replaces it with the caller's list, so changes
     * made here are visible to that caller too.
     */
    private ArrayList<RecipientItem> checkedItems = new ArrayList<RecipientItem>();

    public ContactsAdapter(Context context, ArrayList<RecipientItem> contacts) {
        this.context = context;
        this.contacts = contacts;
    }

    public ContactsAdapter(Context context, ArrayList<RecipientItem> contacts,
            ArrayList<RecipientItem> checkedItems) {
        this.context = context;
        this.contacts = contacts;
        this.checkedItems = checkedItems;
    }

    public void setClickListener(View.OnClickListener listener) {
        if (debug) {
            Logger.log(TAG, "setClickListener");
        }
        this.clickListener = listener;
    }

    /**
     * Updates both the item flag and checkedItems; remove deletes the first equal entry.
     */
    public void setChecked(int position, boolean checked) {
        if (debug) {
            Logger.log(TAG, "setChecked");
        }
        RecipientItem item = contacts.get(position);
        item.setSelected(checked);
        if (checked) {
            checkedItems.add(item);
        } else {
            checkedItems.remove(item);
        }
        notifyDataSetChanged();
    }

    public int getCheckedCount() {
        return checkedItems.size();
    }

    @Override
    public int getCount() {
        // A null contacts list shows as empty instead of failing here.
        return contacts == null ? 0 : contacts.size();
    }

    @Override
    public Object getItem(int position) {
        return contacts == null ? null : contacts.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Positions double as ids, so ids shift when items are removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        RecipientItem d = (RecipientItem) getItem(position);

        SimpleListItem view = null;
        // The check listener is attached only when a view is first built; recycled views keep the
        // one they were created with.
        if (convertView == null) {
            view = new SimpleListItem(context);
            view.setCheckListener(clickListener);
        } else {
            view = (SimpleListItem) convertView;
        }
        if (d != null) {
            // Selection comes from the item itself, so a recycled row always shows the flag of the
            // item now bound to it.
            view.bindRecipient(d, d.isSelected(), position);
        }
        return view;
    }

    public void checkAll() {
        if (debug) {
            Logger.log(TAG, "checkAll");
        }
        // Clearing first avoids duplicate entries when some items were already checked.
        checkedItems.clear();
        for (RecipientItem item : contacts) {
            item.setSelected(true);
            checkedItems.add(item);
        }
        notifyDataSetChanged();
    }

    public void unCheckAll() {
        if (debug) {
            Logger.log(TAG, "unCheckAll");
        }
        for (RecipientItem item : contacts) {
            item.setSelected(false);
        }

        checkedItems.clear();
        notifyDataSetChanged();
    }

    /*
     * remove items and return removed items
     */
    public ArrayList<RecipientItem> removeChecked() {
        if (debug) {
            Logger.log(TAG, "removeChecked");
        }
        ArrayList<RecipientItem> items = new ArrayList<RecipientItem>();
        // The loop reads checkedItems while removing from contacts, a different list, and
        // deselects each item so it is unchecked if added back elsewhere.
        for (RecipientItem item : checkedItems) {
            item.setSelected(false);
            items.add(item);
            contacts.remove(item);
        }
        checkedItems.clear();
        notifyDataSetChanged();
        return items;
    }

    public void addAll(ArrayList<RecipientItem> items) {
        if (debug) {
            Logger.log(TAG, "addAll");
        }
        // Added items keep their current selected flag but are not put into checkedItems.
        contacts.addAll(items);
        notifyDataSetChanged();
    }

    private static final int PHOTO_BATCH_SIZE = 200;

    /**
     * Returns false as soon as the task is cancelled, which leaves later contacts without photos.
     * Returns true once every contact has been visited, and also for a null or empty list.
     */
    public boolean loadPhotos(ManageRecipientActivity.FetchPhotosTask task) {
        if (contacts == null) {
            return true;
        }
        int listSize = contacts.size();
        if (listSize == 0) {
            return true;
        }

        final ContentResolver resolver = context.getContentResolver();

        // Example: 450 contacts give batchCount 3 and remainder 50, so the ranges are 0-200,
        // 200-400 and 400-450. With exactly 200 contacts, batchCount is 2 and the last range,
        // 200-200, is empty.
        final int batchCount = (listSize / PHOTO_BATCH_SIZE) + 1;
        final int remainder = listSize % PHOTO_BATCH_SIZE;

        int beginIndex = 0, endIndex = 0;
        for (int order = 0; order < batchCount; order++) {
           if (batchCount > 1) {
                // multiple
                if (order == (batchCount - 1)) {
                    // last batch
                    beginIndex = order * PHOTO_BATCH_SIZE;
                    endIndex = listSize;
                } else {
                    beginIndex = order * PHOTO_BATCH_SIZE;
                    endIndex = (order + 1) * PHOTO_BATCH_SIZE;
                }
            } else {
                // single only batch
                beginIndex = 0;
                // A single batch means fewer than 200 contacts, so remainder equals listSize here.
                endIndex = remainder;
            }
            for (int i = beginIndex; i < endIndex; i++) {

                // Checked before each contact, so cancelling the task from onDestroy stops the
                // loop within one photo load.
                if (task.isCancelled()) {
                    if (debug) {
                        Logger.log(TAG, "task cancelled");
                    }
                    return false;
                }

                RecipientItem recipient = contacts.get(i);
                Bitmap bitmap = ContactPhotoUtils.ContactPhotoLoader.loadContactPhoto(resolver,
                        recipient.getContactId());

                // Contacts without a photo keep whatever avatar they already had.
                if (bitmap != null) {
                    Drawable avatar = ImageUtils.createRoundedDrawable(context, bitmap);
                    recipient.setAvatar(avatar);
                }
            }
        }
        return true;
    }
}
