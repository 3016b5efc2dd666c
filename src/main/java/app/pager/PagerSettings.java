/*
 * Holds the mutable configuration for a pager: plain fields with getters and setters, plus one
 * PagerAnimator owned by the instance. The animator-related setters forward to that animator
 * rather than storing values here. Field initializers are the defaults until a setter runs, for
 * example from PagerAttributesReader, which overwrites many of them. getPageListener always
 * returns null.
 */
package app.pager;

import app.animator.PagerAnimator;
import app.px.PxConverter;

public class PagerSettings {
    /**
     * currentItem starts at -1 until setCurrentItem runs, and it is stored separately from
     * currentPosition, which the attribute reader sets.
     */
    private int currentItem = -1;
    private boolean enableFade = false;
    private boolean reverseDrawing;
    private int transitionMode = 0;
    private int offscreenLimit;
    private float scaleFactor = 0.85f;
    private int peekMode = 0;
    private boolean enableDrag = true;
    private boolean enableScale;
    private int currentPosition;
    /**
     * orientation has no setter in this class, so it stays 0. PageTransformerManager passes it to
     * ZoomOutTransformer.
     */
    private int orientation = 0;
    /**
     * The animator is final and created per settings object, so getAnimator always returns the
     * same instance that the forwarding setters configure.
     */
    private final PagerAnimator animator = new PagerAnimator();
    /**
     * The 20dp default is converted to pixels when the object is built. PageTransformerManager
     * reads this value when it creates its margin transformer.
     */
    private int pageMargin = PxConverter.dpToPx(20.0f);
    /**
     * -1000 is the default for both side margins, and it matches the default the attribute reader
     * uses when the attribute is absent.
     */
    private int leftMargin = -1000;
    private int rightMargin = -1000;
    private boolean enablePrefetch = false;
    private int offset;
    private int scrollDuration;

    /**
     * The attribute reader passes the same base size for both widths.
     */
    public void setAnimatorSize(int width, int checkedWidth) {
        animator.setSize(width, checkedWidth);
    }

    public void setAnimatorStep(int step) {
        animator.setStep(step);
    }

    public void setPeekMode(int mode) {
        this.peekMode = mode;
    }

    public void setScrollDuration(int duration) {
        this.scrollDuration = duration;
    }

    public void setRightMargin(int margin) {
        this.rightMargin = margin;
    }

    public void setCurrentItem(int item) {
        this.currentItem = item;
    }

    public void setPageMargin(int margin) {
        this.pageMargin = margin;
    }

    public void setScaleFactor(float factor) {
        this.scaleFactor = factor;
    }

    public void setTransitionMode(int mode) {
        this.transitionMode = mode;
    }

    public void setLeftMargin(int margin) {
        this.leftMargin = margin;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    public void setOffscreenLimit(int limit) {
        this.offscreenLimit = limit;
    }

    public int getCurrentPosition() {
        return this.currentPosition;
    }

    /**
     * No listener is ever created or stored here, so callers always get null.
     */
    public PageListener getPageListener() {
        return null;
    }

    public PagerAnimator getAnimator() {
        return this.animator;
    }

    public int getPeekMode() {
        return this.peekMode;
    }

    public int getScrollDuration() {
        return this.scrollDuration;
    }

    public int getRightMargin() {
        return this.rightMargin;
    }

    public int getCurrentItem() {
        return this.currentItem;
    }

    public int getOrientation() {
        return this.orientation;
    }

    public int getPageMargin() {
        return this.pageMargin;
    }

    public float getScaleFactor() {
        return this.scaleFactor;
    }

    public int getTransitionMode() {
        return this.transitionMode;
    }

    public int getLeftMargin() {
        return this.leftMargin;
    }

    public int getOffset() {
        return this.offset;
    }

    public int getOffscreenLimit() {
        return this.offscreenLimit;
    }

    public boolean isEnableFade() {
        return this.enableFade;
    }

    public boolean isEnableScale() {
        return this.enableScale;
    }

    public boolean isReverseDrawing() {
        return this.reverseDrawing;
    }

    /**
     * Only the position and progress return to zero; colors, size, step, duration, scale and
     * offset stay as they were.
     */
    public void resetAnimator() {
        this.animator.setPosition(0);
        this.animator.setProgress(0.0f);
    }

    public void setEnableFade(boolean enabled) {
        this.enableFade = enabled;
    }

    public void setEnableScale(boolean enabled) {
        this.enableScale = enabled;
    }

    public void setReverseDrawing(boolean reverse) {
        this.reverseDrawing = reverse;
    }

    public void setAnimatorScale(float scale) {
        this.animator.setScale(scale);
    }

    public void setCurrentPosition(int position) {
        this.currentPosition = position;
    }

    public void setAnimatorOffset(int offset) {
        this.animator.setOffset(offset);
    }

    public void setAnimatorDuration(int duration) {
        this.animator.setDuration(duration);
    }

    /**
     * The colors are forwarded in start, end order. Note that the attribute reader reads the end
     * color from index 2 and the start color from index 4.
     */
    public void setAnimatorRange(int startColor, int endColor) {
        this.animator.setColors(startColor, endColor);
    }

    public static class PageListener {
    }
}
