/*
 * A dialog preference that stores one string of the form "entryValue,checked", such as "v1,true",
 * pairing a single-choice list entry with a footer checkbox. setValue accepts only strings that
 * contain a comma, splits them to update mChecked, persists them and notifies listeners.
 * onBindDialogView builds the list and checkbox from the current value, and onDialogClosed
 * rebuilds the string from mSelectIndex and mChecked. When the preference is not persistent, the
 * value is kept across state saves through SavedState.
 */
package com.htc.android.mail.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ListView;

import com.htc.android.mail.R;
import com.htc.android.mail.MailSettings;
import com.htc.android.mail.Logger;
import com.htc.lib1.cc.widget.preference.HtcDialogPreference;

public class MailDLAttachPreference extends HtcDialogPreference {
    private static final String TAG = "MailDLAttachPreference";
       
    private CharSequence[] mEntries;
    private CharSequence[] mEntryValues;
    private String mValue;
    private ListView mListView;
    private CheckBox mCheckBox;
    
    /**
     * Index into mEntryValues used when the dialog closes; it starts at 0, and nothing in this
     * class sets it.
     */
    int mSelectIndex;
    boolean mChecked ;
    
     CheckBoxStateListener mCheckBoxStateListener;
                
    public interface CheckBoxStateListener {

        void onCheckStateChanged(boolean check);
    }
    
    public void setCheckBoxStateListener(CheckBoxStateListener checkBoxStateListener) {
        mCheckBoxStateListener = checkBoxStateListener;
    }
    public MailDLAttachPreference(Context context) {
        this(context, null);
    }

    public MailDLAttachPreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        setDialogLayoutResource(R.layout.specific_mail_download_attach_dialog_layout);

        // The fields are always null at this point, so both arrays are always loaded from
        // resources here.
        if (mEntries == null) {
            mEntries = getContext().getResources().getTextArray(R.array.mail_dl_attach_entries);
        }

        if (mEntryValues == null) {
            mEntryValues = getContext().getResources().getTextArray(R.array.mail_dl_attach_values);
        }

       // Seeds mChecked from the part after the comma in the stored string; an empty or comma-free
       // value leaves it false.
       String value =  PreferenceManager.getDefaultSharedPreferences(getContext()).getString("mail_download_attach_sizes", "");
       if(value == null || !value.contains(",")){
           return;
       }
       String temp[] = value.split(",");
       mChecked = Boolean.valueOf(temp[1]);
    }

    public CharSequence[] getEntries() {
        return mEntries;
    }

    public void setEntries(CharSequence[] entries) {
        mEntries = entries;
    }

    public CharSequence[] getEntryValues() {
        return mEntryValues;
    }

    public void setEntryValues(CharSequence[] entryValues) {
        mEntryValues = entryValues;
    }

    public String getValue() {
        return mValue;
    }

    /**
     * Strings without a comma and strings equal to the current value are ignored, so they are
     * neither persisted nor notified; Boolean.valueOf turns any text other than "true" (in any
     * letter case) into false.
     */
    public void setValue(String value) {
        if (value != null && value.contains(",")) {
            final boolean changed = !TextUtils.equals(mValue, value);
            if (changed) {
                mValue = value;
                String str[] = value.split(",");
                mChecked = Boolean.valueOf(str[1]);
                persistString(value);
                notifyChanged();
            }
        }
       
    }
    
    /**
     * Joins the entry value at the index with the current checkbox state; with entry "v1" and
     * mChecked true, this stores "v1,true".
     */
    public void setValueIndex(int index) {
        if (index >= 0 && index < mEntryValues.length && mEntryValues != null) {
             setValue(mEntryValues[index].toString() +"," +mChecked);
        }
    }
    /**
     * Compares only the text before the comma with each entry value, scanning from the last entry
     * down, so a duplicate entry value resolves to its highest index; -1 means no comma, no match
     * or no values.
     */
    public int findIndexOfValue(String value) {
        if(value != null && value.contains(",")){
        
        if (value != null && mEntryValues != null) {
            String string = value.split(",")[0];
            for (int i = mEntryValues.length - 1; i >= 0; i--) {
                if (mEntryValues[i].equals(string)) {
                    return i;
                }
            }
          }
        return -1;
        }
       return -1;
    }
   
    /**
     * Returns the part after the comma as a boolean, and false for null or comma-free input.
     */
    public boolean findChecked(String value) {
        if(value != null && value.contains(",")){
            String string = value.split(",")[1];
            boolean string1 =  Boolean.valueOf(string);
            return string1;  
        }
       return false;
    }

    
    
    public int getIndexOfValue() {
        return findIndexOfValue(mValue);
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        super.onPrepareDialogBuilder(builder);

        builder.setPositiveButton(null, null);
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);

        mListView = (ListView) view.findViewById(R.id.mail_dl_attach_list);

        final LayoutInflater inflater = LayoutInflater.from(getContext());
        View View = inflater.inflate(R.layout.specific_mail_download_attach_list_foot, null);
        mListView.addFooterView(View);
        mCheckBox =(CheckBox) View.findViewById(R.id.mail_dl_attach_wifi_cb);
        ArrayAdapter adapter = new ArrayAdapter(getContext(), R.layout.specific_mail_download_attach_dialog_signlechoice, android.R.id.text1, mEntries);
        mListView.setAdapter(adapter);
       
        mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        // With no matching value this passes -1, so no row is shown as checked.
        int selectIndex = getIndexOfValue();
        mListView.setSelection(selectIndex);
        mListView.setItemChecked(selectIndex, true);
        mListView.setOnItemClickListener(new DLAttachItemClickListener(MailDLAttachPreference.this));
       boolean findChecked = findChecked(mValue);
       mCheckBox.setChecked(findChecked);
       mCheckBox.setOnCheckedChangeListener(new DLAttachCheckedListener(MailDLAttachPreference.this));
       
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);

        if (positiveResult) {
          // Built from mSelectIndex and the current mChecked, so a change made only to the
          // checkbox is still saved on a positive close.
          String mEntry = mEntryValues[mSelectIndex].toString()+"," +mChecked;
             if(MailSettings.debugLog) {
                Logger.d(TAG, "onDialogClosed==>> value = " + mEntry);
               }

            if (callChangeListener(mEntry)) {
                setValue(mEntry);
                setSummary(mEntries[mSelectIndex]);
            }
        }
    }

    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        // mValue is null at this point, so with no persisted string setValue gets null and does
        // nothing.
        setValue(restorePersistedValue ? getPersistedString(mValue) : (String) defaultValue);
     }

    @Override
    protected Parcelable onSaveInstanceState() {
        Parcelable supState = super.onSaveInstanceState();

        // Only non-persistent preferences need the value carried in the saved state; persistent
        // ones read it back from storage.
        if (!isPersistent()) {
            SavedState newState = new SavedState(supState);
            newState.value = getValue();
            return newState;
        }

        return supState;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // Any state that is not exactly a SavedState goes to the superclass unchanged.
        if (state == null || !state.getClass().equals(SavedState.class)) {
            super.onRestoreInstanceState(state);
            return;
        }

        SavedState savedState = (SavedState) state;
        super.onRestoreInstanceState(savedState.getSuperState());
        setValue(savedState.value);
     }

    static class SavedState extends Preference.BaseSavedState {
        String value;

        public SavedState(Parcel source) {
            super(source);
            value = source.readString();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeString(value);
        }

        public SavedState(Parcelable superState) {
            super(superState);
        }

        public static final Parcelable.Creator<SavedState> CREATOR = new SavedStateCreator();
    }

}
