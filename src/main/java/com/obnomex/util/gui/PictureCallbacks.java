/*
 * Declares two no-argument notification callbacks, onRecycle and onReset.
 */
package com.obnomex.util.gui;

public interface PictureCallbacks {
	void onRecycle();
	void onReset();
}
