package edu.branovex.sca.util;

public class StringUtil {
	/**
	 * True when the first two parts of a component name (split on "_" or ".") and of a package
	 * name (split on ".") agree.
	 */
	public static boolean matchTwoFirstParts(String component, String packageName) {
		String[] c = component.split("[_.]");
		String[] p = packageName.split("\\.");
		return c.length > 1 && p.length > 1 && c[0].equals(p[0]) && c[1].equals(p[1]);
	}
}
