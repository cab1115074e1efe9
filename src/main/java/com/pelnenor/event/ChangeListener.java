package com.pelnenor.event;

import java.util.EventListener;

/**
 * Told when the state of a native object changed.
 */
public interface ChangeListener extends EventListener {

	void stateChanged(ChangeEvent e);
}
