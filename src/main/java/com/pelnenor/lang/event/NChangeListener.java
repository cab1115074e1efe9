package com.pelnenor.lang.event;

import java.util.EventListener;
import java.util.EventObject;

/**
 * Told before and after a native object changes.
 */
public interface NChangeListener extends EventListener {

	void changing(EventObject e);

	void changed(EventObject e);
}
