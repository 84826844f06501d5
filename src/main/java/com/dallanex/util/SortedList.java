/*
 * Holds objects in ascending order in a linked list, ordered by the given Comparator or by natural
 * order, with the other operations passing straight to the list.
 */
package com.dallanex.util;

import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;

public class SortedList {
	private Comparator comparator;
	private LinkedList list=new LinkedList();
	public SortedList(){}
	public SortedList(Comparator comparator){
		this.comparator=comparator;
	}
	public Object first(){
		return list.getFirst();
	}
	public Object last(){
		return list.getLast();
	}
	public Object removeFirst(){
		return list.removeFirst();
	}
	public Object removeLast(){
		return list.removeLast();
	}
	public boolean remove(Object object){
		return list.remove(object);
	}
	public int size(){
		return list.size();
	}
	public void addAll(Collection collection){
		for(Iterator it=collection.iterator();it.hasNext();){
			add(it.next());
		}
	}
	// Removes any equal element, then inserts before the first element not less than the new one.
	@SuppressWarnings("unchecked")
	public void add(Object object){
		int idx=0;
		for(Iterator it=list.iterator();it.hasNext();){
			Object obj=it.next();
			if(obj.equals(object)){
				list.remove(obj);
				// Removing inside the loop changes the list, so the scan restarts from the head to
				// avoid ConcurrentModificationException.
				it=list.iterator();
				idx=0;
			}else if(compare(obj,object)>=0){
				list.add(idx,object);
				return;
			}else{
				idx++;
			}
		}
		// Reached on an empty list or when every element is smaller, so the object goes at the
		// end.
		list.add(idx,object);
	}
	@Override
	public String toString(){
		return list.toString();
	}
	@SuppressWarnings("unchecked")
	private int compare(Object obj1,Object obj2){
		// Without a comparator, elements must be Comparable or the cast fails.
		return comparator==null?
			((Comparable)obj1).compareTo(obj2):
			comparator.compare(obj1,obj2);
	}
	public static void main(String[] args){
		SortedList sl=new SortedList();
		sl.add("dabc");
		sl.add("abcd");
		sl.add("abcdf");
		sl.add("abcde");
		// This removes the earlier equal "abcd" and reinserts it, leaving abcd, abcde, abcdf,
		// dabc.
		sl.add("abcd");
	}
}
