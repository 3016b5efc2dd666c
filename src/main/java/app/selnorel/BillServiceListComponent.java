/*
 * Lists bill service types as buttons and opens the account number screen for the one tapped. A
 * static map links each menu key to the type code sent on. init creates an ETButton for each key
 * in serviceKeys order except "dewa". Each button is tagged with its key and labelled with the
 * upper-cased localized key, inside a vertical container in a NestedScrollView. onTap reads the
 * tag, looks up its type and pushes an AccountNumberView with {"type": code} as its data.
 */
package app.selnorel;

import ae.quavivik.elifeon.components.ETButton;
import ae.quavivik.elifeon.components.ETSimpleButton;
import ae.quavivik.elifeon.components.UIComponent;
import ae.quavivik.elifeon.views.universe.UniverseBaseView;

import android.content.Context;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.core.widget.NestedScrollView;

import config.Theme;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

import util.JsonUtils;

public class BillServiceListComponent extends UniverseBaseView implements ETSimpleButton.OnTapListener {

    /**
     * Maps each menu key to the type code passed on. "elife_3p" and "elife_lite" both map to "3P",
     * so those two buttons open the account screen with the same type.
     */
    private static HashMap<String, String> serviceTypes = new HashMap<>();
    private static List<String> serviceKeys;

    static {
        serviceTypes.put("elife_3p", "3P");
        serviceTypes.put("dewa", "DewaBillService");
        serviceTypes.put("land_line", "DEL");
        serviceTypes.put("mobile_post_paid", "GSM");
        serviceTypes.put("elife_internet", "BROADBAND");
        serviceTypes.put("elife_lite", "3P");
        // Fixes the button order, because HashMap iteration order is not defined.
        serviceKeys = Arrays.asList("elife_3p", "dewa", "land_line", "mobile_post_paid", "elife_internet", "elife_lite");
    }

    private LinearLayout buttonContainer;
    private NestedScrollView scrollView;

    public BillServiceListComponent(@NonNull Context context) {
        super(context);
    }

    /**
     * Makes each button full width less 15dp on each side, 50dp tall, with a 10dp gap above. A
     * null button is ignored.
     */
    private void styleButton(ETButton button) {
        if (button == null) return;
        int height = dpToPx(50);
        int horizontalPadding = dpToPx(15);
        int topMargin = dpToPx(10);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
        params.rightMargin = horizontalPadding;
        params.leftMargin = horizontalPadding;
        params.topMargin = topMargin;
        button.setLayoutParams(params);
    }

    private void layoutViews() {
        FrameLayout.LayoutParams scrollParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // Starts the scroll area 30dp below Theme.topSpacing, so the list clears the navigation
        // bar area.
        scrollParams.topMargin = dpToPx(Theme.topSpacing + 30);
        scrollView.setLayoutParams(scrollParams);

        int tabletWidth = dpToPx(Theme.tabletWidth);
        int containerWidth = isTablet() ? tabletWidth : ViewGroup.LayoutParams.MATCH_PARENT;
        FrameLayout.LayoutParams containerParams = new FrameLayout.LayoutParams(containerWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
        containerParams.gravity = Gravity.CENTER_HORIZONTAL;
        buttonContainer.setLayoutParams(containerParams);
        buttonContainer.setGravity(Gravity.CENTER_HORIZONTAL);
    }

    @Override
    public void onTap(UIComponent uiComponent) {
        // Only String tags, which init sets to menu keys, are handled. Any other tap is ignored.
        if (uiComponent != null && uiComponent.getTag() instanceof String) {
            String serviceKey = (String) uiComponent.getTag();
            JSONObject selnoRelMenu = new JSONObject();
            JsonUtils.put(selnoRelMenu, "type", serviceTypes.get(serviceKey));
            UIComponent accountNumberView = new AccountNumberView(getContext());
            accountNumberView.setData(selnoRelMenu);
            pushComponent(accountNumberView,true);
        }
    }

    @Override
    protected void init(Context context) {
        super.init(context);
        scrollView = new NestedScrollView(context);
        addView(scrollView);
        buttonContainer = new LinearLayout(context);
        buttonContainer.setOrientation(LinearLayout.VERTICAL);
        scrollView.addView(buttonContainer);
        int size = serviceKeys.size();
        String key, value;
        for (int i = 0; i < size; i++) {
            key = serviceKeys.get(i);
            // The "dewa" key keeps its mapping in serviceTypes but gets no button.
            if(key.equals("dewa")) continue;
            value = localize(key).toUpperCase();
            ETButton button = new ETButton(context);
            button.setTag(key);
            button.setText(value);
            button.setOnTapListener(this);
            buttonContainer.addView(button);
            // Called after addView, so the params set here replace the default ones the container
            // would otherwise use.
            styleButton(button);
        }
        layoutViews();
    }

    @Override
    public void onNavBarClick(int index, JSONObject obj) {
        super.onNavBarClick(index, obj);
        // Index 0 is the back button shown in viewWillAppear. It closes the list.
        if (index == 0) {
            popComponent(true);
        }

    }

    @Override
    public void viewWillAppear(Boolean temporarily) {
        super.viewWillAppear(temporarily);
        mNavigationView.reset();
        mNavigationView.showBackButton();
        mNavigationView.setTitle(localize("bill_inquiry"));
    }

    @Override
    public void viewWillDisappear(Boolean temporarily) {
        super.viewWillDisappear(temporarily);
    }
}
