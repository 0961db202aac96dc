/*
 * Loads an XML analysis report into security policies grouped by vulnerability name and serves
 * them to a JavaFX tree view. The constructor fills vulMap once. addVulnerabilities then builds
 * one node per policy, recursing through its exploit elements and picking an icon for each element
 * type. Nodes hold only text and a type, so getPolicy finds a node's policy by walking up to its
 * VUL node and matching the id given at load time. findVulMethod and retrieveSourceCode read the
 * model and source folders beside the report to show the methods and code involved.
 */
package edu.branovex.droidguard.client.util;

import static edu.branovex.droidguard.client.DroidGuardClientController.iconMap;

import edu.branovex.archextractor.flowAnalysis.SensitiveFlow;
import edu.branovex.archextractor.sca.modelExtractor.Intent;
import edu.branovex.archextractor.structures.Application;
import edu.branovex.archextractor.structures.Component;
import edu.branovex.policyMaker.model.AnalysisReport;
import edu.branovex.policyMaker.model.ReportElement;
import edu.branovex.policyMaker.model.ReportElement.ElementType;
import edu.branovex.policyMaker.model.SecurityPolicy;
import edu.branovex.sca.util.StringUtil;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.scene.control.TreeItem;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;

import javax.xml.bind.JAXBException;

public class AnalysisResultReader {
	/**
	 * Value of each tree node; toString gives the shown text, and for VUL nodes that text is the
	 * policy id that getPolicy matches on.
	 */
	public class VulElemet {
		String value;
		ElementType type;

		public VulElemet(String v, ElementType t) {
			value = v;
			type = t;
		}

		@Override
		public String toString() {
			return value;
		}

		public String getValue() {
			return value;
		}

		public ElementType getType() {
			return type;
		}
	}

	/**
	 * Vulnerability name mapped to its policies in report order; only the constructor fills it.
	 */
	final Map<String, List<SecurityPolicy>> vulMap = new HashMap<String, List<SecurityPolicy>>();

	public AnalysisResultReader(String pathToResult) throws JAXBException {
		loadReportResult(pathToResult);
	}

	public Set<String> getVulnerabilityCategories() {
		return vulMap.keySet();
	}

	/**
	 * The category should be a key of vulMap, such as one from getVulnerabilityCategories; any
	 * other name gives a null list.
	 */
	public void addVulnerabilities(String category,
			TreeItem<VulElemet> parentItem) {
		List<SecurityPolicy> vuls = vulMap.get(category);
		for (SecurityPolicy vul : vuls) {
			TreeItem<VulElemet> vulItem = new TreeItem<>(new VulElemet(
					vul.getId(), ElementType.VUL), new ImageView(
					iconMap.get("vulIcon")));
			for (ReportElement re : vul.getExploitElements()) {
				buildTreeItem(re, vulItem);
			}
			parentItem.getChildren().add(vulItem);
		}
	}

	/**
	 * A depth-first copy of the element tree, where an INTENT element is dropped along with all of
	 * its subelements, because the return comes before the recursion.
	 */
	private void buildTreeItem(ReportElement re, TreeItem<VulElemet> parent) {
		if (re.getType() == ElementType.INTENT)
			return;
		TreeItem<VulElemet> node = new TreeItem<VulElemet>(new VulElemet(
				re.getDescription(), re.getType()),
				new ImageView(getIcon(re.getType(), re.getDescription())));
		parent.getChildren().add(node);
		for (ReportElement child : re.getSubelements()) {
			buildTreeItem(child, node);
		}
	}

	public List<String> getComponentsApp(VulElemet item) {
		List<String> apps = new ArrayList<>();
		for (ReportElement re : getPolicy(item).getExploitElementsFlat()) {
			if (re.getType() == ElementType.APP)
				apps.add(re.getDescription());
		}
		return apps;
	}

	/**
	 * Ids are unique because loadReportResult numbers the policies in sequence, so the first match
	 * is the only one; an unknown id gives null.
	 */
	private SecurityPolicy getPolicy(VulElemet item) {
		for (List<SecurityPolicy> v : vulMap.values()) {
			for (SecurityPolicy p : v) {
				if (p.getId().equals(item.value))
					return p;
			}
		}
		return null;
	}

	/**
	 * Returns the policy of the nearest VUL node at or above the selection. The loop stops at a
	 * node that has no parent, so the root is never tested, and a branch with no VUL node gives
	 * null.
	 */
	public SecurityPolicy getPolicy(TreeItem<VulElemet> treeItem) {
		TreeItem<VulElemet> root = treeItem;
		while (root != null && root.getParent() != null) {
			if (root.getValue().getType() == ElementType.VUL)
				return getPolicy(root.getValue());
			root = root.getParent();
		}
		return null;
	}

