/*
 * Holds a PopupWindow bound to an anchor view. Callers set the content, and preShow prepares the
 * window before it is shown: a transparent background, content-sized bounds, and touch and focus
 * turned on.
 */
package com.evvorix.game;

import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

public class PopView {
	protected final View anchor;
	protected final PopupWindow window;

	public PopView(View anchor) {
		this.anchor = anchor;
		// The window takes the anchor's context, so the anchor must already be attached to one;
		// nothing in this class shows the window.
		this.window = new PopupWindow(anchor.getContext());
	}

	public void setContentView(View root) {
		window.setContentView(root);
	}

	protected void preShow() {
		// A ColorDrawable of colour 0 has zero alpha, so the pop-up has no visible background of
		// its own.
		window.setBackgroundDrawable(new ColorDrawable(0));
		window.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		window.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		window.setTouchable(true);
		window.setFocusable(true);
	}

	public void dismiss() {
		window.dismiss();
	}
}
