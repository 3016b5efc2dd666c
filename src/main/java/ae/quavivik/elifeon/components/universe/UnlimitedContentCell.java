/*
 * A content cell with a fixed size, taken in dp from Theme.unlimitedCellSize. Its bound data is
 * shown as a bare cover image that fills the whole cell, without the bottom overlay or lock icon.
 */
package ae.quavivik.elifeon.components.universe;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;

import config.Theme;

import org.json.JSONObject;

public class
UnlimitedContentCell
extends ContentCell
{
    public
    UnlimitedContentCell(@NonNull Context context)
    {
        super(context);
    }

    @Override
    public int
    getFrameHeight()
    {
        return this.dpToPx(Theme.unlimitedCellSize.y);
    }

    @Override
    public int
    getFrameWidth()
    {
        return this.dpToPx(Theme.unlimitedCellSize.x);
    }

    @Override
    public void
    setData(JSONObject data)
    {
        super.setData(data);
        // Applied after super.setData so these settings override whatever the base binding showed.
        this.bottomOverlay.setVisibility(View.GONE);
        this.lockIcon.setVisibility(View.GONE);
        FrameLayout.LayoutParams coverLP = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        this.coverImage.setLayoutParams(coverLP);
        // FIT_XY stretches the image to the cell on both axes, ignoring its aspect ratio.
        this.coverImage.setScaleType(ImageView.ScaleType.FIT_XY);
    }
}
