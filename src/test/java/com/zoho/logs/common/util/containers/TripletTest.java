package com.zoho.logs.common.util.containers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

public class TripletTest {

	@Test
	public void equalityComparesAllThreePartsAndTheClass() {
		Triplet<Integer, String, Long> triplet = Triplet.newTriplet(1, new String("a"), 3L);
		Triplet<Integer, String, Long> same = new Triplet<>(1, "a", 3L);
		assertEquals(same, triplet);
		assertEquals(same.hashCode(), triplet.hashCode());
		assertEquals(new Triplet<>(null, null, null), new Triplet<>(null, null, null));

		// Triplet leaves t1 and t2 to Tuple.equals.
		assertNotEquals(new Triplet<>(2, "a", 3L), triplet);
		assertNotEquals(new Triplet<>(1, "b", 3L), triplet);
		assertNotEquals(new Triplet<>(1, "a", 4L), triplet);

		// A pair never equals a triplet, whichever side is asked.
		Tuple<Integer, String> pair = Tuple.newTuple(1, "a");
		assertNotEquals(pair, new Triplet<>(1, "a", null));
		assertNotEquals(new Triplet<>(1, "a", null), pair);
		assertEquals(new Tuple<>(1, "a"), pair);
	}
}
