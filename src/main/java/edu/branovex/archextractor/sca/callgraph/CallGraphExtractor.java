package edu.branovex.archextractor.sca.callgraph;

import edu.branovex.archextractor.structures.Intent;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import soot.SootMethod;

/**
 * Builds the app's call graph from the calls found in its methods.
 */
public class CallGraphExtractor {
	Map<SootMethod, CallGraphNode> nodes = new LinkedHashMap<SootMethod, CallGraphNode>();

	CallGraphNode getNode(SootMethod method) {
		CallGraphNode node = nodes.get(method);
		if (node == null) {
			node = new CallGraphNode(method);
			nodes.put(method, node);
		}
		return node;
	}

	public void addCall(SootMethod caller, SootMethod callee) {
		getNode(caller).callees.add(callee);
	}

	/**
	 * Gives every method that sends an intent a node, so that the intent's permissions can be
	 * traced back to its callers.
	 */
	public void addIntentCall(List<Intent> intents) {
		for (Intent intent : intents) {
			getNode(intent.getDefiningMethod());
		}
	}

	/**
	 * Drops the calls that leave the app.
	 */
	public void pruneCallNodes() {
		for (CallGraphNode node : nodes.values()) {
			Iterator<SootMethod> it = node.callees.iterator();
			while (it.hasNext()) {
				if (!it.next().getDeclaringClass().isApplicationClass())
					it.remove();
			}
		}
	}

	public void updatePredSucc() {
		for (CallGraphNode node : new ArrayList<CallGraphNode>(nodes.values())) {
			for (SootMethod callee : node.callees) {
				getNode(callee).predecessors.add(node);
			}
		}
	}

	public List<CallGraphNode> getExtractedStructures() {
		return new ArrayList<CallGraphNode>(nodes.values());
	}
}
