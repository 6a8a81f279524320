/*
 * Registers this installation with HOST and lets subclasses handle the server's reply. When either
 * key file is missing, the constructor creates a DES identity key and an RSA key pair under
 * workpath/data and puts the public key into the shared request JSON. On first contact, report
 * sends the raw serialized key; once data/identity.up exists, it sends the key's self-wrapped form
 * instead. In both cases the DES-encrypted request follows. A reply byte of 100 creates
 * identity.up; any other value is passed, together with the open stream, to handleReportResponse.
 * main builds a WrapperUpdate on this class that reports, downloads a server upgrade and posts
 * user notifications and a system log entry when one is found.
 */
package com.zennoza.cos.wrapper;

import com.zennoza.cos.api.LogSeverity;
import com.zennoza.cos.api.LogType;
import com.zennoza.cos.api.Syslog;
import com.zennoza.cos.api.SyslogClient;
import com.zennoza.cos.api.Sysnotify;
import com.zennoza.cos.api.SysnotifyClient;
import com.zennoza.cos.api.Sysuser;
import com.zennoza.cos.api.SysuserClient;
import com.zennoza.cos.control.WrapperShell;
import com.zennoza.util.Base64;
import com.zennoza.util.ConfigUtil;
import com.zennoza.util.IOHelper;
import com.zennoza.util.Tools;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Date;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;

import org.json.JSONObject;

public abstract class WrapperReport {
	
	protected static String HOST="report.service.example";
	/**
	 * The registration port; plugin downloads in WrapperPlugins use 15111 instead.
	 */
	protected static final int SERVERPORT=9527;
	
	protected File workpath;
	protected File filePrivateKey=null;
	protected File fileIdentity=null;
	/**
	 * Fields accumulate here across report calls and subclass requests on the same instance.
	 */
	protected JSONObject request=new JSONObject();
	
	public static String[][] Versions={
		{
			"3.16.8.28","解决引用了mongodb的问题"
		},
		{
			"3.17.4.20","重构程序实现分层架构功能满足扩展需求"
		},
		{
			"3.17.5.16","升级升级流程优化将升级分为下载和文件覆盖两个步骤，支持单步确认;实现升级过程进度条功能"
		},
	};
	
	public WrapperReport(File workdir,String name,String description){
		this.workpath=workdir;
		
		File dataDir=new File(workdir,"data/");
		if(!dataDir.exists()){
			dataDir.mkdirs();
		}
		
		this.fileIdentity = new File(workdir, "data/identity");
		this.filePrivateKey =new File(workdir, "data/identity.pk");
		
		if(name!=null&&!name.isEmpty()){
			request.put("Name", name);
		}
		
		if(description!=null&&!description.isEmpty()){
			request.put("Description", description);
		}
		
		// Both keys are regenerated when either file is missing, so losing only the private key
		// also replaces the DES identity and every identifier derived from it.
		if (!fileIdentity.exists() || !filePrivateKey.exists()) {
			try{
				KeyGenerator key = KeyGenerator.getInstance("DES");
				IOHelper.writeSerializable(fileIdentity, key.generateKey());
			}catch(Exception e){
				// A failure leaves the request without PublicKey and skips generating the RSA
				// pair.
				e.printStackTrace();
				return;
			}
			
			try {
				KeyPairGenerator keyPair = KeyPairGenerator.getInstance("RSA");
				SecureRandom random= new SecureRandom();
				keyPair.initialize(2048, random);
				
				KeyPair keyP= keyPair.generateKeyPair();
				Key privateKey=keyP.getPrivate();
				Key publicKey = keyP.getPublic();
				
				// Only an instance that just generated the pair sends PublicKey; an instance built
				// over existing files carries none.
				request.put("PublicKey", Base64.encode(IOHelper.convertObjectToBytes(publicKey)));
				
				IOHelper.writeSerializable(filePrivateKey, privateKey);
			}catch(Exception e){
				e.printStackTrace();
				return;
			}
		}
	}
	
