/*
 * Holds an intent's sender and action together with the flows that put sensitive data into it.
 * addFlows appends flows through getUniqueSensitiveFlows, which returns the live list, and compose
 * reads each flow's source domain. JAXB writes this type as newIntent and each flow as a Flow
 * element.
 */
package edu.branovex.archextractor.sca.modelExtractor;

import edu.branovex.archextractor.flowAnalysis.SensitiveFlow;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * An intent that carries sensitive data: the flows whose sink puts data into it.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "newIntent")
public class Intent {
	String sender;
	String action;
	@XmlElement(name = "Flow")
	List<SensitiveFlow> sensitiveFlows = new ArrayList<SensitiveFlow>();

	public Intent() {
	}

	public Intent(String sender, String action) {
		this.sender = sender;
		this.action = action;
	}

	public String getSender() {
		return sender;
	}

	public String getAction() {
		return action;
	}

	public List<SensitiveFlow> getUniqueSensitiveFlows() {
		return sensitiveFlows;
	}
}
