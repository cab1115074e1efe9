/*
 * Carries, besides the source, the action and the two sides of the change, each as a list with its
 * starting index. The callback passes an empty list for a side whose count is zero.
 */
package com.pelnenor.util.event;

import java.util.EventObject;
import java.util.List;

/**
 * A change of a native collection: the source is the collection, the items are copies taken
 * during the notification.
 */
public class NCollectionChangeEvent extends EventObject {

	private final NCollectionChangeAction action;
	private final List<?> newItems;
	/**
	 * This is the native newIndex, passed through unchanged.
	 */
	private final int newStartingIndex;
	private final List<?> oldItems;
	private final int oldStartingIndex;

	public NCollectionChangeEvent(Object source, NCollectionChangeAction action, List<?> newItems, int newStartingIndex, List<?> oldItems, int oldStartingIndex) {
		super(source);
		this.action = action;
		this.newItems = newItems;
		this.newStartingIndex = newStartingIndex;
		this.oldItems = oldItems;
		this.oldStartingIndex = oldStartingIndex;
	}

	public NCollectionChangeAction getAction() {
		return action;
	}

	public List<?> getNewItems() {
		return newItems;
	}

	public int getNewStartingIndex() {
		return newStartingIndex;
	}

	/**
	 * This is empty when the native side reported no old items, because a zero count becomes
	 * Collections.emptyList.
	 */
	public List<?> getOldItems() {
		return oldItems;
	}

	public int getOldStartingIndex() {
		return oldStartingIndex;
	}
}
