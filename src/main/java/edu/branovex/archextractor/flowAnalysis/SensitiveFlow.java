package edu.branovex.archextractor.flowAnalysis;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * A flow of the taint analysis: the value of a source call reaches a sink call. The calledAt
 * values are the signatures of the methods that hold the calls, the domains those of prmDomains.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class SensitiveFlow {
	String source;
	String sourceCalledAt;
	String sourceDomain;
	String sink;
	String sinkCalledAt;
	String sinkDomain;

	public SensitiveFlow() {
	}

	public SensitiveFlow(String source, String sourceCalledAt, String sourceDomain, String sink, String sinkCalledAt,
			String sinkDomain) {
		this.source = source;
		this.sourceCalledAt = sourceCalledAt;
		this.sourceDomain = sourceDomain;
		this.sink = sink;
		this.sinkCalledAt = sinkCalledAt;
		this.sinkDomain = sinkDomain;
	}

	public String getSource() {
		return source;
	}

	public String getSourceCalledAt() {
		return sourceCalledAt;
	}

	public String getSourceDomain() {
		return sourceDomain;
	}

	public String getSink() {
		return sink;
	}

	public String getSinkCalledAt() {
		return sinkCalledAt;
	}

	public String getSinkDomain() {
		return sinkDomain;
	}
}
