// Stand-in for the control system's API, which can't be had here; only the members the wrapper calls.
package com.zennoza.cos.api;

import java.util.Date;

public class Sysnotify {
	
	String filter,title,contextlink,action,actionlink,useraccount;
	Date notifytime;
	int priority;
	
	public void setFilter(String filter){ this.filter=filter; }
	public void setTitle(String title){ this.title=title; }
	public String getTitle(){ return title; }
	public void setNotifytime(Date notifytime){ this.notifytime=notifytime; }
	public void setPriority(int priority){ this.priority=priority; }
	public void setContextlink(String contextlink){ this.contextlink=contextlink; }
	public void setAction(String action){ this.action=action; }
	public void setActionlink(String actionlink){ this.actionlink=actionlink; }
	public void setUseraccount(String useraccount){ this.useraccount=useraccount; }
}
