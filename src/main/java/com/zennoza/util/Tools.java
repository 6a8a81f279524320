/*
 * Small static helpers: MD5 hex digests of UTF-8 text, readable byte sizes, date formatting and
 * the local host address.
 */
package com.zennoza.util;

import java.net.InetAddress;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Tools {
	
	private static final String[] UNITS={"B","KB","MB","GB","TB"};
	
	public static String encodeMD5(String text)throws Exception{
		byte[] digest=MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
		StringBuilder s=new StringBuilder();
		for(byte b:digest){
			s.append(String.format("%02x", b&0xff));
		}
		return s.toString();
	}
	
	/**
	 * 文件大小，如1.5KB、2.3MB
	 */
	public static String bytesScale(long size){
		if(size<1024)
			return size+UNITS[0];
		double value=size;
		int unit=0;
		// Divides by 1024 until the value is under 1024 or the unit reaches TB, then prints one
		// decimal in the default locale. Example: 1536 gives 1.5KB.
		while(value>=1024&&unit<UNITS.length-1){
			value/=1024;
			unit++;
		}
		return String.format("%.1f%s", value, UNITS[unit]);
	}
	
	public static String getFormatTime(String pattern,long millis){
		return new SimpleDateFormat(pattern).format(new Date(millis));
	}
	
	public static String getLocalIP()throws Exception{
		return InetAddress.getLocalHost().getHostAddress();
	}
}
