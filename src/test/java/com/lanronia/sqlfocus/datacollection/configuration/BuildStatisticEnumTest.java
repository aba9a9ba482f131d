/*
 * Checks that the statistic-enum generator prints exactly the StatisticEnum source kept under the
 * stubs tree. It captures System.out while main runs and restores it even if main throws.
 */
package com.lanronia.sqlfocus.datacollection.configuration;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

public class BuildStatisticEnumTest {

	@Test
	public void printsTheCheckedInStatisticEnum() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream original = System.out;
		System.setOut(new PrintStream(out, true, "UTF-8"));
		try {
			BuildStatisticEnum.main(new String[0]);
		} finally {
			System.setOut(original);
		}
		String checkedIn = new String(Files.readAllBytes(
				Paths.get("stubs/java/com/lanronia/sqlfocus/core/statistic/StatisticEnum.java")), StandardCharsets.UTF_8);
		// Platform line separators are turned into \n before comparing, so the check also holds
		// where println writes \r\n.
		assertEquals(checkedIn, out.toString("UTF-8").replace(System.lineSeparator(), "\n"));
	}
}