	/**
	 * Ids follow report order. For example, policies named A, B, A get Vulnerability_1, _2 and _3,
	 * and vulMap becomes A -> [_1, _3] and B -> [_2].
	 */
	private void loadReportResult(String pathToResult) throws JAXBException {
		AnalysisReport report = Util.fromXML(pathToResult,
				AnalysisReport.class);

		int i = 1;
		for (SecurityPolicy policy : report.getPolocies()) {
			policy.setId("Vulnerability" + "_" + (i++));
			List<SecurityPolicy> policies = vulMap.get(policy
					.getVulnerability());
			if (policies == null) {
				policies = new ArrayList<>();
				vulMap.put(policy.getVulnerability(), policies);
			}
			policies.add(policy);
		}
	}

	/**
	 * Sink and source elements first try an icon chosen by their description and fall back to the
	 * generic sink or source icon; INTENT and other types get null, which leaves the ImageView
	 * empty.
	 */
	private static Image getIcon(ElementType type, String desc) {
		switch (type) {
		case APP:
			return iconMap.get("appIcon");
		case COMPONENT:
			return iconMap.get("compIcon");
		case INTENT:
			return null;
		case SINK_TYPE: {
			Image img = getIconByDesc(desc);
			if (img != null)
				return img;
			return iconMap.get("sinkIcon");
		}
		case SOURCE_TYPE: {
			Image img = getIconByDesc(desc);
			if (img != null)
				return img;
			return iconMap.get("sourceIcon");
		}
		default:
			return null;
		}
	}

	/**
	 * Several descriptions share one icon, so AUDIO and VIDEO both give micIcon; an unknown or
	 * null description returns null so the caller can fall back.
	 */
	private static Image getIconByDesc(String desc) {
		if ("UNIQUE_IDENTIFIER".equals(desc)) {
			return iconMap.get("keyIcon");
		} else if ("NETWORK_INFORMATION".equals(desc)) {
			return iconMap.get("wifiIcon");
		} else if ("ACCOUNT_INFORMATION".equals(desc)
				|| "ACCOUNT_SETTINGS".equals(desc)) {
			return iconMap.get("accountIcon");
		} else if ("EMAIL_INFORMATION".equals(desc) || "EMAIL".equals(desc)) {
			return iconMap.get("sendIcon");
		} else if ("DATABASE_INFORMATION".equals(desc)) {
			return iconMap.get("databaseIcon");
		} else if ("CONTACT_INFORMATION".equals(desc)) {
			return iconMap.get("addressIcon");
		} else if ("CALENDAR_INFORMATION".equals(desc)) {
			return iconMap.get("calendarIcon");
		} else if ("NETWORK".equals(desc)) {
			return iconMap.get("networkIcon");
		} else if ("LOG".equals(desc)) {
			return iconMap.get("logIcon");
		} else if ("PHONE_CONNECTION".equals(desc)
				|| "PHONE_INFORMATION".equals(desc)) {
			return iconMap.get("callIcon");
		} else if ("SMS_MMS".equals(desc)) {
			return iconMap.get("smsIcon");
		} else if ("AUDIO".equals(desc) || "VIDEO".equals(desc)) {
			return iconMap.get("micIcon");
		} else if ("WIDGET".equals(desc)) {
			return iconMap.get("widgetIcon");
		} else if ("BLUETOOTH".equals(desc)) {
			return iconMap.get("bluetoothIcon");
		} else if ("LOCATION_INFORMATION".equals(desc)) {
			return iconMap.get("gpsIcon");
		}
		return null;
	}

