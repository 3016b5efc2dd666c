/*
 * Gives older platforms view transform properties (pivot, scale, rotation, translation, alpha)
 * through an animation with zero duration and fill-after that stays attached to one view. Its
 * applyTransformation rebuilds the same matrix from the stored fields on every frame. getOrCreate
 * keeps one instance per view in a weak map. Each geometry setter first records the view's current
 * transformed bounds in invalidRect, then changes its field and invalidates the parent over the
 * union of the old and new bounds, so both areas repaint. legacySdk is true below API level 11.
 */
package animation;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.Build;
import android.view.View;
import android.view.ViewParent;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import java.lang.ref.WeakReference;
import java.util.WeakHashMap;

/**
 * Imitates the view transformation properties of API level 11 on older platforms
 */
public final class ViewTransformAnimation extends Animation {
    /**
     * Weak keys let a view be collected together with its entry; the map gives getOrCreate one
     * animation per view.
     */
    private static final WeakHashMap<View, ViewTransformAnimation> animationsByView =
        new WeakHashMap<View, ViewTransformAnimation>();

    /**
     * Scratch rectangle reused by invalidateBounds so setters allocate nothing.
     */
    private final RectF tempRect = new RectF();
    /**
     * Transformed bounds in parent coordinates, recorded by refreshBounds before a property
     * changes; they cover the area the view is leaving.
     */
    private final RectF invalidRect;
    private final Matrix matrix;

    /**
     * Weak so the animation does not keep its view alive; each use checks for null.
     */
    private final WeakReference<View> viewRef;

    /**
     * Build.VERSION.SDK is a string, so it is parsed before the comparison.
     */
    public static final boolean legacySdk = Integer.valueOf(Build.VERSION.SDK) < 11;



    private ViewTransformAnimation(final View view) {
        this.invalidRect = new RectF();
        this.matrix = new Matrix();

        // Zero duration with fill-after keeps the last transformation applied, which makes the
        // matrix a persistent state and not a timed effect.
        this.setDuration(0);
        this.setFillAfter(true);
        view.setAnimation(this);
        this.viewRef = new WeakReference<View>(view);
    }

    /**
     * Maps the view's local rectangle through the current matrix, then shifts it by left/top into
     * parent coordinates. Example: a 100x50 view at (10,20) with scaleX 2 and the default pivot
     * maps x to 0..200, shifts it by -(50/100)*(200-100) = -50 to -50..150, then offsets it to
     * -40..160; y becomes 20..70.
     */
    private void mapBounds(final RectF rect, final View v) {
        rect.set(0f, 0f, v.getWidth(), v.getHeight());

        final Matrix matrix = this.matrix;
        matrix.reset();
        this.buildMatrix(matrix, v);
        matrix.mapRect(rect);

        rect.offset(v.getLeft(), v.getTop());

        // Keeps left <= right and top <= bottom before the rectangle is unioned or used to
        // invalidate.
        if (rect.right < rect.left) {
            final float f = rect.left;
            rect.left = rect.right;
            rect.right = f;
        }

        if (rect.bottom < rect.top) {
            final float f = rect.top;
            rect.top = rect.bottom;
            rect.bottom = f;
        }
    }

    /**
     * Casts the parent to View, so the parent must be a View.
     */
    private void invalidateBounds() {
        final View v = this.viewRef.get();

        if (v != null) {
            final ViewParent parent = v.getParent();
            if (parent != null) {
                final RectF tempRect = this.tempRect;
                this.mapBounds(tempRect, v);
                // The union with the old bounds repaints both positions; floor and ceil round
                // outward so partly covered pixels are included.
                tempRect.union(this.invalidRect);
                ((View) parent).invalidate(
                    (int) Math.floor(tempRect.left),
                    (int) Math.floor(tempRect.top),
                    (int) Math.ceil(tempRect.right),
                    (int) Math.ceil(tempRect.bottom)
                );
            }
        }
    }

    /**
     * Must run before a field changes so that invalidRect holds the old bounds.
     */
    private void refreshBounds() {
        final View v = this.viewRef.get();
        if (v != null) {
            this.mapBounds(this.invalidRect, v);
        }
    }


    /**
     * save/restore around the rotations leaves the camera unchanged between builds.
     */
    private final Camera camera = new Camera();

    private float rotationX, rotationY, rotationZ;
    private float pivotX, pivotY;
    private float scaleX = 1f, scaleY = 1f;
    private float translationX, translationY;
    private float alpha = 1f;
    /**
     * While false, the pivot is the view's center, taken again on each build so it follows size
     * changes.
     */
    private boolean pivotSet;

