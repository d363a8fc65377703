/*
 * Plays short alpha fades on views, and each method sets the view's final visibility before it
 * starts the animation. The fade-outs hide the view at once while the fade still plays. The
 * fade-ins show the view at once and fade it up from transparent. Durations range from 300 to 800
 * ms, and each call replaces any animation already running on the view.
 */
package utils;

import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;

public class Animations {

	public static void fadeOutImage(final View img)
    {
		// Hiding the view first still lets the fade be seen, because a parent keeps drawing a
		// child while that child has a running animation; the end listener only sets the same
		// state again.
		img.setVisibility(View.INVISIBLE);
        final Animation animation = new AlphaAnimation(1f, 0);
        animation.setInterpolator(new AccelerateInterpolator());
        // Runs 600 ms on an accelerating curve, twice the 300 ms the matching fade-in uses.
        animation.setDuration(600);
        animation.setAnimationListener(new Animation.AnimationListener()
        {
            public void onAnimationStart(Animation animation) {}
            public void onAnimationRepeat(Animation animation) {}
            public void onAnimationEnd(Animation animation)
            {
            	img.setVisibility(View.INVISIBLE);
            }
        });
        img.startAnimation(animation);
    }

	public static void fadeInImage(final View img)
    {
		img.setVisibility(View.VISIBLE);
        final Animation animation = new AlphaAnimation(0f, 1);
        animation.setInterpolator(new DecelerateInterpolator());
        animation.setDuration(300);
        animation.setAnimationListener(new Animation.AnimationListener()
        {
            public void onAnimationStart(Animation animation) {}
            public void onAnimationRepeat(Animation animation) {}
            public void onAnimationEnd(Animation animation)
            {
            	img.setVisibility(View.VISIBLE);
            }
        });
        img.startAnimation(animation);
    }

	public static void fadeInBackground(View view) {
		view.setVisibility(View.VISIBLE);
		// AlphaAnimation's alpha is multiplied with the view's own alpha, so this fade runs from 0
		// up to 0.4 opacity rather than to full, and the view rests at 0.4.
		view.setAlpha(0.4f);
		final Animation animation = new AlphaAnimation(0f, 1);
		animation.setInterpolator(new DecelerateInterpolator());
		animation.setDuration(300);
		view.startAnimation(animation);
	}

	public static void newFadeInImage(View view)
	{
		// Only a GONE view is faded in; a view that is already VISIBLE or INVISIBLE is left
		// untouched, so repeated calls don't restart the fade.
		if (view.getVisibility() == View.GONE)
		{
			view.setVisibility(View.VISIBLE);
			Animation animation = new AlphaAnimation(0f, 1);
			animation.setInterpolator(new DecelerateInterpolator());
			animation.setDuration(300);
			view.startAnimation(animation);
		}
	}

	public static void newFadeOutImage(View view)
	{
		view.setVisibility(View.GONE);
		AlphaAnimation animation = new AlphaAnimation(1f, 0);
		animation.setInterpolator(new DecelerateInterpolator());
		animation.setDuration(300);
		view.startAnimation(animation);
	}

	public static void fadeOutTabletChannelsFav(View view) {
		view.setVisibility(View.GONE);
		AlphaAnimation animation = new AlphaAnimation(1f, 0);
		animation.setInterpolator(new DecelerateInterpolator());
		animation.setDuration(800);
		view.startAnimation(animation);
	}

	public static void fadeInTabletChannelsFav(View view) {
		view.setVisibility(View.VISIBLE);
		AlphaAnimation animation = new AlphaAnimation(0f, 1);
		animation.setInterpolator(new DecelerateInterpolator());
		animation.setDuration(800);
		view.startAnimation(animation);
	}
}
