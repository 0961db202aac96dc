/*
 * Runs one step of an Android app analysis per call, chosen by the -mode flag among flag/value
 * argument pairs. The steps pass their results on through files. analyze builds an app model from
 * an APK and its manifest with Soot and writes it as XML. addFlows reads those models back and
 * attaches taint-analysis flows. compose turns every model in a directory, plus the template
 * files, into a single Alloy module. solve enumerates that module's instances as XML, and
 * makePolicy reads those instances into one policy report. The steps share nothing but the static
 * constants.
 */
package edu.branovex.archextractor;

import edu.branovex.archextractor.flowAnalysis.SensitiveFlow;
import edu.branovex.archextractor.sca.callgraph.CallGraphExtractor;
import edu.branovex.archextractor.sca.manifest.ManifestParser;
import edu.branovex.archextractor.structures.APICall;
import edu.branovex.archextractor.structures.Application;
import edu.branovex.archextractor.structures.Component;
import edu.branovex.archextractor.structures.ExtractableStructureImpl;
import edu.branovex.archextractor.structures.Intent;
import edu.branovex.archextractor.structures.IntentFilter;
import edu.branovex.archextractor.structures.Permission;
import edu.branovex.archextractor.util.Util;
import edu.branovex.policyMaker.model.AnalysisReport;
import edu.branovex.policyMaker.model.ReportElement;
import edu.branovex.policyMaker.model.ReportElement.ElementType;
import edu.branovex.policyMaker.model.SecurityPolicy;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import edu.mit.csail.sdg.alloy4.A4Reporter;
import edu.mit.csail.sdg.ast.Command;
import edu.mit.csail.sdg.ast.ExprVar;
import edu.mit.csail.sdg.ast.Module;
import edu.mit.csail.sdg.parser.CompUtil;
import edu.mit.csail.sdg.translator.A4Options;
import edu.mit.csail.sdg.translator.A4Solution;
import edu.mit.csail.sdg.translator.TranslateAlloyToKodkod;
import kodkod.engine.satlab.SATFactory;
import soot.Scene;
import soot.SootClass;
import soot.SootMethod;
import soot.SootMethodRef;
import soot.Unit;
import soot.Value;
import soot.jimple.InvokeExpr;
import soot.jimple.Stmt;
import soot.jimple.StringConstant;
import soot.options.Options;

/**
 * The analyser's steps, one mode each: analyzer2 (app model), flow (adds the taint analysis'
 * flows), t_composer2 (Alloy model), solver (Alloy instances) and policy (the report).
 */
public class Main {
	/**
	 * Passed as -filter, this value makes IntentFilter.isFilterable return false for every filter.
	 */
	public static final String FILTER_NO = "NO_FILTER";
	/**
	 * Caps how many solutions solve examines per command; duplicate instances count toward the cap
	 * even though they are not written.
	 */
	static final int MAX_SOLUTIONS = 100;
	/**
	 * Method names that analyze counts as intent sends, but only when the called method's first
	 * parameter type is android.content.Intent.
	 */
	static final Set<String> INTENT_SENDS = new HashSet<String>(Arrays.asList("startActivity",
			"startActivityForResult", "startService", "bindService", "sendBroadcast", "sendOrderedBroadcast"));

	public static void main(String[] args) throws Exception {
		Map<String, String> arg = new HashMap<String, String>();
		// Arguments are read as flag/value pairs. A trailing flag with no value is dropped, and a
		// repeated flag keeps its last value. For example, "-mode solver -in a.als" gives
		// {-mode=solver, -in=a.als}.
		for (int i = 0; i + 1 < args.length; i += 2) {
			arg.put(args[i], args[i + 1]);
		}
		// A missing -mode gives null, which matches no branch and reaches the exception below.
		String mode = arg.get("-mode");
		if ("analyzer2".equals(mode)) {
			analyze(arg);
		} else if ("flow".equals(mode)) {
			addFlows(arg);
		} else if ("t_composer2".equals(mode)) {
			compose(arg);
		} else if ("solver".equals(mode)) {
			solve(arg);
		} else if ("policy".equals(mode)) {
			makePolicy(arg);
		} else {
			throw new IllegalArgumentException("unknown mode " + mode);
		}
	}