	/**
	 * Returns the MD5 of the Base64 self-wrapped identity key, or null on any failure.
	 */
	public String getCosId(){
		try {
			return Tools.encodeMD5(getSecurityKey());
		} catch (Exception e) {}
		return null;
	}
	
	public String getSecurityKey()throws Exception{
		Key identity=(Key)IOHelper.readSerializable(fileIdentity);
		Cipher c=Cipher.getInstance("DES");
		c.init(Cipher.WRAP_MODE, identity);
		return Base64.encode(c.wrap(identity));
	}
	
	public abstract void handleReportResponse(int flag,DataInputStream dis) throws Exception;
	
	/**
	 * Returns false when any step from loading the key to reading the reply throws, and true
	 * otherwise; host-name lookup errors before that are ignored.
	 */
	public boolean report(){
		request.put("Version",WrapperShell.getVersion());
		try{
			request.put("License", WrapperShell.License);
			InetAddress localhost=InetAddress.getLocalHost();
			if(localhost!=null){
				request.put("LocalHost",localhost.getHostName());
				request.put("LocalIP", localhost.getHostAddress());
			}
		}catch(Exception e){}
		request.put("COSPATH",workpath.getAbsoluteFile());
		
		DataOutputStream dos=null;
		DataInputStream dis=null;
		Socket socket=null;
		
		try{
			Key identity=(Key)IOHelper.readSerializable(fileIdentity);
			Cipher c=Cipher.getInstance("DES");
			c.init(Cipher.WRAP_MODE, identity);
			String cosId=Base64.encode(c.wrap(identity));
			// The same Cipher is reused, now in encryption mode with the identity key.
			c.init(Cipher.ENCRYPT_MODE, identity);
			
			socket=new Socket();
    		socket.setSoTimeout(7000);
    		socket.connect(new InetSocketAddress(InetAddress.getByName(HOST),
    				SERVERPORT));
			dos = new DataOutputStream(socket.getOutputStream());
			//maybe wrapper is new
			File identityUp=new File(workpath,"data/identity.up");
			// If identity.up exists, a -1 marker and the wrapped identifier are sent; otherwise
			// the serialized DES key itself goes out in clear ahead of the encrypted request.
			if(identityUp.exists()){
				dos.writeInt(-1);
				dos.writeInt(cosId.length());
				dos.write(cosId.getBytes());
				dos.flush();
			}else{
				byte[] s=IOHelper.convertObjectToBytes(identity);
				dos.writeInt(s.length);
				dos.write(s);
				dos.flush();
			}
			
			// The request is sent as length-prefixed DES ciphertext of its UTF-8 JSON text.
			byte[] s=c.doFinal(request.toString().getBytes("UTF-8"));
			dos.writeInt(s.length);
			dos.write(s);
			dos.flush();
			
			System.out.println();
			System.out.println("Setup wrapper...");
			
			dis=new DataInputStream(socket.getInputStream());
			
			// readByte is signed, so the reply code ranges from -128 to 127.
			int result=dis.readByte();
			if(result==100){
				// Marks registration as done, so later runs take the -1 branch.
				identityUp.createNewFile();
				System.out.println("Succeed to setup wrapper.");
			}else{
				System.out.println("Succeed to setup wrapper("+result+").");
				// dis stays open for the handler to read further data; the finally block closes it
				// after the handler returns.
				handleReportResponse(result,dis);
			}
		}catch(Exception e){
			System.err.println("Failed to setup wrapper for "+e);
			return false;
		}finally{
			try {
                if (dos != null)
                    dos.close();
                if (socket != null)
                    socket.close();
                if (dis != null)
                    dis.close();
            } catch (IOException e) {
            }
		}
		return true;
	}
	
	public abstract void notifyLicenseExpired(String tips);
	
