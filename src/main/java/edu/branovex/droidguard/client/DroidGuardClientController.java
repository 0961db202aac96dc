/*
 * Drives the main window. analyse lets the user pick APKs and hands them, with this controller, to
 * AppAnalyzer; finishPi and failPi are the public hooks that take an analysis outcome. finishPi
 * reads the report file through AnalysisResultReader and keeps reader and report, so later tree
 * selections can look up policies and sources. Selecting a node calls show. For a vulnerability
 * node it lays out the text slots over a category diagram. For a class node it loads highlighted
 * source into the web view, using the folder chosen in attachSource.
 */
package edu.branovex.droidguard.client;

import edu.branovex.droidguard.client.util.AnalysisResultReader;
import edu.branovex.droidguard.client.util.AnalysisResultReader.VulElemet;
import edu.branovex.droidguard.client.util.AppAnalyzer;
import edu.branovex.droidguard.client.util.Util;
import edu.branovex.policyMaker.model.ReportElement.ElementType;
import edu.branovex.policyMaker.model.SecurityPolicy;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.text.Text;
import javafx.scene.web.WebView;
import javafx.stage.DirectoryChooser;
import javafx.stage.FileChooser;

/**
 * The main window: analyses APKs, shows the report's vulnerabilities as a tree, the description
 * of the selected vulnerability and the source of the selected class.
 */
public class DroidGuardClientController {
	/**
	 * Keyed by bare icon name, including the two vulnerability category names that show uses as
	 * diagram images.
	 */
	public static final Map<String, Image> iconMap = new HashMap<String, Image>();
	public static final Logger logger = Logger.getLogger("DroidGuard");
	/**
	 * Starts as the JVM's working directory; it is public and mutable, so other code can repoint
	 * it.
	 */
	public static File rootFolder = new File(System.getProperty("user.dir"));

	static {
		// Each name maps to icons/<name>.png next to this class, loaded once when the class
		// initialises.
		for (String icon : new String[] { "vulIcon", "appIcon", "compIcon", "sinkIcon", "sourceIcon", "keyIcon",
				"wifiIcon", "accountIcon", "sendIcon", "databaseIcon", "addressIcon", "calendarIcon", "networkIcon",
				"logIcon", "callIcon", "smsIcon", "micIcon", "widgetIcon", "bluetoothIcon", "gpsIcon",
				"InformationLeakage", "PrivilegeEscalation" }) {
			iconMap.put(icon, new Image(DroidGuardClientController.class.getResourceAsStream("icons/" + icon + ".png")));
		}
	}

	/**
	 * Injected by FXMLLoader from matching fx:id attributes; they are null until loading finishes,
	 * so initialize is the first method that can use them.
	 */
	@FXML
	public ProgressIndicator pi;
	@FXML
	Label status;
	@FXML
	TreeView<VulElemet> tree;
	@FXML
	ImageView diagram;
	@FXML
	Text t0, t1, t2, t3, t4;
	@FXML
	WebView source;

	/**
	 * Null until finishPi reads a report; show relies on them, and the tree has no items to select
	 * before that.
	 */
	AnalysisResultReader reader;
	File report;
	/**
	 * Null until attachSource picks a folder; it is passed to retrieveSourceCode as is.
	 */
	File sourceFolder;

	@FXML
	void initialize() {
		// Fires on every selection change, including a change to null when the root is cleared;
		// show ignores null items.
		tree.getSelectionModel().selectedItemProperty().addListener((observable, oldItem, item) -> show(item));
	}

	@FXML
	void analyse() {
		// The dialog returns null when cancelled, and then nothing is analysed.
		List<File> apks = new FileChooser().showOpenMultipleDialog(tree.getScene().getWindow());
		if (apks == null)
			return;
		status.setText("Analysing " + apks.size() + " APK(s)...");
		try {
			// Only exceptions that escape doAnalysis itself are caught here; they are logged and
			// shown in the status line.
			new AppAnalyzer(this, apks).doAnalysis();
		} catch (Exception e) {
			logger.log(Level.SEVERE, e.toString(), e);
			status.setText("The analysis failed: " + e);
		}
	}