    /**
     * Expects an identity matrix: mapBounds resets it first. Rotation is applied about the origin,
     * and the pre/post translations move that origin to the pivot.
     */
    private void buildMatrix(final Matrix matrix, final View view) {
        final float w = view.getWidth(), h = view.getHeight();
        final float pivotX = this.pivotSet ? this.pivotX : w / 2f;
        final float pivotY = this.pivotSet ? this.pivotY : h / 2f;

        final float rotationX = this.rotationX, rotationY = this.rotationY, rotationZ = this.rotationZ;

        if (rotationX != 0f || rotationY != 0f || rotationZ != 0f) {
            final Camera camera = this.camera;
            camera.save();
            camera.rotateX(rotationX);
            camera.rotateY(rotationY);
            camera.rotateZ(-rotationZ);
            camera.getMatrix(matrix);
            camera.restore();
            matrix.preTranslate(-pivotX, -pivotY);
            matrix.postTranslate(pivotX, pivotY);
        }

        final float scaleX = this.scaleX, scaleY = this.scaleY;

        // The shift keeps the pivot in place. Example: w=100, pivotX=25, scaleX=2 maps x=25 to 50,
        // then shifts by -(25/100)*(200-100) = -25, giving 25 again.
        if (scaleX != 1f || scaleY != 1f) {
            matrix.postScale(scaleX, scaleY);

            matrix.postTranslate(
                -(pivotX / w) * ((scaleX * w) - w),
                -(pivotY / h) * ((scaleY * h) - h)
            );
        }

        // Applied last, so the translation is in parent pixels and is not scaled.
        matrix.postTranslate(this.translationX, this.translationY);
    }

    /**
     * A new instance is created when the view's current animation is not the stored one; its
     * constructor attaches it to the view again.
     */
    public static ViewTransformAnimation getOrCreate(final View view) {
        final WeakHashMap<View, ViewTransformAnimation> animationsByView = ViewTransformAnimation.animationsByView;
        ViewTransformAnimation anim = animationsByView.get(view);

        if (anim == null || anim != view.getAnimation()) {
            anim = new ViewTransformAnimation(view);
            animationsByView.put(view, anim);
        }

        return anim;
    }



    @Override
    protected void applyTransformation(final float interpolatedTime, final Transformation t) {
        final View v = this.viewRef.get();

        if (v != null) {
            t.setAlpha(this.alpha);

            final Matrix matrix = t.getMatrix();
            this.buildMatrix(matrix, v);
        }
    }

    public float getAlpha() {
        return this.alpha;
    }

    /**
     * Returns the view's top plus translationY, or 0 once the view is gone.
     */
    public float getY() {
        final View v = this.viewRef.get();
        return v == null ? 0f : this.translationY + v.getTop();
    }

    /**
     * Alpha does not move the bounds, so only the view itself is invalidated.
     */
    public void setAlpha(final float alpha) {
        if (this.alpha != alpha) {
            this.alpha = alpha;
            final View v = this.viewRef.get();
            if (v != null) v.invalidate();
        }
    }

    /**
     * The first call always applies, even for a value of 0, because it ends the center default.
     * After that pivotY is read from its own field (0 unless set) and no longer from the center.
     */
    public void setPivotX(final float pivotX) {
        if ( ! this.pivotSet || this.pivotX != pivotX) {
            this.refreshBounds();
            this.pivotSet = true;
            this.pivotX = pivotX;
            this.invalidateBounds();
        }
    }

    public void setPivotY(final float pivotY) {

        if ( ! this.pivotSet || this.pivotY != pivotY) {
            this.refreshBounds();
            this.pivotSet = true;
            this.pivotY = pivotY;
            this.invalidateBounds();
        }
    }

    public void setScaleX(final float scaleX) {
        if (this.scaleX != scaleX) {
            this.refreshBounds();
            this.scaleX = scaleX;
            this.invalidateBounds();
        }
    }

    public void setScaleY(final float scaleY) {
        if (this.scaleY != scaleY) {
            this.refreshBounds();
            this.scaleY = scaleY;
            this.invalidateBounds();
        }
    }

    public void setTranslationY(final float translationY) {
        if (this.translationY != translationY) {
            this.refreshBounds();
            this.translationY = translationY;
            this.invalidateBounds();
        }
    }

    /**
     * Converts an absolute y into a translation from the view's top; top=40 and y=100 give
     * translationY 60.
     */
    public void setY(final float y) {
        final View v = this.viewRef.get();
        if (v != null) {
            this.setTranslationY(y - v.getTop());
        }
    }
}
