/*
 * Runs the full analysis pipeline for a set of APK files on a background JavaFX Task and reports
 * its progress to the controller. doAnalysis binds the controller's progress indicator to the
 * task, recomputes the Const paths, copies the APKs into a new run folder and then starts the
 * task. The task runs an external script and then a fixed series of Main.main modes, where most
 * steps read the folder the step before wrote. On success the report in the run folder goes to the
 * controller.
 */
package edu.branovex.droidguard.client.util;

import static edu.branovex.droidguard.client.DroidGuardClientController.logger;
import static edu.branovex.droidguard.client.util.Const.*;
import static edu.branovex.droidguard.client.util.Util.delete;

import edu.branovex.archextractor.Main;
import edu.branovex.droidguard.client.DroidGuardClientController;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.concurrent.Task;
import javafx.concurrent.WorkerStateEvent;
import javafx.event.EventHandler;

import soot.G;

public class AppAnalyzer {
	DroidGuardClientController controller;
	Task analysisWorker;
	List<File> apkFiles;
	String folderName;

	public AppAnalyzer(DroidGuardClientController con, List<File> apps) {
		controller = con;
		apkFiles = apps;
	}

	/**
	 * Order matters: recalcVars must come before folderName and copyApps because both use
	 * APP_REPO, and folderName must be set before the thread starts because call and the success
	 * handler read it.
	 */
	public void doAnalysis() throws IOException {
		analysisWorker = createWorker();
		controller.pi.progressProperty().unbind();
		controller.pi.progressProperty().bind(analysisWorker.progressProperty());
		analysisWorker.messageProperty().addListener(new ChangeListener<String>() {

			@Override
		    public void changed(ObservableValue<? extends String> observable,
		            String oldValue, String newValue) {
		                System.out.println(newValue);
		            }
		});
		analysisWorker.setOnSucceeded(new EventHandler<WorkerStateEvent>() {

			@Override
			public void handle(WorkerStateEvent event) {
				// The report is read from folderName.xml inside the run folder, which
				// generatePolicy uses as its output directory.
				controller.finishPi(new File(APP_REPO + folderName, folderName
						+ ".xml"));
			}
		});
		// A step that throws fails the task, so the report it never wrote is not read.
		analysisWorker.setOnFailed(new EventHandler<WorkerStateEvent>() {

			@Override
			public void handle(WorkerStateEvent event) {
				controller.failPi(analysisWorker.getException());
			}
		});
		Const.recalcVars(DroidGuardClientController.rootFolder);
		// The timestamp is only accurate to the second, so two runs started in the same second
		// share one folder.
		folderName = "repo_"
				+ new SimpleDateFormat("yyMMdd_HHmmss").format(new Date());
		copyApps(folderName, apkFiles);
		new Thread(analysisWorker).start();
	}

	public Task createWorker() {
		return new Task() {
			@Override
			protected Object call() throws Exception {
				// With no APKs the task ends normally with null, and this still fires the success
				// handler.
				if (apkFiles == null || apkFiles.isEmpty())
					return null;
								
				try {
					updateMessage("running flow analysis");
					// On any other operating system neither script runs, and the later steps go
					// ahead without its output.
					String os = System.getProperty("os.name").toLowerCase();
					// macOS and Linux run the shell script, Windows the batch file.
					if(os.startsWith("mac") || os.startsWith("linux")){
						Util.executeCommand("/bin/sh", DROIDGUARD_SCRIPT_SHELL, folderName, DroidGuardClientController.rootFolder.getAbsolutePath());
					}else if(os.startsWith("win")){
						Util.executeCommand("cmd", "/c", DROIDGUARD_SCRIPT_BATCH, folderName, DroidGuardClientController.rootFolder.getAbsolutePath());
					}
					// Progress values are fixed milestones, not measured work; model generation is
					// weighted most, from 0.25 to 0.63.
					updateProgress(0.25, 1);
					updateMessage("running model generator");
					generateModel(folderName);
					updateProgress(0.63, 1);
					updateMessage("merging models");
					mergeModel(folderName);
					updateProgress(0.64, 1);
					updateMessage("generating formal models");
					generateAlloy(folderName);
					updateProgress(0.65, 1);
					updateMessage("running model analyzer");
					generateSolution(folderName);
					updateProgress(0.95, 1);
					updateMessage("generating final report");
					generatePolicy(folderName);
					updateProgress(1, 1);
					updateMessage("finished");
				} catch (Exception e) {
					// Logged and rethrown, so the task still ends in the failed state.
					logger.log(Level.SEVERE, e.toString(), e);
					throw e;
				}
				return true;
			}

		};
	}

