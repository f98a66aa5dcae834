/*
 * Static factory helpers that return a new, empty ArrayList or LinkedList, with the element type
 * inferred from the call site.
 */
package com.nortaria.android.models;

import java.util.ArrayList;
import java.util.LinkedList;

public final class Lists {
	   public static final <E> ArrayList<E> newArrayList() {
	        return new ArrayList<E>();
	    }
	   
	   public static final <E> LinkedList<E> newLinkedList() {
	        return new LinkedList<E>();
	    }
}