	/**
	 * Splits the policy's flat element list into app names, component names, and the sink and
	 * source descriptions, where the last one seen wins. It then searches the merged models in
	 * analysis/merged beside the given file.
	 */
	public static Set<String> findVulMethod(SecurityPolicy policy, File file)
			throws JAXBException {
		List<String> apps = new ArrayList<>();
		List<String> components = new ArrayList<>();
		String sink = null, source = null;

		for (ReportElement re : policy.getExploitElementsFlat()) {
			switch (re.getType()) {
			case APP:
				apps.add(re.getDescription());
				break;
			case COMPONENT:
				components.add(re.getDescription());
				break;
			case SINK_TYPE:
				sink = re.getDescription();
				break;
			case SOURCE_TYPE:
				source = re.getDescription();
				break;
			default:
				break;
			}
		}

		Set<String> methods = new HashSet<String>();
		// An app matches when its package name equals a policy app name, either as it is or with
		// underscores turned into dots.
		for (Application app : Util.xmlToApps(new File(file.getParentFile(),
				"analysis/merged").getAbsolutePath())) {
			for (String appName : apps) {
				if (!app.getPackageName().equals(appName)
						&& !app.getPackageName().replaceAll("_", ".")
								.equals(appName))
					continue;
				for (Component comp : app.getComponents()) {
					if (!components.contains(comp.getName()))
						continue;
					// A flow counts when its sink domain matches; only if it doesn't is the source
					// domain tested. Both the call site and the API method are added, and the set
					// removes duplicates.
					for (SensitiveFlow flow : comp.getSensitiveFlows()) {
						if (flow.getSinkDomain().equals(sink)) {
							methods.add(flow.getSinkCalledAt());
							methods.add(flow.getSink());
						} else if (flow.getSourceDomain().equals(source)) {
							methods.add(flow.getSourceCalledAt());
							methods.add(flow.getSource());
						}
					}
					// This runs once for each matching component, so the same intents are scanned
					// again; the set absorbs the repeats.
					for (Intent i : app.getNewIntents()) {
						if (!components.contains(i.getSender()))
							continue;

						for (SensitiveFlow flow : i.getUniqueSensitiveFlows()) {
							if (flow.getSinkDomain().equals(sink)) {
								methods.add(flow.getSinkCalledAt());
								methods.add(flow.getSink());
							} else if (flow.getSourceDomain().equals(source)) {
								methods.add(flow.getSourceCalledAt());
								methods.add(flow.getSource());
							}
						}
					}
				}
			}
		}

		// When a signature contains angle brackets, only the part from the first '<' to just
		// before the last '>' is parsed, and isInit marks that case.
		Set<String> res = new HashSet<>();
		for (String m : methods) {
			boolean isInit = false;
			if (m.contains("<")) {
				m = m.substring(m.indexOf("<"), m.lastIndexOf(">"));
				isInit = true;
			}
			String[] method = Util.parseMethod("<" + m + ">");
			String methodText;
			// The parsed array is read as class at index 0 and method at index 2; a constructor
			// shows as new with the simple class name, so a.b.Foo becomes new Foo.
			if ("<init>".equals(method[2])) {
				String className = method[0];
				if (className.contains("."))
					className = className.substring(className
							.lastIndexOf(".") + 1);
				methodText = "<font color=\"#7f0055\"><b>new&nbsp;</b></font><font color=\"#000000\">"
						+ className + "</font>";
			} else {
				if (!isInit) {
					methodText = "<font color=\"#000000\">" + method[2]
							+ "</font><font color=\"#000000\">(";
				} else {
					methodText = "." + method[2]
							+ "</font><font color=\"#000000\">(";
				}
			}
			res.add(methodText);
		}
		return res;
	}

	/**
	 * Only the first line that matches a package declaration decides; its captured package goes to
	 * StringUtil.matchTwoFirstParts, and code without such a line gives false.
	 */
	public static boolean isComponentInApp(String code, String component) {
		Pattern p = Pattern.compile("package (.*)(\\..+)*(\\s)*;.*");
		for (String line : code.split("\n")) {
			if (line.isEmpty())
				continue;
			Matcher m = p.matcher(line);
			if (m.matches()) {
				return StringUtil.matchTwoFirstParts(component, m.group(1));
			}
		}
		return false;

	}

	/**
	 * Searches for files matching the text after the last dot of the selected node, so com.x.Main
	 * searches for Main. The search runs under pathToSource, or under source beside the result
	 * when that is null. The parent node's text is taken as the component, and a file that fails
	 * to read is printed and skipped.
	 */
	public String retrieveSourceCode(TreeItem<VulElemet> selectedItem,
			File pathToSource, File result) throws IOException {
		StringBuilder sb = new StringBuilder();
		String value = selectedItem.getValue().getValue();
		String component = selectedItem.getParent().getValue().value;
		if (pathToSource == null)
			pathToSource = new File(result.getParent(), "source");
		List<Path> files = Util.findFile(pathToSource.getAbsolutePath(),
				value.substring(value.lastIndexOf(".") + 1));
		if (!files.isEmpty()) {
			for (Path file : files) {
				try {
					String code = new String(Files.readAllBytes(file));
					if (isComponentInApp(code, component))
						sb.append(code)
								.append("\n")
								.append(" - ----------------------------------------------------------------------------")
								.append(" \n");
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return sb.toString();
	}

}
