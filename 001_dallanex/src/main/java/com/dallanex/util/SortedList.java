package com.dallanex.util;

import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * Keeps elements in ascending order, by the comparator or else by their natural Comparable order.
 * Each add costs a linear scan.
 */
public class SortedList {

	private Comparator comparator;

	private LinkedList list = new LinkedList();

	public SortedList() {

	}

	public SortedList(Comparator comp) {
		this.comparator = comp;
	}

	public Object first() {
		return this.list.getFirst();
	}

	public Object last() {
		return this.list.getLast();
	}

	public Object removeFirst() {
		return this.list.removeFirst();
	}

	public Object removeLast() {
		return this.list.removeLast();
	}

	public boolean remove(Object object) {
		return this.list.remove(object);
	}

	public int size() {
		return this.list.size();
	}

	public void addAll(Collection collection) {
		for (Iterator it = collection.iterator(); it.hasNext();) {
			add(it.next());
		}
	}

	public void add(Object object) {
		int idx = 0;
		for (Iterator it = this.list.iterator(); it.hasNext();) {
			Object obj = it.next();
			// An equal element is removed and the scan restarts. This happens only if that element
			// is reached before the insertion point.
			if (obj.equals(object)) {
				this.list.remove(obj);
				it = this.list.iterator();
				idx = 0;
				continue;
			}
			// The new element goes before the first one that compares equal or greater, so ties
			// keep the newest first.
			if (compare(obj, object) >= 0) {
				this.list.add(idx, object);
				return;
			}
			idx++;
		}

		this.list.add(idx, object);
	}

	public String toString() {
		return this.list.toString();
	}

	private int compare(Object obj1, Object obj2) {
		return this.comparator == null ? ((Comparable) obj1)
				.compareTo((Comparable) obj2) : this.comparator
				.compare(obj1, obj2);
	}
}
