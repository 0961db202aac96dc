/*
 * Models one analyzed app: its package, manifest-derived permissions, components, intents, API
 * calls and call graph nodes, serialized to and from XML through JAXB getters. Analysis steps fill
 * these lists. Derived views then merge same-named components, dedupe intent filters and sensitive
 * flows, and prune intents to those sent by known components. Permission propagation runs each API
 * call and intent through backwardChainTraverse, which credits the owning component directly and
 * credits calling components, found through call graph predecessors, with propagated permissions.
 * Call graph nodes must be set before propagatePermission, since a traversal stops when its entry
 * point has no matching node.
 */
package edu.branovex.archextractor.structures;

import edu.branovex.archextractor.Main;
import edu.branovex.archextractor.flowAnalysis.AbstractSensitiveFlow;
import edu.branovex.archextractor.flowAnalysis.SensitiveFlow;
import edu.branovex.archextractor.sca.callgraph.CallGraphExtractor;
import edu.branovex.archextractor.sca.callgraph.CallGraphNode;
import edu.branovex.archextractor.sca.manifest.ManifestParser;
import edu.branovex.archextractor.util.Util;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Set;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;
import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * Serialized through getter and setter pairs. Getters marked XmlTransient are left out, and
 * propOrder fixes the order of the listed elements.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.PROPERTY)
@XmlType(propOrder={"packageName", "components", "newIntents", "usesPermissions", "appPermissions", "intents", "apkFile", "name"})
public class Application {
	final static String APP_POSTFIX = ".apk";
	final static String APP_REVERSE_DIR = "reverse/";
	// Caps how many nodes one backward traversal dequeues, so a large graph stops after 100 steps.
	final static int MAX_BACKWARD_STEPS = 100;
	String name;
	String packageName;
	File apkFile;
	File manifest;
	List<String> usesPermissions = new ArrayList<String>();
	List<String> appPermissions = new ArrayList<String>();
	List<String> prunedAppPermissions = new ArrayList<String>();
	List<Component> components = new ArrayList<Component>();
	List<Intent> intents = new ArrayList<Intent>();
	// Built lazily by getUniqueIntentFilters and kept for later calls.
	List<IntentFilter> uniqueIntentFilters;
	List<APICall> apiCalls = new ArrayList<APICall>();
	List<CallGraphNode> callGraphNodes = new ArrayList<CallGraphNode>();
	Set<edu.branovex.archextractor.sca.modelExtractor.Intent> newIntents = new HashSet<edu.branovex.archextractor.sca.modelExtractor.Intent>();
	List<AbstractSensitiveFlow> uniqueFlows;
	// Component names recorded by addUsefullComponents. A non-empty set makes isUsefull return
	// true.
	Set<String> usefullComponents = new HashSet<String>();
	
	
	public Application() {
	}
	public Application(File apkFile) throws SAXException, IOException, ParserConfigurationException {
		this.apkFile = apkFile;
		// Cuts at the last .apk and turns dots into underscores; for example, my.app.apk gives
		// my_app. The file name must contain .apk, or substring throws.
		name = apkFile.getName().substring(0, apkFile.getName().lastIndexOf(APP_POSTFIX)).replaceAll("\\.", "_"); 
		// Reverse-engineered output is expected under reverse/<name> next to the APK, and the
		// manifest is looked up there.
		File appRoot = new File(apkFile.getParent(), APP_REVERSE_DIR+name);
		manifest = ManifestParser.getManifestFile(appRoot);
		setPackageName(ManifestParser.extractPackageName(manifest)); 
	}
	
