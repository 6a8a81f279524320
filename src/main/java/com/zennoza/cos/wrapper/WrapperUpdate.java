/*
 * Fetches an incremental upgrade for a local directory from a remote server, applies it in place,
 * and passes license replies from report responses on to handlers. download sends a
 * length-prefixed JSON request over a socket and reads back an RSA-wrapped AES key and an
 * AES-encrypted manifest. It then streams each added or updated file into a ".tmp" sibling, and
 * only after all bytes arrive does a second pass delete files or rename the temporaries into
 * place. upgradeprogress and upgradetips are updated as download runs and are read back through
 * the getters, while subclasses get results through notifyDownloadProgress and
 * notifyDownloadResult. The static helpers build update and delete lists from a staged tree and
 * its manifests, then copy that tree onto a target directory.
 */
package com.zennoza.cos.wrapper;

import com.zennoza.cos.control.WrapperShell;
import com.zennoza.util.Base64;
import com.zennoza.util.IOHelper;
import com.zennoza.util.Tools;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.Key;
import java.util.ArrayList;
import java.util.HashMap;

import javax.crypto.Cipher;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 检查软件包升级、下载更新等
 */
public abstract class WrapperUpdate extends WrapperReport {
	/**
	 * 安全码
	 */
	protected String securityKey;
	
	/**
	 * Holds a percentage during file transfer (count*100/filecount) and is set to 100 once the
	 * passes finish; download bumps it by one twice before the manifest is processed.
	 */
	private int upgradeprogress;
	private String upgradetips;
	
	/**
	 * When webpath is given, its absolute form goes into the inherited request map under
	 * COSWEBPATH; a null webpath leaves that key unset.
	 */
	public WrapperUpdate(File workpath, String osinfo, String javainfo, File webpath) {
		super(workpath, osinfo, javainfo);
		if(webpath != null)
			request.put("COSWEBPATH", webpath.getAbsoluteFile());
	}

	/**
	 * The response code selects the action: -1 deletes lib/cos.jar under workpath without reading
	 * dis, 1 to 3 handle license states, and any other code only logs success.
	 */
	@Override
	/**
	 * 处理软件包应答內容
	 * @param requesttype 请求类别编号
	 * @param dis 解密应答流
	 */
	public void handleReportResponse(int requesttype, DataInputStream dis) throws Exception {
		switch(requesttype) {
			case -1:
				//删除cos.jar文件
				File file = new File(workpath, "lib/cos.jar");
				file.delete();
				break;
			case 1:
				setLicenseKey(dis);
				break;
			case 2:
				tipLicenseExpired(dis);
				break;
			case 3:
				suspendLicenseExpired();
				break;
			default:
				System.out.println("Succeed to get the response of report.");
				break;
		}
	}
	
	/**
	 * 获取校验码，并更新
	 * @param dis 输入流中读取校验码
	 */
	private void setLicenseKey(DataInputStream dis) throws Exception {
		
	}
	
	/**
	 * 通知使用期即将过期，做一些提醒或缓存工作
	 * @param dis 提醒的內容量
	 */
	private void tipLicenseExpired(DataInputStream dis) throws Exception {
		// Reads only as many bytes as available() reports at this moment and decodes them as UTF-8
		// for the subclass hook.
		byte[] b = new byte[dis.available()];
		dis.readFully(b);
		
		notifyLicenseExpired(new String(b, "UTF-8"));
	}
	
	/**
	 * 通知使用期限到期，此时需作挂起操作
	 */
	private void suspendLicenseExpired() throws Exception {
		
	}
	
	/**
	 * Does nothing by default, so subclasses must override it to act on expiry tips.
	 */
	@Override
	/**
	 * 软件包使用超期的通知接口，实现者需重载此叫方法
	 * @param tips
	 */
	public void notifyLicenseExpired(String tips) {
		return;
	}
	
	public void setUpgradeProgress(int number) {
		this.upgradeprogress = number;
	}
	
	public int getUpgradeProgress() {
		return upgradeprogress;
	}
	/**
	 * Returns the most recent status message set by download, which is overwritten at each step.
	 */
	public String getUpgradeTips() {
		return upgradetips;
	}
	