	/**
	 * mkdir creates one level only; copying overwrites an APK that has the same name.
	 */
	private static void copyApps(String folderName, List<File> apkFiles)
			throws IOException {
		File folder = new File(APP_REPO, folderName);
		if (!folder.exists())
			folder.mkdir();
		for (File f : apkFiles) {
			Files.copy(Paths.get(f.getAbsolutePath()),
					Paths.get(folder.getAbsolutePath(), f.getName()),
					StandardCopyOption.REPLACE_EXISTING);
		}
	}

	/**
	 * Each APK resets Soot's global state with G.reset before its own extraction. The APK is
	 * decoded into reverse/name, where name drops .apk and turns dots into underscores, so a.b.apk
	 * becomes a_b.
	 */
	private static void generateModel(String folderName) throws Exception {
		File output = initFolder(EXTRACTION_OUTPUT, folderName);
		File repo = new File(APP_REPO, folderName);
		for (File apk : repo.listFiles()) {
			if (!apk.getName().endsWith(".apk"))
				continue;
			G.reset();
			String name = apk.getName().substring(0,
					apk.getName().indexOf(".apk")).replaceAll("\\.", "_");
			String os = System.getProperty("os.name").toLowerCase();
			if(os.startsWith("mac") || os.startsWith("linux")){
				Util.executeCommand(APK_TOOL_PATH_MAC, "-q", "d", apk.getAbsolutePath(),
					new File(repo + "/reverse", name).getAbsolutePath());
			}else if(os.startsWith("win")){
				Util.executeCommand("cmd", "/c", APK_TOOL_PATH_WIN, "d", "--no-src", "-q", "-f", "-o",
						new File(repo + "/reverse", name).getAbsolutePath(), apk.getAbsolutePath());
			}
			Main.main(new String[] { "-mode", "analyzer2", "-in",
					apk.getAbsolutePath(), "-out", output.getAbsolutePath(),
					"-map", DOMIAN_MAP, "-adt", ANDROID_HOME});
		}
	}

	/**
	 * Combines the per-app models with the flow output, filtered by the sensitive filter, into the
	 * merged folder.
	 */
	private static void mergeModel(String folderName) throws Exception {
		File result = initFolder(MERGED_OUTPUT, folderName);
		Main.main(new String[] { "-mode", "flow", "-in",
				String.format(EXTRACTION_OUTPUT, folderName), "-out",
				result.getAbsolutePath(), "-flow",
				String.format(FLOW_DROID_OUTPUT, folderName), "-filter",
				SENSITIVE_FILTER, "-map", DOMIAN_MAP, "-adt", ANDROID_HOME});
	}

	private static void generateAlloy(String folderName) throws Exception {
		File result = initFolder(ALLOY_RESULT, folderName);
		// The base declarations are copied next to the generated models before they are composed
		// from templates.
		Files.copy(Paths.get(COVERT_RES, "alloy", "androidDeclaration.als"),
				Paths.get(result.getAbsolutePath(), "androidDeclaration.als"),
				StandardCopyOption.REPLACE_EXISTING);
		Main.main(new String[] {"-mode","t_composer2","-in",String.format(MERGED_OUTPUT,folderName),"-out",result.getAbsolutePath(),"-templates",String.format(ALLOY_TMPL,folderName),"-filter",Main.FILTER_NO, "-adt", ANDROID_HOME});
	}

	private static void generateSolution(String folderName) throws Exception {
		// The solver writes into this folder, and generatePolicy reads it next.
		initFolder(ALLOY_SOL, folderName);
		Main.main(new String[] { "-mode", "solver", "-in",
				String.format(ALLOY_RESULT + "/ICC.als", folderName), "-out",
				String.format(ALLOY_SOL, folderName), "-adt", ANDROID_HOME});
	}

	private static void generatePolicy(String folderName) throws Exception {
		Main.main(new String[] { "-mode", "policy", "-in",
				String.format(ALLOY_SOL, folderName), "-out",
				APP_REPO + folderName, "-adt", ANDROID_HOME });
	}

	/**
	 * path is a format string whose %s takes the run folder name; the folder is wiped first, so
	 * repeating a step discards its old output.
	 */
	private static File initFolder(String path, String name) {
		File res = new File(String.format(path, name));
		delete(res);
		res.mkdir();
		return res;
	}
}
