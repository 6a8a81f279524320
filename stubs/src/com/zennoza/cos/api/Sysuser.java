// Stand-in for the control system's API, which can't be had here; only the members the wrapper calls.
package com.zennoza.cos.api;

public class Sysuser {
	
	private String username;
	
	public Sysuser(String username){
		this.username=username;
	}
	
	public String getUsername(){
		return username;
	}
}