	public Application(String name) {
		super();
		this.name = name;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	@XmlElementWrapper(name="usesPermissions")
	@XmlElement(name="permissions")
	public List<String> getUsesPermissions() {
		return usesPermissions;
	}
	public void setUsesPermissions(ArrayList<String> usesPermissions) {
		this.usesPermissions = usesPermissions;
	}
	public List<String> getAppPermissions() {
		return appPermissions;
	}
	public void setAppPermissions(ArrayList<String> appPermissions) {
		this.appPermissions = appPermissions;
	}
	
	// Components are equal by name only. The first component with a given name is kept, and later
	// duplicates have their filters and permissions, including source-code ones, appended into it.
	// That first object in components is changed in place. The result is sorted by name.
	public List<Component> getMergedComponents(){
		List<Component> mergedComponentList = new ArrayList<Component>();
		for(Component component:components){
			if(mergedComponentList.contains(component)){
				int index = mergedComponentList.indexOf(component);
				mergedComponentList.get(index).copyPropertiesFrom(component);
			}else{
				mergedComponentList.add(component);
			}
		}
		
		Collections.sort(mergedComponentList);
		return mergedComponentList;
	}
	
	public List<IntentFilter> getUniqueIntentFilters(){
		return getUniqueIntentFilters(Main.FILTER_NO);
	}
	
	@XmlTransient
	public List<AbstractSensitiveFlow> getUniqueSensitivePaths(){
		if(uniqueFlows != null){
			return uniqueFlows;	
		}
		List<SensitiveFlow> tmpResult = new ArrayList<SensitiveFlow>();
		for(Component component:components){
			tmpResult.addAll(component.getSensitiveFlows());
		}
		
		for(edu.branovex.archextractor.sca.modelExtractor.Intent intent:newIntents){
			tmpResult.addAll(intent.getUniqueSensitiveFlows());
		}
		
		List<AbstractSensitiveFlow> result = new ArrayList<AbstractSensitiveFlow>();
		for(SensitiveFlow flow:tmpResult){
			AbstractSensitiveFlow abstractFlow = new AbstractSensitiveFlow(flow, this);
			int index = result.indexOf(abstractFlow);
			if(index < 0){
				result.add(abstractFlow);
			}else{
				AbstractSensitiveFlow oldFlow = result.get(index);
				oldFlow.addFlow(flow);
			}
		}
		
		return result;
	}
	
    // Walks merged components and those of their filters not excluded by filter. Equal filters are
    // stored once and collect the names of every component declaring them. The names are added
    // onto the filter objects themselves. The list built on the first call is stored in
    // uniqueIntentFilters and returned by every later call.
    public List<IntentFilter> getUniqueIntentFilters(String filter){
		if(uniqueIntentFilters != null){
			return uniqueIntentFilters;
		}
		
		uniqueIntentFilters = new ArrayList<IntentFilter>();
		for(Component c:getMergedComponents()){
			for(IntentFilter intentFilter: c.getIntentFilters(filter)){
				int indexOf = uniqueIntentFilters.indexOf(intentFilter);
				if(indexOf == -1){
					uniqueIntentFilters.add(intentFilter);
					intentFilter.components.add(c.name);
				}else{
					uniqueIntentFilters.get(indexOf).components.add(c.name);
				}
			}
		}
		
		return uniqueIntentFilters;
	}
	
	@XmlElementWrapper(name="components")
	@XmlElement(name="Component")
	public List<Component> getComponents() {
		return components;
	}
	public void setComponents(ArrayList<Component> components) {
		this.components = components;
	}
	
	public File getApkFile() {
		return apkFile;
	}
	public void setApkFile(File apkFile) {
		this.apkFile = apkFile;
	}
	public String getPackageName() {
		return packageName;
	}
	
	public List<Intent> getIntents() {
		return intents;
	}
	public void setIntents(List<Intent> intents) {
		this.intents = intents;
	}
	
	@XmlTransient
	public List<String> getPrunedAppPermissions() {
		return prunedAppPermissions;
	}
	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}
	// For each permission check tied to a component by name, copies only the static values the app
	// also declares in usesPerms. Each is added to both the component's permissions and its
	// sourceCodePrms, and repeats are appended again.
	public void addPermissionToComponent(List<Permission> permissions, List<String> usesPerms) {
		for(Component component:components){
			for(Permission permission:permissions){
				if(permission.getComponent() != null)
					if(permission.getComponent().equals(component.name)){
						for(String checkedPrm:permission.getStaticValues()){
							if(usesPerms.contains(checkedPrm)){
								component.permissions.add(checkedPrm);
								component.sourceCodePrms.add(checkedPrm);
							}
						}
					}
			}
		}
	}
	public String getManifestPath() {
		if(manifest == null)
			return null;
		return manifest.getAbsolutePath();
	}
	public void toXML(String outputXML) throws JAXBException{
		Util.toXML(outputXML, name, this);
	}
	// Rebuilds an Application from XML written with the same JAXB mapping. Transient properties
	// such as API calls and call graph nodes come back as their initial empty lists.
	public static Application fromXML(File inputXML) throws JAXBException{
		JAXBContext jaxbContext = JAXBContext.newInstance(Application.class);
		Unmarshaller jaxbUnmarshaller = jaxbContext.createUnmarshaller();
		return (Application) jaxbUnmarshaller.unmarshal(inputXML);
	}
	// Keeps only intents sent by a known component, and records the first matching source as
	// "sender"; an intent with several matching sources is added once.
	public void pruneIntentList(){
		List<Intent> prunnedIntents = new ArrayList<Intent>();
		for(Intent intent:intents){
			String[] sources = intent.getSource();
			sourceLoop:
			for (String source : sources) {
				for (Component p : components) {
					if (source.equals(p.name)) {
						intent.intentStringProperties.put("sender", source);
						prunnedIntents.add(intent);
						break sourceLoop;
					}
				}
			}
		}
		
		intents = prunnedIntents;
	}
	// Fills prunedAppPermissions with each declared permission that maps to at least one recorded
	// API call signature, adding it once. A permission missing from the map is reported on
	// standard error and skipped.
	public void setAppUsedPermissions(HashMap<String, Set<String>> prmMap) {
		for(String usesPrm:usesPermissions){
			Set<String> mappedAPIsToPrm = prmMap.get(usesPrm);
			if(mappedAPIsToPrm == null){
				System.err.println(usesPrm+" is not defined in permission map");
				continue;
			}
			for(APICall apiCall:apiCalls){
				if(mappedAPIsToPrm.contains(apiCall.methodSignure)){
					if(!prunedAppPermissions.contains(usesPrm)){
						prunedAppPermissions.add(usesPrm);
					}
				}
			}
		}
	}
	@XmlTransient
	public File getManifest() {
		return manifest;
	}
	public void setManifest(File manifest) {
		this.manifest = manifest;
	}
	
