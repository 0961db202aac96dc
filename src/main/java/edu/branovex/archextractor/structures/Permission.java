package edu.branovex.archextractor.structures;

import java.util.List;

import soot.SootMethod;

/**
 * A permission check in the code (e.g. checkCallingPermission) with the permissions it names as
 * constants.
 */
public class Permission extends ExtractableStructureImpl {
	List<String> staticValues;

	public Permission(String pkgName, SootMethod definingMethod, List<String> staticValues) {
		super(pkgName, definingMethod);
		this.staticValues = staticValues;
	}

	/**
	 * The name of the component that checks the permissions.
	 */
	public String getComponent() {
		return getComponentName();
	}

	public List<String> getStaticValues() {
		return staticValues;
	}
}
