/*
 * Emulates per-view transform properties on older platforms. It attaches a zero-duration Animation
 * to a view and writes alpha, rotation, scale and translation into the Transformation on each
 * frame. wrap keeps one instance per view in a weak map and replaces it once the view's current
 * animation is no longer that instance. Changing alpha invalidates the view. Changing translation
 * records the old bounds first, then invalidates the parent over the union of old and new bounds.
 * computeBounds and applyTransformation both build their matrix through transformMatrix.
 */
package app.compat.anim.transform;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.Build;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import java.lang.ref.WeakReference;
import java.util.WeakHashMap;

public final class TransformAnimation extends Animation {
	
	/**
	 * Build.VERSION.SDK is a string, so it is parsed to an Integer before it is compared with the
	 * Honeycomb code.
	 */
	public static final boolean isPreHoneycomb =
		Integer.valueOf(Build.VERSION.SDK) < Build.VERSION_CODES.HONEYCOMB;
	/**
	 * The keys are weak, so a view that is no longer used can be collected with its entry. The
	 * value refers back to the view only through a WeakReference.
	 */
	public static final WeakHashMap<View, TransformAnimation> animators =
		new WeakHashMap<>();
	public final WeakReference<View> target;

	public float translationX, translationY;
	public float rotationX, rotationY, rotationZ;
	public float pivotX, pivotY;
	public boolean pivotSet;
	public final Camera camera = new Camera();

	public float alpha = 1f;
	public float scaleX = 1f, scaleY = 1f;

	public final RectF lastBounds = new RectF();
	public final RectF dirtyRect = new RectF();
    public final Matrix matrix = new Matrix();
	
	public static TransformAnimation wrap(View view) {
		TransformAnimation animator = animators.get(view);
		// A stored wrapper is reused only while it is still the view's animation. If something
		// else replaced it, a fresh wrapper starts from default values, so earlier settings are
		// lost.
		if (animator == null || animator != view.getAnimation()) {
			animator = new TransformAnimation(view);
			animators.put(view, animator);
		}
		return animator;
	}
	
	public TransformAnimation(View view) {
		// Zero duration with fill-after keeps the transformation applied after the animation ends,
		// so the set values stay in effect.
		setDuration(0);
		setFillAfter(true);
		view.setAnimation(this);
		target = new WeakReference<>(view);
	}

	@Override
	public void applyTransformation(float interpolatedTime, Transformation t) {
		final View view = target.get();
		if (view != null) {
			t.setAlpha(alpha);
			transformMatrix(t.getMatrix(), view);
		}
	}

	public void setTranslationY(float translationY) {
		if (this.translationY != translationY) {
			// The bounds must be recorded before the field changes, so that the area the view is
			// leaving is also redrawn.
			captureBounds();
			this.translationY = translationY;
			invalidateParent();
		}
	}

	public void setAlpha(float alpha) {
		if (this.alpha != alpha) {
			this.alpha = alpha;
			final View view = target.get();
			if (view != null) {
				view.invalidate();
			}
		}
	}
	
	public final void captureBounds() {
		final View view = target.get();
		if (view != null) {
			computeBounds(lastBounds, view);
		}
	}

	public final void invalidateParent() {
		final View view = target.get();
		if (view != null && view.getParent() != null) {
			final RectF dirty = dirtyRect;
			computeBounds(dirty, view);
			dirty.union(lastBounds);
			((View) view.getParent()).invalidate(
					(int) Math.floor(dirty.left),
					(int) Math.floor(dirty.top),
					(int) Math.ceil(dirty.right),
					(int) Math.ceil(dirty.bottom));
		}
	}	
	
	public final void computeBounds(RectF bounds, View view) {
		bounds.set(0f, 0f, view.getWidth(), view.getHeight());
		final Matrix m = matrix;
		m.reset();
		transformMatrix(m, view);
		// mapRect gives the transformed rectangle in the view's own space, and the offset then
		// moves it into parent coordinates.
		m.mapRect(bounds);
		bounds.offset(view.getLeft(), view.getTop());

		// Straighten bounds' coordinates up if they're messed.
		if (bounds.right < bounds.left) {
			final float f = bounds.left;
			bounds.left = bounds.right;
			bounds.right = f;
		}
		if (bounds.bottom < bounds.top) {
			final float f = bounds.top;
			bounds.top = bounds.bottom;
			bounds.bottom = f;
		}		
	}

	public final void transformMatrix(Matrix matrix, View view) {
		final float width = view.getWidth();
		final float height = view.getHeight();
		// With no explicit pivot the centre is used: a view 100 wide gets pivotX 50.
		final float pivotX = pivotSet ? this.pivotX : width / 2f;
		final float pivotY = pivotSet ? this.pivotY : height / 2f;
		final float rotationX = this.rotationX;
		final float rotationY = this.rotationY;
		final float rotationZ = this.rotationZ;
		if (rotationX != 0f || rotationY != 0f || rotationZ != 0f) {
			final Camera camera = this.camera;
			camera.save();
			camera.rotateX(rotationX);
			camera.rotateY(rotationY);
			// Z rotation is applied reversed on the camera.
			camera.rotateZ(-rotationZ);
			camera.getMatrix(matrix);
			camera.restore();
			// The Camera matrix rotates about the origin. Wrapping it in these two translations
			// makes it rotate about the pivot instead.
			matrix.preTranslate(-pivotX, -pivotY);
			matrix.postTranslate(pivotX, pivotY);
		}
		final float scaleX = this.scaleX;
		final float scaleY = this.scaleY;
		if (scaleX != 1f || scaleY != 1f) {
			matrix.postScale(scaleX, scaleY);
			// This shift keeps the pivot still after scaling about the origin. With pivot 50,
			// width 100 and scale 2, it is (50/100)*(200-100)=50, and the point at 100 moves back
			// to 50.
			final float scaledPivotX = (pivotX / width) * (scaleX * width - width);
			final float scaledPivotY = (pivotY / height) * (scaleY * height - height);
			matrix.postTranslate(-scaledPivotX, -scaledPivotY);
		}
		matrix.postTranslate(translationX, translationY);
	}
}
