// Stand-in for the device maker's alert dialog under its shrunk name (com.htc.lib1.popup.widget.ac): an
// android.app.AlertDialog whose builder ac.a_2 keeps the shrunk method names its callers use.
package com.htc.lib1.popup.widget;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

public class ac extends AlertDialog {

    /** Receives the builder's parameters. */
    public final Controller d;

    protected ac(Context context) {
        super(context);
        d = new Controller(this);
    }

    /** Sets the message. */
    public void a(CharSequence message) {
        setMessage(message);
    }

    /** The dialog's list of items. */
    public ListView b() {
        return getListView();
    }

    /** Puts parameters into a dialog. */
    public static class Controller {
        final ac dialog;

        Controller(ac dialog) {
            this.dialog = dialog;
        }
    }

    /** What a builder has collected; {@link #a(Controller)} applies it. */
    public static class Params {
        /** The context the dialog is made in. */
        public final Context a;
        public CharSequence title;
        public Drawable icon;
        public int iconId;
        public CharSequence message;
        public View view;
        public CharSequence positiveText, negativeText, neutralText;
        public DialogInterface.OnClickListener positiveListener, negativeListener, neutralListener;
        public CharSequence[] items;
        public ListAdapter adapter;
        public DialogInterface.OnClickListener itemListener;
        public boolean singleChoice;
        public boolean multiChoice;
        public boolean[] checkedItems;
        public DialogInterface.OnMultiChoiceClickListener multiChoiceListener;
        public CharSequence checkBoxText;
        public boolean checkBoxChecked;
        public boolean checkBoxShown;
        public CompoundButton.OnCheckedChangeListener checkBoxListener;
        /** Whether the dialog can be cancelled. */
        public boolean n = true;
        /** Cancel listener. */
        public DialogInterface.OnCancelListener o;
        public DialogInterface.OnDismissListener dismissListener;
        /** Key listener. */
        public DialogInterface.OnKeyListener q;
        /** Whether a touch outside cancels the dialog; null leaves the dialog's default. */
        public Boolean cancelOnTouchOutside;
        /** The checked item of a single-choice list, -1 for none. */
        public int D = -1;

        public Params(Context context) {
            a = context;
        }

        /** Applies title, icon, message, buttons, list and check box to the controller's dialog. */
        public void a(Controller controller) {
            final ac dialog = controller.dialog;
            if (title != null) dialog.setTitle(title);
            if (icon != null) dialog.setIcon(icon);
            if (iconId != 0) dialog.setIcon(iconId);
            if (message != null) dialog.setMessage(message);
            if (positiveText != null) dialog.setButton(BUTTON_POSITIVE, positiveText, positiveListener);
            if (negativeText != null) dialog.setButton(BUTTON_NEGATIVE, negativeText, negativeListener);
            if (neutralText != null) dialog.setButton(BUTTON_NEUTRAL, neutralText, neutralListener);
            View content = view;
            if (items != null || adapter != null) {
                content = dialog.buildList(this);
            }
            if (checkBoxText != null && checkBoxShown) {
                CheckBox box = new CheckBox(a);
                box.setText(checkBoxText);
                box.setChecked(checkBoxChecked);
                box.setOnCheckedChangeListener(checkBoxListener);
                if (content == null) {
                    content = box;
                } else {
                    LinearLayout column = new LinearLayout(a);
                    column.setOrientation(LinearLayout.VERTICAL);
                    column.addView(content);
                    column.addView(box);
                    content = column;
                }
            }
            if (content != null) dialog.setView(content);
        }
    }