	/**
	 * 远程取文件，然后在本地清单与远程清单进行比较，最后得到是需要增量更新的。
	 * 1）远程根据版本取升级补丁
	 * 2）本地按照远程清单进行更新或新增
	 * 3）本地按远程比对差异清理多余
	 * @param tag 指定升级标签（cos）
	 * @param version 指定要升级的版本号
	 * @param upgradedir 指定移动主目录
	 * @param forceall 强制升级所有文件
	 */
	public void download(String tag, String version, File upgradedir, boolean forceall) {
		// The tip is set before the argument checks, and the early returns below never call
		// notifyDownloadResult, so callers learn of a null argument or missing directory only
		// through this message.
		upgradetips = "["+version+"]请求下载升级文件...";
		if(upgradedir == null || !upgradedir.exists())
			return;
		if(tag == null)
			return;
		if(version == null)
			return;
		
		System.out.println("Check "+tag+" upgrade from "+version+"/"+WrapperShell.getVersion()+", the path of cos is "+upgradedir.getPath());
		
		DataOutputStream dos = null;
		DataInputStream dis = null;
		Socket socket = null;
		
		JSONObject upgrader = new JSONObject();
		StringBuffer logcontext = new StringBuffer();
		try {
			// A 64 KB buffer is reused for every file, so at most that much of a file is held in
			// memory per read.
			byte[] serialbuffer = new byte[65536];
			
			//读取身份证并生成安全码
			Key identity = (Key)IOHelper.readSerializable(fileIdentity);
			// The identity key, read from fileIdentity, is wrapped with a DES cipher keyed by
			// itself, and the Base64 of the result is sent as the "COS" field.
			Cipher c = Cipher.getInstance("DES");
			c.init(Cipher.WRAP_MODE, identity);
			securityKey = Base64.encode(c.wrap(identity));
			
			//向服务器提交参数：申请升级
			upgrader.put("COS", securityKey);
			upgrader.put("Version", version);
			upgrader.put("Tag", tag);
			if(forceall)
				upgrader.put("UpgradAll", true);
			
			//创建连接，并允许7秒超时
			socket = new Socket();
			// The 7000 ms timeout applies to reads on the socket; connect below is called without
			// a timeout argument.
			socket.setSoTimeout(7000);
			//与服务器连接，连接端口为13412
			socket.connect(new InetSocketAddress(InetAddress.getByName(HOST), 13412));
			dos = new DataOutputStream(socket.getOutputStream());
			byte[] buffer = upgrader.toString().getBytes("UTF-8");
			// Request framing is a 4-byte big-endian length followed by the UTF-8 JSON bytes.
			dos.writeInt(buffer.length);
			dos.write(buffer);
			dos.flush();
			upgradetips = "["+version+"]已发送升级请求...";
			upgradeprogress ++;
			notifyDownloadProgress(0);
			
			//读取升级清单
			int len;
			dis = new DataInputStream(socket.getInputStream());
			// The reply is read in a fixed order: a length and RSA-wrapped AES key, then a length
			// and AES ciphertext of the manifest JSON, then one length-prefixed body per non-"d"
			// manifest entry, in manifest order.
			len = dis.readInt();
			byte[] onceKey = new byte[len];
			dis.readFully(onceKey);
			c = Cipher.getInstance("RSA");
			Key privateKey = (Key)IOHelper.readSerializable(filePrivateKey);//读取私钥文件
			c.init(Cipher.UNWRAP_MODE, privateKey);
			Key onceAesKey = c.unwrap(onceKey, "AES", Cipher.SECRET_KEY);
			c = Cipher.getInstance("AES");
			c.init(Cipher.DECRYPT_MODE, onceAesKey);
			//升级列表内容
			len = dis.readInt();
			byte[] value = new byte[len];
			dis.readFully(value);
			String text = new String(c.doFinal(value), "UTF-8");
			
			JSONObject response = new JSONObject(text);
			JSONArray upgrades = response.getJSONArray("Upgrade");
			String newversion = response.getString("Version");
			upgradetips = "["+version+"]开始下载["+newversion+"]升级文件...";
			upgradeprogress ++;
			Thread.sleep(100);
			
			// Resolving every path before any write makes a path that escapes upgradedir throw
			// here, so nothing is written for a bad manifest.
			for(int k=0; k<upgrades.length(); k++)
				resolveUpgradeFile(upgradedir, upgrades.getJSONObject(k).getString("path"));
			
			String release = response.has("Remark") ? response.getString("Remark") : "该版本没有新版本特性描述";
			long filelength = 0;
			int cd = 0, ca = 0, cu = 0;
			// Each entry is counted once in the download pass and once in the apply pass; with 5
			// entries filecount is 10, and after 3 counts upgradeprogress is 30.
			int filecount = upgrades.length()*2;
			int count = 0, step = 1;
			boolean needRestart = false;
			System.out.println("Download "+upgrades.length()+" files to upgrade.");
			if(filecount > 0) {
				System.out.println("|--------20%-------40%-------60%-------80%----------|100%");
				System.out.print(" +"); //固定起始进度
				notifyDownloadProgress(2);
				
				File file;
				JSONObject u;
				//先拷贝文件
				for(int i=0; i<upgrades.length(); i++) {
					u = upgrades.getJSONObject(i);
					if(u.getString("action").equals("d")) {
						cd ++;
						continue;
					}
					
					long ts = System.currentTimeMillis();
					len = dis.readInt();
					// A zero length writes nothing and counts neither as added nor updated, but
					// still advances progress; the apply pass then finds no ".tmp" for that entry.
					if(len > 0) {
						file = resolveUpgradeFile(upgradedir, u.getString("path")+".tmp");
						File fileparent = file.getParentFile();
						if(!fileparent.exists())
							fileparent.mkdirs();
						int l;
						int filesize = len;
						FileOutputStream out = new FileOutputStream(file);
						try {
							while(len > 0) {
								if(len > serialbuffer.length)
									l = serialbuffer.length;
								else
									l = len;
								// read can return fewer bytes than asked, so len falls by the
								// actual count l and the loop runs until the whole declared size
								// is written.
								l = dis.read(serialbuffer, 0, l);
								if(l == -1)
									throw new EOFException("Failed to read "+u.getString("path")+", "+len+" bytes missing");
								len -= l;
								out.write(serialbuffer, 0, l);
								out.flush();
							}
						} finally {
							out.close();
						}
						filelength += filesize;
						if(u.getString("action").equals("a"))
							ca ++;
						else
							cu ++;
						
						//记录日志
						ts = System.currentTimeMillis()-ts;
						upgradetips = "下载升级文件["+
									(u.getString("action").equals("a") ? "新增" : "更新")
									+"]"+u.getString("path")+",文件更新于"+Tools.getFormatTime("yy-MM-dd HH:mm:ss", u.getLong("time"))+
									",大小"+u.getInt("length")+",耗时"+ts+"毫秒";
						logcontext.append("\r\n"+upgradetips);
					}
					
					count ++;
					upgradeprogress = count*100/filecount;
					// Each step stands for 2 percent of a 50-character bar and prints one "+"; at
					// upgradeprogress 30 the loop advances step up to 15, notifying progress
					// values step+2 along the way.
					while(step < upgradeprogress/2) {
						notifyDownloadProgress(step+2);
						System.out.print("+");
						step ++;
					}
				}
				
				//覆盖原文件
				for(int j=0; j<upgrades.length(); j++) {
					u = upgrades.getJSONObject(j);
					file = resolveUpgradeFile(upgradedir, u.getString("path"));
					if(u.getString("action").equals("d")) {
						if(file.exists())
							IOHelper.deleteFile(file);
						//如果删除提及JAR或类将做重启动
						if(file.getName().endsWith(".class") ||
								file.getName().endsWith(".xml") ||
								file.getName().endsWith(".jar"))
							needRestart = true;
						
						//记录日志
						upgradetips = "删除文件"+u.getString("path");
						logcontext.append("\r\n"+upgradetips);
					} else {
						File tmpfile = resolveUpgradeFile(upgradedir, u.getString("path")+".tmp");
						if(tmpfile.exists()) {
							/**
							 * 如果要更新的文件存在，则做替换操作
							 * 如果不存在则做新增操作
							 */
							if(file.exists()) {
								upgradetips = "替换升级文件"+u.getString("path")+",文件更新于"+Tools.getFormatTime("yy-MM-dd HH:mm:ss", u.getLong("time"))+
										",原文件更新于"+Tools.getFormatTime("yy-MM-dd HH:mm:ss", file.lastModified())+
										",旧文件大小"+file.length()+",新文件大小"+tmpfile.length();
							} else {
								upgradetips = "新增文件"+u.getString("path")+",文件更新于"+Tools.getFormatTime("yy-MM-dd HH:mm:ss", u.getLong("time"))+
										",大小"+u.getInt("length");
							}
							logcontext.append("\r\n"+upgradetips);
							
							// The target is deleted first because File.renameTo can fail when the
							// destination exists on some platforms; a failed rename aborts the
							// whole upgrade with an IOException.
							file.delete();
							//延迟10毫秒，避免操作系统没有及时释放
							Thread.sleep(10);
							if(!tmpfile.renameTo(file))
								throw new IOException("Failed to replace "+u.getString("path"));
							// The file gets the manifest's "time" rather than the moment it was
							// written locally.
							file.setLastModified(u.getLong("time"));
							
							//如果更新类将做重启
							if(file.getName().endsWith(".class") ||
									file.getName().endsWith(".xml") ||
									file.getName().endsWith(".jar"))
								needRestart = true;
						}
					}
					
					count ++;
					upgradeprogress = count*100/filecount;
					while(step < upgradeprogress/2) {
						notifyDownloadProgress(step+2);
						System.out.print("+");
						step ++;
					}
				}
				
				// The manifest, minus Remark, is saved as "<newversion>.json" indented by 4; the
				// list-loading helper later reads the "Upgrade" arrays of these json files to find
				// deletions.
				if(upgrades.length() > 0) {
					//替换原json
					file = resolveUpgradeFile(upgradedir, newversion+".json");
					if(response.has("Remark"))
						response.remove("Remark");
					IOHelper.writeFile(file, response.toString(4).getBytes("UTF-8"));
				} else {
					//没有升级文件，不需要重启
					needRestart = false;
				}
				
				//补齐进度
				upgradeprogress = 100;
				// Uses <= so the last of the 50 characters is printed, completing the bar after
				// any rounding in the passes.
				while(step <= upgradeprogress/2) {
					System.out.print("+");
					step ++;
				}
				notifyDownloadProgress(100);
				// 结束进度终点
				System.out.println(" "+upgradeprogress+"%");
			}//end if(filecount > 0)
			
			// The summary of bytes and per-action counts is placed ahead of the per-file log
			// lines.
			logcontext.insert(0, "下载文件数据"+Tools.bytesScale(filelength)+", 新增文件"+ca+
					"个, 更新文件"+cu+"个, 删除文件"+cd);
			//更新版本文件
			File file = new File(upgradedir, "version.txt");
			// version.txt holds the new version, a CRLF, then the release text, encoded with the
			// platform default charset.
			IOHelper.writeFile(file, (newversion+"\r\n"+release).getBytes());
			// upgradable is true only when the manifest listed at least one entry.
			notifyDownloadResult(upgradedir, true, upgrades.length() > 0, newversion, null, needRestart, release, logcontext.toString());
		} catch(Exception e) {
			// On any failure the requested version is reported along with the log gathered so far;
			// files already renamed stay in place.
			notifyDownloadResult(upgradedir, false, false, version, e, false, null, logcontext.toString());
		} finally {
			// Close failures are swallowed so they cannot replace the result already reported.
			try {
				if(dos != null)
					dos.close();
				if(socket != null)
					socket.close();
				if(dis != null)
					dis.close();
			} catch (IOException e) {
			}
		}
	}
	
