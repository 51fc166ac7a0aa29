/*
 * Writes small archives into a temporary directory and restores them through the persistence
 * service. The first test checks that a map passed at restore time replaces the element whose id
 * matches a key, and every idref to it. The second checks that an included archive is found
 * relative to the including one, and that its ids can be used after it. The third checks that an
 * include that can't be read doesn't stop decoding.
 */
package com.evromex.persistence;

import static org.junit.jupiter.api.Assertions.*;

import com.evromex.properties.GvIPersistence;
import com.evromex.properties.GvProperties;
import com.evromex.properties.datastore.GvPropertiesTable;

import java.io.File;
import java.io.FileInputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Runtime arguments and include, in archives restored from a URL. */
class ExtendedXMLDecoderTest {
	GvIPersistence persistence = GvProperties.getPersistenceService();

	@TempDir
	File dir;

	/**
	 * The parent folders are made so that names such as "parts/table.xml" can be written. The file
	 * URL that is returned gives includes a base to resolve against.
	 */
	URL archive(String name, String body) throws Exception {
		File file = new File(dir, name);
		file.getParentFile().mkdirs();
		Files.writeString(file.toPath(), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<java>\n" + body + "\n</java>\n");
		return file.toURI().toURL();
	}

	static String property(String key, String value) {
		// The value is a raw XML element, so a test can give it an id or an idref.
		return "<void method=\"setPropertyExternal\"><string>" + key + "</string>" + value + "</void>";
	}

	@Test
	void runtimeArgumentsReplaceElementsWithTheirIdAndIdrefs() throws Exception {
		// The table holds "host" (id host), "again" (an idref to host) and "list" (id list), which
		// is a Vector holding one nested Vector of "x".
		URL url = archive("args.xml", "<object class=\"" + GvPropertiesTable.class.getName() + "\">"
				+ property("host", "<string id=\"host\">localhost</string>")
				+ property("again", "<object idref=\"host\"/>")
				+ property("list", "<object class=\"java.util.Vector\" id=\"list\"><void method=\"add\">"
						+ "<object class=\"java.util.Vector\"><void method=\"add\"><string>x</string></void></object>"
						+ "</void></object>")
				+ "</object>");
		Vector<String> runtimeList = new Vector<>(List.of("runtime"));
		// The map keys match the ids host and list, so those elements, and the idref in "again",
		// are expected to take the runtime values.
		GvPropertiesTable table = (GvPropertiesTable) persistence.newInstance(url,
				Map.of("host", "db.example", "list", runtimeList));
		assertEquals("db.example", table.getProperty("host"));
		assertEquals("db.example", table.getProperty("again"));
		// assertSame: the runtime object itself is expected, not an equal copy.
		assertSame(runtimeList, table.getProperty("list"));

		// With no map, or with a map whose key matches no id, the archive's own values stand, so
		// "list" decodes to [[x]].
		for (GvPropertiesTable unchanged : new GvPropertiesTable[] { (GvPropertiesTable) persistence.newInstance(url),
				(GvPropertiesTable) persistence.newInstance(url, Map.of("other", "value")) }) {
			assertEquals("localhost", unchanged.getProperty("host"));
			assertEquals("localhost", unchanged.getProperty("again"));
			assertEquals(List.of(List.of("x")), unchanged.getProperty("list"));
		}
	}

	@Test
	void includeJoinsTheArchiveResolvedAgainstTheIncludingOne() throws Exception {
		archive("parts/table.xml", "<object class=\"" + GvPropertiesTable.class.getName() + "\" id=\"included\">"
				+ property("part", "<string>yes</string>") + "</object>");
		// "parts/table.xml" resolves against main.xml's URL. The Vector then uses the id
		// "included", which is defined only in the included archive.
		URL main = archive("main.xml", "<void method=\"include\"><string>parts/table.xml</string></void>"
				+ "<object class=\"java.util.Vector\"><void method=\"add\"><object idref=\"included\"/></void></object>");
		// restore returns the first object read, which is the included table, so its contents
		// become part of the main stream.
		GvPropertiesTable table = (GvPropertiesTable) persistence.restore(main);
		assertEquals("yes", table.getProperty("part"));

		GvPersistenceManager.ExtendedXMLDecoder decoder = new GvPersistenceManager.ExtendedXMLDecoder(
				new GvPersistenceManager.ArchiveURLInputStream(main, null), null, null);
		// The first read gives the included table. The second gives the Vector, whose element is
		// the same table reached through the idref.
		decoder.readObject();
		assertEquals("yes", ((GvPropertiesTable) ((Vector<?>) decoder.readObject()).get(0)).getProperty("part"));
	}

	@Test
	void includeErrorsAreReportedNotThrown() throws Exception {
		URL missing = archive("missing.xml",
				"<void method=\"include\"><string>none.xml</string></void><string>after</string>");
		// none.xml doesn't exist, yet decoding goes on to the next element, "after".
		assertEquals("after", persistence.restore(missing));

		// A plain FileInputStream carries no archive URL, and x.xml exists nowhere. The element
		// after the include is still expected.
		File main = new File(archive("stream.xml",
				"<void method=\"include\"><string>x.xml</string></void><string>after</string>").toURI());
		assertEquals("after", persistence.restore(new FileInputStream(main)));
	}
}