	/**
	 * The entries of prmDomains.txt: signature or intent action, permission, domain, SOURCE|SINK.
	 */
	static List<String[]> readMap(String path) throws Exception {
		// Each non-blank line is split on tabs. A line with fewer fields gives a shorter array,
		// while callers index fields 1 and 2.
		List<String[]> entries = new ArrayList<String[]>();
		for (String line : Files.readAllLines(new File(path).toPath())) {
			if (!line.trim().isEmpty())
				entries.add(line.split("\t"));
		}
		return entries;
	}

	static void analyze(Map<String, String> arg) throws Exception {
		HashMap<String, Set<String>> prmAPIMap = new HashMap<String, Set<String>>();
		HashMap<String, Set<String>> prmIntentMap = new HashMap<String, Set<String>>();
		Set<String> mappedAPIs = new HashSet<String>();
		// Entries whose permission column is "-" are skipped. Keys starting with "<", such as
		// "<a.B: void c()>", are Soot method signatures and go to the API map; all other keys are
		// intent actions. Both maps go from permission to its set of keys. mappedAPIs holds both
		// kinds, but it is only compared against method signatures.
		for (String[] entry : readMap(arg.get("-map"))) {
			if ("-".equals(entry[1]))
				continue;
			HashMap<String, Set<String>> map = entry[0].startsWith("<") ? prmAPIMap : prmIntentMap;
			if (!map.containsKey(entry[1]))
				map.put(entry[1], new HashSet<String>());
			map.get(entry[1]).add(entry[0]);
			mappedAPIs.add(entry[0]);
		}

		// -in names the APK. The manifest must be parsed first so that the package name is known
		// for every structure built below.
		Application app = new Application(new File(arg.get("-in")));
		ManifestParser.parseManifest(app);
		String pkg = app.getPackageName();
		List<APICall> apiCalls = new ArrayList<APICall>();
		List<Intent> intents = new ArrayList<Intent>();
		List<Permission> permissions = new ArrayList<Permission>();
		CallGraphExtractor callGraphExtractor = new CallGraphExtractor();

		// Soot reads the APK against the Android jars under -adt. Phantom references let loading
		// go on when a referenced class is absent, and no output files are produced.
		Options o = Options.v();
		o.set_src_prec(Options.src_prec_apk);
		o.set_process_dir(Collections.singletonList(arg.get("-in")));
		o.set_android_jars(arg.get("-adt"));
		o.set_soot_classpath(Scene.defaultJavaClassPath());
		o.set_prepend_classpath(true);
		o.set_allow_phantom_refs(true);
		o.set_output_format(Options.output_format_none);
		Scene.v().loadNecessaryClasses();
		for (SootClass cls : new ArrayList<SootClass>(Scene.v().getApplicationClasses())) {
			for (SootMethod m : new ArrayList<SootMethod>(cls.getMethods())) {
				// Abstract and native methods have no body to scan.
				if (!m.isConcrete())
					continue;
				// The action of the intents a method sends is the string constant it gives to an
				// Intent constructor or setAction.
				String action = null;
				// action keeps the last constant passed to an Intent constructor or setAction
				// anywhere in the method, and every send in the method is given that one action.
				// For example, new Intent("A"), startActivity, setAction("B"), sendBroadcast
				// yields two intents, both with action "B". With no such constant the action stays
				// null.
				int sends = 0;
				for (Unit u : m.retrieveActiveBody().getUnits()) {
					Stmt s = (Stmt) u;
					if (!s.containsInvokeExpr())
						continue;
					InvokeExpr ie = s.getInvokeExpr();
					SootMethodRef ref = ie.getMethodRef();
					// These are the string literal arguments in order; values computed at runtime
					// are not seen.
					List<String> constants = new ArrayList<String>();
					for (Value v : ie.getArgs()) {
						if (v instanceof StringConstant)
							constants.add(((StringConstant) v).value);
					}
					// This check stands apart from the else-chain below, so a call can be both a
					// mapped API and one of the cases that follow.
					if (mappedAPIs.contains(ref.getSignature()))
						apiCalls.add(new APICall(ref.getSignature(), m, pkg));
					// Only the first string constant of an Intent constructor or setAction is
					// taken. A check…Permission or enforce…Permission call keeps all of its
					// constants.
					if (ref.getDeclaringClass().getName().equals("android.content.Intent")
							&& (ref.getName().equals("<init>") || ref.getName().equals("setAction")) && !constants.isEmpty())
						action = constants.get(0);
					else if (INTENT_SENDS.contains(ref.getName()) && !ref.getParameterTypes().isEmpty()
							&& ref.getParameterType(0).toString().equals("android.content.Intent"))
						sends++;
					else if (ref.getName().matches("(check|enforce).*Permission") && !constants.isEmpty())
						permissions.add(new Permission(pkg, m, constants));
					// Every invoked method becomes a call edge, library methods included.
					callGraphExtractor.addCall(m, ie.getMethod());
				}
				// Each counted send becomes its own Intent, tied to the sending method and the
				// method-wide action.
				for (int i = 0; i < sends; i++) {
					intents.add(new Intent(pkg, m, action));
				}
			}
		}
		app.setApiCalls(apiCalls);
		app.setIntents(intents);
		app.pruneIntentList();
		app.setAndUpdateCallGraphNodes(callGraphExtractor);
		app.addPermissionToComponent(permissions, app.getUsesPermissions());
		app.setAppUsedPermissions(prmAPIMap);
		app.propagatePermission(prmAPIMap, prmIntentMap);
		// The model is written to the -out path only after all the setters and propagation steps
		// above have run.
		app.toXML(arg.get("-out"));
	}

