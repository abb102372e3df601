/*
 * Loads a contact's photo as a bitmap from the contacts provider, asking for the small rather than
 * the high-resolution image; negative ids return null without a query.
 */
package com.htc.android.mail.util;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.ContactsContract;

public class ContactPhotoUtils {
	public final static class ContactPhotoLoader {
		public static Bitmap loadContactPhoto( ContentResolver cr, long contactId ) {
	    	  if( contactId >= 0 ){
	    	      return BitmapFactory.decodeStream(ContactsContract.Contacts.openContactPhotoInputStream(cr, ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId), false));
	    	  }
	    	  return null;
	      }
	}
}
