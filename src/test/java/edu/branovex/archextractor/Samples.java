package edu.branovex.archextractor;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * The sample apps of src/test/samples, built with apktool.
 */
public class Samples {
	public static void run(String... command) throws Exception {
		assertEquals(0, new ProcessBuilder(command).inheritIO().start().waitFor());
	}

	/**
	 * Builds sender.apk and receiver.apk into dir, from copies: apktool writes a build/ cache
	 * beside its input.
	 */
	public static List<File> buildApks(File dir) throws Exception {
		File copies = Files.createTempDirectory("samples").toFile();
		dir.mkdirs();
		List<File> apks = new ArrayList<File>();
		for (String app : new String[] { "sender", "receiver" }) {
			File apk = new File(dir, app + ".apk");
			run("cp", "-r", "src/test/samples/" + app, copies.getPath());
			run("apktool", "b", "-q", new File(copies, app).getPath(), "-o", apk.getPath());
			apks.add(apk);
		}
		return apks;
	}
}
