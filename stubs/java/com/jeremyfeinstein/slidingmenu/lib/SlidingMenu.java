/*
 * Stand-in for the SlidingMenu library (com.jeremyfeinstein.slidingmenu.lib.SlidingMenu), written from
 * the app's calls: it takes the activity's window content, keeps the menu view behind it on the left and
 * slides the content to the right to show the menu. Only LEFT mode and the margin touch mode exist.
 */
package com.jeremyfeinstein.slidingmenu.lib;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.BounceInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {

	public static final int LEFT = 0;
	public static final int TOUCHMODE_MARGIN = 1;
	public static final int SLIDING_WINDOW = 0;

	private static final long DURATION = 250;

	private FrameLayout _behind;
	private View _above;
	private float _fadeDegree;
	private boolean _menuShowing;
	private float _downX;
	private final int _margin;
	private final int _slop;

	/** Hides the menu once the content has slid back over it. */
	private final Runnable _hideBehind = new Runnable() {
		public void run() {
			if (!_menuShowing)
				_behind.setVisibility(View.GONE);
		}
	};

	public SlidingMenu(Context context) {
		super(context);
		_margin = (int) (48 * getResources().getDisplayMetrics().density);
		_slop = ViewConfiguration.get(context).getScaledTouchSlop();
		_behind = new FrameLayout(context);
		_behind.setVisibility(View.GONE);
		addView(_behind, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	/** LEFT is the only mode. */
	public void setMode(int mode) {}

	/** TOUCHMODE_MARGIN is the only touch mode: a swipe from the left edge opens the menu. */
	public void setTouchModeAbove(int touchMode) {}

	/** Width of the content strip left uncovered while the menu shows. */
	public void setBehindOffset(int offset) {
		((LayoutParams) _behind.getLayoutParams()).rightMargin = offset;
		_behind.requestLayout();
	}

	/** Alpha lost by the menu at the start of its opening slide (0 to 1). */
	public void setFadeDegree(float degree) {
		_fadeDegree = degree;
	}

	/** Moves the window's content (action bar included) into this panel, which takes its place. */
	public void attachToActivity(Activity activity, int slideStyle) {
		ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
		_above = decor.getChildAt(0);
		decor.removeView(_above);
		if (_above.getBackground() == null) {
			// The content gets the window background so the menu does not show through it while sliding.
			TypedArray a = activity.getTheme().obtainStyledAttributes(new int[] { android.R.attr.windowBackground });
			_above.setBackgroundResource(a.getResourceId(0, 0));
			a.recycle();
		}
		addView(_above, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		decor.addView(this, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public void setMenu(View menu) {
		_behind.removeAllViews();
		_behind.addView(menu, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public boolean isMenuShowing() {
		return _menuShowing;
	}

	public void showMenu(boolean animate) {
		_slide(true, animate);
	}

	public void toggle(boolean animate) {
		_slide(!_menuShowing, animate);
	}

	/** A hint that the menu exists: the content moves a little to the right and bounces back. */
	public void scrollWithBounceInterpolator() {
		if (_menuShowing)
			return;
		_behind.setVisibility(View.VISIBLE);
		_above.animate().translationX(_openX() / 4f).setInterpolator(new DecelerateInterpolator())
				.setDuration(DURATION).withEndAction(new Runnable() {
					public void run() {
						_above.animate().translationX(0).setInterpolator(new BounceInterpolator())
								.setDuration(4 * DURATION).withEndAction(_hideBehind);
					}
				});
	}

	private void _slide(boolean show, boolean animate) {
		_menuShowing = show;
		float x = show ? _openX() : 0;
		if (show)
			_behind.setVisibility(View.VISIBLE);
		if (animate) {
			_behind.setAlpha(show ? 1 - _fadeDegree : 1);
			_behind.animate().alpha(1).setDuration(DURATION);
			_above.animate().translationX(x).setInterpolator(new DecelerateInterpolator()).setDuration(DURATION)
					.withEndAction(_hideBehind);
		} else {
			_above.setTranslationX(x);
			_hideBehind.run();
		}
	}

	/** Where the content's left edge rests while the menu shows. */
	private int _openX() {
		return getWidth() - ((LayoutParams) _behind.getLayoutParams()).rightMargin;
	}

	/** A touch on the content strip while the menu shows, or a swipe from the left edge while it is hidden. */
	private boolean _wantsTouch(MotionEvent ev) {
		if (_menuShowing)
			return _downX >= _openX();
		return _downX < _margin && ev.getX() - _downX > _slop;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN)
			_downX = ev.getX();
		return _wantsTouch(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		boolean wants = _wantsTouch(ev);
		if (wants)
			toggle(true);
		return wants || ev.getActionMasked() == MotionEvent.ACTION_DOWN;
	}
}
