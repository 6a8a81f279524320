// Stand-in for the control system's API, which can't be had here; only the members the wrapper calls.
package com.zennoza.cos.api;

public class SysnotifyClient {
	
	public static void submit(Sysnotify n){
		System.out.println("[notify] "+n.useraccount+": "+n.title+" ["+n.action+"] "+n.actionlink+" "+n.contextlink);
	}
}
