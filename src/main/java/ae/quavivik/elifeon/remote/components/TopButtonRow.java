/*
 * Builds a row of four 50dp keys (pairing, settings, language and subtitles) in a fixed 320dp
 * layout. init creates and adds them, then sets their icons and positions them. No tap listeners
 * are attached here.
 */
package ae.quavivik.elifeon.remote.components;

import ae.quavivik.elifeon.components.UIComponent;

import android.content.Context;
import android.graphics.Point;
import android.view.Gravity;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

import com.huawei.phone.elife.R;

public class TopButtonRow extends UIComponent {

    public RemoteKeyButton pairingButton;
    public RemoteKeyButton settingsButton;
    public RemoteKeyButton languageButton;
    public RemoteKeyButton subtitlesButton;

    public TopButtonRow(@NonNull Context context) {
        super(context);
    }

    /**
     * Three keys are placed from the left and the fourth is pinned right, with 25dp edge margins
     * and corner radius half the key size. The inner span is 320 − 50 = 270dp, and three gaps
     * share what four keys leave: (270 − 200)/3 = 23, giving left offsets 25, 98 and 171.
     */
    protected void layoutHeaderButtons() {
        int size = dpToPx(50);
        int margin = size/2;
        FrameLayout.LayoutParams lp;
        int minWidth = dpToPx(320);

        int itemWidth = minWidth - margin*2;
        int spacing = (itemWidth-size*2 - size*2)/3;

        lp = new FrameLayout.LayoutParams(size, size);
        lp.gravity = Gravity.CENTER_VERTICAL;
        lp.setMargins(margin, 0, 0, 0);
        pairingButton.setBorderRadius(margin);
        pairingButton.setLayoutParams(lp);

        lp = new FrameLayout.LayoutParams(size, size);
        lp.gravity = Gravity.CENTER_VERTICAL;
        lp.setMargins(margin+size+spacing, 0,0,0);
        settingsButton.setBorderRadius(margin);
        settingsButton.setLayoutParams(lp);

        lp = new FrameLayout.LayoutParams(size, size);
        lp.gravity = Gravity.CENTER_VERTICAL;
        lp.setMargins(margin+size*2+spacing*2, 0, 0,0);
        languageButton.setBorderRadius(margin);
        languageButton.setLayoutParams(lp);

        lp = new FrameLayout.LayoutParams(size, size);
        lp.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
        lp.setMargins(0, 0,margin,0);
        subtitlesButton.setBorderRadius(margin);
        subtitlesButton.setLayoutParams(lp);
    }

    protected void setupHeaderIcons() {
        int size = dpToPx(25);
        // The pairing icon is 19 by 16. Settings reuses only the x value, giving a 19dp square,
        // and language and subtitles use 25dp squares.
        Point pairingIconSize = new Point(dpToPx(19), dpToPx(16));
        pairingButton.setIcon(R.drawable.pairing, 0);
        pairingButton.setIconLayout(pairingIconSize.x, pairingIconSize.y, Gravity.CENTER);
        settingsButton.setIcon(R.drawable.settings, 0);
        settingsButton.setIconLayout(pairingIconSize.x, pairingIconSize.x, Gravity.CENTER);

        languageButton.setIcon(R.drawable.language, 0);
        languageButton.setIconLayout(size, size, Gravity.CENTER);

        subtitlesButton.setIcon(R.drawable.subtitle, 0);
        subtitlesButton.setIconLayout(size, size, Gravity.CENTER);
    }

    @Override
    protected void init(Context context) {
        // super.init runs before the keys exist, so it must not touch them. Icons are then set
        // before positions.
        super.init(context);

        pairingButton = new RemoteKeyButton(context);
        settingsButton = new RemoteKeyButton(context);
        languageButton = new RemoteKeyButton(context);
        subtitlesButton = new RemoteKeyButton(context);

        addView(pairingButton);
        addView(settingsButton);
        addView(languageButton);
        addView(subtitlesButton);


        setupHeaderIcons();
        layoutHeaderButtons();
    }
}
