package com.evromex.persistence;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.evromex.properties.GvIPersistence;
import com.evromex.properties.GvProperties;
import com.evromex.properties.datastore.GvPropertiesTable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.awt.Rectangle;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import javax.swing.JButton;

/** Save and restore through GvPersistenceManager, as a caller does. */
class GvPersistenceManagerTest {
	GvIPersistence persistence = GvProperties.getPersistenceService();

	@TempDir
	File dir;

	@BeforeEach
	void directories() {
		GvProperties.setProperty(GvProperties.kPROPERTY_WORKING_DIRECTORY, dir.getPath());
		GvProperties.setProperty(GvProperties.kPROPERTY_CONFIGURATION_DIRECTORY, new File(dir, "config").getPath());
	}

	GvPropertiesTable table() {
		Vector<String> colors = new Vector<>(List.of("red", "green"));
		return new GvPropertiesTable(new Object[][] { { "title", "T" }, { "count", 42 }, { "colors", colors } });
	}

	void assertTable(Object restored) {
		GvPropertiesTable table = (GvPropertiesTable) restored;
		assertEquals("T", table.getProperty("title"));
		assertEquals(42, table.getProperty("count"));
		assertEquals(List.of("red", "green"), table.getProperty("colors"));
	}

	long openFilesIn(File folder) throws Exception {
		assumeTrue(new File("/proc/self/fd").isDirectory());
		try (var fds = Files.list(Path.of("/proc/self/fd"))) {
			return fds.filter(fd -> {
				try { return Files.readSymbolicLink(fd).startsWith(folder.getCanonicalFile().toPath()); }
				catch (Exception e) { return false; }
			}).count();
		}
	}

	@Test
	void savesAndRestoresXmlAndZipArchives() throws Exception {
		File xml = persistence.save(table(), new File(dir, "t.xml").getPath());
		assertTrue(Files.readString(xml.toPath()).startsWith("<?xml"));
		assertTable(persistence.restore(xml.toURI().toURL()));
		assertTable(persistence.newInstance(xml.toURI().toURL()));

		Hashtable<String, Object> hashtable = new Hashtable<>();
		hashtable.put("k", "v");
		hashtable.put("n", 5L);
		File zml = persistence.save(hashtable, new File(dir, "h.zml").getPath());
		try (ZipFile zip = new ZipFile(zml)) {
			assertEquals(1, zip.size());
			assertTrue(new String(zip.getInputStream(zip.entries().nextElement()).readAllBytes()).startsWith("<?xml"));
		}
		URL url = zml.toURI().toURL();
		assertEquals(hashtable, persistence.restore(url));
		assertEquals(hashtable, persistence.restore(url, true));
		assertEquals(0, openFilesIn(dir));
		assertEquals(hashtable, persistence.restore(new FileInputStream(zml)));
		persistence.save(hashtable, zml.getPath());
		assertTrue(new File(dir, "h.zml.bak").exists());
	}

	@Test
	void savesToStreamsAndLeavesThemOpenOnlyWhenAsked() {
		for (boolean bCompress : new boolean[] { false, true }) {
			for (boolean bLeaveOpen : new boolean[] { false, true }) {
				boolean[] bClosed = { false };
				ByteArrayOutputStream out = new ByteArrayOutputStream() {
					public void close() {
						bClosed[0] = true;
					}
				};
				assertSame(out, persistence.save(table(), null, null, null, bCompress, out, bLeaveOpen));
				assertEquals(!bLeaveOpen, bClosed[0]);
				assertTable(persistence.restore(new ByteArrayInputStream(out.toByteArray())));
			}
		}
	}

	public static class CachedVector extends Vector<Object> implements GvIArchiveCache {
		byte[] cache;
		public byte[] getArchiveCacheBytes() { return cache; }
		public long getArchiveCRC() { return 0; }
		public void setArchiveCache(byte[] archiveCache) { cache = archiveCache; }
	}

