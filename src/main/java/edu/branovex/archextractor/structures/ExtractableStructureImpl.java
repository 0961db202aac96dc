package edu.branovex.archextractor.structures;

import edu.branovex.archextractor.sca.callgraph.CallGraphNode;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.xml.bind.annotation.XmlTransient;

import soot.SootMethod;

/**
 * Base of the structures extracted from code: each knows the app's package and the method it was
 * found in, and through them its component and call-graph node.
 */
public class ExtractableStructureImpl {
	String pkgName;
	SootMethod definingMethod;

	public ExtractableStructureImpl() {
	}

	public ExtractableStructureImpl(String pkgName, SootMethod definingMethod) {
		this.pkgName = pkgName;
		this.definingMethod = definingMethod;
	}

	@XmlTransient
	public SootMethod getDefiningMethod() {
		return definingMethod;
	}

	/**
	 * "&lt;a.B: void run(int)&gt;" gives "a.B".
	 */
	public static String extractClassFromSignature(String signature) {
		return signature.substring(signature.indexOf('<') + 1, signature.indexOf(':'));
	}

	/**
	 * "&lt;a.B: void run(int)&gt;" gives "run".
	 */
	public static String extractMethodFromSignature(String signature) {
		String head = signature.substring(0, signature.indexOf('('));
		return head.substring(head.lastIndexOf(' ') + 1);
	}

	/**
	 * Permissions of prmMap whose entries hold this structure; none by default.
	 */
	public Set<String> findAPIPermissions(HashMap<String, Set<String>> prmMap, Application application) {
		return new HashSet<String>();
	}

	/**
	 * The name of the component of the defining method's class, as Application names components.
	 */
	String getComponentName() {
		String cls = definingMethod.getDeclaringClass().getName();
		return pkgName.replaceAll("\\.", "_") + "_" + cls.substring(cls.lastIndexOf('.') + 1);
	}

	public Component getCorrespondingComponent(List<Component> components) {
		if (definingMethod == null)
			return null;
		String name = getComponentName();
		for (Component component : components) {
			if (name.equals(component.getName()))
				return component;
		}
		return null;
	}

	public CallGraphNode getCorrespondingCallNode(List<CallGraphNode> callGraphNodes) {
		for (CallGraphNode node : callGraphNodes) {
			if (node.getCallee() == definingMethod)
				return node;
		}
		return null;
	}
}
