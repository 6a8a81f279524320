// Stand-in for the control system's API, which can't be had here; only the members the wrapper calls.
package com.zennoza.cos.api;

import java.util.ArrayList;

public class SysuserClient {
	
	/**
	 * The accounts named in the system property cos.users (comma-separated); none when unset.
	 */
	public static ArrayList<Sysuser> listUser(int status,int start,int limit){
		ArrayList<Sysuser> users=new ArrayList<Sysuser>();
		for(String name:System.getProperty("cos.users", "").split(",")){
			if(!name.trim().isEmpty())
				users.add(new Sysuser(name.trim()));
		}
		return users;
	}
}
