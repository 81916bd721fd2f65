/*
 * Saves a ProjectDialogSettings tree to an XML file and loads it into a new object. The test
 * checks that names, sections, nested sections and typed values survive the round trip. A second
 * test saves the plug-in's own settings to project_settings.xml in its state location. It reads
 * that file back independently to find a newly created project.
 */
package jp.pritelix.bts.ui.navigator;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;

import jp.pritelix.bts.test.Bts;
import jp.pritelix.bts.ui.BtsPlugin;

import org.junit.Test;

/**
 * The project settings tree saved to XML and read back, as the plug-in does with
 * project_settings.xml.
 */
public class ProjectDialogSettingsTest {

	@Test
	public void saveAndLoadRoundTrip() throws Exception {
		ProjectDialogSettings root = new ProjectDialogSettings("Workbench");
		IProjectDialogSettings section = root.addNewSection("P1");
		// Holds XML special characters, quotes, a newline and non-ASCII text, all of which must
		// come back unchanged.
		section.put("PROJECT", "A & <B> \"C\"\n\u30d0\u30b0");
		section.put("MAILCHECK", true);
		section.put("PORT", 4344);
		section.put("LIST", new String[] { "x", "y" });
		section.addNewSection("inner").put("K", "v");
		root.addNewSection("P2").put("PROJECT", "second");
		// adding an existing section again keeps one section of that name
		root.addSection(section);

		// The temporary file is deleted right after loading, whatever the later assertions find.
		File file = File.createTempFile("settings", ".xml");
		root.save(file.getPath());
		ProjectDialogSettings loaded = new ProjectDialogSettings("other");
		loaded.load(file.getPath());
		file.delete();

		// The root name comes from the file, not from the "other" passed to the constructor.
		assertEquals("Workbench", loaded.getName());
		assertEquals(2, loaded.getSections().length);
		IProjectDialogSettings p1 = loaded.getSection("P1");
		assertEquals("A & <B> \"C\"\n\u30d0\u30b0", p1.get("PROJECT"));
		assertTrue(p1.getBoolean("MAILCHECK"));
		// getBoolean on a key that was never put gives false.
		assertFalse(p1.getBoolean("MISSING"));
		assertEquals(4344, p1.getInt("PORT"));
		assertArrayEquals(new String[] { "x", "y" }, p1.getArray("LIST"));
		assertEquals("v", p1.getSection("inner").get("K"));
		assertEquals("second", loaded.getSection("P2").get("PROJECT"));

		loaded.removeSection("P1");
		assertNull(loaded.getSection("P1"));
		assertEquals(1, loaded.getSections().length);
	}

	@Test
	public void pluginSettingsKeepAProjectAcrossSave() throws Exception {
		String ssid = "keep" + (System.nanoTime() % 1000000000L);
		Bts.newProject(ssid);
		// Written to disk first, so the section must come from the file, not from the settings in
		// memory.
		BtsPlugin.getInstance().saveProjectDialogSettings();
		ProjectDialogSettings loaded = new ProjectDialogSettings("Workbench");
		loaded.load(BtsPlugin.getInstance().getStateLocation().append("project_settings.xml").toOSString());
		IProjectDialogSettings section = loaded.getSection(ssid);
		assertEquals(ssid, section.get(ProjectConfigManager.KEY_PROJECT));
		// The created project's stored priority list is "High,Low", and mail is off.
		assertEquals("High,Low", section.get(ProjectConfigManager.KEY_PRIORITY));
		assertFalse(section.getBoolean(ProjectConfigManager.KEY_MAILCHECK));
	}
}
