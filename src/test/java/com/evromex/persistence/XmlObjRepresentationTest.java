/*
 * Round-trips vectors, a hashtable, a properties map, a string and boxed numbers through the
 * persistence manager's XML object form: encoding must give one line, the unwrapped text must
 * decode to an equal object, and wrapping it again must give bytes the persistence service
 * restores to an equal object.
 */
package com.evromex.persistence;

import static org.junit.jupiter.api.Assertions.*;

import com.evromex.properties.GvProperties;
import com.evromex.properties.datastore.GvPropertiesTable;

import java.io.ByteArrayInputStream;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import org.junit.jupiter.api.Test;

/** One object's XML on one line, unwrapped, decoded and wrapped again. */
class XmlObjRepresentationTest {

	@Test
	void unwrappedRepresentationDecodesToTheObject() {
		Hashtable<String, Object> hashtable = new Hashtable<>();
		hashtable.put("k", "v");
		GvPropertiesTable table = new GvPropertiesTable(new Object[][] { { "name", "n" }, { "size", 3 } });
		for (Object x : List.of(new Vector<>(List.of("a", "b")), new Vector<>(), hashtable, table.getPropertiesMap(),
				"text", 5, 6L, 1.5d, 2.5f)) {
			String encoded = GvPersistenceManager.xmlObjEncode(x);
			// The encoding is the failure message, so a failing case shows its text.
			assertFalse(encoded.contains("\n"), encoded);
			String unwrapped = GvPersistenceManager.xmlObjRepresentationUnwrap(encoded);
			assertEquals(x, GvPersistenceManager.xmlObjDecode(unwrapped), unwrapped);
			String wrapped = GvPersistenceManager.xmlObjRepresentationWrap(unwrapped);
			assertEquals(x, GvProperties.getPersistenceService().restore(new ByteArrayInputStream(wrapped.getBytes())));
		}
	}

	@Test
	void decodingNothingThrows() {
		// An empty string fails inside decoding with an array index error.
		assertThrows(ArrayIndexOutOfBoundsException.class, () -> GvPersistenceManager.xmlObjDecode(""));
	}
}