	/**
	 * 通知下载结果
	 * @param downloadpath 下载文件保存路径
	 * @param issuccess 是否下载成功
	 * @param e 如果下载失败，e 将不为空
	 * @param needRestart 是否需要重启
	 * @param release 升级版本描述
	 * @param logcontext 下载过程日志
	 */
	public abstract void notifyDownloadResult(File downloadpath, boolean issuccess,
			boolean upgradable, String serviceversion, Exception e, boolean needRestart, String release, String logcontext);
	
	public abstract void notifyDownloadProgress(int progress);
	
	/**
	 * 取升级目录下的文件，路径必须位于升级目录之内
	 */
	private static File resolveUpgradeFile(File base, String path) throws IOException {
		// Both paths are canonicalised so ".." and links are resolved; the separator-terminated
		// prefix keeps a sibling such as "/opt/cos2" from passing for base "/opt/cos".
		File file = new File(base, path);
		String basePath = base.getCanonicalPath();
		String filePath = file.getCanonicalPath();
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		if(!filePath.equals(basePath) && !filePath.startsWith(prefix))
			throw new IOException("Invalid upgrade path " + path);
		return file;
	}
	
	/**
	 * Each char becomes 4 zero-padded hex digits with the two bytes swapped and then uppercased,
	 * so 'A' gives 0041 and then "4100"; null or empty input yields "".
	 */
	public static String chr2Unicode(String src) {
		StringBuffer s = new StringBuffer();
		if(src == null || "".equals(src))
			return s.toString();
		String hex = "";
		for(int i=0; i<src.length(); i++) {
			hex = Integer.toHexString(src.charAt(i));
			if(hex.length() < 4) {
				while(hex.length() < 4)
					hex = "0".concat(hex);
			}
			hex = hex.substring(2, 4).concat(hex.substring(0, 2));
			s.append(hex.toUpperCase());
		}
		
		return s.toString();
	}
	
