// Stands in for com.agimind.widget.SlideHolder (no registry serves it): a FrameLayout whose first
// child is a side menu, hidden until opened; opening it slides the second child, the screen, aside by
// the menu's width.
package com.agimind.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class SlideHolder extends FrameLayout {
	private View menu;
	private View screen;

	public SlideHolder(Context context) {
		super(context);
	}

	public SlideHolder(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		menu = getChildAt(0);
		screen = getChildAt(1);
		menu.setVisibility(View.GONE);
	}

	/** Opens the menu, or closes it when open. */
	public void b() {
		if (menu.getVisibility() == View.VISIBLE) {
			d();
		} else {
			menu.setVisibility(View.VISIBLE);
			menu.bringToFront();
			screen.setTranslationX(menu.getLayoutParams().width);
		}
	}

	/** Closes the menu. */
	public void d() {
		menu.setVisibility(View.GONE);
		screen.setTranslationX(0);
	}
}
