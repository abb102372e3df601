/*
 * Orders byte arrays by comparing bytes as unsigned values, so 0x80 (128) sorts after 0x01; when
 * one array is a prefix of the other, the shorter array comes first.
 */
package com.google.android.gms.common;

import java.util.Comparator;

final class f implements Comparator<byte[]>
{
	public int a(byte[] bytes1, byte[] bytes2)
	{
		int minLen = Math.min(bytes1.length, bytes2.length);
		for (int index = 0; index < minLen; index++)
		{
			int b1 = bytes1[index] & 255;
			int b2 = bytes2[index] & 255;
			if (b1 != b2)
			{
				return b1 - b2;
			}
		}
		return bytes1.length - bytes2.length;
	}

	@Override
	public int compare(byte[] obj1, byte[] obj2)
	{
		return a(obj1, obj2);
	}
}
