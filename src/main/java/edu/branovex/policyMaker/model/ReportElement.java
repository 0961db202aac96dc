/*
 * Tree node of a security policy, bound to XML field by field. Each element has a type, a label, a
 * description and nested subelements written as "element" tags. addTo flattens the tree
 * depth-first, which SecurityPolicy.getExploitElementsFlat builds on.
 */
package edu.branovex.policyMaker.model;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

/**
 * An element of a security policy; label is the template's parameter name.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class ReportElement {
	public enum ElementType {
		APP, COMPONENT, CLASS, INTENT, SOURCE_TYPE, SINK_TYPE, PERMISSION, VUL
	}

	ElementType type;
	String label;
	String description;
	@XmlElement(name = "element")
	List<ReportElement> subelements = new ArrayList<ReportElement>();

	public ReportElement() {
	}

	public ReportElement(ElementType type, String label, String description) {
		this.type = type;
		this.label = label;
		this.description = description;
	}

	public ElementType getType() {
		return type;
	}

	public String getLabel() {
		return label;
	}

	public String getDescription() {
		return description;
	}

	public List<ReportElement> getSubelements() {
		return subelements;
	}

	/**
	 * Pre-order: the node comes before its subelements, so an APP holding a COMPONENT that holds a
	 * CLASS yields [APP, COMPONENT, CLASS].
	 */
	void addTo(List<ReportElement> flat) {
		flat.add(this);
		for (ReportElement element : subelements) {
			element.addTo(flat);
		}
	}
}
