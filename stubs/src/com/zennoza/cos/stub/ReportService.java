// Stand-in for the report service, which can't be had here: a small working replacement on the loopback
// address that answers the wrapper's report (9527), upgrade (13412), plugin (15111) and cluster report
// (19527) requests from its data folder: registry, releases/<tag>/<version>/, plugins/. It never grants a licence.
package com.zennoza.cos.stub;

import com.zennoza.util.Base64;
import com.zennoza.util.IOHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.Key;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReportService {
	
	interface Handler {
		void handle(DataInputStream in, DataOutputStream out) throws Exception;
	}
	
	private final File data;
	private final File registryFile;
	/** cos id -> {DES key, RSA public key} */
	private final Hashtable<String, Key[]> registry;
	private final List<ServerSocket> servers = new ArrayList<ServerSocket>();
	private final List<Thread> acceptors = new ArrayList<Thread>();
	
	@SuppressWarnings("unchecked")
	public ReportService(File data) {
		this.data = data;
		this.registryFile = new File(data, "registry");
		Hashtable<String, Key[]> saved = (Hashtable<String, Key[]>)IOHelper.readSerializableNoException(registryFile);
		this.registry = saved != null ? saved : new Hashtable<String, Key[]>();
	}
	
	public void start() throws IOException {
		listen(9527, this::report);
		listen(13412, this::upgrade);
		listen(15111, this::plugin);
		listen(19527, this::cluster);
	}
	
	/** Closes the ports and waits until they are released */
	public void stop() throws IOException, InterruptedException {
		for(ServerSocket server : servers)
			server.close();
		for(Thread acceptor : acceptors)
			acceptor.join();
	}
	
	private void listen(int port, Handler handler) throws IOException {
		ServerSocket server = new ServerSocket();
		server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
		servers.add(server);
		Thread acceptor = new Thread(() -> {
			while(!server.isClosed()) {
				try {
					Socket socket = server.accept();
					new Thread(() -> serve(socket, port, handler)).start();
				} catch(IOException e) {
				}
			}
		});
		acceptors.add(acceptor);
		acceptor.start();
	}
	
	private void serve(Socket socket, int port, Handler handler) {
		try {
			socket.setSoTimeout(7000);
			handler.handle(new DataInputStream(socket.getInputStream()), new DataOutputStream(socket.getOutputStream()));
		} catch(Exception e) {
			System.out.println("[" + port + "] failed: " + e);
		} finally {
			try {
				socket.close();
			} catch(IOException e) {
			}
		}
	}
	
	private void report(DataInputStream in, DataOutputStream out) throws Exception {
		int n = in.readInt();
		String cosId;
		Key identity;
		Key[] known;
		if(n == -1) {
			cosId = new String(read(in, in.readInt()), "UTF-8");
			known = registry.get(cosId);
			if(known == null) {
				System.out.println("[9527] unknown cos id " + cosId + ", closed");
				return;
			}
			identity = known[0];
		} else {
			identity = (Key)deserialize(read(in, n));
			cosId = cosIdOf(identity);
			known = registry.get(cosId);
		}
		JSONObject request = new JSONObject(new String(crypt("DES", Cipher.DECRYPT_MODE, identity, read(in, in.readInt())), "UTF-8"));
		Key publicKey = request.has("PublicKey") ? publicKey(request) : known != null ? known[1] : null;
		synchronized(registry) {
			registry.put(cosId, new Key[] {identity, publicKey});
			IOHelper.writeSerializable(registryFile, registry);
		}
		if(n != -1) {
			System.out.println("[9527] registered " + cosId + " (" + request.optString("Name") + "), answer 100");
			out.write(100);
		} else {
			String text = "No licence is granted to " + request.optString("Version") + " at " + request.optString("COSPATH");
			System.out.println("[9527] report of " + cosId + ", answer 2: " + text);
			ByteArrayOutputStream answer = new ByteArrayOutputStream();
			answer.write(2);
			answer.write(text.getBytes("UTF-8"));
			out.write(answer.toByteArray());
		}
		out.flush();
	}
	
	private void upgrade(DataInputStream in, DataOutputStream out) throws Exception {
		JSONObject request = new JSONObject(new String(read(in, in.readInt()), "UTF-8"));
		Key[] known = registry.get(request.getString("COS"));
		if(known == null || known[1] == null) {
			System.out.println("[13412] unknown cos id " + request.getString("COS") + ", closed");
			return;
		}
		String version = request.getString("Version");
		File tagdir = new File(data, "releases/" + request.getString("Tag"));
		String newest = version;
		File[] dirs = tagdir.listFiles();
		for(int i = 0; dirs != null && i < dirs.length; i++) {
			String name = dirs[i].getName();
			if(dirs[i].isDirectory() && name.matches("v?\\d+(\\.\\d+)*") && compareVersion(name, newest) > 0)
				newest = name;
		}
		TreeMap<String, File> olds = listFiles(new File(tagdir, version));
		TreeMap<String, File> news = listFiles(new File(tagdir, newest));
		JSONArray upgrade = new JSONArray();
		List<File> sends = new ArrayList<File>();
		for(Map.Entry<String, File> e : news.entrySet()) {
			File old = olds.get(e.getKey());
			String action = old == null ? "a" : request.optBoolean("UpgradAll")
					|| !Arrays.equals(IOHelper.readAsByteArray(old), IOHelper.readAsByteArray(e.getValue())) ? "u" : null;
			if(action != null) {
				upgrade.put(entry(e.getKey(), action, e.getValue()));
				sends.add(e.getValue());
			}
		}
		for(Map.Entry<String, File> e : olds.entrySet()) {
			if(!news.containsKey(e.getKey()))
				upgrade.put(entry(e.getKey(), "d", e.getValue()));
		}
		JSONObject response = new JSONObject().put("Upgrade", upgrade).put("Version", newest);
		File remark = new File(tagdir, newest + ".txt");
		if(remark.isFile())
			response.put("Remark", new String(IOHelper.readAsByteArray(remark), "UTF-8"));
		sendEncrypted(out, known[1], response);
		for(File file : sends)
			writeBlock(out, IOHelper.readAsByteArray(file));
		out.flush();
		System.out.println("[13412] " + request.getString("Tag") + " " + version + " -> " + newest + ": " + upgrade.length() + " entries");
	}
	
	private void plugin(DataInputStream in, DataOutputStream out) throws Exception {
		JSONObject request = new JSONObject(new String(read(in, in.readInt()), "UTF-8"));
		Key[] known = registry.get(request.optString("COS"));
		Key publicKey = known != null && known[1] != null ? known[1] : request.has("PublicKey") ? publicKey(request) : null;
		if(publicKey == null) {
			System.out.println("[15111] no public key for " + request.optString("COS") + ", closed");
			return;
		}
		String name = request.getString("PluginsName");
		File plugin = null;
		File[] files = new File(data, "plugins").listFiles();
		for(int i = 0; files != null && i < files.length; i++) {
			if(files[i].isFile() && files[i].getName().replaceFirst("\\.[^.]*$", "").equals(name))
				plugin = files[i];
		}
		JSONObject response = new JSONObject().put("result", plugin != null);
		if(plugin != null)
			response.put("plugname", plugin.getName()).put("pluglength", plugin.length()).put("setupath", "plugins/" + name);
		else
			response.put("reason", "Plugin " + name + " not found in the plugins of the report service");
		sendEncrypted(out, publicKey, response);
		if(plugin != null)
			out.write(IOHelper.readAsByteArray(plugin));
		out.flush();
		System.out.println("[15111] plugin " + name + ": " + (plugin != null ? plugin.getName() : "not found"));
	}
	
	private void cluster(DataInputStream in, DataOutputStream out) throws Exception {
		String cosId = new String(read(in, in.readUnsignedByte()), "UTF-8");
		Key[] known = registry.get(cosId);
		if(known == null) {
			System.out.println("[19527] unknown cos id " + cosId + ", closed");
			return;
		}
		JSONObject system = new JSONObject(new String(crypt("DES", Cipher.DECRYPT_MODE, known[0], read(in, in.readInt())), "UTF-8"));
		System.out.println("[19527] system of " + cosId + ": " + system);
		for(int i = 0; i < system.getInt("Count_Proxy"); i++)
			System.out.println("[19527] node: " + new String(crypt("DES", Cipher.DECRYPT_MODE, known[0], read(in, in.readInt())), "UTF-8"));
	}
	
	/** A fresh AES key wrapped by the public key, then the JSON encrypted with it */
	public static void sendEncrypted(DataOutputStream out, Key publicKey, JSONObject json) throws Exception {
		Key key = KeyGenerator.getInstance("AES").generateKey();
		Cipher c = Cipher.getInstance("RSA");
		c.init(Cipher.WRAP_MODE, publicKey);
		writeBlock(out, c.wrap(key));
		writeBlock(out, crypt("AES", Cipher.ENCRYPT_MODE, key, json.toString().getBytes("UTF-8")));
	}
	
	private static JSONObject entry(String path, String action, File file) {
		return new JSONObject().put("path", path).put("action", action).put("time", file.lastModified()).put("length", file.length());
	}
	
	private static TreeMap<String, File> listFiles(File dir) {
		TreeMap<String, File> files = new TreeMap<String, File>();
		File[] children = dir.listFiles();
		for(int i = 0; children != null && i < children.length; i++) {
			if(children[i].isDirectory()) {
				for(Map.Entry<String, File> e : listFiles(children[i]).entrySet())
					files.put(children[i].getName() + "/" + e.getKey(), e.getValue());
			} else
				files.put(children[i].getName(), children[i]);
		}
		return files;
	}
	
	private static int compareVersion(String a, String b) {
		String[] x = a.replaceFirst("^v", "").split("\\."), y = b.replaceFirst("^v", "").split("\\.");
		for(int i = 0; i < Math.max(x.length, y.length); i++) {
			int d = Long.compare(i < x.length ? Long.parseLong(x[i]) : 0, i < y.length ? Long.parseLong(y[i]) : 0);
			if(d != 0)
				return d;
		}
		return 0;
	}
	
	private static String cosIdOf(Key identity) throws Exception {
		Cipher c = Cipher.getInstance("DES");
		c.init(Cipher.WRAP_MODE, identity);
		return Base64.encode(c.wrap(identity));
	}
	
	public static Key publicKey(JSONObject request) throws Exception {
		return (Key)deserialize(java.util.Base64.getDecoder().decode(request.getString("PublicKey")));
	}
	
	private static byte[] crypt(String algorithm, int mode, Key key, byte[] data) throws Exception {
		Cipher c = Cipher.getInstance(algorithm);
		c.init(mode, key);
		return c.doFinal(data);
	}
	
	private static Object deserialize(byte[] bytes) throws Exception {
		return new ObjectInputStream(new ByteArrayInputStream(bytes)).readObject();
	}
	
	private static byte[] read(DataInputStream in, int length) throws IOException {
		byte[] b = new byte[length];
		in.readFully(b);
		return b;
	}
	
	private static void writeBlock(DataOutputStream out, byte[] b) throws IOException {
		out.writeInt(b.length);
		out.write(b);
	}
	
	public static void main(String[] args) throws Exception {
		File data = new File(args[0]);
		data.mkdirs();
		new ReportService(data).start();
		System.out.println("Report service on " + InetAddress.getLoopbackAddress().getHostAddress()
				+ " ports 9527, 13412, 15111, 19527, data in " + data.getAbsolutePath());
	}
}
