/*
 * JUnit tests that run the wrapper's report, upgrade download and apply, plugin install and
 * cluster report against one ReportService on the loopback address. The service is started once
 * for the class, over a data folder holding two releases of tag server and one 300-byte plugin.
 * Each test gets a fresh work folder. Many checks read System.out, swapped out by captureOut,
 * because the service and the API clients print what they receive, partly from other threads. The
 * service, its registry file and the cos.workpath and cos.users properties carry over from test to
 * test.
 */
package com.zennoza.cos.wrapper;

import static org.junit.Assert.*;

import com.zennoza.cos.stub.ReportService;
import com.zennoza.util.IOHelper;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.security.interfaces.RSAPrivateKey;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The wrapper's jobs against the report-service replacement, reached through -Djdk.net.hosts.file=stubs/hosts.
 */
public class WrapperTest {
	
	/**
	 * Shared by all tests. It holds the releases, the plugins folder and the service's registry
	 * file.
	 */
	@ClassRule
	public static TemporaryFolder data = new TemporaryFolder();
	/**
	 * A new work folder per test, so an identity or upgrade left by one test is not seen by
	 * another.
	 */
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();
	
	private static ReportService service;
	/**
	 * 300 bytes, each set to 7 in startService. The plugin test compares the download with this
	 * array, and sendPartOfThePlugin sends only its first 100 bytes.
	 */
	private static byte[] plugin = new byte[300];
	
	/** Releases v3.17.5.16 and v3.18.0.1 of tag server: a changed, a new and a removed file; one plugin */
	@BeforeClass
	public static void startService() throws Exception {
		// conf/app.xml differs between the two releases, old.txt exists only in the older and
		// added.txt only in the newer. The expected upgrade therefore holds one update, one
		// addition and one deletion.
		write(new File(data.getRoot(), "releases/server/v3.17.5.16/conf/app.xml"), "old");
		write(new File(data.getRoot(), "releases/server/v3.17.5.16/old.txt"), "removed");
		write(new File(data.getRoot(), "releases/server/v3.18.0.1/conf/app.xml"), "new");
		write(new File(data.getRoot(), "releases/server/v3.18.0.1/added.txt"), "added");
		Arrays.fill(plugin, (byte)7);
		// The request names the plugin monitor, without the extension, because the service drops
		// the extension before it compares names.
		Files.write(data.newFolder("plugins").toPath().resolve("monitor.jar"), plugin);
		service = new ReportService(data.getRoot());
		service.start();
	}
	
	@AfterClass
	public static void stopService() throws Exception {
		service.stop();
	}
	
	@Test
	public void programRegistersAndDownloadsTheUpgrade() throws Exception {
		File work = temp.getRoot();
		System.setProperty("cos.workpath", work.getPath());
		System.setProperty("cos.users", "alice,bob");
		// cos.workpath points WrapperReport.main at this work folder. SysuserClient.listUser reads
		// cos.users, which gives the two notified accounts asserted below. Neither property is
		// cleared afterwards.
		String out = captureOut(() -> WrapperReport.main(new String[0]));
		
		assertTrue(new File(work, "data/identity.up").exists());
		File upgradedir = new File(work, "temp/upgrade/server");
		assertEquals("new", read(new File(upgradedir, "conf/app.xml")));
		assertEquals("added", read(new File(upgradedir, "added.txt")));
		JSONArray upgrade = new JSONObject(read(new File(upgradedir, "v3.18.0.1.json"))).getJSONArray("Upgrade");
		// Index 2 is the deletion. The service lists new and changed files first in path order,
		// added.txt before conf/app.xml, and after them the files only the old release has.
		assertEquals("old.txt", upgrade.getJSONObject(2).getString("path"));
		assertEquals("d", upgrade.getJSONObject(2).getString("action"));
		assertTrue(read(new File(upgradedir, "version.txt")).startsWith("v3.18.0.1"));
		assertTrue(out.contains("[notify] alice: ") && out.contains("[notify] bob: "));
	}
	