	/**
	 * Adds the flows of the taint analysis (lines "source, sourceCalledAt, sink, sinkCalledAt") to
	 * the component of the calling class; data put into an intent makes a new intent.
	 */
	static void addFlows(Map<String, String> arg) throws Exception {
		Map<String, String> domains = new HashMap<String, String>();
		for (String[] entry : readMap(arg.get("-map"))) {
			// Maps each signature or action to the third column, its domain. This needs at least
			// three columns on every line.
			domains.put(entry[0], entry[2]);
		}
		for (File model : new File(arg.get("-in")).listFiles()) {
			Application app = Application.fromXML(model);
			// The flow file is found in the -flow directory by the app's name plus ".txt". If it
			// is absent, no flows are added, but the model is still rewritten to -out.
			File flowFile = new File(arg.get("-flow"), app.getName() + ".txt");
			// Keys are Intent objects that do not override equals. Each original intent therefore
			// gets at most one new intent, and insertion order is kept.
			Map<Intent, edu.branovex.archextractor.sca.modelExtractor.Intent> newIntents = new LinkedHashMap<Intent, edu.branovex.archextractor.sca.modelExtractor.Intent>();
			for (String line : flowFile.exists() ? Files.readAllLines(flowFile.toPath()) : new ArrayList<String>()) {
				// The fields are the source signature, the signature of the method holding the
				// source call, the sink signature and the signature of the method holding the sink
				// call. Signatures missing from the map get a null domain.
				String[] f = line.split("\t");
				SensitiveFlow flow = new SensitiveFlow(f[0], f[1], domains.get(f[0]), f[2], f[3], domains.get(f[2]));
				// The flow belongs to the component of the class that holds the sink call. If no
				// component matches, the flow is attached to none, but it is still checked as an
				// ICC sink.
				Component component = app.getCorrespondingComponent(ExtractableStructureImpl.extractClassFromSignature(f[3]));
				if (component != null)
					component.addSensitiveFlow(flow);
				// Only flows whose sink domain is ICC mark an intent as carrying data.
				if (!"ICC".equals(flow.getSinkDomain()))
					continue;
				// Every intent sent by the same method that holds the sink receives the flow. A
				// method that sends two intents thus gives both of them the flow.
				for (Intent intent : app.getIntents()) {
					if (!f[3].equals(intent.getMethod()))
						continue;
					if (!newIntents.containsKey(intent))
						newIntents.put(intent, new edu.branovex.archextractor.sca.modelExtractor.Intent(intent.getSender(), intent.getAction()));
					newIntents.get(intent).getUniqueSensitiveFlows().add(flow);
				}
			}
			app.getNewIntents().addAll(newIntents.values());
			app.toXML(arg.get("-out"));
		}
	}