    ListView buildList(final Params p) {
        final ListView list = new ListView(getContext());
        ListAdapter listAdapter = p.adapter;
        if (listAdapter == null) {
            int layout = p.singleChoice ? android.R.layout.simple_list_item_single_choice
                    : p.multiChoice ? android.R.layout.simple_list_item_multiple_choice
                    : android.R.layout.simple_list_item_1;
            listAdapter = new ArrayAdapter<CharSequence>(getContext(), layout, p.items);
        }
        list.setAdapter(listAdapter);
        if (p.singleChoice) {
            list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            if (p.D >= 0) list.setItemChecked(p.D, true);
        } else if (p.multiChoice) {
            list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
            if (p.checkedItems != null) {
                for (int i = 0; i < p.checkedItems.length; i++) list.setItemChecked(i, p.checkedItems[i]);
            }
        }
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                if (p.multiChoice) {
                    boolean checked = list.isItemChecked(position);
                    if (p.checkedItems != null && position < p.checkedItems.length) p.checkedItems[position] = checked;
                    if (p.multiChoiceListener != null) p.multiChoiceListener.onClick(ac.this, position, checked);
                    return;
                }
                if (p.itemListener != null) p.itemListener.onClick(ac.this, position);
                if (!p.singleChoice) dismiss();
            }
        });
        listView = list;
        return list;
    }

    /**
     * Builder of {@link ac}, with the shrunk names its callers use and the readable ones of
     * android.app.AlertDialog.Builder; B is the builder's own type, so chained calls keep it.
     */
    public static class a_2<B extends a_2<B>> {
        /** The collected parameters. */
        public final Params b;

        public a_2(Context context) {
            b = new Params(context);
        }

        @SuppressWarnings("unchecked")
        private B self() {
            return (B) this;
        }

        private CharSequence text(int resId) {
            return b.a.getText(resId);
        }

        /** Title. */
        public B a(CharSequence title) {
            b.title = title;
            return self();
        }

        /** Title. */
        public B a(int titleId) {
            return a(text(titleId));
        }

        public B setTitle(CharSequence title) {
            return a(title);
        }

        public B setTitle(int titleId) {
            return a(titleId);
        }

        /** Message. */
        public B b(CharSequence message) {
            b.message = message;
            return self();
        }

        /** Message. */
        public B b(int messageId) {
            return b(text(messageId));
        }

        public B setMessage(CharSequence message) {
            return b(message);
        }

        public B setMessage(int messageId) {
            return b(messageId);
        }

        /** Content view. */
        public B a(View view) {
            b.view = view;
            return self();
        }

        public B setView(View view) {
            return a(view);
        }

        /** Positive button. */
        public B a(CharSequence label, DialogInterface.OnClickListener listener) {
            b.positiveText = label;
            b.positiveListener = listener;
            return self();
        }

        /** Positive button. */
        public B a(int labelId, DialogInterface.OnClickListener listener) {
            return a(text(labelId), listener);
        }

        public B setPositiveButton(CharSequence label, DialogInterface.OnClickListener listener) {
            return a(label, listener);
        }

        public B setPositiveButton(int labelId, DialogInterface.OnClickListener listener) {
            return a(labelId, listener);
        }

        /** Negative button. */
        public B b(CharSequence label, DialogInterface.OnClickListener listener) {
            b.negativeText = label;
            b.negativeListener = listener;
            return self();
        }

        /** Negative button. */
        public B b(int labelId, DialogInterface.OnClickListener listener) {
            return b(text(labelId), listener);
        }

        public B setNegativeButton(CharSequence label, DialogInterface.OnClickListener listener) {
            return b(label, listener);
        }

        public B setNegativeButton(int labelId, DialogInterface.OnClickListener listener) {
            return b(labelId, listener);
        }

        /** Neutral button. */
        public B c(CharSequence label, DialogInterface.OnClickListener listener) {
            b.neutralText = label;
            b.neutralListener = listener;
            return self();
        }

        /** Neutral button. */
        public B c(int labelId, DialogInterface.OnClickListener listener) {
            return c(text(labelId), listener);
        }

        public B setNeutralButton(CharSequence label, DialogInterface.OnClickListener listener) {
            return c(label, listener);
        }

        public B setNeutralButton(int labelId, DialogInterface.OnClickListener listener) {
            return c(labelId, listener);
        }

        /** Cancelable. */
        public B a(boolean cancelable) {
            b.n = cancelable;
            return self();
        }

        public B setCancelable(boolean cancelable) {
            return a(cancelable);
        }

        /** Cancel listener. */
        public B a(DialogInterface.OnCancelListener listener) {
            b.o = listener;
            return self();
        }

        public B setOnCancelListener(DialogInterface.OnCancelListener listener) {
            return a(listener);
        }

        public B setOnDismissListener(DialogInterface.OnDismissListener listener) {
            b.dismissListener = listener;
            return self();
        }

        public B setCanceledOnTouchOutside(boolean cancel) {
            b.cancelOnTouchOutside = cancel;
            return self();
        }

        public B setOnKeyListener(DialogInterface.OnKeyListener listener) {
            b.q = listener;
            return self();
        }

        /** Items; a click reports the item and closes the dialog. */
        public B a(CharSequence[] items, DialogInterface.OnClickListener listener) {
            return setItems(items, listener);
        }

        public B a(ListAdapter adapter, DialogInterface.OnClickListener listener) {
            return setAdapter(adapter, listener);
        }

        public B setItems(CharSequence[] items, DialogInterface.OnClickListener listener) {
            b.items = items;
            b.itemListener = listener;
            return self();
        }

        public B setAdapter(ListAdapter adapter, DialogInterface.OnClickListener listener) {
            b.adapter = adapter;
            b.itemListener = listener;
            return self();
        }

        /** Single-choice items with the checked one. */
        public B a(CharSequence[] items, int checked, DialogInterface.OnClickListener listener) {
            b.items = items;
            b.D = checked;
            b.singleChoice = true;
            b.itemListener = listener;
            return self();
        }

        /** Single-choice items from an array resource. */
        public B a(int itemsId, int checked, DialogInterface.OnClickListener listener) {
            return a(b.a.getResources().getTextArray(itemsId), checked, listener);
        }

        public B setSingleChoiceItems(CharSequence[] items, int checked, DialogInterface.OnClickListener listener) {
            return a(items, checked, listener);
        }

        public B setMultiChoiceItems(CharSequence[] items, boolean[] checked, DialogInterface.OnMultiChoiceClickListener listener) {
            b.items = items;
            b.checkedItems = checked;
            b.multiChoice = true;
            b.multiChoiceListener = listener;
            return self();
        }

        /** A check box under the message; shown when the last argument is true. */
        public B a(CharSequence text, boolean checked, CompoundButton.OnCheckedChangeListener listener, boolean shown) {
            b.checkBoxText = text;
            b.checkBoxChecked = checked;
            b.checkBoxListener = listener;
            b.checkBoxShown = shown;
            return self();
        }

        /** The dialog a builder makes; subclasses make their own kind. */
        protected ac newDialog(Context context) {
            return new ac(context);
        }

        /** Creates the dialog. */
        public ac b() {
            ac dialog = newDialog(b.a);
            b.a(dialog.d);
            dialog.setCancelable(b.n);
            dialog.setOnCancelListener(b.o);
            if (b.dismissListener != null) dialog.setOnDismissListener(b.dismissListener);
            if (b.q != null) dialog.setOnKeyListener(b.q);
            if (b.cancelOnTouchOutside != null) dialog.setCanceledOnTouchOutside(b.cancelOnTouchOutside);
            return dialog;
        }

        public ac create() {
            return b();
        }

        /** Creates and shows the dialog. */
        public ac c() {
            ac dialog = b();
            dialog.show();
            return dialog;
        }

        public ac show() {
            return c();
        }
    }
}
