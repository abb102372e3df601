/*
 * Gzip-compresses a string into a byte array and decompresses such bytes back into a string, all
 * in memory. Both directions use the platform default charset, so a round trip only returns the
 * same text when both sides run with the same default.
 */
package com.htc.android.mail.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class GzipUtil {
	
	/**
	 * Returns null for a null string or when writing fails; an empty string still yields a
	 * complete gzip stream.
	 */
	public static byte[] gzipCompress(String str) {
		GZIPOutputStream gzout = null;
		ByteArrayOutputStream byteArrayOutputStream = null;
		byte[] bCompressArray = null;
		if(str != null){
			try {
				byte[] bStrArray = str.getBytes();
				byteArrayOutputStream = new ByteArrayOutputStream();
				gzout = new GZIPOutputStream(byteArrayOutputStream);
				gzout.write(bStrArray);
				// finish() writes the remaining deflated data and the gzip trailer; reading the
				// buffer before it would give truncated output.
				gzout.finish();
				bCompressArray = byteArrayOutputStream.toByteArray();
			} catch (IOException e) {
				e.printStackTrace();
			}finally{
				if(byteArrayOutputStream != null){
					try {
						byteArrayOutputStream.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}		
		
		return bCompressArray;
	}
	
	
	/**
	 * Returns null for null or empty input, and also when the bytes are not valid gzip, since that
	 * IOException is caught.
	 */
	public static String gzipDecompress(byte[] bytes){
		String sDecompressStr = null;
		if(bytes != null && bytes.length > 0){
			StringWriter stringWriter = null;
			GZIPInputStream gzIn = null;			
			InputStreamReader inputS = null;
			try {
				gzIn = new GZIPInputStream(new ByteArrayInputStream(bytes)); 
				inputS = new InputStreamReader(gzIn);
				stringWriter = new StringWriter();
				char[] buff= new char[1024];
				int cs  = 0;
				// Reads up to 1024 chars per pass until the reader reports -1 at the end of the
				// stream.
				while((cs = inputS.read(buff, 0, buff.length)) != -1){
					stringWriter.write(buff, 0, cs);
				}		
				sDecompressStr = stringWriter.toString();
			} catch (IOException e) {
				e.printStackTrace();
			}finally{
				if(inputS != null){
					try {
						inputS.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				if(stringWriter != null){
					try {
						stringWriter.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}		
		}		
		return sDecompressStr;
	}
}