	/**
	 * The Alloy atom of a named element, declared with its name on first use.
	 */
	static String atom(Map<String, String> atoms, StringBuilder als, String sig, String name) {
		// Keys have the form "sig:name". A new atom is numbered by the map's current size, so
		// numbers run across all sigs. Because ICC is preloaded, the first atom is, for example,
		// "Application1", and later "Permission2". Asking again for the same sig and name returns
		// the earlier atom without declaring it twice.
		String atom = atoms.get(sig + ":" + name);
		if (atom == null) {
			atom = sig + atoms.size();
			atoms.put(sig + ":" + name, atom);
			als.append("one sig " + atom + " extends " + sig + " {}\nfact { " + atom + ".name = \"" + name + "\" }\n");
		}
		return atom;
	}

	static String atoms(Map<String, String> atoms, StringBuilder als, String sig, Collection<String> names) {
		List<String> result = new ArrayList<String>();
		for (String name : names) {
			result.add(atom(atoms, als, sig, name));
		}
		// An empty collection gives "none". Otherwise the result is a union, such as "Permission3
		// + Permission4".
		return result.isEmpty() ? "none" : String.join(" + ", result);
	}

	static void compose(Map<String, String> arg) throws Exception {
		// The module opens androidDeclaration, and every later line depends on the sigs it
		// declares.
		StringBuilder als = new StringBuilder("open androidDeclaration\n");
		Map<String, String> atoms = new HashMap<String, String>();
		// Maps Resource ICC to the atom "ICC", which this method never declares itself.
		atoms.put("Resource:ICC", "ICC");
		// These counters run across all apps, so filter and intent atom names stay unique in the
		// single output file.
		int filters = 0, intents = 0;
		for (File model : new File(arg.get("-in")).listFiles()) {
			Application app = Application.fromXML(model);
			// Atoms are declared as they are first named, so each fact's parts are named before
			// the fact is written.
			String appAtom = atom(atoms, als, "Application", app.getPackageName());
			String uses = atoms(atoms, als, "Permission", app.getUsesPermissions());
			als.append("fact { " + appAtom + ".usesPermissions = " + uses + " }\n");
			for (Component component : app.getMergedComponents()) {
				String cmp = atom(atoms, als, "Component", component.getName());
				List<String> paths = new ArrayList<String>();
				for (SensitiveFlow flow : component.getSensitiveFlows()) {
					paths.add(atom(atoms, als, "Resource", flow.getSourceDomain()) + "->"
							+ atom(atoms, als, "Resource", flow.getSinkDomain()));
				}
				String permissions = atoms(atoms, als, "Permission", component.getPermissions());
				String used = atoms(atoms, als, "Permission", component.getDirectAndIndirectPermissions());
				// A component with no flows gets "none->none", so its paths field still receives
				// an empty relation.
				als.append("fact { " + cmp + ".app = " + appAtom + "\n\t" + cmp + ".permissions = " + permissions + "\n\t" + cmp
						+ ".usedPermissions = " + used + "\n\t" + cmp + ".paths = " + (paths.isEmpty() ? "none->none" : String.join(" + ", paths)) + " }\n");
			}
			// The -filter value is passed through to select the filters. Each filter gets a fresh
			// IntentFilterN atom. The ~intentFilter fact ties it to the components that declare it
			// by the inverse of their intentFilter field.
			for (IntentFilter filter : app.getUniqueIntentFilters(arg.get("-filter"))) {
				String atom = "IntentFilter" + (filters++);
				String actions = atoms(atoms, als, "Action", filter.getActions());
				String components = atoms(atoms, als, "Component", filter.getComponents());
				als.append("one sig " + atom + " extends IntentFilter {}\nfact { " + atom + ".actions = " + actions + "\n\t" + atom
						+ ".~intentFilter = " + components + " }\n");
			}
			// An intent and the new intent made from it are one atom; the new intent adds the
			// source domains of the data it carries.
			Map<List<String>, Set<String>> extras = new LinkedHashMap<List<String>, Set<String>>();
			for (Intent intent : app.getIntents()) {
				// The key is the pair (sender, action). All intents sharing that pair collapse
				// into one Intent atom. The TreeSet keeps the extra domains sorted and free of
				// duplicates.
				extras.put(Arrays.asList(intent.getSender(), intent.getAction()), new TreeSet<String>());
			}
			for (edu.branovex.archextractor.sca.modelExtractor.Intent intent : app.getNewIntents()) {
				List<String> key = Arrays.asList(intent.getSender(), intent.getAction());
				// A new intent whose pair was not among the app's intents still gets its own atom.
				if (!extras.containsKey(key))
					extras.put(key, new TreeSet<String>());
				for (SensitiveFlow flow : intent.getUniqueSensitiveFlows()) {
					extras.get(key).add(flow.getSourceDomain());
				}
			}
			for (Map.Entry<List<String>, Set<String>> intent : extras.entrySet()) {
				String atom = "Intent" + (intents++);
				String sender = atom(atoms, als, "Component", intent.getKey().get(0));
				// A null action, meaning none was found in code, becomes "none" rather than an
				// atom.
				String action = intent.getKey().get(1) == null ? "none" : atom(atoms, als, "Action", intent.getKey().get(1));
				String extra = atoms(atoms, als, "Resource", intent.getValue());
				als.append("one sig " + atom + " extends Intent {}\nfact { " + atom + ".sender = " + sender + "\n\t" + atom + ".action = "
						+ action + "\n\t" + atom + ".extra = " + extra + " }\n");
			}
		}
		File[] templates = new File(arg.get("-templates")).listFiles();
		// Sorting by file name fixes the order in which the templates are appended after the
		// generated facts.
		Arrays.sort(templates);
		for (File template : templates) {
			als.append(new String(Files.readAllBytes(template.toPath())));
		}
		// The module is always written as ICC.als inside the -out directory, using the platform's
		// default charset.
		Files.write(new File(arg.get("-out"), "ICC.als").toPath(), als.toString().getBytes());
	}

