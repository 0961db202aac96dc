/*
 * Stand-in for FlowDroid's taint analysis (not served by any registry here). Within each method of
 * the APK it reports a flow where a value returned by a SOURCE call of prmDomains.txt reaches a
 * SINK call, through plain copies. One line a flow: source \t sourceCalledAt \t sink \t sinkCalledAt.
 * Arguments: <apk> <prmDomains.txt> <out.txt> <android platforms folder>
 */
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import soot.Scene;
import soot.SootClass;
import soot.SootMethod;
import soot.Unit;
import soot.Value;
import soot.jimple.AssignStmt;
import soot.jimple.CastExpr;
import soot.jimple.InvokeExpr;
import soot.jimple.Stmt;
import soot.options.Options;

public class FlowDroid {
	public static void main(String[] args) throws Exception {
		Set<String> sources = new TreeSet<String>(), sinks = new TreeSet<String>();
		for (String line : Files.readAllLines(Paths.get(args[1]))) {
			String[] entry = line.split("\t");
			if (entry.length < 4)
				continue;
			if (entry[3].equals("SOURCE"))
				sources.add(entry[0]);
			else if (entry[3].equals("SINK"))
				sinks.add(entry[0]);
		}
		Options o = Options.v();
		o.set_src_prec(Options.src_prec_apk);
		o.set_process_dir(Collections.singletonList(args[0]));
		o.set_android_jars(args[3]);
		o.set_soot_classpath(Scene.defaultJavaClassPath());
		o.set_prepend_classpath(true);
		o.set_allow_phantom_refs(true);
		o.set_output_format(Options.output_format_none);
		Scene.v().loadNecessaryClasses();
		try (PrintWriter out = new PrintWriter(args[2])) {
			for (SootClass cls : new ArrayList<SootClass>(Scene.v().getApplicationClasses())) {
				for (SootMethod m : new ArrayList<SootMethod>(cls.getMethods())) {
					if (!m.isConcrete())
						continue;
					// tainted value -> the source call it comes from
					Map<Value, String> taint = new HashMap<Value, String>();
					for (Unit u : m.retrieveActiveBody().getUnits()) {
						Stmt s = (Stmt) u;
						if (s.containsInvokeExpr()) {
							InvokeExpr ie = s.getInvokeExpr();
							String sig = ie.getMethodRef().getSignature();
							if (sinks.contains(sig))
								for (Value arg : ie.getArgs())
									if (taint.containsKey(arg))
										out.println(taint.get(arg) + "\t" + m.getSignature() + "\t" + sig + "\t" + m.getSignature());
							if (sources.contains(sig) && s instanceof AssignStmt)
								taint.put(((AssignStmt) s).getLeftOp(), sig);
						} else if (s instanceof AssignStmt) {
							Value right = ((AssignStmt) s).getRightOp();
							if (right instanceof CastExpr)
								right = ((CastExpr) right).getOp();
							if (taint.containsKey(right))
								taint.put(((AssignStmt) s).getLeftOp(), taint.get(right));
						}
					}
				}
			}
		}
	}
}
