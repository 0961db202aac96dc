package edu.branovex.droidguard.client.util;

import de.java2html.converter.JavaSource2HTMLConverter;
import de.java2html.javasource.JavaSource;
import de.java2html.javasource.JavaSourceParser;
import de.java2html.options.JavaSourceConversionOptions;

import edu.branovex.archextractor.structures.Application;
import edu.branovex.policyMaker.model.ReportElement;
import edu.branovex.policyMaker.model.SecurityPolicy;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.file.FileSystems;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.text.Text;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;

public class Util {
	/**
	 * Process the source code file and add highlight to known vulnerable points.
	 * @param inputStr the original source code content
	 * @param policy
	 * @param analysisDir
	 * @return the content after formating and highlighting.
	 */
	public static String formatSourceCode(String inputStr, SecurityPolicy policy, File analysisDir) {
		if (inputStr != null && !inputStr.isEmpty()) {
			StringReader sr = new StringReader(inputStr);
			try {
				JavaSource source = new JavaSourceParser().parse(sr);
				JavaSource2HTMLConverter converter = new JavaSource2HTMLConverter();
				StringWriter sw = new StringWriter();
				JavaSourceConversionOptions options = JavaSourceConversionOptions.getDefault();
				// add line number
				options.setShowLineNumbers(true);
				converter.convert(source, options, sw);
				// Highlighting runs on the generated HTML rather than the raw source, so method
				// names are matched after the converter's markup and escaping.
				return highlightVulPoints(sw.toString(), policy, analysisDir);
			} catch (IOException | JAXBException e) {
				// On a parse or analysis failure the unformatted source is returned, with no line
				// numbers or highlighting.
				return inputStr;
			}
		} else {
			return "<b>Could not find the source code directory!<b> </br>"
					+ " Please attach the source code or decompile the apk files.";
		}
	}

	/**
	 * Find the vulnerable/exploitable points and add highlight
	 * @param inputStr
	 * @param policy
	 * @param analysisDir
	 * @return
	 * @throws JAXBException
	 */
	private static String highlightVulPoints(String inputStr, SecurityPolicy policy, File analysisDir)
			throws JAXBException {
		Set<String> vulMethods = AnalysisResultReader.findVulMethod(policy, analysisDir);
		StringBuilder sb = new StringBuilder();
		// Splits on the line break the converter emits after each source line, so each entry is
		// one numbered line; every entry gets "<br />" appended again, including the last.
		String[] lines = inputStr.split("<br />");
		for (String line : lines) {
			boolean flag = false;
			for (String vulMethod : vulMethods) {
				// Plain substring test: a line is highlighted if any vulnerable method name
				// appears anywhere in its HTML, including in comments or longer identifiers.
				if (line.contains(vulMethod)) {
					flag = true;
				}
			}
			if (flag) {
				line = "<font style=\"background-color: #ffff42\">" + line + "</font>";
			}
			sb.append(line + "<br />");
		}
		return sb.toString();
	}

	/**
	 * Show the text messages on the report page
	 * @param tfArray
	 * @param elementTypeArray
	 * @param nameArray
	 * @param xArray
	 * @param yArray
	 * @param policy
	 * @param imageView
	 * @param image
	 */
	public static void updateDescription(Text[] tfArray, ReportElement.ElementType[] elementTypeArray, String[] nameArray,
			double[] xArray, double[] yArray, SecurityPolicy policy, ImageView imageView, Image image) {
		imageView.setImage(image);
		imageView.setVisible(true);
		for (int i = 0; i < tfArray.length; i++) {
			// The element list is fetched again for each text slot; the first element whose type
			// and label both match supplies the description.
			List<ReportElement> elements = policy.getExploitElementsFlat();
			for (ReportElement element : elements) {
				// Arrays are indexed by tfArray's length, so the other arrays must be at least
				// that long; a slot with no match keeps its old text but is still shown and moved.
				if (element.getType() == elementTypeArray[i] && element.getLabel().equals(nameArray[i])) {
					// Print to screen
					tfArray[i].setText(element.getDescription());
					break;
				}
			}
			tfArray[i].setVisible(true);
			tfArray[i].setLayoutX(xArray[i]);
			tfArray[i].setLayoutY(yArray[i]);
		}
	}

	public static List<Path> findFile(String directory, String fileName) throws IOException {
		final List<Path> files = new ArrayList<>();
		Path dir = Paths.get(directory);
		// Matches the bare file name (path.getFileName), so "Foo" finds Foo.java and inner-class
		// files like Foo$1.java; the name is used as regex, and the unescaped "." matches any
		// character.
		String pattern = fileName + "(\\$.*)?.java";
		final PathMatcher matcher = FileSystems.getDefault().getPathMatcher("regex:" + pattern);

		Files.walkFileTree(dir, new SimpleFileVisitor<Path>() {
			@Override
			public FileVisitResult visitFile(Path path, BasicFileAttributes attrs) {
				Path name = path.getFileName();
				if (matcher.matches(name)) {
					files.add(path);
				}
				return FileVisitResult.CONTINUE;
			}
		});
		return files;
	}

	public static List<Application> xmlToApps(String directory) throws JAXBException {
		List<Application> apps = new ArrayList<Application>();
		File dir = new File(directory);
		// listFiles returns null if the directory does not exist or cannot be read: no models then.
		File[] files = dir.listFiles();
		if (files == null)
			return apps;
		for (File file : files) {
			if (file.isFile() && file.getName().endsWith(".xml")) {
				Application app = Application.fromXML(file);
				apps.add(app);
			}
		}
		return apps;
	}

	/**
	 * Splits a signature of the form "&lt;class: type method(params)&gt;" into
	 * class name, type and method name; returns null if it does not match.
	 */
	public static String[] parseMethod(String methodString) {
		// Example: "<a.B: void run(int)>" gives class "a.B", type "void", method "run"; the
		// parameter group is matched but not returned.
		String methodPattern = "^<(.+):\\s*(.+)\\s+(.+)\\s*\\((.*)\\)>$";
		Pattern p = Pattern.compile(methodPattern);
		Matcher m = p.matcher(methodString);
		if (!m.matches()) {
			return null;
		}
		String className = m.group(1).trim();
		String type = m.group(2).trim();
		String method = m.group(3).trim();
		return new String[] { className, type, method };
	}

	public static <T> T fromXML(String filePath, Class<T> cls) throws JAXBException {
		JAXBContext jc = JAXBContext.newInstance(cls);
		Unmarshaller umarshallObj = jc.createUnmarshaller();
		File file = new File(filePath);
		return cls.cast(umarshallObj.unmarshal(file));
	}

	static String executeCommand(String... command) throws IOException, InterruptedException {
		StringBuffer output = new StringBuffer();
		Process p;
		// Output is read before waiting for the exit, and stderr is discarded, so the process
		// cannot block on a full pipe; a failure to start or wait is thrown to the caller.
		p = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.DISCARD).start();
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
			String line = "";
			while ((line = reader.readLine()) != null) {
				output.append(line + "\n");
			}
		}
		p.waitFor();
		return output.toString();
	}

	static void delete(File f) {
		if (f.isDirectory()) {
			if (f.list().length == 0) {
				f.delete();
			} else {
				// Children are deleted depth-first; the directory is removed only if it ends up
				// empty, so a child that cannot be deleted leaves its parents in place.
				for (String child : f.list()) {
					delete(new File(f, child));
				}
				if (f.list().length == 0) {
					f.delete();
				}
			}
		} else {
			f.delete();
		}
	}
}