	/**
	 * Writes every distinct instance (by the values of its skolems) of each command as XML.
	 */
	static void solve(Map<String, String> arg) throws Exception {
		// -in is a single Alloy file.
		Module world = CompUtil.parseEverything_fromFile(A4Reporter.NOP, null, arg.get("-in"));
		A4Options options = new A4Options();
		options.solver = SATFactory.DEFAULT;
		for (Command command : world.getAllCommands()) {
			// The seen set is kept per command. An instance's key joins each skolem's label with
			// its value, and an instance is written only when its key is new. The file is named
			// label_k.xml, where k counts the distinct instances so far; for example, the first
			// one of command "leak" goes to leak_1.xml.
			Set<String> seen = new HashSet<String>();
			A4Solution sol = TranslateAlloyToKodkod.execute_command(A4Reporter.NOP, world.getAllReachableSigs(), command, options);
			// The loop stops at the first unsatisfiable result or after MAX_SOLUTIONS solutions.
			// sol.next() moves to the next solution.
			for (int n = 0; sol.satisfiable() && n < MAX_SOLUTIONS; n++, sol = sol.next()) {
				StringBuilder key = new StringBuilder();
				for (ExprVar skolem : sol.getAllSkolems()) {
					key.append(skolem.label).append(sol.eval(skolem));
				}
				if (seen.add(key.toString()))
					sol.writeXML(new File(arg.get("-out"), command.label + "_" + seen.size() + ".xml").getPath(), world.getAllFunc());
			}
		}
	}

