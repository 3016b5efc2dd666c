package app.animator;

/**
 * Settings of the pager's indicator animation: slider colors and sizes, the step and duration of
 * the slide, and the current position and progress. PagerSettings holds one and forwards to it.
 */
public class PagerAnimator {
    private int normalColor;
    private int checkedColor;
    private int normalWidth;
    private int checkedWidth;
    private int step;
    private int duration;
    private int position;
    private float progress;
    private float scale;
    private int offset;

    public void setColors(int normalColor, int checkedColor) {
        this.normalColor = normalColor;
        this.checkedColor = checkedColor;
    }

    public void setSize(int normalWidth, int checkedWidth) {
        this.normalWidth = normalWidth;
        this.checkedWidth = checkedWidth;
    }

    public void setStep(int step) {
        this.step = step;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public void setProgress(float progress) {
        this.progress = progress;
    }

    public void setScale(float scale) {
        this.scale = scale;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }
}
