/*
 * A UIComponent that slides one line of text across the screen at a fixed rate per pixel of text.
 * showFromJson picks Arabic or English text, chooses how many passes to run and calls startScroll.
 * startScroll sizes the label to the text, starts a linear TranslateAnimation and shows the view;
 * hide cancels the animation. scrollLabel is created in init, so any scroll call made before init
 * throws.
 */
package ae.quavivik.elifeon.player;

import ae.quavivik.elifeon.components.UIComponent;
import app.util.Logger;
import util.JsonUtils;

import android.content.Context;
import android.graphics.Paint;
import android.view.Gravity;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.webkit.URLUtil;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import org.json.JSONObject;

/**
 * Scrolling label control.
 */
@SuppressWarnings("unused")
public class ScrollingLabelView extends UIComponent
{
    // Views
    private TextView scrollLabel;

    // Scroller
    private TranslateAnimation scrollAnimation;

    // Language
    private boolean arabicContent;

    public ScrollingLabelView(@NonNull Context context)
    {
        super(context);
    }

    // Adjust the scroller label layout
    private void setupLabelLayout()
    {
        FrameLayout.LayoutParams labelLayout = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        labelLayout.gravity = Gravity.CENTER_VERTICAL;
        scrollLabel.setLayoutParams(labelLayout);
        scrollLabel.setGravity(Gravity.CENTER_VERTICAL);
    }

    // Our scrolling algorithm
    public void startScroll(int vipUser, String scrollText, boolean isRtl, int rollTimes)
    {
        Paint paint = scrollLabel.getPaint();
        scrollLabel.setText(scrollText);
        // The text is measured with the label's own paint, and the label is sized to exactly that
        // width so nothing wraps or clips.
        int scrollWidth = Math.round(paint.measureText(scrollText));
        scrollLabel.getLayoutParams().width = scrollWidth;

        // The duration depends only on text width, at 50 ms per pixel: a 600 px text takes 30000
        // ms per pass whatever the screen width.
        long duration = scrollWidth * 3000 / 60;
        // Left-to-right text starts at the right screen edge and ends fully off the left edge at
        // minus its width; isRtl swaps the two ends.
        int fromX = getScreenWidth(isPortrait()); int toX = -scrollWidth;
        if (isRtl)
        {
            fromX = -scrollWidth; toX = getScreenWidth(isPortrait());
        }

        scrollAnimation = new TranslateAnimation(fromX, toX, 0, 0);
        scrollAnimation.setDuration(duration);
        // -1 means repeat forever. Otherwise rollTimes is the total number of passes: 3 gives a
        // repeat count of 2. A value of 0 gives -1, which Animation also treats as infinite.
        if (rollTimes == -1)
        {
            scrollAnimation.setRepeatCount(-1);
            scrollAnimation.setRepeatMode(Animation.RESTART);
        }
        else
        {
            scrollAnimation.setRepeatCount(rollTimes - 1);
        }
        scrollAnimation.setInterpolator(new LinearInterpolator());
        scrollAnimation.setAnimationListener(new Animation.AnimationListener()
        {
            @Override
            public void onAnimationStart(Animation animation)
            {

            }

            @Override
            public void onAnimationEnd(Animation animation)
            {
                // This fires after a finite number of runs, or when hide() cancels the scroll; it
                // only hides the view, since hide() would cancel the ended scroll again.
                if (animation != null)
                    ScrollingLabelView.super.hide();
            }

            @Override
            public void onAnimationRepeat(Animation animation)
            {
                // Log the label position on each repeat
                if (animation != null)
                {
                    Logger.error("Scrolling x=", ""+scrollLabel.getX());
                }
            }
        });
        scrollLabel.startAnimation(scrollAnimation);
        show();
    }

    public void scrollText( String text, int vipUser )
    {
        // Always scrolls forever, with the direction taken from whatever the last showFromJson
        // decided.
        startScroll(vipUser, text, arabicContent, -1);
    }

    public void setScrollingText( String text, int vipUser )
    {
        scrollText(text, vipUser);
    }

    public void showFromJson( JSONObject json )
    {
        // Missing JSON or empty content leaves the current state untouched.
        if (json == null || json.optString("content").isEmpty())
            return;

        String content = json.optString("content");
        // Content may itself be JSON holding Content_Ar and Content_En; when parsing gives null,
        // the raw string is scrolled as it is.
        JSONObject contentLang = JsonUtils.parse(content);
        arabicContent = false;
        if (contentLang != null)
        {
            content = contentLang.optString("Content_Ar");
            String enContent = contentLang.optString("Content_En");
            // Arabic is chosen only when isArabic() is true and the Arabic text is non-empty;
            // otherwise the English text is used, even if it is empty.
            if (isArabic() && !content.isEmpty())
                arabicContent = true;
            else
                content = enContent;
        }

        int rollTimes = -1;
        // An absent or negative roll_times keeps -1, which means scroll forever.
        if (json.has("roll_times") && json.optInt("roll_times") > -1)
            rollTimes = json.optInt("roll_times");

        // Content that is a valid URL is not scrolled and nothing is shown.
        if (!URLUtil.isValidUrl(content))
            startScroll(-1, content, arabicContent, rollTimes);
    }

    public int getScrollingLabelX() {
        return (int) scrollLabel.getX();
    }
    public String getScrollingText() {
        return scrollLabel.getText().toString();
    }

    @Override
    public void hide()
    {
        super.hide();
        // cancel() fires onAnimationEnd, which calls only super.hide, so this method is not
        // re-entered. reset() returns the animation to its initial state for the next start.
        if (scrollAnimation != null)
        {
            scrollAnimation.cancel();
            scrollAnimation.reset();
        }
    }

    @Override
    protected void init(Context context)
    {
        super.init(context);

        // Scrolling Label
        scrollLabel = new TextView(context);
        applyFont( scrollLabel, 0, 16, -1 );
        // Keeping the text on one line makes the laid-out width match the measured text width used
        // in startScroll.
        scrollLabel.setSingleLine(); scrollLabel.setMaxLines(1);
        addView(scrollLabel);
        setupLabelLayout();
    }
}
