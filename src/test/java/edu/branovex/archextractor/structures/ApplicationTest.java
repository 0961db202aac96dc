/*
 * Unit tests of Application's model operations on hand-built apps, with no APKs involved. They
 * cover the XML round trip, merging of equal intent filters and flows, permission propagation
 * through the call graph and pruning of intents. Helpers add Soot classes and methods straight to
 * the Scene, build services with given actions and create flows that differ only in their domains.
 */
package edu.branovex.archextractor.structures;

import static org.junit.Assert.assertEquals;

import edu.branovex.archextractor.flowAnalysis.SensitiveFlow;
import edu.branovex.archextractor.sca.callgraph.CallGraphExtractor;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;

import soot.Scene;
import soot.SootClass;
import soot.SootMethod;
import soot.VoidType;

public class ApplicationTest {
	/**
	 * Used both as the API call made by the helper and as the permission map entry, which links
	 * SEND_SMS to that call.
	 */
	static final String SMS = "<android.telephony.SmsManager: void sendTextMessage(java.lang.String)>";

	/**
	 * Creates a new application class in the Soot scene holding one void, no-argument method with
	 * the given name.
	 */
	static SootMethod method(String cls, String name) {
		SootClass c = new SootClass(cls);
		Scene.v().addClass(c);
		c.setApplicationClass();
		SootMethod m = new SootMethod(name, Collections.emptyList(), VoidType.v());
		c.addMethod(m);
		return m;
	}

	/**
	 * Adds a service with one intent filter holding the given actions; with no actions the filter
	 * is empty.
	 */
	static Component component(Application app, String name, String... actions) {
		Component c = new Component("service");
		c.setName(name);
		IntentFilter filter = new IntentFilter();
		filter.getActions().addAll(Arrays.asList(actions));
		c.addIntentFilter(filter);
		app.getComponents().add(c);
		return c;
	}

	/**
	 * Every flow's methods sit in com.x.Svc.run, so two flows differ only by the source and sink
	 * domains passed in.
	 */
	static SensitiveFlow flow(String source, String sink) {
		return new SensitiveFlow("<a.A: int src()>", "<com.x.Svc: void run()>", source, "<a.A: void snk(int)>",
				"<com.x.Svc: void run()>", sink);
	}

	static Application app() {
		Application app = new Application("x");
		app.setPackageName("com.x");
		return app;
	}

	@Test
	public void xmlKeepsComponentsFiltersFlowsAndNewIntents() throws Exception {
		Application app = app();
		component(app, "com_x_Svc", "com.x.GO").addSensitiveFlow(flow("ICC", "LOG"));
		// Written out in full because this package has its own Intent class, used in
		// onlyIntentsOfKnownSendersStay.
		edu.branovex.archextractor.sca.modelExtractor.Intent intent = new edu.branovex.archextractor.sca.modelExtractor.Intent("com_x_Svc", "com.x.GO");
		intent.getUniqueSensitiveFlows().add(flow("UNIQUE_IDENTIFIER", "ICC"));
		app.getNewIntents().add(intent);
		File dir = Files.createTempDirectory("model").toFile();
		app.toXML(dir.getPath());

		// Checks both readers: Application.fromXML on the file toXML named after the app
		// ("x.xml"), and xmlToApps over the whole directory.
		for (Application back : Arrays.asList(Application.fromXML(new File(dir, "x.xml")),
				edu.branovex.droidguard.client.util.Util.xmlToApps(dir.getPath()).get(0))) {
			assertEquals("com.x", back.getPackageName());
			Component c = back.getComponents().get(0);
			assertEquals("com_x_Svc", c.getName());
			assertEquals(Arrays.asList("com.x.GO"), c.getIntentFilters().get(0).getActions());
			assertEquals("LOG", c.getSensitiveFlows().get(0).getSinkDomain());
			edu.branovex.archextractor.sca.modelExtractor.Intent i = back.getNewIntents().iterator().next();
			assertEquals("com_x_Svc", i.getSender());
			assertEquals("com.x.GO", i.getAction());
			assertEquals("UNIQUE_IDENTIFIER", i.getUniqueSensitiveFlows().get(0).getSourceDomain());
		}
	}

	@Test
	public void equalFiltersOfTwoComponentsAreOneNamingBoth() {
		Application app = app();
		component(app, "com_x_B", "com.x.GO");
		component(app, "com_x_A", "com.x.GO");
		component(app, "com_x_C", "com.x.OTHER");
		// The two filters with action com.x.GO merge into one. Its components come out sorted,
		// [com_x_A, com_x_B], although B was added first.
		List<IntentFilter> filters = app.getUniqueIntentFilters();
		assertEquals(2, filters.size());
		assertEquals(Arrays.asList("com_x_A", "com_x_B"), filters.get(0).components);
	}

	@Test
	public void flowsOfEqualDomainsMerge() {
		Application app = app();
		component(app, "com_x_A").addSensitiveFlow(flow("ICC", "LOG"));
		component(app, "com_x_B").addSensitiveFlow(flow("ICC", "LOG"));
		component(app, "com_x_C").addSensitiveFlow(flow("ICC", "SMS_MMS"));
		// A and B share ICC->LOG and merge; C's ICC->SMS_MMS stays apart, giving 2.
		assertEquals(2, app.getUniqueSensitivePaths().size());
	}

	@Test
	public void permissionOfAHelperCallReachesTheCallingComponent() {
		Application app = app();
		Component service = component(app, "com_x_Svc");
		SootMethod caller = method("com.x.Svc", "onStartCommand");
		SootMethod helper = method("com.x.Helper", "send");
		app.getUsesPermissions().add("android.permission.SEND_SMS");
		app.setApiCalls(Arrays.asList(new APICall(SMS, helper, "com.x")));
		CallGraphExtractor extractor = new CallGraphExtractor();
		extractor.addCall(caller, helper);
		app.setAndUpdateCallGraphNodes(extractor);
		HashMap<String, Set<String>> prmMap = new HashMap<String, Set<String>>();
		prmMap.put("android.permission.SEND_SMS", new HashSet<String>(Arrays.asList(SMS)));
		app.propagatePermission(prmMap, new HashMap<String, Set<String>>());
		assertEquals(Collections.singleton("android.permission.SEND_SMS"), service.getPropagatedRequiredPrms());
	}

	@Test
	public void onlyIntentsOfKnownSendersStay() {
		// An intent sent from com.x.Main's method stays because component com_x_Main exists; the
		// one sent from com.x.Util has no matching component and is dropped.
		Application app = app();
		component(app, "com_x_Main");
		app.setIntents(Arrays.asList(new Intent("com.x", method("com.x.Main", "onCreate"), "com.x.GO"),
				new Intent("com.x", method("com.x.Util", "send"), "com.x.GO")));
		app.pruneIntentList();
		assertEquals(1, app.getIntents().size());
		assertEquals("com_x_Main", app.getIntents().get(0).getSender());
	}
}
