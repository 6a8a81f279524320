/*
 * Thin wrapper over the JDK's standard Base64 encoder, which gives padded single-line text.
 */
package com.zennoza.util;

public class Base64 {
	
	/**
	 * 编码为一行Base64文本，不含换行
	 */
	public static String encode(byte[] data){
		return java.util.Base64.getEncoder().encodeToString(data);
	}
}
