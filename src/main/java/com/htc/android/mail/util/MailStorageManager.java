/*
 * Lists the device's storage volumes by reflection on the platform StorageManager. It builds one
 * through its (ContentResolver, Looper) constructor and calls getVolumeList. Each platform volume
 * is copied, field by field through reflected getters, into the nested StorageVolume class, which
 * answers removable, USB and mounted questions from those copied fields alone. One HandlerThread
 * looper is created on first use and kept in a static field for later calls.
 */
package com.htc.android.mail.util;

import android.content.ContentResolver;
import android.content.Context;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;

public class MailStorageManager {
    /**
     * Created on first use in getVolumeListReflective and reused by every later StorageManager
     * built here; the thread behind it keeps running.
     */
    private static Looper mLooper = null;
    
	public static class StorageVolume {
		int descriptionId;
		String path;
		/**
		 * Only setDirectory assigns this; listStorageVolumes leaves it null.
		 */
		File directory;
		boolean removable;
		boolean emulated;
		String state;
		String uuid;
        
		public StorageVolume(int descriptionId, String path, boolean removable,boolean emulated,String state,String uuid) {
			this.descriptionId = descriptionId;
			this.path = path;
			this.removable = removable;
			this.emulated = emulated;
			this.state = state;
			this.uuid = uuid;
		}
        
		public void setDirectory(File dir) {
			directory = dir;
		}
        
		/**
		 * USB is decided from the path alone: a removable volume whose path contains
		 * "/storage/usb". isExternalStorage takes the remaining removable volumes, so a removable
		 * "/storage/usb1" counts as USB, not as external.
		 */
		public boolean isUsbStorage() {
		    return removable && (path.indexOf("/storage/usb") >= 0 );
		}

		public boolean isExternalStorage() {
		    return removable && !isUsbStorage();
		}
        
		/**
		 * True only when state is exactly "mounted" and this process can both read and write the
		 * path, so a read-only mount gives false.
		 */
		public boolean isAvailable() {
			boolean available = false;
			if( "mounted".equals(state) ) {
				if (path != null) {
					File file = new File(path);
					if(file.canRead() && file.canWrite()){
						available = true;
					}
				}
			}
			return available;
		}
        
		public String getUuid(){
		    return uuid;
		}
		
		public String getPath(){
			return path;
		}
	}
    
	
	/**
	 * Returns null when the context is null or reflection fails before any volume is read. If a
	 * getter fails partway through, the catch returns the list with the volumes copied so far.
	 */
	public static ArrayList<StorageVolume> listStorageVolumes(Context context) {
		ArrayList<StorageVolume> result = null;
		try {
			Object[] storageVolumes = getVolumeListReflective(context);
			if (storageVolumes != null) {
				result = new ArrayList<StorageVolume>();
				int count = storageVolumes.length;
				for (int i = 0;i < count;i++) {
					// StorageVolume info
					Class<?> classType = storageVolumes[i].getClass();
					Method method = classType.getMethod("getDescriptionId");
					int descriptionId = (Integer) method.invoke(storageVolumes[i]);
					method = classType.getMethod("getPath");
					String path = (String) method.invoke(storageVolumes[i]);
					method = classType.getMethod("isRemovable");
					boolean removable = (Boolean) method.invoke(storageVolumes[i]);
					method = classType.getMethod("isEmulated");
					boolean emulated = (Boolean) method.invoke(storageVolumes[i]);
					method = classType.getMethod("getState");
					String state = (String) method.invoke(storageVolumes[i]);
					method = classType.getMethod("getUuid");
					String uuid = (String) method.invoke(storageVolumes[i]);
					

					// Store the storage info
					StorageVolume volume = new StorageVolume(descriptionId, path, removable,emulated,state,uuid);
					result.add(volume);
				}
			}

		} catch (IllegalArgumentException e) {
			Log.d("MailStorageManager", "IllegalArgumentException getStorageVolumeList\n"+ e.getMessage());
		} catch (Exception e) {
			Log.d("MailStorageManager", "Exception getStorageVolumeList\n"+ e.getMessage());
		}

		return result;
	}
	
	private static Object[] getVolumeListReflective(Context context) {
		Object[] storageVolumes = null;

		if (context != null) {
			try {
				// StorageManager getVolumeList
				String classNameSM = "android.os.storage.StorageManager";
				Class<?> classType = Class.forName(classNameSM);
				Class<?>[] types = new Class[] { ContentResolver.class, Looper.class };
				if(mLooper == null){
					HandlerThread thread = new HandlerThread("MailStorageManager");
					thread.start();
					mLooper = thread.getLooper();
				}
				Object[] objs = new Object[] { context.getContentResolver(), mLooper};
				
				// The constructor and getVolumeList are looked up on the platform class at
				// runtime. If either is absent or throws, the catch below returns null.
				Constructor<?> con = classType.getConstructor(types);
				// StorageManager Instance
				Object classInstance = con.newInstance(objs);

				// StorageVolume[] list
				Method method = classType.getMethod("getVolumeList");
				storageVolumes = (Object[]) method.invoke(classInstance);

			} catch (IllegalArgumentException e) {
				Log.d("MailStorageManager", "IllegalArgumentException getStorageVolumeListRef\n"+ e.getMessage());
				storageVolumes = null;
			} catch (Exception e) {
				Log.d("MailStorageManager", "IllegalArgumentException getStorageVolumeListRef\n"+ e.getMessage());
				storageVolumes = null;
			}
		}
		return storageVolumes;
	}
	
}
