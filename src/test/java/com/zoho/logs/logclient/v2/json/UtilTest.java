package com.zoho.logs.logclient.v2.json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class UtilTest {

	/** The sample log of the Util demo, shortened towards 100 bytes as the demo does. */
	@Test
	public void shorteningDropsTheLargestValuesUntilTheMetaIsTheLargest() throws Exception {
		ZLMap log = new ZLMap();
		log.put("key1", "value1");
		log.put("key2", 1000);
		log.put("key3", 214748364898L);
		log.put("key4", 20000.001);
		log.put("key5", new ZLMap().put("InnerKey1", "affffffsgsfdgdfgegregregrg"));
		log.put("key6", new ZLList<String>(String.class).add("adfregfrefgre").add("wetwregtergrrbhbhrg5r"));
		assertEquals(165, Util.getSize(log));
		ZLMap shortened = Util.shorten(log, 100);
		// the inner map and the list go, their keys stay in the meta; then the meta is the largest value
		assertFalse(shortened.contains("key5") || shortened.contains("key6"));
		assertEquals(2, shortened.getMap("_zl_meta").size());
		assertTrue(shortened.contains("key1") && shortened.contains("key3"));
		assertEquals(125, Util.getSize(shortened));
	}

	/** Custom fields are merged with addAll; the tracked size stays the serialized length, also in a copy. */
	@Test
	public void mergedAndCopiedMapsTrackTheirSerializedSize() throws Exception {
		ZLMap log = new ZLMap().put("message", "started").put("level", "INFO");
		log.addAll(new ZLMap().put("level", "WARNING").put("tenant", "acme"));
		assertEquals(log.toByteArray().length, log.serializedSize());
		ZLMap copy = new ZLMap(log);
		assertEquals(copy.toByteArray().length, copy.serializedSize());
	}
}
