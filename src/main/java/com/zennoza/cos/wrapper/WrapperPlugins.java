/*
 * Downloads a named plugin from HOST and hands the saved file to a subclass for installation.
 * install(String) sends the inherited request JSON, carrying the wrapped identity and the plugin
 * name. It then reads an AES session key wrapped for the RSA key pair that WrapperReport's
 * constructor generates, and decrypts the JSON response. On success it streams the plugin bytes
 * into workpath/temp and calls the abstract install(File,File,StringBuffer). setupprogress and
 * setuptips are updated as each step passes and are exposed through their getters, and the
 * download outcome goes to notifyDownloadResult with the accumulated log text.
 */
package com.zennoza.cos.wrapper;

import com.zennoza.util.Base64;
import com.zennoza.util.IOHelper;
import com.zennoza.util.Tools;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.Key;

import javax.crypto.Cipher;

import org.json.JSONObject;

public abstract class WrapperPlugins extends WrapperReport{
	
	protected String pluginsName;
	/**
	 * When true, the download draws a '+' progress bar on standard output; abortPrintProgress
	 * turns it off.
	 */
	protected boolean printprogress=true;
	/**
	 * Incremented once after the request is sent and once after a successful response, then set to
	 * 2 plus the number of downloaded blocks.
	 */
	protected int setupprogress;
	protected String setuptips;
	
	public WrapperPlugins(File workdir,String name,String description){
		super(workdir,name,description);
	}
	
	public int getSetupProgress(){
		return setupprogress;
	}
	
	public String getSetupTips(){
		return setuptips;
	}
	
	/**
	 * Empty: plugin downloads do not read report responses.
	 */
	@Override
	public void handleReportResponse(int flag,DataInputStream dis) throws Exception {
	}
	
	@Override
    public void notifyLicenseExpired(String tips) {}
	