	/**
	 * 执行升级补丁
	 * @param upgradepath
	 * @param tempdir
	 * @param updates
	 * @param deletes
	 */
	public static void executeUpgrade(File upgradepath, File tempdir,
										ArrayList<String> updates, ArrayList<String> deletes)
	{
		try {
			File fileTarget, fileSrc;
			int count = 0, dc=0;
			// Existing files are replaced with a copy that keeps the source timestamp, existing
			// directories are skipped, and new paths ending in "/" become directories; count grows
			// for every path either way.
			for(String path : updates) {
				fileSrc = new File(tempdir, path);
				fileTarget = new File(upgradepath, path);
				if(fileTarget.exists()) {
					if(fileTarget.isFile()) {
						fileTarget.delete();
						long lm = fileSrc.lastModified();
						FileUtils.copyFile(fileSrc, fileTarget);
						fileTarget.setLastModified(lm);
					}
				} else {
					if(path.endsWith("/"))
						fileTarget.mkdirs();
					else {
						long lm = fileSrc.lastModified();
						FileUtils.copyFile(fileSrc, fileTarget);
						fileTarget.setLastModified(lm);
					}
				}
				
				count ++;
			}
			
			//再删除要删除的文件为保险，务必延迟100毫秒
			Thread.sleep(100);
			for(String path : deletes) {
				fileTarget = new File(upgradepath, path);
				// dc adds up whatever IOHelper.deleteFile returns for each path.
				dc += IOHelper.deleteFile(fileTarget);
				
				count ++;
			}
			
			//搜索版本文件
			File files[] = upgradepath.listFiles(new FilenameFilter() {
				public boolean accept(File dir, String name) {
					if(name.endsWith(".json"))
						return true;
					return false;
				}
			});
			for(File jsonfile : files) {
				jsonfile.delete();
			}
			//取该目录下的版本号文件
			File vf = new File(tempdir, "version.txt");
			File destFile = new File(upgradepath, vf.getName());
			FileUtils.copyFile(vf, destFile);
			
			//删除临时目录
			IOHelper.deleteFile(tempdir);
			
			System.err.println("Succeed to upgrade, influence "+count+" files, delete "+dc+" files.");
		} catch(Exception e) {
			System.err.println("Failed to upgrade for exception.");
			e.printStackTrace();
		}
	}
	
