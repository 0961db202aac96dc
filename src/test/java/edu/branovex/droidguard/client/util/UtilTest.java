package edu.branovex.droidguard.client.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The command runner that starts the flow analysis and apktool.
 */
public class UtilTest {
	@Test(timeout = 60000)
	public void aCommandWritingMoreThanAPipeHoldsEnds() throws Exception {
		String output = Util.executeCommand("/bin/sh", "-c", "seq 100000; seq 100000 >&2");
		assertEquals(100000, output.split("\n").length);
	}
}
