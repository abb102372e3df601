package com.htc.android.mail;

import java.io.OutputStream;
import java.util.ArrayList;

/**
 * Counts the bytes written to it, split into segments whose sizes can be read back in order.
 */
public class CountSizeOutputStream extends OutputStream{
	private int mSize=0;
	private int mReadIndex = 0;
	private ArrayList<Integer> mSizeList = new ArrayList<Integer>();

	@Override
	public void write(int oneByte) {
		mSize += 1;
		if (MailSettings.debugLog) Logger.logVerbose("CountSizeOutputStream", "mSize:"+mSize);
	}

	@Override
	public void write(byte[] buffer){
		mSize += buffer.length;
		if (MailSettings.debugLog) Logger.logVerbose("CountSizeOutputStream", "mSize:"+mSize);
	}

	// Ends the current segment if anything was written to it; the type is not used
	public void endSegment(String type){
		// Empty segments are never recorded; writing 3, ending, then closing gives the list [3].
		if(mSize > 0){
			commitSize();
		}
	}
	
	@Override
	public void close(){
		if(mSize > 0){
			commitSize();
		}
	}

	public int getSize(){
		return mSize;
	}

	public void commitSize(){
		mSizeList.add(mSize);
		mSize = 0;
	}
	
	/**
	 * Reads sizes in the order they were recorded; reading past the end throws.
	 */
	public int nextSize(){
		return mSizeList.get(mReadIndex++);
	}
	
	public boolean hasNextSize(){
		if(mSizeList.size() - mReadIndex >= 1){
			return true;
		}else{
			return false;
		}
	}
}
