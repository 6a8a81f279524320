// Stand-in for the control system's API, which can't be had here; only the members the wrapper calls.
package com.zennoza.cos.api;

public enum LogSeverity {
	INFO(1);
	
	private final int value;
	
	LogSeverity(int value){
		this.value=value;
	}
	
	public int getValue(){
		return value;
	}
}
