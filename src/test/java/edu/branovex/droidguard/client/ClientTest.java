/*
 * Tests the main window, loaded from its real FXML, on the JavaFX thread. A hand-written report
 * checks the tree, the description texts and source highlighting. Two further tests run
 * AppAnalyzer on a broken file and on the sample APKs, then poll the window for the outcome. All
 * window access goes through onFx. The controller is one instance shared by every test, so each
 * finishPi replaces the previous tree.
 */
package edu.branovex.droidguard.client;

import static edu.branovex.policyMaker.model.ReportElement.ElementType.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import edu.branovex.archextractor.Samples;
import edu.branovex.archextractor.flowAnalysis.SensitiveFlow;
import edu.branovex.archextractor.structures.Application;
import edu.branovex.archextractor.structures.Component;
import edu.branovex.droidguard.client.util.AnalysisResultReader.VulElemet;
import edu.branovex.droidguard.client.util.AppAnalyzer;
import edu.branovex.droidguard.client.util.Util;
import edu.branovex.policyMaker.model.AnalysisReport;
import edu.branovex.policyMaker.model.ReportElement;
import edu.branovex.policyMaker.model.ReportElement.ElementType;
import edu.branovex.policyMaker.model.SecurityPolicy;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.TreeItem;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The main window, loaded from its FXML (needs a display: run under xvfb-run).
 */
public class ClientTest {
	/**
	 * Signature of LogService's onStartCommand, used as the method holding both ends of the
	 * receiver's ICC to LOG flow.
	 */
	static final String ON_START = "<com.receiver.app.LogService: int onStartCommand(android.content.Intent,int,int)>";
	static DroidGuardClientController controller;

	/**
	 * Queues the job on the FX thread and waits up to one minute; an exception in the job comes
	 * back from get wrapped in an ExecutionException.
	 */
	static <T> T onFx(Callable<T> job) throws Exception {
		FutureTask<T> task = new FutureTask<T>(job);
		Platform.runLater(task);
		return task.get(1, TimeUnit.MINUTES);
	}

	@BeforeClass
	public static void loadWindow() throws Exception {
		// Platform.startup throws IllegalStateException when the toolkit already runs, so several
		// test classes in one JVM can share it.
		try {
			Platform.startup(() -> {
			});
		} catch (IllegalStateException e) {
			// already started by another test class
		}
		// getController returns the instance FXML created, with its fx:id fields injected; the
		// tests read those package-visible fields directly.
		controller = onFx(() -> {
			FXMLLoader loader = new FXMLLoader(DroidGuardClient.class.getResource("DroidGuardClient.fxml"));
			loader.load();
			return loader.getController();
		});
	}

	/**
	 * Builds a chain APP -> COMPONENT -> CLASS with one shared label. For example, ("dstCmp",
	 * "com.receiver.app", "LogService") gives descriptions com.receiver.app,
	 * com_receiver_app_LogService and com.receiver.app.LogService.
	 */
	static ReportElement component(String label, String pkg, String cls) {
		String name = pkg.replace('.', '_') + "_" + cls;
		ReportElement app = new ReportElement(APP, label, pkg);
		ReportElement component = new ReportElement(COMPONENT, label, name);
		component.getSubelements().add(new ReportElement(CLASS, label, pkg + "." + cls));
		app.getSubelements().add(component);
		return app;
	}

