/*
 * Extends the content list component with an optional Callback, to which two events are forwarded.
 * A component request from the content event listener becomes onValueSelected, and a no-data
 * notice is passed on as serviceHasNoData after the parent has handled it. When callback is null,
 * both events are dropped.
 */
package ae.quavivik.elifeon.components.universe.cells;

import ae.quavivik.elifeon.backend.services.AbstractService;
import ae.quavivik.elifeon.components.universe.ContentListComponent;

import android.content.Context;

public class CallbackCell extends ContentListComponent {
    public interface Callback {
        void serviceHasNoData(AbstractService service);
        void onValueSelected(String value);
    }
    public Callback callback;
    public CallbackCell(Context context) {
        super(context);
    }

    @Override
    protected void init(Context context) {
        super.init(context);

        // The listener is installed after super.init, so it replaces whatever the parent set
        // there. Its own no-data method is empty, because those notices come in through the
        // overridden serviceHasNoData instead.
        contentEventListener = new ContentEventListener() {
            @Override
            public void serviceHasNoData(AbstractService service) {
            }

            @Override
            public void onComponentRequested(String value) {
                if (callback != null) callback.onValueSelected(value);
            }
        };
    }

    @Override
    public void serviceHasNoData(AbstractService service) {
        super.serviceHasNoData(service);
        if (callback != null) callback.serviceHasNoData(service);
    }
}
