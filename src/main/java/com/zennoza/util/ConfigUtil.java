/*
 * Reads settings only from JVM system properties. getWorkPath falls back to user.dir, the
 * directory the JVM started in.
 */
package com.zennoza.util;

/**
 * 读取系统属性配置，如 -Drunner.cosportal=...
 */
public class ConfigUtil {
	
	public static String getString(String key,String defaultValue){
		return System.getProperty(key, defaultValue);
	}
	
	/**
	 * 工作目录：cos.workpath，否则为当前目录
	 */
	public static String getWorkPath(){
		return System.getProperty("cos.workpath", System.getProperty("user.dir"));
	}
}
