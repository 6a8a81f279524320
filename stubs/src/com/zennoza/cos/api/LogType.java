// Stand-in for the control system's API, which can't be had here; only the members the wrapper calls.
package com.zennoza.cos.api;

public enum LogType {
	运行日志(1);
	
	private final int value;
	
	LogType(int value){
		this.value=value;
	}
	
	public int getValue(){
		return value;
	}
}
