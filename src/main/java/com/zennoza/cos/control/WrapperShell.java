/*
 * Holds the static licence code. The version is column 0 of the last row of
 * WrapperReport.Versions, so an empty array throws.
 */
package com.zennoza.cos.control;

import com.zennoza.cos.wrapper.WrapperReport;

public class WrapperShell {
	
	/**
	 * 许可码，未授予许可时为空
	 */
	public static String License;
	
	/**
	 * 当前版本号，取版本记录的最后一条
	 */
	public static String getVersion(){
		return WrapperReport.Versions[WrapperReport.Versions.length-1][0];
	}
}
