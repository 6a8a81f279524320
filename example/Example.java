// The control system's part, as an example: install a plugin, send a cluster report, apply a downloaded upgrade.
// Run from the work folder with the report-service replacement running (see README.md):
// java -Djdk.net.hosts.file=<project>/stubs/hosts -cp "<project>/target/classes:<project>/target/lib/*" <project>/example/Example.java plugin <name> | cluster [<node json> ...] | apply
import com.zennoza.cos.wrapper.SystemReport;
import com.zennoza.cos.wrapper.WrapperPlugins;
import com.zennoza.cos.wrapper.WrapperReport;
import com.zennoza.cos.wrapper.WrapperUpdate;
import com.zennoza.util.ConfigUtil;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Takes its job from the first argument: plugin, cluster or apply. Any other word does nothing,
 * and with no arguments args[0] throws ArrayIndexOutOfBoundsException.
 */
public class Example {
	
	public static void main(String[] args) throws Exception {
		// ConfigUtil takes this from the cos.workpath property, or from user.dir when that
		// property is unset.
		File workpath = new File(ConfigUtil.getWorkPath());
		switch(args[0]) {
			case "plugin":
				// The plugin name comes from args[1]. install(String) may return null, as the
				// tests show for an unknown or cut-off plugin.
				File installed = new WrapperPlugins(workpath, "Example", "plugin installer") {
					@Override
					public void notifyDownloadResult(boolean success, String serverKey, String context) {
						System.out.println("\nDownload " + (success ? "succeeded" : "failed") + ":" + context);
					}
					
					@Override
					public File install(File tmpfile, File setupdir, StringBuffer logcontext) {
						try {
							setupdir.mkdirs();
							File target = new File(setupdir, tmpfile.getName());
							Files.copy(tmpfile.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
							return target;
						} catch(IOException e) {
							throw new UncheckedIOException(e);
						}
					}
				}.install(args[1]);
				System.out.println("Installed: " + installed);
				break;
			case "cluster":
				// Each further argument must be one node's JSON object. A malformed one throws
				// before anything is sent, and with none the report carries zero nodes.
				List<JSONObject> nodes = new ArrayList<JSONObject>();
				for(int i = 1; i < args.length; i++)
					nodes.add(new JSONObject(args[i]));
				new SystemReport(workpath, new JSONObject().put("Name", "Example cluster"), nodes).report();
				System.out.println("Reported the system and " + nodes.size() + " nodes.");
				break;
			case "apply":
				File upgradedir = new File(workpath, "temp/upgrade/server");
				ArrayList<String> updates = new ArrayList<String>(), deletes = new ArrayList<String>();
				// loadUpgradeFiles fills both lists from the downloaded folder. In the test,
				// executeUpgrade then changes the work files, removes upgradedir and moves the
				// reported version forward.
				WrapperUpdate.loadUpgradeFiles(upgradedir, updates, deletes);
				System.out.println("Updates: " + updates);
				System.out.println("Deletes: " + deletes);
				WrapperUpdate.executeUpgrade(workpath, upgradedir, updates, deletes);
				System.out.println("Version: " + WrapperReport.getServerVersion(workpath));
				break;
		}
	}
}
