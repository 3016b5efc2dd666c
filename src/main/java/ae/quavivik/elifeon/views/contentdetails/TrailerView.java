/*
 * Builds a black trailer tile with a full-size background image, a centered 65dp icon, a centered
 * 85dp play button and a hidden localized "trailer" label. The parts are public fields so the
 * owning screen can set images and handlers. The order of addView sets which part is drawn on top:
 * iconImage is added first, so the background image covers it, and the play button and label come
 * after.
 */
package ae.quavivik.elifeon.views.contentdetails;

import ae.quavivik.elifeon.components.FormLabel;
import ae.quavivik.elifeon.components.IconButton;
import ae.quavivik.elifeon.components.UIComponent;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;

import com.huawei.phone.elife.R;

public class TrailerView extends UIComponent
{
    public ImageView backgroundImage;
    public ImageView iconImage;
    public IconButton playButton;
    public FormLabel trailerLabel;

    public TrailerView(@NonNull Context context) {
        super(context);
    }

    @Override
    protected void init(Context context)
    {
        super.init(context);

        backgroundImage = new ImageView(context);
        iconImage = new ImageView(context);
        playButton = new IconButton(context);
        trailerLabel = new FormLabel(context);

        FrameLayout.LayoutParams layoutParams;
        layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        backgroundImage.setLayoutParams(layoutParams);
        int iconSize = dpToPx(65);
        layoutParams = new FrameLayout.LayoutParams(iconSize, iconSize);
        layoutParams.gravity = Gravity.CENTER;
        iconImage.setLayoutParams(layoutParams);
        layoutParams = new FrameLayout.LayoutParams(dpToPx(85), dpToPx(85));
        layoutParams.gravity = Gravity.CENTER;
        playButton.setLayoutParams(layoutParams);
        trailerLabel.setFrame(0, 0, FrameLayout.LayoutParams.WRAP_CONTENT, dpToPx(75), Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);
        trailerLabel.setTextGravity(Gravity.CENTER_VERTICAL|Gravity.CENTER_HORIZONTAL);
        trailerLabel.setText(localize("trailer"));
        trailerLabel.setTextColor(Color.BLACK);
        // Created with its text ready but hidden; showing it is left to the owner.
        trailerLabel.hide();

        playButton.setIcon(R.drawable.play_button, R.drawable.play_button);
        addView(iconImage);
        addView(backgroundImage);
        addView(playButton);
        addView(trailerLabel);
        setBackgroundColor(Color.BLACK);
        // GONE as well as being under the background, so the icon takes no space until made
        // visible.
        iconImage.setVisibility(GONE);
        // Android's setOnClickListener also marks the view clickable, so taps on the tile are
        // consumed even though no action is attached.
        setOnClickListener(null);
    }    

    @Override
    public void show() {
        super.show();
    }

}
