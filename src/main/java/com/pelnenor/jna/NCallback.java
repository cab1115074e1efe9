package com.pelnenor.jna;

import com.sun.jna.Callback;

/**
 * Marker base of the native callbacks. Each sub-interface declares its single invoke method.
 */
public interface NCallback extends Callback {
}
