/*
 * Builds a black top bar with a title on the left and icon buttons pinned to the right edge, each
 * placed by a right margin that counts button widths. init creates and adds the title and seven
 * buttons, sets icon sizes, shows the filter button only when DeviceRegistry reports any device,
 * and then lays everything out. The record and EPG buttons are hidden or shown together through
 * three public methods. Each of these re-runs layoutButtons, because the filter button's slot
 * depends on whether the record button is hidden.
 */
package ae.quavivik.elifeon.player;

import ae.quavivik.elifeon.components.FormLabel;
import ae.quavivik.elifeon.components.IconButton;
import ae.quavivik.elifeon.components.UIComponent;
import ae.quavivik.elifeon.multiRoom.DeviceRegistry;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;

import com.huawei.phone.elife.R;

/**
 * Player top bar with the title and a row of icon buttons aligned to the right.
 */

public class PlayerControlBar extends UIComponent
{
    protected FormLabel titleView;
    protected IconButton extraButton;
    protected IconButton recordButton;
    protected IconButton audioButton;
    protected IconButton subtitlesButton;
    protected IconButton hdButton;
    protected IconButton filterButton;
    protected IconButton epgButton;

    public PlayerControlBar(@NonNull Context context)
    {
        super(context);
    }

    protected void layoutButtons()
    {
        int buttonHeight = dpToPx(40);
        int buttonWidth = dpToPx(35);
        int space = dpToPx(15);

        FrameLayout.LayoutParams fl = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT
        );
        // The title fills the bar but keeps a right margin of four button widths (140dp) clear for
        // the buttons.
        fl.setMargins(dpToPx(5), 0, buttonWidth * 4, 0);
        titleView.setLayoutParams(fl);

        // Slots count from the right edge, and num++ uses the old value: audio sits 15dp in,
        // subtitles 50dp, HD 85dp, extra 120dp, EPG 155dp and record 190dp.
        int num = 0;

        fl = new FrameLayout.LayoutParams(buttonWidth, buttonHeight);
        fl.gravity = Gravity.RIGHT;
        fl.setMargins(0, 0, buttonWidth * num++ + space, 0);
        audioButton.setLayoutParams(fl);

        fl = new FrameLayout.LayoutParams(buttonWidth, buttonHeight);
        fl.gravity = Gravity.RIGHT;
        fl.setMargins(0, 0, buttonWidth * num++ + space, 0);
        subtitlesButton.setLayoutParams(fl);

        fl = new FrameLayout.LayoutParams(buttonWidth, buttonHeight);
        fl.gravity = Gravity.RIGHT;
        fl.setMargins(0, 0, buttonWidth * num++ + space, 0);
        hdButton.setLayoutParams(fl);

        fl = new FrameLayout.LayoutParams(buttonWidth, buttonHeight);
        fl.gravity = Gravity.RIGHT;
        fl.setMargins(0, 0, buttonWidth * num++ + space, 0);
        extraButton.setLayoutParams(fl);

        fl = new FrameLayout.LayoutParams(buttonWidth, buttonHeight);
        fl.gravity = Gravity.RIGHT;
        fl.setMargins(0, 0, buttonWidth * num++ + space, 0);
        epgButton.setLayoutParams(fl);

        fl = new FrameLayout.LayoutParams(buttonWidth, buttonHeight);
        fl.gravity = Gravity.RIGHT;
        fl.setMargins(0, 0, buttonWidth * num++ + space, 0);
        recordButton.setLayoutParams(fl);

        // The filter button takes the record slot at 190dp when record is hidden, otherwise the
        // next one at 225dp; the other buttons keep their slots whether hidden or not.
        num = recordButton.isHidden() ? 5 : 6;

        fl = new FrameLayout.LayoutParams(buttonWidth, buttonHeight);
        fl.gravity = Gravity.RIGHT;
        fl.setMargins(0, 0, buttonWidth * num + space, 0);
        filterButton.setLayoutParams(fl);

        fl = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        fl.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
        // The label's inner text is left aligned and vertically centred within the title's area.
        titleView.setTextLayoutParams(fl);
    }

    public void hideRecordControls() {
        recordButton.hide();
        epgButton.hide();
        layoutButtons();
    }

    public void showRecordControls() {
        recordButton.show();
        epgButton.show();
        layoutButtons();
    }

    /**
     * Performs the same steps as hideRecordControls.
     */
    public void hideRecordButtons() {
        recordButton.hide();
        epgButton.hide();
        layoutButtons();
    }

    public void setFilterVisible(boolean visible) {
        // Only toggles visibility; the layout is not recomputed, since the filter slot depends
        // only on the record button.
        if (visible) filterButton.show();
        else filterButton.hide();
    }

    @Override
    protected void init(Context context)
    {
        super.init(context);

        titleView = new FormLabel(context);
        addView(titleView);
        extraButton = new IconButton(context);
        recordButton = new IconButton(context);
        audioButton = new IconButton(context);
        subtitlesButton = new IconButton(context);
        hdButton = new IconButton(context);
        filterButton = new IconButton(context);
        epgButton = new IconButton(context);

        extraButton.setIcon(R.drawable.extra_icon, R.drawable.extra_icon);
        recordButton.setIcon(R.drawable.record_button_gray, R.drawable.record_button_gray);
        audioButton.setIcon(R.drawable.audio_button, R.drawable.audio_button);
        subtitlesButton.setIcon(R.drawable.subtitles_button, R.drawable.subtitles_button);
        hdButton.setIcon(R.drawable.hd_button, R.drawable.hd_button);
        filterButton.setIcon(2131231316, 2131231316);
        // EPG has no second icon, and its icon is tinted white.
        epgButton.setIcon(R.drawable.filter_epg, 0);
        epgButton.getIcon().setColorFilter(Color.WHITE);

        titleView.setLabelFont(3, 16, Color.WHITE);

        setBackgroundColor(Color.BLACK);

        addView(extraButton);
        addView(recordButton);
        addView(audioButton);
        addView(subtitlesButton);
        addView(hdButton);
        addView(epgButton);
        addView(filterButton);

        titleView.setText("Title goes here");

        int iconSize = dpToPx(20);
        recordButton.setIconLayout(iconSize, iconSize, Gravity.CENTER);
        hdButton.setIconLayout(iconSize, iconSize, Gravity.CENTER);
        subtitlesButton.setIconLayout(iconSize, iconSize, Gravity.CENTER);
        audioButton.setIconLayout(iconSize, iconSize, Gravity.CENTER);
        filterButton.setIconLayout(dpToPx(22), dpToPx(15), Gravity.CENTER);
        extraButton.setIconLayout(dpToPx(3), dpToPx(15), Gravity.CENTER);
        extraButton.getIcon().setScaleType(ImageView.ScaleType.FIT_XY);
        epgButton.setIconLayout(iconSize, iconSize, Gravity.CENTER);

        // Visibility is set once before the first layout; later changes in registered devices take
        // effect only through another setFilterVisible call.
        setFilterVisible(DeviceRegistry.getInstance().hasAnyDevice());

        layoutButtons();
    }
}