	/**
	 * An InformationLeakage and a PrivilegeEscalation policy, and the receiver's merged model with
	 * its ICC to LOG flow.
	 */
	static File handMadeReport() throws Exception {
		// The report is written as <dir>/<dir name>.xml, the file this method returns.
		File dir = Files.createTempDirectory("report").toFile();
		SecurityPolicy leak = new SecurityPolicy("InformationLeakage");
		SecurityPolicy escalation = new SecurityPolicy("PrivilegeEscalation");
		// Both policies share srcCmp, dstCmp and the intent "i". The leak adds "src" and "snk" and
		// the escalation adds "prm", the labels show looks up.
		for (SecurityPolicy policy : Arrays.asList(leak, escalation)) {
			policy.getExploitElements().addAll(Arrays.asList(component("srcCmp", "com.sender.app", "MainActivity"),
					component("dstCmp", "com.receiver.app", "LogService"), new ReportElement(INTENT, "i", "com.receiver.app.LOG")));
		}
		leak.getExploitElements().add(new ReportElement(SOURCE_TYPE, "src", "UNIQUE_IDENTIFIER"));
		leak.getExploitElements().add(new ReportElement(SINK_TYPE, "snk", "LOG"));
		escalation.getExploitElements().add(new ReportElement(PERMISSION, "prm", "android.permission.SEND_SMS"));
		AnalysisReport report = new AnalysisReport();
		report.getPolocies().addAll(Arrays.asList(leak, escalation));
		edu.branovex.archextractor.util.Util.toXML(dir.getPath(), dir.getName(), report);

		Application receiver = new Application("receiver");
		receiver.setPackageName("com.receiver.app");
		Component service = new Component("service");
		service.setName("com_receiver_app_LogService");
		service.addSensitiveFlow(new SensitiveFlow("<android.content.Intent: java.lang.String getStringExtra(java.lang.String)>",
				ON_START, "ICC", "<android.util.Log: int d(java.lang.String,java.lang.String)>", ON_START, "LOG"));
		receiver.getComponents().add(service);
		// The receiver model goes under analysis/merged in the report's directory.
		// theClassSourceHighlightsTheSinkCall expects its Log.d sink to be highlighted from there.
		File merged = new File(dir, "analysis/merged");
		merged.mkdirs();
		receiver.toXML(merged.getPath());
		return new File(dir, dir.getName() + ".xml");
	}

	/**
	 * Maps each top-level node by its text, the policy's vulnerability name.
	 */
	static Map<String, TreeItem<VulElemet>> categories() {
		Map<String, TreeItem<VulElemet>> result = new HashMap<String, TreeItem<VulElemet>>();
		for (TreeItem<VulElemet> item : controller.tree.getRoot().getChildren()) {
			result.put(item.getValue().getValue(), item);
		}
		return result;
	}

	@Test
	public void finishPiShowsEveryCategoryWithItsVulnerabilities() throws Exception {
		File report = handMadeReport();
		onFx(() -> {
			controller.finishPi(report);
			return null;
		});
		Map<String, TreeItem<VulElemet>> categories = categories();
		// One VUL child per category, because each category holds exactly one policy.
		assertEquals(2, categories.size());
		for (TreeItem<VulElemet> category : categories.values()) {
			assertEquals(1, category.getChildren().size());
			assertEquals(VUL, category.getChildren().get(0).getValue().getType());
		}
	}

	@Test
	public void aMissingReportIsSaidInTheWindow() throws Exception {
		onFx(() -> {
			// A missing file clears the tree and leaves only the status message.
			controller.finishPi(new File("no_such_report.xml"));
			return null;
		});
		assertNull(controller.tree.getRoot());
		assertTrue(controller.status.getText().startsWith("No report"));
	}

	@Test
	public void theDescriptionShowsTheSelectedPolicysElements() throws Exception {
		File report = handMadeReport();
		List<String> leak = onFx(() -> {
			controller.finishPi(report);
			// Selection listeners run synchronously within this FX job, so the texts read next
			// already show the selected policy.
			controller.tree.getSelectionModel().select(categories().get("InformationLeakage").getChildren().get(0));
			return Arrays.asList(controller.t0.getText(), controller.t1.getText(), controller.t2.getText(),
					controller.t3.getText(), controller.t4.getText());
		});
		// Each slot gets the first element in flat order matching both type and label. For srcCmp
		// the APP element shares the label but not the type, so the COMPONENT's name is shown.
		assertEquals(Arrays.asList("com_sender_app_MainActivity", "com_receiver_app_LogService", "com.receiver.app.LOG",
				"UNIQUE_IDENTIFIER", "LOG"), leak);
		// The status line lists the apps involved in the vulnerability, here including the
		// receiver's package.
		assertTrue(controller.status.getText().contains("com.receiver.app"));

		onFx(() -> {
			controller.tree.getSelectionModel().select(categories().get("PrivilegeEscalation").getChildren().get(0));
			return null;
		});
		// The permission lands in t3, and t4 stays hidden because show hides all five slots and
		// this policy fills only four.
		assertEquals("android.permission.SEND_SMS", controller.t3.getText());
		assertFalse(controller.t4.isVisible());
	}