	/**
	 * Returns the subclass install result on success, or null when the server refuses or any step
	 * throws; exceptions are not propagated but appended with their stack trace to the log given
	 * to notifyDownloadResult.
	 */
	public File install(String name){
		this.pluginsName=name;
		
		DataOutputStream dos=null;
		DataInputStream dis=null;
		Socket socket=null;
		
		StringBuffer logcontext=new StringBuffer();
		String securityKey=null;
		
		try{
			// Caps each socket read at 64 KiB.
			byte[] buffer=new byte[65536];
			Key identity=(Key)IOHelper.readSerializable(fileIdentity);
			Cipher c=Cipher.getInstance("DES");
			c.init(Cipher.WRAP_MODE, identity);
			securityKey=Base64.encode(c.wrap(identity));
			
			// request is the inherited shared JSON, so these fields remain in it alongside Name,
			// Description and any PublicKey set by the constructor.
			request.put("COS", securityKey);
			request.put("PluginsName", pluginsName);
			
			socket=new Socket();
			socket.setSoTimeout(7000);
			socket.connect(new InetSocketAddress(InetAddress.getByName(HOST),15111));
			
			dos=new DataOutputStream(socket.getOutputStream());
			byte[] payload=request.toString().getBytes("UTF-8");
			// Unlike report(), the request goes out as plain length-prefixed UTF-8 JSON, not
			// DES-encrypted.
			dos.writeInt(payload.length);
			dos.write(payload);
			dos.flush();
			
			setuptips="下载插件"+name;
			logcontext.append("\r\n"+setuptips);
			setupprogress++;
			
			dis=new DataInputStream(socket.getInputStream());
			// The reply order is: length-prefixed wrapped AES key, length-prefixed AES ciphertext
			// of the JSON, then, on success, the raw plugin bytes.
			int len=dis.readInt();
			byte[] wrappedKey=new byte[len];
			dis.readFully(wrappedKey);
			
	        //the AES session key arrives wrapped with our RSA public key
	        c = Cipher.getInstance("RSA");
	        // The private half of the RSA pair written by the WrapperReport constructor.
	        Key privateKey = (Key) IOHelper.readSerializableNoException(filePrivateKey);
	        c.init(Cipher.UNWRAP_MODE, privateKey);
	        Key key=c.unwrap(wrappedKey, "AES", Cipher.SECRET_KEY);
	        
			c=Cipher.getInstance("AES");
			c.init(Cipher.DECRYPT_MODE, key);
			len=dis.readInt();
			byte[] value=new byte[len];
			dis.readFully(value);
			String text=new String(c.doFinal(value),"UTF-8");
			JSONObject response=new JSONObject(text);
			// A missing or false result falls through to the reason branch below.
			if(response.has("result")&&response.getBoolean("result")){
				String plugname=response.getString("plugname");
				int pluglength=response.getInt("pluglength");
				String setupath=response.getString("setupath");
				
				//准备下载插件
				File tmpfile=new File(workpath,"temp/"+plugname);	
				// plugname comes from the server; a name such as "../x" resolves outside
				// workpath/temp, so checkInside throws and the catch reports a failed download.
				checkInside(new File(workpath,"temp"), tmpfile, plugname);
				// Sets the bytes per progress unit: for pluglength 7800, percent is 100, so every
				// 100 bytes add one; files under 78 bytes use 1.
				int percent=Math.max(1, pluglength/78);
				setupprogress++;
				
				// step counts the '+' marks already printed, and length counts the bytes received.
				int step=1;
				int length=0;
				if(printprogress){
					System.out.println("Download the plugs " + tmpfile.getName()
							+ " total size "
							+ Tools.bytesScale(pluglength) + "("
							+ pluglength + "), block is " + percent
							+ ".");
					System.out
							.println("|--------20%-------40%-------60%-------80%----------|100%");
					System.out.print(" +");
				}
				
				// An existing temp file is reused as is and no plugin bytes are read from the
				// socket; the finally below deletes incomplete downloads.
				if(!tmpfile.exists()){
					File tmpdir=tmpfile.getParentFile();
					if(!tmpdir.exists()){
						tmpdir.mkdirs();
					}
					setuptips="下载插件文件"+plugname+",插件大小"+Tools.bytesScale(pluglength);
					logcontext.append("\r\n"+setuptips);
					FileOutputStream out = new FileOutputStream(tmpfile);
					
					try{
						while (pluglength>0) {
							// Requests at most the remaining byte count, so nothing past the
							// plugin length is consumed.
							len=dis.read(buffer,0,pluglength > buffer.length? buffer.length:pluglength);
							// End of stream before all bytes arrive raises EOFException, and the
							// finally block then deletes the partial file.
							if(len==-1){
								System.err.println("Failed to read after "+length);
								throw new EOFException("Failed to read after "+length);
							}
							
							length+=len;
							setupprogress= (2+(length/percent));
							pluglength-=len;
							
							if(printprogress){
								// Prints one mark per two progress units, catching up after large
								// chunks, about 40 marks for a whole file.
								for(;step<setupprogress/2;step++){
									System.out.print("+");
								}
							}
							out.write(buffer,0,len);
							out.flush();
						}
					}finally{
						// Runs even on failure; a pluglength above zero means the loop stopped
						// early.
						out.close();
						//未下载完整的插件文件不保留，下次重新下载
						if(pluglength>0)
							tmpfile.delete();
					}
					
					Thread.sleep(100);
					
					setuptips="下载插件文件成功"+tmpfile.getPath();
					logcontext.append("\r\n"+setuptips);
				}else{
					setuptips="不需要重新下载插件文件" + tmpfile.getPath();
					logcontext.append("\r\n"+setuptips);
				}
				
				// Success here covers only the download; installation follows.
				notifyDownloadResult(true,securityKey,logcontext.toString());
				//准备安装插件
				File setupdir=new File(workpath, setupath);
				// setupath also comes from the server and must resolve to workpath or somewhere
				// inside it.
				checkInside(workpath, setupdir, setupath);
				return install(tmpfile,setupdir,logcontext); 
			}
			
			String reason=response.getString("reason");
			System.err.println(reason);
			logcontext.append("\r\n"+response.getString("reason"));
			notifyDownloadResult(false,securityKey,logcontext.toString());
		}catch(Exception e){
			ByteArrayOutputStream out=new ByteArrayOutputStream(1024);
			PrintStream ps=new PrintStream(out);
			e.printStackTrace(ps);
			logcontext.append("\r\n"+out.toString());
			notifyDownloadResult(false,securityKey,logcontext.toString());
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
		
		return null;
	}
	
	/**
	 * Compares canonical paths, which resolve ".." and symbolic links. The file passes only if it
	 * equals base or starts with base plus a separator, so a sibling such as temp2 does not match
	 * base temp.
	 */
	private static void checkInside(File base, File file, String name) throws IOException {
		String basePath=base.getCanonicalPath();
		String path=file.getCanonicalPath();
		String prefix=basePath.endsWith(File.separator)?basePath:basePath+File.separator;
		if(!path.equals(basePath)&&!path.startsWith(prefix)){
			throw new IOException("Invalid path "+name);
		}
	}
	
	/**
	 * serverKey receives the Base64 wrapped identity, or null if the key file could not be read.
	 */
	public abstract void notifyDownloadResult(boolean success,String serverKey,String context);
	
	/**
	 * Reached only after the download succeeded and both paths passed checkInside; its return
	 * value becomes the result of install(String).
	 */
	public abstract File install(File tmpfile,File setupdir,StringBuffer logcontext);
	
	public void abortPrintProgress(){
		this.printprogress=false;
	}
	
	/**
	 * Draws a demonstration bar of 50 marks, 300 ms apart, without any network access.
	 */
	public static void main(String[] args) {
		System.out.println("|-------20%-------40%-------60%-------80%----------|100%");
		System.out.print(" ");
		for(int i=0;i<100;i+=2){
			System.out.print("+");
			
			try {
				Thread.sleep(300);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
}
