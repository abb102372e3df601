/*
 * Renders each entry of a font list preference as a radio list row whose text is drawn at that
 * entry's own pixel size from the preference's fontSizes array, so each row previews its size.
 * Rows reuse convertView. fontSizes must have an entry for every item position, or getView fails
 * on the array index.
 */
package com.htc.android.mail.widget;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.htc.android.mail.R;
import com.htc.lib1.popup.widget.HtcListItemSingleText;

class FontListAdapter extends ArrayAdapter<String>
{
	final FontListPreference preference;

	final LayoutInflater inflater;

	FontListAdapter(FontListPreference preference, Context context, int resource, String[] items) {
		super(context, resource, items);
		this.preference=preference;
		inflater = (LayoutInflater) preference.mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;

		if (null == view) {
			view = inflater.inflate(R.layout.dialog_listitem_radio, parent, false);
		}

		// The size goes only to the first child, and only when it is a TextView; otherwise the row
		// keeps its default text size.
		HtcListItemSingleText lis = (HtcListItemSingleText) view.findViewById(android.R.id.text1);
		if (null != lis) {
			lis.setText(getItem(position));

			View obj = lis.getChildAt(0);
			if (obj instanceof TextView) {
				((TextView) obj).setTextSize(TypedValue.COMPLEX_UNIT_PX, preference.fontSizes[position]);
			}
		}

		return view;
	}
}