	@Test
	public void theClassSourceHighlightsTheSinkCall() throws Exception {
		File report = handMadeReport();
		onFx(() -> {
			controller.finishPi(report);
			return null;
		});
		// vulnerability -> dstCmp's APP -> COMPONENT -> CLASS
		TreeItem<VulElemet> cls = categories().get("InformationLeakage").getChildren().get(0).getChildren().get(1)
				.getChildren().get(0).getChildren().get(0);
		// The sample source folder is passed directly instead of going through attachSource.
		String code = controller.reader.retrieveSourceCode(cls, new File("src/test/samples/source"), report);
		List<String> highlighted = new ArrayList<String>();
		for (String line : Util.formatSourceCode(code, controller.reader.getPolicy(cls), report).split("<br />")) {
			if (line.contains("#ffff42"))
				highlighted.add(line);
		}
		// Exactly one line of the generated HTML must carry the highlight colour, and it must be
		// the Log.d call.
		assertEquals(1, highlighted.size());
		assertTrue(highlighted.get(0).contains("Log.d"));
	}

	@Test
	public void aFailedAnalysisIsSaidInTheWindow() throws Exception {
		File apk = new File(Files.createTempDirectory("apks").toFile(), "broken.apk");
		// Plain text under an .apk name, so the analysis cannot read it as an app.
		Files.write(apk.toPath(), "not an apk".getBytes());
		onFx(() -> {
			// Cleared first, so the poll below waits for a fresh message.
			controller.status.setText("");
			new AppAnalyzer(controller, Arrays.asList(apk)).doAnalysis();
			return null;
		});
		String status = "";
		// Polls once a second for up to 600 seconds, reading the status on the FX thread each
		// time.
		for (int i = 0; i < 600 && status.isEmpty(); i++) {
			Thread.sleep(1000);
			status = onFx(() -> controller.status.getText());
		}
		assertTrue(status, status.startsWith("The analysis failed"));
	}

	/**
	 * Flattens a policy into "TYPE label description" strings, so the assertions can use
	 * containsAll.
	 */
	static List<String> elements(SecurityPolicy policy) {
		List<String> result = new ArrayList<String>();
		for (ReportElement element : policy.getExploitElementsFlat()) {
			result.add(element.getType() + " " + element.getLabel() + " " + element.getDescription());
		}
		return result;
	}

	@Test
	public void analysingTheSampleAppsReportsBothCategories() throws Exception {
		List<File> apks = Samples.buildApks(Files.createTempDirectory("apks").toFile());
		onFx(() -> {
			// Within the controller only finishPi assigns report, so a non-null value means it has
			// run for this analysis.
			controller.report = null;
			new AppAnalyzer(controller, apks).doAnalysis();
			return null;
		});
		File report = null;
		for (int i = 0; i < 600 && report == null; i++) {
			Thread.sleep(1000);
			report = onFx(() -> controller.report);
		}
		Map<String, List<String>> policies = new HashMap<String, List<String>>();
		for (SecurityPolicy policy : Util.fromXML(report.getPath(), AnalysisReport.class).getPolocies()) {
			policies.put(policy.getVulnerability(), elements(policy));
		}
		assertTrue(policies.get("InformationLeakage").containsAll(Arrays.asList("APP srcCmp com.sender.app",
				"APP dstCmp com.receiver.app", "SOURCE_TYPE src UNIQUE_IDENTIFIER", "SINK_TYPE snk LOG")));
		// In this policy dstCmp appears as a CLASS element naming the fully qualified service
		// class.
		assertTrue(policies.get("PrivilegeEscalation").containsAll(Arrays.asList("APP srcCmp com.sender.app",
				"CLASS dstCmp com.receiver.app.LogService", "PERMISSION prm android.permission.SEND_SMS")));
		// The tree shows both categories too, because finishPi has rebuilt it from this report.
		assertEquals(2, categories().size());
	}
}
