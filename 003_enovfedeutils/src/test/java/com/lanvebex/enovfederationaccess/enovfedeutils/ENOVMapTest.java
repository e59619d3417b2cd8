/*
 * Checks ENOVMap as an insertion-ordered map whose keys() length shows its capacity: it starts at
 * 8, grows by 8, shrinks to the size on remove and returns to 8 on clear.
 */
package com.lanvebex.enovfederationaccess.enovfedeutils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ENOVMapTest {

	private static ENOVMap map(Object... pairs) {
		ENOVMap map = new ENOVMap();
		for (int i = 0; i < pairs.length; i += 2)
			map.put(pairs[i], pairs[i + 1]);
		return map;
	}

	@Test
	public void growsByEightSlotsAndKeepsEveryPair() {
		ENOVMap map = new ENOVMap();
		for (int i = 0; i < 17; i++)
			map.put("k" + i, i);
		assertEquals(17, map.size());
		// 17 pairs need three steps of eight: 8, 16, then 24 slots.
		assertEquals(24, map.keys().length);
		for (int i = 0; i < 17; i++)
			assertEquals(i, map.get("k" + i));
		// The ninth key sits at index 8, so growing keeps insertion order.
		assertEquals("k8", map.keys()[8]);
	}

	@Test
	public void putOnAnExistingKeyKeepsItsPlaceAndReturnsTheOldValue() {
		ENOVMap map = map("a", 1, "b", 2);
		// Replacing a value returns the old one and leaves the key in its first place.
		assertEquals(1, map.put("a", 3));
		assertNull(map.put("c", 4));
		assertEquals(3, map.size());
		assertEquals("{a=3, b=2, c=4}", map.toString());
	}

	@Test
	public void removeCompactsTheRestInOrder() {
		ENOVMap map = map("a", 1, "b", 2, "c", 3);
		assertEquals(2, map.remove("b"));
		assertNull(map.remove("b"));
		assertArrayEquals(new Object[] { "a", "c" }, map.keys());
		assertArrayEquals(new Object[] { 1, 3 }, map.values());
		map.put("d", 4);
		// The remove left exactly two slots, so adding d grows them by eight to 10.
		assertEquals(10, map.keys().length);
		assertEquals("{a=1, c=3, d=4}", map.toString());
		map.remove("a");
		map.remove("c");
		map.remove("d");
		assertTrue(map.isEmpty());
		assertEquals("{}", map.toString());
	}

	@Test
	public void nullValuesKeepTheirKeys() {
		// Unlike Hashtable, null values are accepted, and containsValue(null) finds them.
		ENOVMap map = map("a", 1, "b", null, "c", 3);
		assertFalse(map.containsValue(2));
		assertTrue(map.containsValue(null));
		map.remove("a");
		assertEquals("{b=null, c=3}", map.toString());
		assertNull(map.get("b"));
		assertEquals(3, map.get("c"));
	}

	@Test
	public void containsAndClear() {
		ENOVMap map = map("a", 1, "b", 2);
		assertTrue(map.containsKey("b"));
		assertFalse(map.containsKey("z"));
		assertTrue(map.containsValue(2));
		assertFalse(map.containsValue(3));
		map.clear();
		assertEquals(0, map.size());
		assertFalse(map.containsKey("a"));
		assertNull(map.get("a"));
		// Clearing brings the capacity back to eight.
		assertEquals(8, map.keys().length);
	}
}
