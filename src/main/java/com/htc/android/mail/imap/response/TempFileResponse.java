/*
 * Keeps IMAP response data in a temporary file instead of memory. The constructor creates the file
 * in the app cache directory. For a FILE attachment larger than the cache's free space, it uses a
 * storage path from StorageControl instead. Data is written through openOutputStream and read back
 * through openStream, getSource or getText. Each open replaces and closes the previous stream of
 * the same kind. close releases both streams and deletes the file; after that, length is 0 and the
 * open and read methods return null.
 */
package com.htc.android.mail.imap.response;

import android.content.Context;

import com.htc.android.mail.AttachmentType;
import com.htc.android.mail.ImapString;
import com.htc.android.mail.DebugFlags;
import com.htc.android.mail.Logger;
import com.htc.android.mail.server.Server;
import com.htc.android.mail.util.StorageControl;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class TempFileResponse extends ImapValue {
	private File tempFile;
	private OutputStream writeStream;
	private InputStream readStream;
	
	public TempFileResponse(Context context, Server.FetchOptions options) {
		try {
			File dir = context.getCacheDir();
			// fall back to another storage location when the cache has too little free space
			if(options != null && options.type == AttachmentType.FILE && dir!=null && dir.getFreeSpace()<options.size) {
				String path = StorageControl.getFileStoragePathWithSpace(context, 0, null, null, false, options.size);
				dir = new File(path);
			}

			// If creation throws, tempFile stays null, and the accessors return null or 0 instead
			// of failing.
			tempFile = File.createTempFile("Mail", "", dir);
			if(DebugFlags.VERBOSE)
				Logger.verbose("ImapTmpFileResponse", "create: "+tempFile.getAbsolutePath());
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public InputStream openStream() {
		// The new stream is opened before the old one is closed, so a caller still holding the
		// previous openStream result finds it closed.
		InputStream in = openReadStream();
		if(readStream !=null) {
			try {
				readStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}		
		readStream = in;		
		return readStream;
	}
	
	private InputStream openReadStream() {
		InputStream in = null;
		if(tempFile != null)	{
			try {
				in = new java.io.BufferedInputStream(new java.io.FileInputStream(tempFile));
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}			
		}
		return in;
	}
	
	@Override
	public OutputStream openOutputStream() {
		OutputStream out = null;
		if(tempFile != null) {
			// Closing the previous writer flushes its buffer to the file before the new
			// FileOutputStream truncates it, so each call starts the content over.
			if(writeStream !=null) {
				try {
					writeStream.close();
				}
				catch(Exception e) {
					e.printStackTrace();
				}	
			}
			
			FileOutputStream rawStream = null;
			try {
				rawStream = new java.io.FileOutputStream(tempFile);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}	
			if(rawStream !=null) {
				writeStream = new java.io.BufferedOutputStream(rawStream);
				out = writeStream;
			}
		}
		return out;
	}

	@Override
	public long getLength() {
		if (tempFile == null) {
			return 0;
		} else {
			// This is the size on disk, so bytes still buffered in an unclosed writer are not
			// counted yet.
			return tempFile.length();
		}
	}
	
	@Override
	public void close() {
		if(readStream !=null) {
			try {
				readStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			readStream = null;
		}
		if(writeStream !=null) {
			try {
				writeStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			writeStream = null;
		}
		if (tempFile != null) {
			if(DebugFlags.VERBOSE)
				Logger.verbose("ImapTmpFileResponse", "destroy: "+tempFile.getAbsolutePath());
			if (tempFile.exists()) {
				tempFile.delete();
			}
			tempFile = null;
		}
	}

	@Override
	public String getText() {
		ImapString data = getSource();
		if(data!=null) {
			return data.toString();
		}
		else {
			return null;
		}

	}
	
	@Override
	public ImapString getSource() {
		// Uses its own stream, separate from readStream, and reads the whole file into memory in 1
		// KB chunks. After a read error, the bytes read so far are kept.
		InputStream ins = openReadStream();
		ImapString bs = null;
		if(ins != null){ 
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			try {
                byte[] bytes = new byte[1024];
				int byteCount;
				while((byteCount = ins.read(bytes, 0, bytes.length))!= -1){
                    bos.write(bytes,0,byteCount);
                }
	        }
            catch (IOException e) {
				e.printStackTrace();
	        } 
			finally {
	            if (ins != null) {
	                try {
	                	ins.close();
	                } catch (IOException e) {
	                	e.printStackTrace();
	                }
	            }
	        }
			if(bos != null){
				bs = new ImapString(bos.toByteArray());
			}
		}
		return bs;
	}
	
}
