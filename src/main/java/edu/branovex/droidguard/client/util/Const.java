/*
 * Holds the tool's file system layout as static path strings, all derived from one root folder by
 * recalcVars.
 */
package edu.branovex.droidguard.client.util;

import java.io.File;

public class Const {

	public static String ROOT = "";
	public static String DROIDGUARD_SCRIPT_SHELL;
	public static String DROIDGUARD_SCRIPT_BATCH;
	public static String COVERT_SCRIPT;
	public static String OUTPUT;
	public static String EXTRACTION_OUTPUT;
	public static String MERGED_OUTPUT;
	public static String ALLOY_RESULT;
	public static String ALLOY_SOL;
	public static String COVERT_RES;
	public static String APK_TOOL_PATH_MAC;
	public static String APK_TOOL_PATH_WIN;
	public static String DOMIAN_MAP;
	public static String SENSITIVE_FILTER;
	public static String ALLOY_TMPL;
	public static String SOLVER_RESULT;
	public static String ANDROID_HOME;

	private static String COVERT_ROOT;
	private static String FLOW_DROID_ROOT;
	
	public static String FLOW_DROID_OUTPUT;
	public static String FLOW_DROID_SCRIPT;
	/**
	 * Built from the empty starting ROOT, so it holds the right value only after recalcVars.
	 */
	public static String APP_REPO = ROOT + "/app_repo/";

	/**
	 * This must run before any path is used, because until then most fields are null. Paths under
	 * OUTPUT keep a %s for the run folder, so String.format with a folder name turns MERGED_OUTPUT
	 * into root/app_repo/folder/analysis/merged.
	 */
	public static void recalcVars(File rootFolder) {
		ROOT = rootFolder.getAbsolutePath();
		APP_REPO = ROOT + "/app_repo/";
		COVERT_ROOT = ROOT + "/resources/Covert/";
		FLOW_DROID_ROOT = ROOT + "/resources/FlowDroid/";

		COVERT_RES = COVERT_ROOT + "resources/";
		APK_TOOL_PATH_MAC = COVERT_RES + "apktool/apktool";
		APK_TOOL_PATH_WIN = COVERT_RES + "apktool_win/apktool.bat";
		DOMIAN_MAP = COVERT_RES + "/prmMapping/prmDomains.txt";
		SENSITIVE_FILTER = COVERT_RES + "filters";
		ALLOY_TMPL = COVERT_RES + "templates";
		
		OUTPUT = APP_REPO + "%s/analysis/";

		EXTRACTION_OUTPUT = OUTPUT + "model";
		MERGED_OUTPUT = OUTPUT + "merged";
		ALLOY_RESULT = OUTPUT + "dsl";
		ALLOY_SOL = OUTPUT + "alloy_solutions";
		SOLVER_RESULT = OUTPUT + "alloy_solutions";

		FLOW_DROID_OUTPUT = OUTPUT + "flow";
		FLOW_DROID_SCRIPT = FLOW_DROID_ROOT + "flowDroid.sh";
		
		DROIDGUARD_SCRIPT_SHELL = ROOT + "/covert.sh";
		DROIDGUARD_SCRIPT_BATCH = ROOT + "/covert.bat";
		ANDROID_HOME = ROOT + "/resources/AndroidPlatforms";
	}

}