	@FXML
	void attachSource() {
		File folder = new DirectoryChooser().showDialog(tree.getScene().getWindow());
		if (folder != null)
			sourceFolder = folder;
	}

	public void failPi(Throwable e) {
		// Clearing the root drops the previous report's tree; the selection listener then sees
		// null.
		tree.setRoot(null);
		status.setText("The analysis failed: " + e);
	}

	public void finishPi(File report) {
		// Stored before the existence check, so report is set even when no report file was
		// written.
		this.report = report;
		tree.setRoot(null);
		if (!report.exists()) {
			status.setText("No report: the analysis failed or had no APKs.");
			return;
		}
		try {
			// On a read failure the tree stays empty and reader keeps its previous value.
			reader = new AnalysisResultReader(report.getAbsolutePath());
		} catch (Exception e) {
			logger.log(Level.SEVERE, e.toString(), e);
			status.setText("The report could not be read: " + e);
			return;
		}
		// The root and category nodes are built with null as second argument. The root is hidden
		// by setShowRoot(false), so the categories appear as the top-level items.
		TreeItem<VulElemet> root = new TreeItem<VulElemet>(reader.new VulElemet("Vulnerabilities", null));
		for (String category : reader.getVulnerabilityCategories()) {
			TreeItem<VulElemet> item = new TreeItem<VulElemet>(reader.new VulElemet(category, null));
			// The reader fills the category node with that category's vulnerability nodes.
			reader.addVulnerabilities(category, item);
			item.setExpanded(true);
			root.getChildren().add(item);
		}
		tree.setShowRoot(false);
		tree.setRoot(root);
		status.setText(root.getChildren().isEmpty() ? "No vulnerabilities found." : "Report: " + report);
	}

	void show(TreeItem<VulElemet> item) {
		if (item == null)
			return;
		// Only VUL and CLASS nodes change the view; selecting a category or any other node type
		// does nothing.
		ElementType type = item.getValue().getType();
		if (type == ElementType.VUL) {
			SecurityPolicy policy = reader.getPolicy(item);
			status.setText("Apps: " + String.join(", ", reader.getComponentsApp(item.getValue())));
			// All five slots are hidden first, so after an InformationLeakage view a
			// PrivilegeEscalation view, which fills four, leaves t4 hidden.
			Text[] texts = { t0, t1, t2, t3, t4 };
			for (Text text : texts) {
				text.setVisible(false);
			}
			if ("InformationLeakage".equals(policy.getVulnerability())) {
				// The arrays are parallel: slot i shows the element of type i and label i at (x i,
				// y i). For example, t2 shows the INTENT labelled "i" at (200, 40).
				Util.updateDescription(texts,
						new ElementType[] { ElementType.COMPONENT, ElementType.COMPONENT, ElementType.INTENT, ElementType.SOURCE_TYPE, ElementType.SINK_TYPE },
						new String[] { "srcCmp", "dstCmp", "i", "src", "snk" }, new double[] { 20, 380, 200, 20, 380 },
						new double[] { 60, 60, 40, 140, 140 }, policy, diagram, iconMap.get("InformationLeakage"));
			} else if ("PrivilegeEscalation".equals(policy.getVulnerability())) {
				// Only t0 to t3 are passed; t3 shows the PERMISSION labelled "prm" at (380, 140).
				Util.updateDescription(Arrays.copyOf(texts, 4),
						new ElementType[] { ElementType.COMPONENT, ElementType.COMPONENT, ElementType.INTENT, ElementType.PERMISSION },
						new String[] { "srcCmp", "dstCmp", "i", "prm" }, new double[] { 20, 380, 200, 380 },
						new double[] { 60, 60, 40, 140 }, policy, diagram, iconMap.get("PrivilegeEscalation"));
			}
		} else if (type == ElementType.CLASS) {
			try {
				// When the code comes back null or empty, formatSourceCode returns a notice asking
				// for the source to be attached instead of highlighted code.
				String code = reader.retrieveSourceCode(item, sourceFolder, report);
				source.getEngine().loadContent(Util.formatSourceCode(code, reader.getPolicy(item), report));
			} catch (Exception e) {
				logger.log(Level.SEVERE, e.toString(), e);
				status.setText("The source could not be read: " + e);
			}
		}
	}
}
