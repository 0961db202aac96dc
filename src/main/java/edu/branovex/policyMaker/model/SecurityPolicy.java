package edu.branovex.policyMaker.model;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

/**
 * One vulnerability: its category (the template's predicate name) and the elements that exploit
 * it.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class SecurityPolicy {
	String id;
	String vulnerability;
	@XmlElement(name = "element")
	List<ReportElement> exploitElements = new ArrayList<ReportElement>();

	public SecurityPolicy() {
	}

	public SecurityPolicy(String vulnerability) {
		this.vulnerability = vulnerability;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getVulnerability() {
		return vulnerability;
	}

	public List<ReportElement> getExploitElements() {
		return exploitElements;
	}

	/**
	 * The elements with all their subelements, depth first.
	 */
	public List<ReportElement> getExploitElementsFlat() {
		List<ReportElement> result = new ArrayList<ReportElement>();
		for (ReportElement element : exploitElements) {
			element.addTo(result);
		}
		return result;
	}
}