	/**
	 * Walks the tree with files before subdirectories; paths are made relative by cutting rootlen
	 * characters, and directories are listed with a trailing "/" but are not put into filter.
	 */
	public static void loadUpgradeFiles(File f, ArrayList<String> upgrades, int rootlen, HashMap<String, Boolean> filter) {
		boolean exclude = false;
		File[] files = f.listFiles();
		ArrayList<File> dirs = new ArrayList<File>();
		for(File file : files) {
			if(file.isDirectory())
				dirs.add(file);
			else {
				if(exclude && file.getName().endsWith(".json"))
					continue;
				
				String path = file.getAbsolutePath();
				path = path.substring(rootlen);
				upgrades.add(path);
				filter.put(path, true);
			}
		}
		for(File subdir : dirs) {
			String path = subdir.getAbsolutePath();
			path = path.substring(rootlen) + "/";
			upgrades.add(path);
			loadUpgradeFiles(subdir, upgrades, rootlen, filter);
		}
		dirs.clear();
	}
	
	/**
	 * 加载升级文件列表
	 * @param upgradedir
	 * @param updates
	 * @param deletes
	 */
	public static void loadUpgradeFiles(File upgradedir, ArrayList<String> updates, ArrayList<String> deletes)
	{
		String path = upgradedir.getAbsolutePath();
		// rootlen skips the base path and one separator; for "/opt/cos" it is 9, turning
		// "/opt/cos/lib/a.jar" into "lib/a.jar".
		int rootlen = path.endsWith("/") ? path.length() : path.length()+1;
		//取本地所有文件
		HashMap<String, Boolean> filter = new HashMap<String, Boolean>();
		loadUpgradeFiles(upgradedir, updates, rootlen, filter);
	
		//搜索版本文件
		File files[] = upgradedir.listFiles(new FilenameFilter() {
			public boolean accept(File dir, String name) {
				if(name.endsWith(".json"))
					return true;
				return false;
			}
		});
		// A path marked "d" in any top-level manifest is queued for deletion only when the scanned
		// tree holds no file at that path.
		for(File jsonFile : files) {
			JSONObject json = new JSONObject(new String(IOHelper.readAsByteArray(jsonFile)));
			if(json.has("Upgrade")) {
				JSONArray array = json.getJSONArray("Upgrade");
				for(int i=0; i<array.length(); i++) {
					JSONObject f = array.getJSONObject(i);
					path = f.getString("path");
									
					if(f.has("action") && f.getString("action").equals("d")) {
						if(!filter.containsKey(path))
							deletes.add(path);
					}
				}
			}
		}
	}
}
