/*
 * Reads an app's AndroidManifest.xml with a namespace-aware DOM parser and takes names from the
 * android:name attributes. parseManifest fills the app with its uses-permission names and declared
 * permission names. It then builds one Component for each element whose tag is a component type's
 * name in lower case. Each Component carries any guarding android:permission and its intent
 * filters, and each filter holds the filter's actions, its categories and every attribute value of
 * its data elements.
 */
package edu.branovex.archextractor.sca.manifest;

import edu.branovex.archextractor.structures.Application;
import edu.branovex.archextractor.structures.Component;
import edu.branovex.archextractor.structures.IntentFilter;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Reads the plain-text AndroidManifest.xml that apktool decodes.
 */
public class ManifestParser {
	/**
	 * Because the parser is namespace-aware, android: attributes can be found only through this
	 * namespace URI.
	 */
	static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";

	public static File getManifestFile(File appRoot) {
		return new File(appRoot, "AndroidManifest.xml");
	}

	static Element parse(File manifest) throws SAXException, IOException, ParserConfigurationException {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// Without namespace awareness, the getAttributeNS lookups used below would not match the
		// android: attributes.
		factory.setNamespaceAware(true);
		return factory.newDocumentBuilder().parse(manifest).getDocumentElement();
	}

	public static String extractPackageName(File manifest) throws SAXException, IOException, ParserConfigurationException {
		return parse(manifest).getAttribute("package");
	}

	static List<String> names(Element parent, String tag) {
		List<String> result = new ArrayList<String>();
		// getElementsByTagName searches all descendants, not only direct children. An element
		// without android:name contributes an empty string.
		NodeList list = parent.getElementsByTagName(tag);
		for (int i = 0; i < list.getLength(); i++) {
			result.add(((Element) list.item(i)).getAttributeNS(ANDROID_NS, "name"));
		}
		return result;
	}

	/**
	 * Fills the app's uses-permissions, declared permissions and components with their intent
	 * filters and the permission that guards them.
	 */
	public static void parseManifest(Application app) throws SAXException, IOException, ParserConfigurationException {
		Element root = parse(app.getManifest());
		app.setUsesPermissions(names(root, "uses-permission"));
		app.setAppPermissions(names(root, "permission"));
		List<Component> components = new ArrayList<Component>();
		for (Component.TYPE type : Component.TYPE.values()) {
			NodeList list = root.getElementsByTagName(type.name().toLowerCase());
			for (int i = 0; i < list.getLength(); i++) {
				Element element = (Element) list.item(i);
				String cls = element.getAttributeNS(ANDROID_NS, "name");
				Component component = new Component(type.name().toLowerCase());
				// Only the simple class name after the last dot is kept. For ".ui.Main" that is
				// "Main", so two classes with the same simple name in different packages get the
				// same component name.
				component.setName(app.getFullName() + "_" + cls.substring(cls.lastIndexOf('.') + 1));
				if (element.hasAttributeNS(ANDROID_NS, "permission"))
					component.addPermission(element.getAttributeNS(ANDROID_NS, "permission"));
				NodeList filters = element.getElementsByTagName("intent-filter");
				for (int j = 0; j < filters.getLength(); j++) {
					Element filterElement = (Element) filters.item(j);
					IntentFilter filter = new IntentFilter();
					filter.getActions().addAll(names(filterElement, "action"));
					filter.getCategories().addAll(names(filterElement, "category"));
					NodeList data = filterElement.getElementsByTagName("data");
					for (int k = 0; k < data.getLength(); k++) {
						// Every attribute value of a data element, such as scheme or host, is
						// added in attribute order, and the attribute names are dropped.
						NamedNodeMap attributes = data.item(k).getAttributes();
						for (int a = 0; a < attributes.getLength(); a++)
							filter.getData().add(attributes.item(a).getNodeValue());
					}
					component.addIntentFilter(filter);
				}
				components.add(component);
			}
		}
		app.setComponents(components);
	}
}
