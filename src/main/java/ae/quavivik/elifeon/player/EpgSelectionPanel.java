/*
 * Channel filter panel that turns on badges and subtitles in both its local and remote channel
 * lists. It stacks the lists in a scroll area above a full-width Done button pinned to the bottom.
 * On Done it reports the selected entries of both lists to filterListener and dismisses the
 * current popup. init repositions views that super.init creates, so layoutPanels and loadChannels
 * run only after it.
 */
package ae.quavivik.elifeon.player;

import ae.quavivik.elifeon.components.ETSimpleButton;
import ae.quavivik.elifeon.components.UIComponent;
import ae.quavivik.elifeon.components.popup.PopupManager;
import ae.quavivik.elifeon.views.universe.epg.ChannelFilterView;

import android.content.Context;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;

public class EpgSelectionPanel extends ChannelFilterView {

    public EpgSelectionPanel(@NonNull Context context) {
        super(context);
    }

    /**
     * Empty override; the local list's params are instead set in layoutPanels.
     */
    @Override
    public void applyLocalListLayout() {
    }

    protected void layoutPanels() {
        FrameLayout.LayoutParams scrollLp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        // The 75dp bottom margin leaves room for the 50dp button plus its 15dp bottom margin, with
        // 10dp to spare.
        scrollLp.setMargins(0, 0, 0, dpToPx(75));
        scrollContainer.setLayoutParams(scrollLp);

        FrameLayout.LayoutParams contentLp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        contentLp.setMargins(0, dpToPx(15), 0, 0);
        listLayout.setLayoutParams(contentLp);
        listLayout.setOrientation(LinearLayout.VERTICAL);

        LinearLayout.LayoutParams localLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        localLp.setMargins(0, 0, 0, 0);
        localList.setLayoutParams(localLp);

        FrameLayout.LayoutParams btnLp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, dpToPx(50));
        btnLp.setMargins(dpToPx(15), 0, dpToPx(15), dpToPx(15));
        btnLp.gravity = Gravity.BOTTOM;
        doneButton.setLayoutParams(btnLp);
        doneButton.setText(localize("done"));
        doneButton.setColors(0xFF000000, 0xFFFFFFFF);
    }

    @Override
    protected void init(Context context) {
        super.init(context);
        this.localList.showBadge = true;
        this.localList.showSubtitle = true;
        this.remoteList.showBadge = true;
        this.remoteList.showSubtitle = true;

        doneButton.setOnTapListener(new ETSimpleButton.OnTapListener() {
            @Override
            public void onTap(UIComponent view) {
                // Without a filterListener the tap does nothing and the popup stays open.
                if (filterListener != null) {
                    filterListener.onChannelsSelected(
                            localList.getSelectedDataList(),
                            remoteList.getSelectedDataList());
                    PopupManager.getInstance().dismiss();
                }
            }
        });
        // Re-add so the button is drawn above the lists
        removeView(doneButton);
        addView(doneButton);

        layoutPanels();
        loadChannels();
    }
}
