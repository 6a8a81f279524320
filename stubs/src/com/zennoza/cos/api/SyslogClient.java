// Stand-in for the control system's API, which can't be had here; only the members the wrapper calls.
package com.zennoza.cos.api;

public class SyslogClient {
	
	public static void submit(Syslog log){
		System.out.println("[syslog] "+log.category+" "+log.account+": "+log.logtext+"\n"+log.context);
	}
}
