package edu.branovex.archextractor.structures;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import javax.xml.bind.annotation.XmlElement;

import soot.SootMethod;

/**
 * An intent sent from the app's code; intentStringProperties holds "sender", "action" and
 * "method" (the signature of the sending method).
 */
public class Intent extends ExtractableStructureImpl {
	@XmlElement
	HashMap<String, String> intentStringProperties = new HashMap<String, String>();

	public Intent() {
	}

	public Intent(String pkgName, SootMethod definingMethod, String action) {
		super(pkgName, definingMethod);
		intentStringProperties.put("action", action);
		intentStringProperties.put("method", definingMethod.getSignature());
	}

	/**
	 * The names of the components that send this intent.
	 */
	public String[] getSource() {
		return new String[] { getComponentName() };
	}

	public String getAction() {
		return intentStringProperties.get("action");
	}

	public String getSender() {
		return intentStringProperties.get("sender");
	}

	public String getMethod() {
		return intentStringProperties.get("method");
	}

	/**
	 * The permissions whose intent actions hold this intent's action.
	 */
	@Override
	public Set<String> findAPIPermissions(HashMap<String, Set<String>> prmMap, Application application) {
		Set<String> result = new HashSet<String>();
		for (String prm : prmMap.keySet()) {
			if (prmMap.get(prm).contains(getAction()))
				result.add(prm);
		}
		return result;
	}
}
