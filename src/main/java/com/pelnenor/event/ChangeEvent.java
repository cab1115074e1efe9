package com.pelnenor.event;

import java.util.EventObject;

/**
 * A change of the state of its source.
 */
public class ChangeEvent extends EventObject {

	public ChangeEvent(Object source) {
		super(source);
	}
}
