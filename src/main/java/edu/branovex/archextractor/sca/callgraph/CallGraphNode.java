package edu.branovex.archextractor.sca.callgraph;

import java.util.HashSet;
import java.util.Set;

import soot.SootMethod;

/**
 * A method of the app in its call graph, with the methods it calls and the nodes that call it.
 */
public class CallGraphNode {
	SootMethod callee;
	Set<SootMethod> callees = new HashSet<SootMethod>();
	Set<CallGraphNode> predecessors = new HashSet<CallGraphNode>();

	CallGraphNode(SootMethod callee) {
		this.callee = callee;
	}

	public SootMethod getCallee() {
		return callee;
	}

	public String getCalleeClass() {
		return callee.getDeclaringClass().getName();
	}

	public Set<CallGraphNode> getPredecessors() {
		return predecessors;
	}
}
