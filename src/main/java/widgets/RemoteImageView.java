package widgets;

import android.content.Context;
import android.widget.ImageView;

/**
 * Image view whose picture is loaded from a url (through ImageLoader).
 */
public class RemoteImageView extends ImageView {

    public RemoteImageView(Context context) {
        super(context);
    }
}
