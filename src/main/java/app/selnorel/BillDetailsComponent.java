/*
 * Shows one bill's GSM number and amount due. On each non-temporary appearance, viewWillAppear
 * calls loadBill. loadBill needs a "type" key in mData, shows the loader and queries the bill
 * service. The callback moves to the UI thread. A response with status 0 fills the rows through
 * showBillDetails, which hides the loader. Any other response closes the screen 250 ms later and
 * shows a failure message. init builds three FormLabel rows in a vertical container, and
 * layoutViews then positions them.
 */
package app.selnorel;

import ae.quavivik.elifeon.App;
import ae.quavivik.elifeon.components.FormLabel;
import ae.quavivik.elifeon.views.universe.UniverseBaseView;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;

import app.backend.BackendProxy;
import app.callbacks.JsonObjectCallback;
import app.reminder.EventBus;

import config.Theme;

import org.json.JSONObject;

public class BillDetailsComponent extends UniverseBaseView {

    protected LinearLayout container;
    protected FormLabel headerRow;
    protected FormLabel gsmNumberRow;
    protected FormLabel amountRow;

    public BillDetailsComponent(@NonNull Context context) {
        super(context);
    }

    /**
     * Replaces the "$amount" and "$gsmNumber" placeholders in the localized templates with the
     * response's "amountDue" and "userName". The amount also gets the localized currency suffix.
     * For example, amountDue "120.50" yields the template with "$amount" replaced by "120.50 "
     * followed by the aed text. A null argument closes the screen instead of filling the rows.
     */
    private void showBillDetails(JSONObject billDetails) {
        if (billDetails == null) {
            popComponent(true);
            return;
        }
        String amount = billDetails.optString("amountDue");
        String gsmNumber = billDetails.optString("userName");
        String amountTitle = localize("current_bill_amount").replace("$amount", amount + " " + localize("aed"));
        amountRow.setText(amountTitle);
        gsmNumber = localize("gsm_number").replace("$gsmNumber", gsmNumber);
        gsmNumberRow.setText(gsmNumber);
        EventBus.publish("HIDE_LOADER");
    }

    private void loadBill() {
        // Without a "type" key the query has nothing to select a service by, so the screen is
        // popped before any loader is shown.
        if (mData == null || !mData.has("type")) {
            popComponent(true);
            return;
        }
        EventBus.publish("SHOW_LOADER");
        BackendProxy.getInstance().billService.queryBill(mData, new JsonObjectCallback() {
            @Override
            public void onResult(JSONObject result) {
                // Both the success and failure paths touch views and pop the component, so they
                // run through runOnUiThread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Only a response that has a "status" key whose optInt value is 0 counts
                        // as success. A null result or a missing key takes the delayed failure
                        // path.
                        if (result == null || !result.has("status") || result.optInt("status") != 0) {
                            // Close the screen shortly after a failed query
                            postDelayed(() -> {
                                showLoadFailure();
                            }, 250);
                            return;
                        }
                        showBillDetails(result);
                    }

                    // Hides the loader that loadBill showed, pops this screen, then reports the
                    // failure through the app-wide message display.
                    private void showLoadFailure() {
                        EventBus.publish("HIDE_LOADER");
                        popComponent(true);
                        App.instance.showMessageOnUiThread(localize("bill_query_failed"), false);
                    }
                });
            }
        });
    }

    /**
     * The container is the tablet width on tablets and full width otherwise, centred horizontally.
     * Its top margin is 10dp plus twice Theme.topSpacing; for example, a topSpacing of 20 gives
     * the pixel value of 10dp plus twice that of 20dp. Each row then gets a 10dp gap above it.
     */
    private void layoutViews() {
        final int padding = dpToPx(10);
        int containerWidth = isTablet() ? dpToPx(Theme.tabletWidth) : ViewGroup.LayoutParams.MATCH_PARENT;
        FrameLayout.LayoutParams containerParams = new FrameLayout.LayoutParams(containerWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
        containerParams.gravity = Gravity.CENTER_HORIZONTAL;
        containerParams.topMargin = padding + (dpToPx(Theme.topSpacing) * 2);
        container.setLayoutParams(containerParams);
        container.setGravity(Gravity.CENTER);

        LinearLayout.LayoutParams headerParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        headerParams.topMargin = padding;
        headerRow.setLayoutParams(headerParams);

        LinearLayout.LayoutParams gsmParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        gsmParams.topMargin = padding;
        gsmNumberRow.setLayoutParams(gsmParams);

        LinearLayout.LayoutParams amountParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        amountParams.topMargin = padding;
        amountRow.setLayoutParams(amountParams);
    }

    @Override
    protected void init(Context context) {
        super.init(context);
        container = new LinearLayout(context);
        container.setOrientation(LinearLayout.VERTICAL);
        addView(container);

        // The rows start with the raw localized templates. showBillDetails replaces their text
        // once the query succeeds.
        headerRow = new FormLabel(context);
        headerRow.setText(localize("your_bill_details"));
        headerRow.getLabel().setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        container.addView(headerRow);

        gsmNumberRow = new FormLabel(context);
        gsmNumberRow.setText(localize("gsm_number"));
        gsmNumberRow.getLabel().setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        container.addView(gsmNumberRow);

        amountRow = new FormLabel(context);
        amountRow.setText(localize("current_bill_amount"));
        amountRow.getLabel().setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        container.addView(amountRow);

        // Runs last because it sets layout params on the container and on all three rows, so all
        // four must already exist.
        layoutViews();
    }

    @Override
    public void onNavBarClick(int index, JSONObject obj) {
        super.onNavBarClick(index, obj);
        // Index 0 is treated as the back button, which viewWillAppear shows. It closes the screen.
        if (index == 0) {
            popComponent(true);
        }
    }

    @Override
    public void viewWillAppear(Boolean temporarily) {
        super.viewWillAppear(temporarily);
        mNavigationView.reset();
        mNavigationView.showBackButton();
        mNavigationView.setTitle(localize("bill_inquiry_service"));
        // A temporary appearance skips the query, so the bill is fetched only on a full
        // appearance.
        if (!temporarily) loadBill();
    }

    @Override
    public void viewWillDisappear(Boolean temporarily) {
        super.viewWillDisappear(temporarily);
    }
}
