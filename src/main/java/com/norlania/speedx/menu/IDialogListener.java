/*
 * Callback a Dialog invokes once its closing animation has finished.
 */
package com.norlania.speedx.menu;

public interface IDialogListener {
	void onDialogClosed();
}
