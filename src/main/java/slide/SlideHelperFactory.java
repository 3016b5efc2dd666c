/*
 * Returns RelativeSlideHelper when layoutvisible is true, which needs RelativeLayout params on the
 * view, and ViewSlideHelper, which uses view transforms, otherwise.
 */
package slide;

import android.view.View;

public class SlideHelperFactory {

    public SlideHelper createHelper(boolean layoutvisible, View view, View container) {
        if (layoutvisible) return new RelativeSlideHelper(view, container);
        else return new ViewSlideHelper(view, container);
    }
}
