/*
 * Wraps a PopupWindow whose content is built lazily. The first showLikeQuickAction calls the
 * subclass's onCreate, which must pass a view to setContentView, because every show measures that
 * view to choose a position. Each show recomputes the position from the anchor's current screen
 * location and the display size. The animation style is picked after the below-or-above decision.
 */
package com.lorsanex.vdisk.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.PopupWindow;

import com.lorsanex.vdisk.R;

/**
 * Quick-action popup over a PopupWindow: shown centred near its anchor, below it or above it as
 * space allows, and dismissed by a touch outside. Subclasses build the content in onCreate().
 */
public abstract class BasePopupWindow {

	protected final View anchor;
	private final PopupWindow window;
	private final WindowManager windowManager;
	// 1: grow out of the anchor, 2: share panel, anything else (0): drop-down menu
	private final int animationStyle;
	/**
	 * Null until onCreate calls setContentView; a show before that fails at root.measure.
	 */
	private View root;
	private boolean created = false;

	public BasePopupWindow(View anchor, int animationStyle) {
		this.anchor = anchor;
		this.animationStyle = animationStyle;
		Context context = anchor.getContext();
		windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		window = new PopupWindow(context);
		window.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		window.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		// A background is needed for the window to see outside touches and close on them.
		window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		window.setTouchable(true);
		// Focusable lets the popup take key input, such as back, while it is shown.
		window.setFocusable(true);
		window.setOutsideTouchable(true);
	}

	/**
	 * Builds the content and passes it to setContentView. Called once, before the first show, so
	 * that subclass fields set after super(...) are available.
	 */
	protected abstract void onCreate();

	public void setContentView(View root) {
		this.root = root;
		window.setContentView(root);
	}

	public void dismiss() {
		window.dismiss();
	}

	/**
	 * Shows the popup centred on the screen horizontally, below the anchor if it fits there,
	 * otherwise above it, otherwise at the bottom of the screen. Callers work out xOffset from a
	 * view that was never measured, so the horizontal position comes from the measured content
	 * width instead; yOffset moves the popup down.
	 */
	public void showLikeQuickAction(int xOffset, int yOffset) {
		if (!created) {
			created = true;
			onCreate();
		}

		int[] location = new int[2];
		anchor.getLocationOnScreen(location);
		int anchorTop = location[1];
		int anchorBottom = anchorTop + anchor.getHeight();

		Display display = windowManager.getDefaultDisplay();
		int screenWidth = display.getWidth();
		int screenHeight = display.getHeight();
		// AT_MOST with the screen size lets WRAP_CONTENT content report its natural size, capped
		// by the screen.
		root.measure(MeasureSpec.makeMeasureSpec(screenWidth, MeasureSpec.AT_MOST),
				MeasureSpec.makeMeasureSpec(screenHeight, MeasureSpec.AT_MOST));
		int rootWidth = root.getMeasuredWidth();
		int rootHeight = root.getMeasuredHeight();

		// Example: with a screen 480 wide and content 300 wide, x = 90.
		int xPos = (screenWidth - rootWidth) / 2;
		int yPos;
		boolean below;
		// Example with screen height 800 and the anchor at 600–650: content 100 high fits below (y
		// 650), content 200 goes above (y 400), and content 700 fits neither and sits at y 100.
		if (anchorBottom + rootHeight <= screenHeight) {
			below = true;
			yPos = anchorBottom;
		} else if (rootHeight <= anchorTop) {
			below = false;
			yPos = anchorTop - rootHeight;
		} else {
			below = false;
			yPos = Math.max(0, screenHeight - rootHeight);
		}
		yPos += yOffset;

		// Style 1 picks between two resources by the side chosen above; the other styles ignore
		// it.
		switch (animationStyle) {
		case 1:
			window.setAnimationStyle(below ? R.style.Animations_GrowFromTop
					: R.style.Animations_GrowFromBottom);
			break;
		case 2:
			window.setAnimationStyle(R.style.InfoPopAnimation);
			break;
		default:
			window.setAnimationStyle(R.style.Animations_PopDownMenu);
			break;
		}
		// NO_GRAVITY makes xPos and yPos offsets from the top-left corner.
		window.showAtLocation(anchor, Gravity.NO_GRAVITY, xPos, yPos);
	}
}