	@Test
	public void downloadedUpgradeIsApplied() throws Exception {
		File work = temp.getRoot();
		// Seeds the work folder with the old release's files, so the apply step has files to
		// replace and delete.
		write(new File(work, "conf/app.xml"), "old");
		write(new File(work, "old.txt"), "removed");
		Update update = new Update(work);
		// Registers the identity first. Without it the download fails, as
		// downloadFailsForAnUnregisteredIdentity shows.
		update.report();
		// The same temp/upgrade/server folder that Example's apply job reads.
		File upgradedir = temp.newFolder("temp", "upgrade", "server");
		update.download("server", WrapperReport.getServerVersion(work), upgradedir, false);
		
		ArrayList<String> updates = new ArrayList<String>(), deletes = new ArrayList<String>();
		WrapperUpdate.loadUpgradeFiles(upgradedir, updates, deletes);
		WrapperUpdate.executeUpgrade(work, upgradedir, updates, deletes);
		assertEquals("new", read(new File(work, "conf/app.xml")));
		assertEquals("added", read(new File(work, "added.txt")));
		assertFalse(new File(work, "old.txt").exists());
		// Applying also removes the download folder.
		assertFalse(upgradedir.exists());
		assertEquals("v3.18.0.1", WrapperReport.getServerVersion(work));
		
		upgradedir.mkdirs();
		update.download("server", WrapperReport.getServerVersion(work), upgradedir, false);
		assertTrue(update.success);
		assertFalse(update.upgradable);
	}
	
	@Test
	public void pluginIsDownloadedAndInstalled() throws Exception {
		final File work = temp.getRoot();
		final StringBuffer result = new StringBuffer();
		// The callbacks write the outcome into result and check the paths the wrapper derives: the
		// download goes under work/temp, and the setup folder follows the service's setupath.
		WrapperPlugins plugins = new WrapperPlugins(work, "test", "test") {
			@Override
			public void notifyDownloadResult(boolean success, String serverKey, String context) {
				result.append(success + context);
			}
			
			@Override
			public File install(File tmpfile, File setupdir, StringBuffer logcontext) {
				assertEquals(new File(work, "temp/monitor.jar"), tmpfile);
				assertEquals(new File(work, "plugins/monitor"), setupdir);
				// Copies nothing and returns the temporary download itself.
				return tmpfile;
			}
		};
		assertArrayEquals(plugin, Files.readAllBytes(plugins.install("monitor").toPath()));
		assertTrue(result.toString().startsWith("true"));
		
		result.setLength(0);
		// An unknown name gets a negative answer, and the service's reason text is expected in the
		// failure context.
		assertNull(plugins.install("unknown"));
		assertTrue(result.toString().startsWith("false") && result.toString().contains("Plugin unknown not found"));
		
		//a connection that ends before the whole plugin arrives: no success and no file left to install later
		result.setLength(0);
		// The service must release port 15111 before the peer below can bind it, and stop() joins
		// the acceptor threads for that. The finally block restarts the service for later tests.
		service.stop();
		try(ServerSocket peer = new ServerSocket(15111, 1, InetAddress.getLoopbackAddress())) {
			new Thread(() -> sendPartOfThePlugin(peer)).start();
			// The answer promises 300 bytes but only 100 arrive before the close, so the install
			// must fail and return null.
			assertNull(plugins.install("partial"));
		} finally {
			service.start();
		}
		assertTrue(result.toString().startsWith("false"));
		assertFalse(new File(work, "temp/partial.jar").exists());
	}
	
	/** Answers a plugin request with the plugin's full length, then closes after 100 of its bytes */
	private static void sendPartOfThePlugin(ServerSocket peer) {
		try(Socket socket = peer.accept()) {
			DataInputStream in = new DataInputStream(socket.getInputStream());
			byte[] request = new byte[in.readInt()];
			in.readFully(request);
			JSONObject answer = new JSONObject().put("result", true).put("plugname", "partial.jar").put("pluglength", plugin.length).put("setupath", "plugins/partial");
			DataOutputStream out = new DataOutputStream(socket.getOutputStream());
			// Encrypts with the public key carried in the request itself, so this peer needs no
			// registry.
			ReportService.sendEncrypted(out, ReportService.publicKey(new JSONObject(new String(request, "UTF-8"))), answer);
			out.write(plugin, 0, 100);
		} catch(Exception e) {
			// Errors here are only printed, so the test's assertions are the only check.
			e.printStackTrace();
		}
	}
	
