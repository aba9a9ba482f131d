package com.lanronia.sqlfocus.datacollection.collector;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Test;

public class LimitedQueueTest {

	/** A queue limited to N keeps the newest N; getAndClear hands them over and empties it. */
	@Test
	public void keepsAsManyAsItsLimit() {
		LimitedQueue<Integer> queue = new LimitedQueue<Integer>(3);
		for (int i = 1; i <= 4; i++) {
			queue.add(i);
		}
		// A fourth add to a queue limited to 3 drops the oldest item, 1. Order stays oldest first.
		assertEquals(List.of(2, 3, 4), List.copyOf(queue.get()));
		assertEquals(List.of(2, 3, 4), List.copyOf(queue.getAndClear()));
		assertEquals(0, queue.get().size());
	}
}
