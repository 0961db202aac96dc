/*
 * Groups one app's sensitive flows that share a source domain and a sink domain. A group starts
 * from one flow and gathers more through addFlow. Equality and hashing use only the two domains
 * and leave out the application, so groups from different apps with the same pair are equal.
 */
package edu.branovex.archextractor.flowAnalysis;

import edu.branovex.archextractor.structures.Application;

import java.util.ArrayList;
import java.util.List;

/**
 * The flows of one app between a source domain and a sink domain; equal by the two domains.
 */
public class AbstractSensitiveFlow {
	String sourceDomain;
	String sinkDomain;
	Application application;
	List<SensitiveFlow> flows = new ArrayList<SensitiveFlow>();

	public AbstractSensitiveFlow(SensitiveFlow flow, Application application) {
		this.sourceDomain = flow.getSourceDomain();
		this.sinkDomain = flow.getSinkDomain();
		this.application = application;
		flows.add(flow);
	}

	public void addFlow(SensitiveFlow flow) {
		flows.add(flow);
	}

	@Override
	public int hashCode() {
		// Hashes the "source->sink" string, which stays consistent with equals.
		return (sourceDomain + "->" + sinkDomain).hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof AbstractSensitiveFlow))
			return false;
		AbstractSensitiveFlow other = (AbstractSensitiveFlow) obj;
		return sourceDomain.equals(other.sourceDomain) && sinkDomain.equals(other.sinkDomain);
	}
}
