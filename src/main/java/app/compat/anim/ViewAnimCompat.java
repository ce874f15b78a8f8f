/*
 * Sets a view's alpha or vertical translation. Before Honeycomb the value goes through the shared
 * TransformAnimation wrapper for that view; on later platforms the view's own setters are called.
 */
package app.compat.anim;

import android.view.View;

import app.compat.anim.transform.TransformAnimation;

public final class ViewAnimCompat {

	public static void setAlpha(View view, float alpha) {
		// The flag is a static final computed once when TransformAnimation loads, so every call in
		// a process takes the same branch.
		if (TransformAnimation.isPreHoneycomb) {
			TransformAnimation.wrap(view).setAlpha(alpha);
		} else {
			HoneycombViewAnim.setAlpha(view, alpha);
		}
	}

	public static void setTranslationY(View view, float translationY) {
		if (TransformAnimation.isPreHoneycomb) {
			TransformAnimation.wrap(view).setTranslationY(translationY);
		} else {
			HoneycombViewAnim.setTranslationY(view, translationY);
		}
	}

	private static final class HoneycombViewAnim {

		public static void setAlpha(View view, float alpha) {
			view.setAlpha(alpha);
		}

		public static void setTranslationY(View view, float translationY) {
			view.setTranslationY(translationY);
		}
	}
}