	public void setUsesPermissions(List<String> usesPermissions) {
		this.usesPermissions = usesPermissions;
	}
	
	public void setAppPermissions(List<String> appPermissions) {
		this.appPermissions = appPermissions;
	}
	
	public void setPrunedAppPermissions(List<String> prunedAppPermissions) {
		this.prunedAppPermissions = prunedAppPermissions;
	}
	
	public void setComponents(List<Component> components) {
		this.components = components;
	}
	
	@XmlTransient
	public List<APICall> getApiCalls() {
		return apiCalls;
	}
	
	public void setApiCalls(List<APICall> apiCalls) {
		this.apiCalls = apiCalls;
	}
	@XmlTransient
	public List<CallGraphNode> getCallGraphNodes() {
		return callGraphNodes;
	}
	public void setCallGraphNodes(List<CallGraphNode> callGraphNodes) {
		this.callGraphNodes = callGraphNodes;
	}
	
	// Drives the extractor in a fixed order: add intent calls, prune, then update predecessor and
	// successor links. Only after that do its nodes replace the current list.
	public void setAndUpdateCallGraphNodes(CallGraphExtractor callGraphExtractor){
		callGraphExtractor.addIntentCall(intents);
		callGraphExtractor.pruneCallNodes();
		
		callGraphExtractor.updatePredSucc();
		this.callGraphNodes = callGraphExtractor.getExtractedStructures();
	}
	
	public void addCallGraphNodes(List<CallGraphNode> myCallGraphNodes) {
		callGraphNodes.addAll(myCallGraphNodes);
	}
	
