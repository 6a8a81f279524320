/*
 * Collects host details into the shared system JSON and sends it, followed by one record per node,
 * to HOST on port 19527. The DES key stored in data/identity is used twice. Wrapped with itself
 * and Base64-encoded, it forms an identifier that is sent in clear; as a cipher key, it encrypts
 * every JSON frame. The constructor only sets the file locations and creates the data directory,
 * so report and getSecurityKey throw when data/identity is absent. The system object and the node
 * objects passed in are modified in place.
 */
package com.zennoza.cos.wrapper;

import com.zennoza.cos.control.WrapperShell;
import com.zennoza.util.Base64;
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
import java.util.List;

import javax.crypto.Cipher;

import org.json.JSONArray;
import org.json.JSONObject;

public class SystemReport {
	
	protected static String HOST="report.service.example";
	
	protected File workpath;
	protected File filePrivateKey=null;
	protected File fileIdentity=null;
	
	protected JSONObject system;
	protected List<JSONObject> nodes;
	
	public static String[][] Versions={
		{
			"3.17.10.23","上报用户系统的集群信息"
		},
	};
	
	public SystemReport(File workpath,JSONObject system,List<JSONObject> nodes){
		this.system=system;
		this.nodes=nodes;
		this.workpath=workpath;
		
		File dataDir=new File(workpath,"data/");
		if(!dataDir.exists()){
			dataDir.mkdirs();
		}
		
		this.fileIdentity = new File(workpath, "data/identity");
		this.filePrivateKey =new File(workpath, "data/identity.pk");
	}
	
	/**
	 * Returns the MD5 of the security key, or null when the key file cannot be read or wrapping
	 * fails, because every exception is swallowed.
	 */
	public String getCosId(){
		try {
			return Tools.encodeMD5(getSecurityKey());
		} catch (Exception e) {}
		return null;
	}
	
	/**
	 * Wraps the stored DES key with itself, so the result depends only on the key file; report
	 * sends the same value as its identifier.
	 */
	public String getSecurityKey()throws Exception{
		Key identity=(Key)IOHelper.readSerializable(fileIdentity);
		Cipher c=Cipher.getInstance("DES");
		c.init(Cipher.WRAP_MODE, identity);
		return Base64.encode(c.wrap(identity));
	}
	
	public void report()throws Exception{
		// Failures here are ignored, so the report still goes out without LocalHost and LocalIP.
		try{
			system.put("License", WrapperShell.License);
			InetAddress localhost=InetAddress.getLocalHost();
			if(localhost!=null){
				system.put("LocalHost",localhost.getHostName());
				system.put("LocalIP", localhost.getHostAddress());
			}
		}catch(Exception e){}
		system.put("COSPATH",workpath.getAbsoluteFile());
		
		DataOutputStream dos=null;
		DataInputStream dis=null;
		Socket socket=null;
		
		try{
			Key identity=(Key)IOHelper.readSerializable(fileIdentity);
			Cipher c=Cipher.getInstance("DES");
			c.init(Cipher.WRAP_MODE, identity);
			String cosId=Base64.encode(c.wrap(identity));
			// The same Cipher is switched to encryption with the same key and reused for every
			// frame below.
			c.init(Cipher.ENCRYPT_MODE, identity);
			
			socket=new Socket();
    		// Only reads time out, after 7 seconds; no timeout is given for connect.
    		socket.setSoTimeout(7000);
    		socket.connect(new InetSocketAddress(InetAddress.getByName(HOST),
    				19527));
			dos = new DataOutputStream(socket.getOutputStream());
			
			// writeByte keeps only the low 8 bits of the length, so the header is a one-byte
			// length followed by the identifier bytes.
			dos.writeByte(cosId.length());
			dos.write(cosId.getBytes());
			dos.flush();
			
			// Added before encryption so the frame states how many node frames follow.
			system.put("Count_Proxy", nodes.size());
			
			// Each frame is a 4-byte big-endian length followed by the DES ciphertext of the UTF-8
			// JSON; doFinal resets the cipher for the next frame.
			byte[] s=c.doFinal(system.toString().getBytes("UTF-8"));
			dos.writeInt(s.length);
			dos.write(s);
			dos.flush();
			
			for(JSONObject node:nodes){
				if(node.has("history")){
					JSONArray history=node.getJSONArray("history");
					// Removes entries from the front, keeping the newest 10: with 13 entries,
					// three removals leave the former entries 4 to 13.
					while(history.length()>10){
						history.remove(0);
					}
				}
				
				// Every node frame carries the same identifier that was sent in the header.
				node.put("agent", cosId);
				
				s=c.doFinal(node.toString().getBytes("UTF-8"));
				dos.writeInt(s.length);
				dos.write(s);
				dos.flush();
			}
		}catch(Exception e){
			// Rethrown so the caller sees the failure, while the finally block still closes the
			// connection.
			throw e;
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
	}
	
	public File getFilePrivateKey() {
		return filePrivateKey;
	}
	
	public File getFileIdentity() {
		return fileIdentity;
	}
}
