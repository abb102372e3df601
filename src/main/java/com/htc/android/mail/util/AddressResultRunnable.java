/*
 * Adds a directory search result to the owner's result cursor as rows, then marks the adapter's
 * search as done and redraws it. It reads the owner's cursor and adapter fields directly. It drops
 * the result when the cursor is absent or closed.
 */
package com.htc.android.mail.util;

import android.text.TextUtils;

import com.htc.android.mail.DeviceUtils;
import com.htc.android.mail.Logger;
import com.htc.android.mail.eassvc.pim.EASGalSearchResult;

class AddressResultRunnable implements Runnable {
	final EASGalSearchResult result;
	final GalSearchRunnable owner;
	AddressResultRunnable(GalSearchRunnable o, EASGalSearchResult r){
		this.owner = o;
		this.result = r;
	}
	@Override
	public void run() {
		// With no cursor, the result is dropped and the search is not marked done.
		if (owner.resultCursor == null) {
            if (EmailAddressAdapter.debug) Logger.info("EmailAddressAdapter", "Drop result (cursor is null, ui thread)");
            return;
        }

        // Validate result
        if ((result == null) || (result.elements == null) ||
                (result.elements.size() == 0)) {
            if (EmailAddressAdapter.debug) {
            	if (result == null) {
            		Logger.info("EmailAddressAdapter", "result is null");
            	} else if (result.elements == null) {
            		Logger.info("EmailAddressAdapter", "result.elements is null");
            	} else {
            		Logger.info("EmailAddressAdapter", "result.elements.size() == 0");
            	}
            }
        	// An empty result still ends the search: the loading position is cleared with -1 and
        	// the adapter redraws.
        	owner.resultCursor.setLoadingPosition(-1);
        	owner.adapter.galSearchDone = true;
        	owner.adapter.notifyDataSetChanged();
            return;
        }

        // Leave if cursor has been closed
        if (owner.resultCursor.isClosed()) {
            if (EmailAddressAdapter.debug) Logger.info("EmailAddressAdapter", "Drop result (cursor closed, ui thread)");
            return;
        }

        // Get the number of elements in our result
        final int numElements = result.elements.size();
        // One row buffer sized to the cursor's columns is reused for every element; columns other
        // than id, address and name stay null.
        final Object[] data = new Object[owner.resultCursor.getColumnCount()];
        // Populate the results
        String address, displayName;
        for (int i = 0; i < numElements; i++) {
            displayName = result.elements.get(i).getDisplayName();
            address = result.elements.get(i).getEmailAddress();
            if (!TextUtils.isEmpty(displayName) && !TextUtils.isEmpty(address)) {
            	DeviceUtils.logValue("EmailAddressAdapter", "result> address: ", address);
                DeviceUtils.logValue("EmailAddressAdapter", "result> displayName: ", displayName);
                // Ids continue from the current row count, so with 3 rows the next row gets id 4;
                // elements lacking a name or an address are skipped and use no id.
                data[EmailAddressAdapter.frequentIdIndex] = owner.resultCursor.getCount() + 1;
                data[EmailAddressAdapter.frequentDataIndex] = address;
                data[EmailAddressAdapter.frequentNameIndex] = displayName;
                owner.resultCursor.addRow(data);
            }
        }
        owner.adapter.galSearchDone = true;
        owner.adapter.notifyDataSetChanged();
	}

}