	// API calls are matched against the API map and intents against the intent map. Components and
	// call graph nodes should already be in place, since both are looked up here.
	public void propagatePermission(HashMap<String, Set<String>> prmAPIMap, HashMap<String, Set<String>> prmIntentMap) {
		
		for (APICall apiCall : apiCalls) {
			backwardChainTraverse(apiCall,  prmAPIMap);
		}

		for (Intent intent : intents) {
			backwardChainTraverse(intent, prmIntentMap);
		}
	}
	
	
	/*
	 * Walks the callers of the entry point backwards through the call graph
	 * (bounded by MAX_BACKWARD_STEPS) and propagates its permissions to every
	 * component reached on the way.
	 */
	private void backwardChainTraverse(ExtractableStructureImpl entryPoint, HashMap<String, Set<String>> prmMap){
		Queue<CallGraphNode> waitingNodes = new LinkedList<CallGraphNode>();
		Set<CallGraphNode> visitedNodes = new HashSet<CallGraphNode>();

		// Permissions are credited to the entry point's own component before the graph walk, so
		// they are recorded even when no call node matches.
		Component component = entryPoint.getCorrespondingComponent(components);
		
		Set<String> permissions = entryPoint.findAPIPermissions(prmMap, this);
		if (component != null) {
			component.addRequiredPrms(permissions);
		}
		
		CallGraphNode entryNode = entryPoint.getCorrespondingCallNode(callGraphNodes);
		if(entryNode == null)
			return;
		waitingNodes.add(entryNode);
		// Counts dequeued nodes, not depth. At 100 the walk stops even if nodes are still waiting.
		int backwardSteps = 0;

		while (!waitingNodes.isEmpty() && backwardSteps < MAX_BACKWARD_STEPS) {
			backwardSteps++;
			CallGraphNode nextNode = waitingNodes.remove();
			visitedNodes.add(nextNode);
			Set<CallGraphNode> predecessors = nextNode.getPredecessors();
			for (CallGraphNode myCallGraphNode : predecessors) {
				if (!visitedNodes.contains(myCallGraphNode)) {
					waitingNodes.add(myCallGraphNode);
					// Predecessors are mapped to components by their callee class through the
					// package-prefixed name lookup. Classes that match no component are still
					// walked but get no permissions.
					Component correspondingComponent = getCorrespondingComponent(myCallGraphNode.getCalleeClass());
					if(correspondingComponent != null)
						correspondingComponent.addPropagatedRequiredPrms(permissions);
				}
			}
		}
	}
	
	// Builds the component name from the package with dots turned into underscores plus the simple
	// class name. For example, package com.example and class com.example.ui.MainActivity give
	// com_example_MainActivity. Returns the first component with that name, or null. packageName
	// must be set.
	public Component getCorrespondingComponent(String className) {
		String simpleClassName = className;
		if(className.contains("."))
			simpleClassName = className.substring(className.lastIndexOf('.')+1, className.length());
		simpleClassName = this.packageName.replaceAll("\\.", "_") + "_"+ simpleClassName;
		for (Component myComponent : components) {
			if (simpleClassName.equals(myComponent.getName()))
				return myComponent;
		}
		return null;
	}
	
	// Same prefix that getCorrespondingComponent uses to build component names.
	public String getFullName() {
		return this.packageName.replaceAll("\\.", "_");
	}
	public Set<String> getUsefullComponents() {
		return usefullComponents;
	}
	public void addUsefullComponents(String usefullComponent) {
		this.usefullComponents.add(usefullComponent);
	}
	
	public boolean isUsefull(){
		return !usefullComponents.isEmpty();
	}
	
	@Override
	public String toString() {
		return name;
	}
	
	@XmlElementWrapper(name="newIntents")
	@XmlElement(name="Intent")
	public Set<edu.branovex.archextractor.sca.modelExtractor.Intent> getNewIntents() {
		return newIntents;
	}
	
	public void setNewIntents(Set<edu.branovex.archextractor.sca.modelExtractor.Intent> newIntents) {
		this.newIntents = newIntents;
	}
 
}
