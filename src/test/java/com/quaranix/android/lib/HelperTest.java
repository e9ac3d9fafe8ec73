/*
 * Plain JUnit checks of AndroidCommonHelper and FileHelper: index letters for names, shortening of
 * server date-times, and recursive cache deletion.
 */
package com.quaranix.android.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class HelperTest {

	@Test
	public void spellsGivesTheInitialOfChineseLatinOrHash() {
		assertEquals("B", AndroidCommonHelper.getSpells("北京第一小学"));
		assertEquals("Z", AndroidCommonHelper.getSpells("重庆中学"));
		assertEquals("G", AndroidCommonHelper.getSpells("green valley school"));
		assertEquals("#", AndroidCommonHelper.getSpells("3号学校"));
	}

	@Test
	public void serverTimesAreShownShort() {
		// The T becomes a space, and the fractional seconds and Z are dropped; the short form
		// keeps month-day and hours:minutes.
		assertEquals("2015-06-01 08:30:00",
				AndroidCommonHelper.subStringDateTimeToT("2015-06-01T08:30:00.123Z"));
		assertEquals("06-01 08:30",
				AndroidCommonHelper.subStringDateTimeToFormart("2015-06-01T08:30:00"));
	}

	@Test
	public void deleteFolderFileKeepsOrDropsTheFolder() throws Exception {
		File dir = Files.createTempDirectory("cache").toFile();
		new File(dir, "a/b").mkdirs();
		new File(dir, "a/b/c.jpg").createNewFile();
		new File(dir, "d.jpg").createNewFile();
		// false empties the folder, nested folders included, but keeps it; true removes the folder
		// too.
		FileHelper.deleteFolderFile(dir.getPath(), false);
		assertTrue(dir.isDirectory());
		assertEquals(0, dir.list().length);
		FileHelper.deleteFolderFile(dir.getPath(), true);
		assertFalse(dir.exists());
		// Calling again on a folder that is gone must not throw.
		FileHelper.deleteFolderFile(dir.getPath(), true);
	}
}
