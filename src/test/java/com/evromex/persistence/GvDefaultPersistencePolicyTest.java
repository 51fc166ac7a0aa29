/*
 * Builds persistence policies from name/value pairs, from rows, from standard presets and from the
 * global configuration entry named after the policy class. It then runs an interval save and waits
 * for the target's default archive to reflect each change. The global properties and the agent's
 * static monitor thread are shared state, so both are reset in finally blocks.
 */
package com.evromex.persistence;

import static com.evromex.properties.GvIPersistencePolicy.*;
import static org.junit.jupiter.api.Assertions.*;

import com.evromex.properties.GvIPersistence;
import com.evromex.properties.GvIPersistencePolicy;
import com.evromex.properties.GvProperties;
import com.evromex.properties.datastore.GvPropertiesTable;

import java.io.File;
import java.net.URL;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Persistence policies and the timed save they drive. */
class GvDefaultPersistencePolicyTest {
	GvIPersistence persistence = GvProperties.getPersistenceService();

	@TempDir
	File dir;

	@Test
	void policiesTakeTheirValuesFromArgumentsDefaultsAndConfiguration() throws Exception {
		// A lone argument that doesn't form a name/value pair is expected to be rejected.
		assertThrows(IllegalArgumentException.class, () -> persistence.newPersistencePolicy("a"));
		// The string "5" is expected to come back as the int 5.
		GvDefaultPersistencePolicy fromPairs = (GvDefaultPersistencePolicy) persistence
				.newPersistencePolicy(kPROPERTY_HISTORY_LENGTH, "5", kPROPERTY_HISTORY_TYPE, "historyRolling");
		assertEquals(5, fromPairs.getHistoryLength());
		assertEquals("historyRolling", fromPairs.getHistoryType());
		// Only the trigger value is given, so "250" becomes a time value of 250. Type, history and
		// agent take their defaults: explicit, historyNone and the default agent.
		GvDefaultPersistencePolicy fromRows = (GvDefaultPersistencePolicy) persistence
				.newPersistencePolicy(new Object[][] { { kPROPERTY_TRIGGER_VALUE, "250" } });
		assertEquals(250, fromRows.getTimeValue());
		assertEquals("explicit", fromRows.getTriggerType());
		assertEquals("historyNone", fromRows.getHistoryType());
		assertTrue(fromRows.getPersistenceAgent() instanceof GvDefaultPersistenceAgent);

		// The presets are onTimeInterval policies of 1000 ms and 60000 ms (60 × 1000).
		GvIPersistencePolicy second = persistence.newPersistencePolicy(Standard.kEACH_SECOND);
		assertEquals("onTimeInterval", second.getProperty(kPROPERTY_TRIGGER_TYPE));
		assertEquals(1000, second.getTimeValue());
		assertEquals(60000, persistence.newPersistencePolicy(Standard.kEACH_MINUTE).getTimeValue());

		// GvPropertiesTable.getConfiguration reads the global property named after the target's
		// class name, so this entry configures the default policy.
		String entry = GvDefaultPersistencePolicy.class.getName();
		GvProperties.setProperty(entry, new GvPropertiesTable(new Object[][] { { kPROPERTY_HISTORY_LENGTH, "7" } }));
		try {
			GvDefaultPersistencePolicy configured = (GvDefaultPersistencePolicy) persistence.newPersistencePolicy();
			assertEquals(7, configured.getHistoryLength());
			// With the local value removed, the archive holds no history length. The restored
			// policy reads 0 although the entry still holds 7, so the entry is expected to act
			// only when newPersistencePolicy() makes a policy.
			configured.removeProperty(kPROPERTY_HISTORY_LENGTH);
			File archive = persistence.save(configured, new File(dir, "policy.xml").getPath());
			assertEquals(0, ((GvDefaultPersistencePolicy) persistence.restore(archive.toURI().toURL())).getHistoryLength());
		} finally {
			// Setting null removes the global entry, so later tests don't see it.
			GvProperties.setProperty(entry, null);
		}
	}

	/**
	 * The save runs on a background thread. The test polls up to 50 times at 100 ms, about 5 s,
	 * until a restore gives a table whose "value" matches; until then restore may return nothing
	 * or an older value.
	 */
	GvPropertiesTable awaitArchive(URL url, String expected) throws Exception {
		for (int i = 0; i < 50; i++) {
			Thread.sleep(100);
			Object restored = persistence.restore(url);
			if (restored instanceof GvPropertiesTable table && expected.equals(table.getProperty("value"))) {
				return table;
			}
		}
		// fail always throws; its generic return type only lets it stand in a return statement.
		return fail("archive never held " + expected);
	}

	@Test
	void timedPolicySavesTheTargetToItsDefaultArchive() throws Exception {
		GvProperties.setProperty(GvProperties.kPROPERTY_WORKING_DIRECTORY, dir.getPath());
		GvPropertiesTable table = new GvPropertiesTable(new Object[][] { { "value", "first" } });
		// The URL is fetched before saving; the working directory set just above decides where it
		// points.
		URL archive = persistence.getDefaultArchiveURL(table);
		try {
			long start = System.currentTimeMillis();
			// A timed save returns null at once, well under one interval, and writes later.
			assertNull(persistence.save(table, Standard.kEACH_SECOND));
			assertTrue(System.currentTimeMillis() - start < 1000);
			awaitArchive(archive, "first");
			// No further save call is made; the next interval is expected to pick up the change.
			table.setProperty("value", "second");
			awaitArchive(archive, "second");
		} finally {
			// Stops the shared monitor thread and waits for it. The static field is then cleared,
			// so no finished thread is left in it for later tests.
			GvDefaultPersistenceAgent.monitor.interrupt();
			GvDefaultPersistenceAgent.monitor.join();
			GvDefaultPersistenceAgent.monitor = null;
		}
		// An on-any-change trigger isn't supported by this save.
		assertThrows(UnsupportedOperationException.class, () -> persistence.save(table, Standard.kON_ANY_CHANGE));
	}
}
