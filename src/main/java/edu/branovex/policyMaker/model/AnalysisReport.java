package edu.branovex.policyMaker.model;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The final report of an analysis: one security policy per vulnerability found.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class AnalysisReport {
	@XmlElement(name = "policy")
	List<SecurityPolicy> polocies = new ArrayList<SecurityPolicy>();

	public List<SecurityPolicy> getPolocies() {
		return polocies;
	}
}