	@Test
	void restoresZipWithManifestAndFillsArchiveCache() throws Exception {
		File signed = new File(dir, "signed.zml");
		ByteArrayOutputStream xml = new ByteArrayOutputStream();
		persistence.save(table(), null, null, null, false, xml, false);
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(signed))) {
			zip.putNextEntry(new ZipEntry("META-INF/MANIFEST.MF"));
			zip.write("Manifest-Version: 1.0\n".getBytes());
			zip.putNextEntry(new ZipEntry("table.xml"));
			zip.write(xml.toByteArray());
		}
		assertTable(persistence.restore(signed.toURI().toURL(), true));

		CachedVector vector = new CachedVector();
		vector.add("q");
		File zml = persistence.save(vector, new File(dir, "cached.zml").getPath());
		CachedVector restored = (CachedVector) persistence.restore(zml.toURI().toURL());
		assertEquals(vector, restored);
		assertArrayEquals(Files.readAllBytes(zml.toPath()), restored.cache);
	}

	@Test
	void findsArchivesBySuffixAndInConfigurationDirectory() throws Exception {
		persistence.save(table(), new File(dir, "plain.mga").getPath());
		assertTable(persistence.restore(new File(dir, "plain").toURI().toURL()));

		new File(dir, "config").mkdirs();
		persistence.save(table(), new File(dir, "config/configured.zml").getPath());
		assertTable(persistence.restore(new File(dir, "configured").toURI().toURL()));

		assertNull(persistence.restore(new File(dir, "nowhere").toURI().toURL()));
	}

	@Test
	void savesToDefaultArchiveAndBackToItsSource() throws Exception {
		File inWorking = persistence.save(table());
		assertEquals(new File(dir, GvPropertiesTable.class.getName() + ".zml").getAbsoluteFile(), inWorking);

		new File(dir, "config").mkdirs();
		File inConfig = persistence.save(table());
		assertEquals(new File(dir, "config/" + GvPropertiesTable.class.getName() + ".zml").getAbsoluteFile(), inConfig);
		assertTable(persistence.restore(GvPropertiesTable.class));

		File xml = persistence.save(table(), new File(dir, "source.xml").getPath());
		GvPropertiesTable restored = (GvPropertiesTable) persistence.restore(xml.toURI().toURL());
		assertEquals(xml.toURI().toURL(), restored.getProperty(GvProperties.kPROPERTY_SOURCE));
		restored.setProperty("title", "changed");
		assertEquals(xml.getAbsoluteFile(), persistence.save(restored));
		String archive = Files.readString(xml.toPath());
		assertTrue(archive.contains("changed"));
		assertFalse(archive.contains(GvProperties.kPROPERTY_SOURCE));
	}

	public static class Unmakeable {
		public Unmakeable(int i) {
		}
	}

	@Test
	void stopRequestSkipsOnePropertyOrFailsTheSave() throws Exception {
		try (LoggedMessages warnings = new LoggedMessages(GvPropertiesTablePersistenceDelegate.class)) {
			GvPropertiesTable table = table();
			table.setProperty("broken", new Unmakeable(1));
			File file = persistence.save(table, new File(dir, "broken.xml").getPath());
			GvPropertiesTable restored = (GvPropertiesTable) persistence.restore(file.toURI().toURL());
			assertTable(restored);
			assertNull(restored.getProperty("broken"));
			assertTrue(warnings.messages.stream().anyMatch(w -> w.endsWith("ignoring assignment of broken")),
					warnings.messages.toString());
		}
		assertNull(persistence.save(new Unmakeable(2), new File(dir, "direct.xml").getPath()));
		assertFalse(new File(dir, "direct.xml").exists());
	}

	Object restoreFromBytes(byte[] archive) {
		return persistence.restore(new ByteArrayInputStream(archive));
	}

	@Test
	void restoresEveryKindOfElementTheEncoderWrites() {
		Vector<Object> graph = new Vector<>(List.of(new int[] { 1, 2 }, "a<b>&\u0001", String.class, TimeUnit.SECONDS,
				new Rectangle(1, 2, 3, 4), 'x', (byte) 3, (short) 4, 2.5f, 1.5d, true, new JButton("ok")));
		graph.add(null);
		graph.add(graph);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		persistence.save(graph, null, null, null, false, out, false);
		Vector<?> restored = (Vector<?>) restoreFromBytes(out.toByteArray());
		assertArrayEquals(new int[] { 1, 2 }, (int[]) restored.get(0));
		assertEquals(graph.subList(1, 11), restored.subList(1, 11));
		assertEquals("ok", ((JButton) restored.get(11)).getText());
		assertNull(restored.get(12));
		assertSame(restored, restored.get(13));
	}

	@Test
	void decodingGoesOnAfterAFailingElement() {
		String archive = "<?xml version=\"1.0\"?><java><object class=\"java.util.Vector\">"
				+ "<void method=\"add\"><object class=\"no.such.Type\"/></void>"
				+ "<void method=\"add\"><string>after</string></void></object></java>";
		assertEquals(List.of("after"), restoreFromBytes(archive.getBytes()));
	}
}
