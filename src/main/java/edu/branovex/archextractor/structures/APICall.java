/*
 * Represents one call site to a platform API, identified by its method signature and recorded with
 * the containing method and package. Given a permission-to-API map and the app, it reports which
 * declared permissions guard that signature. It has no indirect values to resolve, since the
 * signature is fixed when the object is built.
 */
package edu.branovex.archextractor.structures;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlTransient;

import soot.SootMethod;
import soot.ValueBox;

@XmlAccessorType
public class APICall extends ExtractableStructureImpl implements ExtractableStructure {
	
	/**
	 * Serialized as the api element. The setter is excluded from XML, so JAXB binds this field
	 * directly.
	 */
	@XmlElement(name="api")
	String methodSignure;

	public APICall() {
		super();
	}
	
	public APICall( String methodSignure, SootMethod definingMethod, String pkgName) {
		super(pkgName, definingMethod);
		this.methodSignure = methodSignure;
	}

	@Override
	public void resolveIndirectProperties(List<ValueBox> defBoxes, List<ValueBox> useBoxes) {
	}

	@Override
	public boolean hasIndirectValue() {
		return false;
	}
	
	@Override
	public String toAlloyCode(int intentNumber) {
		return null;
	}
	
	public String getCls(){
		return extractClassFromSignature(methodSignure);
	}
	
	public String getMethod(){
		return extractMethodFromSignature(methodSignure);
	}
	
	/**
	 * Joins the class part and the method part split from the signature with a dot.
	 */
	public String getAPI(){
		return getCls()+"."+getMethod();
	}
	
	public String getMethodSignure() {
		return methodSignure;
	}
	
	@XmlTransient
	public void setMethodSignure(String methodSignure) {
		this.methodSignure = methodSignure;
	}
	
	/**
	 * Returns each permission that is both in the app's uses-permissions and mapped to a set
	 * containing this exact signature. An empty map yields an empty set.
	 */
	@Override
	public Set<String> findAPIPermissions(HashMap<String, Set<String>> prmMap, Application application){
		Set<String> result = new HashSet<String>();
		Set<String> keySet = prmMap.keySet();
		for(String prm:keySet){
			if(application.getUsesPermissions().contains(prm)){
				Set<String> APISet = prmMap.get(prm);
				if(APISet.contains(getMethodSignure())){
					result.add(prm);
				}
			}
		}
		
		return result;
	}
	
	
}
