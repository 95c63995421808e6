package animation;

import android.app.Activity;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;

/**
 * Plain view animations built in code. The id-based methods look the view up in the activity given
 * to the constructor; they leave it VISIBLE (fadeIn) or GONE (fadeOut, spiralAnimate), and animate
 * only when that changes its visibility.
 */
public class Quickening {

	private static final long DURATION = 400;
	private static final int SELF = Animation.RELATIVE_TO_SELF;

	private Activity _activity;

	public Quickening() {
	}

	public Quickening(Activity activity) {
		_activity = activity;
	}

	/** A recycled list row slides in from the right while it fades in. */
	public void animateListViewRow(View row) {
		row.startAnimation(_set(new TranslateAnimation(SELF, 0.3f, SELF, 0, SELF, 0, SELF, 0), new AlphaAnimation(0.3f, 1)));
	}

	/** A grid cell turns into place while it fades in. */
	public void shuffleIn(View cell) {
		cell.setVisibility(View.VISIBLE);
		cell.startAnimation(_set(new RotateAnimation(-90, 0, SELF, 0.5f, SELF, 0.5f), new AlphaAnimation(0, 1)));
	}

	/** A grid cell turns away while it fades out, and stays invisible in its place. */
	public void shuffleOut(View cell) {
		cell.startAnimation(_set(new RotateAnimation(0, 90, SELF, 0.5f, SELF, 0.5f), new AlphaAnimation(1, 0)));
		cell.setVisibility(View.INVISIBLE);
	}

	public void fadeIn(int viewId) {
		View v = _activity.findViewById(viewId);
		if (v.getVisibility() != View.VISIBLE) {
			v.setVisibility(View.VISIBLE);
			v.startAnimation(_set(new AlphaAnimation(0, 1)));
		}
	}

	public void fadeOut(int viewId) {
		_hide(viewId, _set(new AlphaAnimation(1, 0)));
	}

	/** The view spins, shrinks and fades away. */
	public void spiralAnimate(int viewId) {
		_hide(viewId, _set(new RotateAnimation(0, 720, SELF, 0.5f, SELF, 0.5f),
				new ScaleAnimation(1, 0, 1, 0, SELF, 0.5f, SELF, 0.5f), new AlphaAnimation(1, 0)));
	}

	/** The animation still plays on the hidden view, since a parent draws a child that has an animation. */
	private void _hide(int viewId, Animation animation) {
		View v = _activity.findViewById(viewId);
		if (v.getVisibility() == View.VISIBLE) {
			v.startAnimation(animation);
			v.setVisibility(View.GONE);
		}
	}

	private static AnimationSet _set(Animation... animations) {
		AnimationSet set = new AnimationSet(true);
		for (Animation a : animations)
			set.addAnimation(a);
		set.setDuration(DURATION);
		return set;
	}
}
