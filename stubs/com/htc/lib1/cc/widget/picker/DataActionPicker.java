// Stand-in for the device maker's data action picker (com.htc.lib1.cc.widget.picker.DataActionPicker): a dialog that
// offers the actions for a phone number, an e-mail address or a postal address and starts the chosen one, unless the
// OnActionClickListener handles it.
package com.htc.lib1.cc.widget.picker;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.ContactsContract;

import java.util.ArrayList;
import java.util.List;

public class DataActionPicker {

    /** The kind of data a picker offers actions for. */
    public static class DataType {
        public static final DataType PHONE_NUMBER = new DataType("PHONE_NUMBER");
        public static final DataType EMAIL = new DataType("EMAIL");
        public static final DataType ADDRESS = new DataType("ADDRESS");

        private final String name;

        protected DataType(String name) {
            this.name = name;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    /** Told of the chosen action first; returns true when it has handled it. */
    public abstract static class OnActionClickListener {
        public abstract boolean onClickAction(int action);
    }

    /** Actions: call at once, open the dialer, view (a map or the data itself), write a message or mail, save, copy. */
    private static final int ACTION_CALL = 256;
    private static final int ACTION_DIAL = 512;
    private static final int ACTION_VIEW = 1024;
    private static final int ACTION_SEND_MESSAGE = 2048;
    private static final int ACTION_SEND_MAIL = 4096;
    private static final int ACTION_ADD_CONTACT = 8192;
    private static final int ACTION_COPY = 16384;

    private final Activity activity;
    private final DataType type;
    private final String data;
    private final Dialog dialog;
    private OnActionClickListener listener;

    /** Builds the picker for the data and shows it. */
    public DataActionPicker(Activity activity, DataType type, String dataUri) {
        this.activity = activity;
        this.type = type;
        this.data = dataUri;
        final List<Integer> actions = new ArrayList<Integer>();
        List<CharSequence> labels = new ArrayList<CharSequence>();
        if (type == DataType.PHONE_NUMBER) {
            add(actions, labels, ACTION_CALL, "Call");
            add(actions, labels, ACTION_DIAL, "Edit number before call");
            add(actions, labels, ACTION_SEND_MESSAGE, "Send message");
        } else if (type == DataType.EMAIL) {
            add(actions, labels, ACTION_SEND_MAIL, "Send mail");
        } else {
            add(actions, labels, ACTION_VIEW, "View on map");
        }
        add(actions, labels, ACTION_ADD_CONTACT, "Save to contacts");
        add(actions, labels, ACTION_COPY, "Copy");
        dialog = new AlertDialog.Builder(activity)
                .setTitle(plainData())
                .setItems(labels.toArray(new CharSequence[0]), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        perform(actions.get(which));
                    }
                })
                .create();
        dialog.show();
    }

    private static void add(List<Integer> actions, List<CharSequence> labels, int action, CharSequence label) {
        actions.add(action);
        labels.add(label);
    }

    /** The data without its scheme (tel:, mailto:, geo:0,0?q=). */
    private String plainData() {
        String value = Uri.decode(data);
        int colon = value.indexOf(':');
        if (colon > 0 && colon < 8) value = value.substring(colon + 1);
        if (value.startsWith("0,0?q=")) value = value.substring(6);
        return value;
    }

    public void setOnActionClickListener(OnActionClickListener listener) {
        this.listener = listener;
    }

    public Dialog getDialog() {
        return dialog;
    }

    private void perform(int action) {
        if (listener != null && listener.onClickAction(action)) return;
        String value = plainData();
        Intent intent;
        switch (action) {
            case ACTION_CALL:
                intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + value));
                break;
            case ACTION_DIAL:
                intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + value));
                break;
            case ACTION_SEND_MESSAGE:
                intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + value));
                break;
            case ACTION_SEND_MAIL:
                intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + value));
                break;
            case ACTION_VIEW:
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=" + Uri.encode(value)));
                break;
            case ACTION_ADD_CONTACT:
                intent = new Intent(Intent.ACTION_INSERT_OR_EDIT);
                intent.setType(ContactsContract.Contacts.CONTENT_ITEM_TYPE);
                intent.putExtra(type == DataType.PHONE_NUMBER ? ContactsContract.Intents.Insert.PHONE
                        : type == DataType.EMAIL ? ContactsContract.Intents.Insert.EMAIL
                        : ContactsContract.Intents.Insert.POSTAL, value);
                break;
            default:
                ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                clipboard.setPrimaryClip(ClipData.newPlainText(type.toString(), value));
                return;
        }
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // no app on the device handles this action
        }
    }
}