	@Test
	public void clusterReportReachesTheService() throws Exception {
		File work = temp.getRoot();
		// Registers first, because the service drops a cluster report from an unknown id.
		new Update(work).report();
		JSONArray history = new JSONArray();
		// Twelve entries, 0 to 11. The assertion below expects only the last ten, 2 to 11, to
		// reach the service.
		for(int i = 0; i < 12; i++)
			history.put(i);
		ArrayList<JSONObject> nodes = new ArrayList<JSONObject>();
		nodes.add(new JSONObject().put("name", "node1").put("history", history));
		nodes.add(new JSONObject().put("name", "node2"));
		SystemReport report = new SystemReport(work, new JSONObject().put("Name", "cluster"), nodes);
		
		String out = captureOut(() -> {
			report.report();
			// The service prints from its own thread after the socket write, so the capture waits
			// up to 50 × 100 ms = 5 s for node2's line. The static captured field lets the lambda
			// poll the buffer.
			for(int i = 0; i < 50 && !captured.toString("UTF-8").contains("node2"); i++)
				Thread.sleep(100);
		});
		// The count of nodes. The service reads that many node blocks after the system object.
		assertTrue(out.contains("\"Count_Proxy\":2"));
		// 14 is the length of the "[19527] node: " prefix, and the first such line is node1's.
		String line = out.substring(out.indexOf("[19527] node: ") + 14);
		JSONObject node = new JSONObject(line.substring(0, line.indexOf('\n')));
		assertEquals("[2,3,4,5,6,7,8,9,10,11]", node.getJSONArray("history").toString());
		assertEquals(report.getSecurityKey(), node.getString("agent"));
	}
	
	@Test
	public void reportRegistersThenIsAnsweredWithTheLicenceTips() throws Exception {
		File work = temp.getRoot();
		Update update = new Update(work);
		// The first report registers a new identity and gets no tips. The second comes from a
		// known id, and the service answers with code 2 and a text that reaches
		// notifyLicenseExpired.
		assertTrue(update.report());
		assertTrue(new File(work, "data/identity.up").exists());
		// The saved private key reads back as a serialized RSA key with a 2048-bit modulus.
		assertEquals(2048, ((RSAPrivateKey)IOHelper.readSerializable(update.getFilePrivateKey())).getModulus().bitLength());
		assertNull(update.tips);
		assertTrue(update.report());
		assertTrue(update.tips.startsWith("No licence is granted"));
	}
	
	@Test
	public void downloadFailsForAnUnregisteredIdentity() throws Exception {
		Update update = new Update(temp.getRoot());
		// A fresh work folder has no registered identity, so the service closes the connection.
		// The download must then report failure with an exception.
		update.download("server", "v3.17.5.16", temp.newFolder("upgrade"), false);
		assertFalse(update.success);
		assertNotNull(update.error);
	}
	
	@Test
	public void progressBarPreviewPrintsTheFullBar() throws Exception {
		String out = captureOut(() -> WrapperPlugins.main(new String[0]));
		// Expects the output to end with a space and 50 '+' signs, the full bar. new String(new
		// char[50]) is 50 NUL characters, each replaced by '+'.
		assertTrue(out.endsWith(" " + new String(new char[50]).replace('\0', '+')));
	}
	
	/**
	 * Keeps the download and licence callbacks in fields for the assertions and ignores progress.
	 */
	static class Update extends WrapperUpdate {
		boolean success, upgradable;
		Exception error;
		String tips;
		
		Update(File work) {
			super(work, "test", "test", null);
		}
		
		@Override
		public void notifyDownloadResult(File dir, boolean success, boolean upgradable, String version, Exception e,
				boolean needRestart, String release, String logcontext) {
			this.success = success;
			this.upgradable = upgradable;
			this.error = e;
		}
		
		@Override
		public void notifyDownloadProgress(int progress) {
		}
		
		@Override
		public void notifyLicenseExpired(String tips) {
			this.tips = tips;
		}
	}
	
	interface Run {
		void run() throws Exception;
	}
	
	private static ByteArrayOutputStream captured;
	
	/**
	 * Swaps System.out for a UTF-8 buffer while run executes and puts the original back even when
	 * run throws. Output from other threads in that time lands in the buffer too.
	 */
	private static String captureOut(Run run) throws Exception {
		PrintStream out = System.out;
		captured = new ByteArrayOutputStream();
		System.setOut(new PrintStream(captured, true, "UTF-8"));
		try {
			run.run();
		} finally {
			System.setOut(out);
		}
		return captured.toString("UTF-8");
	}
	
	private static void write(File file, String text) throws Exception {
		// Creates the parent folders first, since Files.write does not.
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes("UTF-8"));
	}
	
	private static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), "UTF-8");
	}
}
