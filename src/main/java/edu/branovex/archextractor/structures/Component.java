/*
 * Holds one app component's type, name and intent filters, plus several permission sets. These are
 * the declared permissions, those found in source code, those required directly by its own API
 * calls and intents, and those propagated from callees. Identity, hashing and ordering rely on the
 * name alone, which lets Application merge and look up duplicate entries. JAXB serializes the
 * fields directly.
 */
package edu.branovex.archextractor.structures;

import edu.branovex.archextractor.flowAnalysis.SensitiveFlow;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;

@XmlAccessorType(XmlAccessType.FIELD)
public class Component  implements Comparable<Component>{
	public enum TYPE{ACTIVITY, SERVICE, RECEIVER, PROVIDER}
	String type;
	String name;
	
	@XmlElementWrapper(name="RequiredPermissions")
	@XmlElement(name="PRM")
	ArrayList<String> permissions = new ArrayList<String>();
	
	@XmlElementWrapper(name="IntentFilter")
	@XmlElement(name="filter")
	ArrayList<IntentFilter> intentFilters = new ArrayList<IntentFilter>();
	
	/**
	 * Permission values found in source code. They are merged into permissions when a same-named
	 * duplicate is folded in.
	 */
	List<String> sourceCodePrms = new ArrayList<String>();
	Set<String> requiredPrms = new HashSet<String>();
	
	@XmlElementWrapper(name="PropagatedPermissions")
	@XmlElement(name="PRM")
	Set<String> propagatedRequiredPrms = new HashSet<String>();
	
	@XmlElementWrapper(name="sensitiveFlows")
	@XmlElement(name="Flow")
	List<SensitiveFlow> sensitiveFlows;
	
	
	public Component() {
		super();
	}
	
	public List<String> getSourceCodePrms() {
		return sourceCodePrms;
	}
	/**
	 * Returns a new list of the filters that isFilterable does not exclude for the given filter.
	 * The stored list is unchanged.
	 */
	public ArrayList<IntentFilter> getIntentFilters(String filter) {
		ArrayList<IntentFilter> result = new ArrayList<IntentFilter>();
		for(IntentFilter intentFilter:this.intentFilters){
			if(!intentFilter.isFilterable(filter))
				result.add(intentFilter);
		}
		return result;
	}
	public ArrayList<IntentFilter> getIntentFilters() {
		return intentFilters;
	}
	public void setIntentFilters(ArrayList<IntentFilter> intentFilters) {
		this.intentFilters = intentFilters;
	}
	
	public void addIntentFilter(IntentFilter i) {
		intentFilters.add(i);
	}
	public ArrayList<String> getPermissions() {
		return permissions;
	}
	public void setPermissions(ArrayList<String> permissions) {
		this.permissions = permissions;
	}
	
	public void addPermission(String p){
		this.permissions.add(p);
	}
	
	/**
	 * Builds the union in a fresh set, so changes to the result touch neither source set.
	 */
	public Set<String> getDirectAndIndirectPermissions(){
		Set<String> result = new HashSet<String>(requiredPrms);
		result.addAll(propagatedRequiredPrms);
		return result;
	}
	
	public String getName() {
		return name;
	}
	public String getType() {
		return type;
	}
	/**
	 * Prefixes an underscore when the name starts with a digit and drops every @; for example,
	 * 2Main@Act becomes _2MainAct.
	 */
	public void setName(String name) {
		if(name.matches("^\\d.*")){
			name = "_"+name;
		}
		name = name.replaceAll("@", "");
		this.name = name;
	}
	public Component(String type) {
		super();
		this.type = type;
	}
	@Override
	public String toString() {
		return "Component [name=" + name + "]";
	}
	/**
	 * Hashes by name only, matching equals, so components with equal names are interchangeable in
	 * lists and sets.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((name == null) ? 0 : name.hashCode());
		return result;
	}
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		Component other = (Component) obj;
		if (name == null) {
			if (other.name != null)
				return false;
		} else if (!name.equals(other.name))
			return false;
		return true;
	}
	
	/**
	 * Appends the other component's filters, declared permissions and source-code permissions,
	 * without deduplicating. Only these three lists are copied.
	 */
	public void copyPropertiesFrom(Component component){
		this.intentFilters.addAll(component.intentFilters);
		this.permissions.addAll(component.permissions);
		this.permissions.addAll(component.sourceCodePrms);
	}
	public void setType(String type) {
		this.type = type;
	}
	public void setSourceCodePrms(List<String> sourceCodePrms) {
		this.sourceCodePrms = sourceCodePrms;
	}

	@Override
	public int compareTo(Component o) {
		return this.name.compareTo(o.name);
	}
	
	public Set<String> getRequiredPrms() {
		return requiredPrms;
	}
	
	public void setRequiredPrms(Set<String> requiredPrms) {
		this.requiredPrms = requiredPrms;
	}
	
	public void addRequiredPrms(Set<String> prms){
		if(prms==null)
			return;
		
		if(this.requiredPrms == null){
			this.requiredPrms = new HashSet<String>();
		}
		this.requiredPrms.addAll(prms);
	}
	
	public void addPropagatedRequiredPrms(Set<String> prms){
		if(prms != null)
			this.propagatedRequiredPrms.addAll(prms);
	}

	public void setPropagatedRequiredPrms(Set<String> propagatedRequiredPrms) {
		this.propagatedRequiredPrms = propagatedRequiredPrms;
	}

	public Set<String> getPropagatedRequiredPrms() {
		return propagatedRequiredPrms;
	}
	
	/**
	 * Capitalizes the first letter; for example, activity becomes Activity. type must be
	 * non-empty.
	 */
	public String getTypeStr(){
		return Character.toString(type.charAt(0)).toUpperCase()+type.substring(1);
	}
	
	/**
	 * When no flows were set, returns a new empty list that is not stored in the field, so adding
	 * to it has no lasting effect. Use addSensitiveFlow to add flows.
	 */
	public List<SensitiveFlow> getSensitiveFlows(){
		if(sensitiveFlows == null)
			return new ArrayList<SensitiveFlow>();
			
		return sensitiveFlows;
	}
	public void setSensitiveFlows(List<SensitiveFlow> sensitiveFlows) {
		this.sensitiveFlows = sensitiveFlows;
	}
	
	public void addSensitiveFlow(SensitiveFlow flow){
		if(sensitiveFlows == null){
			sensitiveFlows = new ArrayList<SensitiveFlow>();
		}
		sensitiveFlows.add(flow);
	}
	
	
}
