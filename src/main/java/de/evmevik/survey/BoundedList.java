/*
 * Keeps at most the given number of entries by removing from the head after each add, and can
 * render the remaining entries one per line.
 */
package de.evmevik.survey;

import java.util.Iterator;
import java.util.LinkedList;

/**
 * List that drops its oldest entries beyond the given capacity
 */
public class BoundedList<E> extends LinkedList<E> {
	private final int capacity;

	public BoundedList(int capacity) {
		this.capacity = capacity;
	}

	@Override
	public synchronized boolean add(E e) {
		boolean res = super.add(e);
		// Trimming removes the oldest entries first: with capacity 2, adding a, b, c leaves b, c,
		// and a capacity of 0 or less leaves the list empty.
		while (res && size() > capacity) {
			super.remove();
		}
		return res;
	}

	public String joinLines() {
		Iterator<E> it = iterator();
		if (!it.hasNext())
			return "";

		StringBuilder sb = new StringBuilder();
		for (; ; ) {
			E e = it.next();
			sb.append(e == this ? "(this Collection)" : e);
			if (!it.hasNext())
				return sb.toString();
			sb.append('\n');
		}
	}
}