	public static void main(String[] args) {
		// Prints the version from the last Versions row, currently 3.17.5.16.
		System.out.println("#Version:"+Versions[Versions.length-1][0]);
		
		File workpath=new File(ConfigUtil.getWorkPath());
		String cosportal=ConfigUtil.getString("runner.cosportal", "");
		
		File webpath=null;
		if(!cosportal.isEmpty())
			webpath=new File(cosportal);
		
		String osinfo=System.getProperty("os.name")+" "+System.getProperty("os.version");
		String javainfo="Java "+System.getProperty("java.version");
		WrapperUpdate wrapper=new WrapperUpdate(workpath,osinfo,javainfo,webpath) {
			@Override
			public void notifyDownloadProgress(int progress) {
				
			}
			
			@Override
			public void notifyLicenseExpired(String tips) {
				
			}
			
			@Override
			public void notifyDownloadResult(File upgradedir, boolean success,
					boolean upgradable, String version, Exception e,boolean needReboot,
					String release, String logcontext) {
				if (success && upgradable) {
					String ip=null;
					try{
						// Falls back to the loopback address if local IP lookup throws.
						ip=Tools.getLocalIP();
					}catch(Exception ex){
						ip="127.0.0.1";
					}
					
					System.out.println("Succeed to download "+upgradable+" from "+version+" at "+ip+"("+System.getProperty("control.port")+")");
					
					Sysnotify notify=new Sysnotify();
					// One notification is submitted per listed user, reusing the same Sysnotify
					// object with only the account changed.
					ArrayList<Sysuser> users=SysuserClient.listUser(1, -1, -1);
					
					notify.setFilter("系统升级");
					notify.setTitle("伺服器【"+ip+"】的【主控引擎系统】有新版本["+version+"]已下载，点击[立刻升级]到最新版本");
					notify.setNotifytime(new Date());
					notify.setPriority(0);
					
					//生成访问地址
					String dataurl="control!versiontimeline.action?id=COSControl&ip="+ip+"&port="+System.getProperty("control.port")+"&serverkey="+getCosId();
					notify.setContextlink("helper!timeline.action?dataurl="+chr2Unicode(dataurl));
					
					notify.setAction("立刻升级");
					notify.setActionlink("control!upgrade.action?ip="+ip+"&port="+System.getProperty("control.port"));
					
					for(Sysuser u:users){
						notify.setUseraccount(u.getUsername());
						SysnotifyClient.submit(notify);
					}
					
					Syslog syslog=new Syslog();
					syslog.setCategory("COSControl");
					syslog.setAccount(securityKey);
					syslog.setLogseverity(LogSeverity.INFO.getValue());
					syslog.setLogtype(LogType.运行日志.getValue());
					syslog.setContext(logcontext);
					syslog.setLogtext(notify.getTitle());
					SyslogClient.submit(syslog);
				}
				
				// These checks are independent: a failure with an exception and no new version
				// prints both messages.
				if(!upgradable){
					System.out.println("Not found new version.");
				}
				
				if(e!=null){
					System.out.println("Failed to upgrade to for exception ");
					e.printStackTrace();
				}
			}
		};
		
		wrapper.report();
		
		// The target directory is created before download runs.
		File upgradedir=new File(workpath, "temp/upgrade/server");
		if(!upgradedir.exists()){
			upgradedir.mkdirs();
		}
		
		wrapper.download("server", getServerVersion(workpath), upgradedir, false);
	}
	
	public static String getServerVersion(File workpath){
		String version="v"+WrapperShell.getVersion();
		
		File vFile=new File(workpath,"version.txt");
		if(vFile.exists()){
			String v=IOHelper.readFirstLine(vFile);
			if(v!=null&&v.startsWith("v"))version=v;
		}
		return version;
	}
	
	public File getFilePrivateKey() {
		return filePrivateKey;
	}
	
	public File getFileIdentity() {
		return fileIdentity;
	}
}
