package com.zoho.logs.manager.communication.buffer.allocator;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class AdaptiveBufferSizeAllocatorTest {

	@Test
	public void sizeFollowsTheReads() {
		// the self-test of main: min 16, max 160, initial 20
		AdaptiveBufferSizeAllocator alloc = new AdaptiveBufferSizeAllocator(16, 160, 20);
		assertEquals(32, alloc.getInitialAppBufferSize());
		assertEquals(32, alloc.getAppBufferSize(-1, 10));
		assertEquals(96, alloc.getAppBufferSize(-1, 100));
		assertEquals(160, alloc.getAppBufferSize(-1, 100)); // capped at the maximum
		assertEquals(160, alloc.getAppBufferSize(-1, 10));
		assertEquals(144, alloc.getAppBufferSize(-1, 10)); // the second small read in a row shrinks it
		// a size between two table entries rounds up
		assertEquals(48, new AdaptiveBufferSizeAllocator(16, 160, 47).getInitialAppBufferSize());
	}
}
