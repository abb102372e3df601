/*
 * A ListPreference for font size that shows its entries in a dialog through FontListAdapter, with
 * no positive button. setValueIndex records the chosen index, loads the size and level tables,
 * trims the last level unless isDeviceFlagTwo is true, and shows the chosen entry as the summary.
 * onDialogClosed saves the entry value at the recorded index when the result is positive and the
 * change listener accepts it.
 */
package com.htc.android.mail.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;
import android.view.ContextThemeWrapper;

import com.htc.android.mail.R;
import com.htc.android.mail.MailUtils;

import java.util.Arrays;

public class FontListPreference extends ListPreference {
	final int REFERENCE_FONT = R.dimen.list_primary_m;
	Context mContext = null;
	private CharSequence[] mEntries;
	private CharSequence[] mEntryValues;
    private String mValue;
    int[] fontSizes;
    private int[] sizes = null;
    private String[] levels = null;
    /**
     * Stays 0 until setValueIndex runs, so a positive close before then saves the first entry
     * value.
     */
    int mClickedDialogEntryIndex;

    public FontListPreference(Context context) {
    	super(new ContextThemeWrapper(context, R.style.Preference), null);
    	mContext = context;
    }
	
    public FontListPreference(Context context, AttributeSet attrs) {
        super(new ContextThemeWrapper(context, R.style.Preference), attrs);
        mContext = context;

        mEntries = getEntries();
        mEntryValues = getEntryValues();
    }
    
    @Override
    public void setEntries(CharSequence[] entries) {
        mEntries = entries;
        super.setEntries(entries);        
    }
    
    @Override
    public void setEntryValues(CharSequence[] entryValues) {
        mEntryValues = entryValues;
        super.setEntryValues(entryValues);
    }

    /**
     * init runs on every call, so the tables are reloaded and trimmed again each time rather than
     * trimmed twice over.
     */
    @Override
	public void setValueIndex(int index) {
    	mClickedDialogEntryIndex = index;
    	super.setValueIndex(index);
		init();
	}
    
    private void init() {
        sizes = com.htc.lib1.cc.d.a.a_2.a(mContext, REFERENCE_FONT);
        levels = mContext.getResources().getStringArray(R.array.st_font_size_levels);
    	
        fontSizes = sizes;
        setFontSizeSelector(MailUtils.isDeviceFlagTwo() ? FONTSIZESELECTOR_SHOW_HUGE : FONTSIZESELECTOR_NO_HUGE);
        // With the one-argument constructor mEntries stays null until setEntries is called, so
        // entries must be set before setValueIndex.
        setSummary(mEntries[mClickedDialogEntryIndex]);
    }
    
	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {

        super.onPrepareDialogBuilder(builder);

        // The check runs after super.onPrepareDialogBuilder, so the dialog builder is prepared
        // before a missing array is reported.
        if (mEntries == null || mEntryValues == null) {
            throw new IllegalStateException(
                    "FontListPreference requires an entries array and an entryValues array.");
        }

		String[] strEntries = new String[mEntries.length];

		int i = 0;
		for (CharSequence cs : mEntries) {
			strEntries[i++] = cs.toString();
		}

        builder.setAdapter(new FontListAdapter(this, mContext, 0, strEntries),
        		new FontListPreferenceClickListener(this));
        
        // Clears the positive button, so the dialog offers only the adapter rows.
        builder.setPositiveButton(null, null);
    }
       
    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);

        if (positiveResult && mClickedDialogEntryIndex >= 0 && mEntryValues != null) {
            String value = mEntryValues[mClickedDialogEntryIndex].toString();
            if (callChangeListener(value)) {
                setValue(value);
            }
        }
    }

    
    public static final int FONTSIZESELECTOR_SHOW_HUGE = 2;
    public static final int FONTSIZESELECTOR_NO_HUGE = 4;
    /**
     * Any value other than FONTSIZESELECTOR_SHOW_HUGE, NO_HUGE included, drops the last element of
     * both levels and sizes; with four levels and four sizes, three of each remain.
     */
    public void setFontSizeSelector( int seletor ){
        switch (seletor) {
        default:
            levels = Arrays.copyOf(levels, levels.length - 1);
            sizes = Arrays.copyOf(sizes, sizes.length - 1);
            break;
        case FONTSIZESELECTOR_SHOW_HUGE:
            break;
        }
    }

}
