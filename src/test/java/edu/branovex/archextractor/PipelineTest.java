/*
 * End-to-end test over the sample apps. Once per class, the setup rebuilds the sample APKs,
 * decodes each with apktool and runs Main in analyzer2 mode to write one model XML per app into
 * the extraction output. The first test reads those models back through Util.xmlToApps. The second
 * runs the DroidGuard shell script, then Main in flow mode on the extraction output, and checks
 * the sensitive flows in the merged models. Paths come from Const after recalcVars, each format
 * pattern filled with REPO.
 */
package edu.branovex.archextractor;

import static edu.branovex.droidguard.client.util.Const.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import edu.branovex.archextractor.flowAnalysis.SensitiveFlow;
import edu.branovex.archextractor.sca.modelExtractor.Intent;
import edu.branovex.archextractor.structures.Application;
import edu.branovex.archextractor.structures.Component;
import edu.branovex.droidguard.client.util.Const;
import edu.branovex.droidguard.client.util.Util;

import java.io.File;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

import soot.G;

/**
 * Model extraction and flow analysis of the sample apps, with the arguments AppAnalyzer gives.
 */
public class PipelineTest {
	/**
	 * Names the repository folder and fills the placeholder in each Const path pattern used here.
	 */
	static final String REPO = "test_pipeline";

	/**
	 * Reads every model in the formatted directory and returns the one whose name matches;
	 * otherwise fails with the name as message.
	 */
	static Application app(String output, String name) throws Exception {
		for (Application app : Util.xmlToApps(String.format(output, REPO))) {
			if (app.getName().equals(name))
				return app;
		}
		throw new AssertionError(name);
	}

	@BeforeClass
	public static void extractModels() throws Exception {
		// Const paths are recomputed from the current working directory before anything uses them.
		Const.recalcVars(new File("").getAbsoluteFile());
		File repo = new File(APP_REPO, REPO);
		// Removes the earlier run's repository so old models cannot mix into the results; run
		// asserts a zero exit code.
		Samples.run("rm", "-rf", repo.getPath());
		new File(String.format(EXTRACTION_OUTPUT, REPO)).mkdirs();
		for (File apk : Samples.buildApks(repo)) {
			String name = apk.getName().replace(".apk", "");
			Samples.run(APK_TOOL_PATH_MAC, "-q", "d", apk.getAbsolutePath(), new File(repo + "/reverse", name).getAbsolutePath());
			// Resets Soot's global state, so each APK is analysed in a fresh scene.
			G.reset();
			Main.main(new String[] { "-mode", "analyzer2", "-in", apk.getAbsolutePath(), "-out",
					String.format(EXTRACTION_OUTPUT, REPO), "-map", DOMIAN_MAP, "-adt", ANDROID_HOME });
		}
	}

	@Test
	public void analyzer2ExtractsComponentsIntentsAndPermissions() throws Exception {
		Application sender = app(EXTRACTION_OUTPUT, "sender");
		// Component names are the package with dots turned into underscores plus the class name,
		// e.g. com.sender.app and MainActivity.
		assertEquals("com_sender_app_MainActivity", sender.getComponents().get(0).getName());
		assertEquals(Arrays.asList("android.intent.action.MAIN"), sender.getComponents().get(0).getIntentFilters().get(0).getActions());
		assertEquals("com.receiver.app.LOG", sender.getIntents().get(0).getAction());
		assertEquals("com_sender_app_MainActivity", sender.getIntents().get(0).getSender());

		Component service = app(EXTRACTION_OUTPUT, "receiver").getComponents().get(0);
		assertEquals("com_receiver_app_LogService", service.getName());
		assertEquals(Arrays.asList("com.receiver.app.LOG"), service.getIntentFilters().get(0).getActions());
		// The permission is required by propagation through the call graph, not necessarily by a
		// direct call in the service.
		assertTrue(service.getPropagatedRequiredPrms().contains("android.permission.SEND_SMS"));
	}

	@Test
	public void flowModeAddsTheTaintAnalysisFlows() throws Exception {
		// Runs the DroidGuard script for REPO and ROOT; it must exit with 0 before flow mode reads
		// its output.
		Samples.run("/bin/sh", DROIDGUARD_SCRIPT_SHELL, REPO, ROOT);
		new File(String.format(MERGED_OUTPUT, REPO)).mkdir();
		Main.main(new String[] { "-mode", "flow", "-in", String.format(EXTRACTION_OUTPUT, REPO), "-out",
				String.format(MERGED_OUTPUT, REPO), "-flow", String.format(FLOW_DROID_OUTPUT, REPO), "-filter",
				SENSITIVE_FILTER, "-map", DOMIAN_MAP, "-adt", ANDROID_HOME });

		Intent intent = app(MERGED_OUTPUT, "sender").getNewIntents().iterator().next();
		assertEquals("com.receiver.app.LOG", intent.getAction());
		assertEquals("com_sender_app_MainActivity", intent.getSender());
		SensitiveFlow flow = intent.getUniqueSensitiveFlows().get(0);
		// Flows read as source domain -> sink domain. The sender puts a UNIQUE_IDENTIFIER into an
		// intent, and the receiver sends ICC data to LOG.
		assertEquals("UNIQUE_IDENTIFIER->ICC", flow.getSourceDomain() + "->" + flow.getSinkDomain());

		flow = app(MERGED_OUTPUT, "receiver").getComponents().get(0).getSensitiveFlows().get(0);
		assertEquals("ICC->LOG", flow.getSourceDomain() + "->" + flow.getSinkDomain());
	}
}