	/**
	 * The tuples of a field of an Alloy instance, first atom to second.
	 */
	static Map<String, String> field(Document doc, String label) {
		// Every field with this label is read, in any sig. Only the first two atoms of a tuple are
		// used, and a later tuple with the same first atom overwrites the earlier one. Quotes are
		// stripped so that string atoms come back as plain text.
		Map<String, String> result = new HashMap<String, String>();
		NodeList fields = doc.getElementsByTagName("field");
		for (int i = 0; i < fields.getLength(); i++) {
			Element field = (Element) fields.item(i);
			if (!field.getAttribute("label").equals(label))
				continue;
			NodeList tuples = field.getElementsByTagName("tuple");
			for (int j = 0; j < tuples.getLength(); j++) {
				NodeList atoms = ((Element) tuples.item(j)).getElementsByTagName("atom");
				result.put(((Element) atoms.item(0)).getAttribute("label"),
						((Element) atoms.item(1)).getAttribute("label").replace("\"", ""));
			}
		}
		return result;
	}

	/**
	 * Turns each Alloy instance into a security policy: the predicate names the vulnerability,
	 * each parameter (skolem "$pred_param") gives an element labelled with the parameter.
	 */
	static void makePolicy(Map<String, String> arg) throws Exception {
		AnalysisReport report = new AnalysisReport();
		File[] instances = new File(arg.get("-in")).listFiles();
		// Sorting the instance files by name keeps the order of policies in the report stable
		// between runs.
		Arrays.sort(instances);
		for (File instance : instances) {
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(instance);
			// name maps an atom to its name string, app maps a component atom to its app atom, and
			// action maps an intent atom to its action atom.
			Map<String, String> name = field(doc, "name");
			Map<String, String> app = field(doc, "app");
			Map<String, String> action = field(doc, "action");
			NodeList skolems = doc.getElementsByTagName("skolem");
			// Each file yields one policy, created at its first skolem. A file with no skolems
			// adds no policy.
			SecurityPolicy policy = null;
			for (int i = 0; i < skolems.getLength(); i++) {
				Element skolem = (Element) skolems.item(i);
				String label = skolem.getAttribute("label");
				// A label such as "$leak_src" gives the policy name "leak" and the parameter
				// "src". The label must contain an underscore.
				String param = label.substring(label.indexOf('_') + 1);
				String atom = ((Element) skolem.getElementsByTagName("atom").item(0)).getAttribute("label");
				if (policy == null) {
					policy = new SecurityPolicy(label.substring(1, label.indexOf('_')));
					report.getPolocies().add(policy);
				}
				ReportElement element;
				// The parameter names i, src, snk and prm pick their element types. Any other name
				// is taken to be a component and becomes an APP element whose child is the
				// COMPONENT, which in turn holds the CLASS.
				if ("i".equals(param)) {
					element = new ReportElement(ElementType.INTENT, param, name.get(action.get(atom)));
				} else if ("src".equals(param)) {
					element = new ReportElement(ElementType.SOURCE_TYPE, param, name.get(atom));
				} else if ("snk".equals(param)) {
					element = new ReportElement(ElementType.SINK_TYPE, param, name.get(atom));
				} else if ("prm".equals(param)) {
					element = new ReportElement(ElementType.PERMISSION, param, name.get(atom));
				} else {
					String cmp = name.get(atom);
					String pkg = name.get(app.get(atom));
					element = new ReportElement(ElementType.APP, param, pkg);
					ReportElement component = new ReportElement(ElementType.COMPONENT, param, cmp);
					// The class name is the package plus the component name with its first
					// package-length-plus-one characters removed. For example, pkg "com.a" and cmp
					// "com_a_Main" give "com.a.Main".
					component.getSubelements().add(new ReportElement(ElementType.CLASS, param, pkg + "." + cmp.substring(pkg.length() + 1)));
					element.getSubelements().add(component);
				}
				policy.getExploitElements().add(element);
			}
		}
		File out = new File(arg.get("-out"));
		// The report is written to the -out path, with the path's last name passed as the file
		// name.
		Util.toXML(out.getPath(), out.getName(), report);
	}
}
