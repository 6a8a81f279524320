// Stand-in for the control system's API, which can't be had here; only the members the wrapper calls.
package com.zennoza.cos.api;

public class Syslog {
	
	String category,account,context,logtext;
	int logseverity,logtype;
	
	public void setCategory(String category){ this.category=category; }
	public void setAccount(String account){ this.account=account; }
	public void setLogseverity(int logseverity){ this.logseverity=logseverity; }
	public void setLogtype(int logtype){ this.logtype=logtype; }
	public void setContext(String context){ this.context=context; }
	public void setLogtext(String logtext){ this.logtext=logtext; }
}
