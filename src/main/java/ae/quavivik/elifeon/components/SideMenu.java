package ae.quavivik.elifeon.components;

import android.animation.Animator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.huawei.phone.elife.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.backend.BackendProxy;
import config.Theme;
import menu.MenuManager;
import message.FileMessageDatabase;
import util.JsonUtils;

/**
 * Three stacked layers: a backdrop, a scrolling list of menu items, and a front container on top.
 * Opening slides the front container right by panelWidthDp so the list shows through on the left.
 */
public class SideMenu extends UIComponent {

    /**
     * Set by selectItem before the listener check, so it holds the last request even when
     * canSelect refused it.
     */
    private JSONObject selectedObject;

    public class MenuItemView extends FrameLayout {

        protected FrameLayout iconContainer;
        protected LinearLayout badgeContainer;

        public FormLabel titleLabel;
        protected FormLabel badgeLabel;
        private Avatar iconView;
        private Avatar pictureView;

        private JSONObject data;
        public int position;

        public MenuItemView(Context context) {
            super(context);
            buildViews(context);
        }

        private void buildViews(Context context) {
            iconContainer = new FrameLayout(context);
            badgeContainer = new LinearLayout(context);
            badgeLabel = new FormLabel(context);

            badgeContainer.addView(badgeLabel);

            GradientDrawable rect = new GradientDrawable();
            rect.setShape(GradientDrawable.OVAL);
            float[] radii = new float[] { 0, 0, 0, 0, 0, 0, 0, 0 };
            rect.setCornerRadii(radii);
            rect.setColor(Color.RED);

            badgeContainer.setBackground(rect);
            badgeContainer.setGravity(Gravity.CENTER);
            setNotificationValue(0);

            titleLabel = new FormLabel(context);
            titleLabel.setTextColor(Color.WHITE);

            iconView = new Avatar(context);
            pictureView = new Avatar(context);
            // Children of a FrameLayout draw in the order they are added, so the badge is added
            // after the picture to sit on top of it.
            iconContainer.addView(pictureView);

            iconContainer.addView(badgeContainer);

            addView(iconContainer);
            addView(iconView);
            addView(titleLabel);

            final FrameLayout.LayoutParams titleParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            titleParams.gravity = Gravity.CENTER_VERTICAL;
            // 80dp is the icon column. Icons are centred in it with (80dp - size) / 2, and the
            // title starts right after it.
            titleParams.setMargins(dpToPx(80), 0, 0, 0);
            titleLabel.setLayoutParams(titleParams);
        }

        /**
         * Runs only when the data has a "pictureUrl" key. An empty URL falls back to the themed
         * icon for the item's id, and a missing key leaves the picture unchanged.
         */
        public void loadPicture(){
            if(data != null && data.has("pictureUrl")){
                if(!data.optString("pictureUrl").isEmpty())
                    pictureView.loadImageUrl(data.optString("pictureUrl"),R.drawable.defaultloginimage);
                else
                    pictureView.loadImageResource(Theme.getIconResource(data.optString("id")),R.drawable.defaultloginimage );
            }
        }

        /**
         * Row 0 is the header, with a framed picture and an unread badge. Every other row shows
         * only a small icon. For example, a 17dp icon gets a left margin of (80 - 17) / 2 = 31dp
         * at density 1, because integer division drops the half.
         */
        public void layoutItem(int order, int hDp, int topDp){
            LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, dpToPx(hDp));
            params.setMargins(0, dpToPx(topDp), 0, 0);

            setLayoutParams(params);

            int iconSizeDp;

            UIComponent targetView = iconView;

            if (order == 0) {
                iconSizeDp = 50;
                iconView.hide();
                pictureView.show();
                iconContainer.setVisibility(View.VISIBLE);
                applyFont(titleLabel.getLabel(), Typeface.NORMAL, 18, Color.WHITE);
                // The badge font is set only for row 0, because other rows hide the whole
                // iconContainer, badge included.
                applyFont(badgeLabel.getLabel(), 3, 10, Color.WHITE);
            } else {
                iconSizeDp = 17;
                targetView.show();
                pictureView.hide();
                iconContainer.setVisibility(View.GONE);
                applyFont(titleLabel.getLabel(), Typeface.NORMAL, 16, Color.WHITE);
            }

            final int iconSizePx = dpToPx(iconSizeDp);
            FrameLayout.LayoutParams iconParams = new FrameLayout.LayoutParams(iconSizePx, iconSizePx);
            iconParams.gravity = Gravity.CENTER_VERTICAL;
            iconParams.setMargins((dpToPx(80) - iconSizePx)/2, 0, 0, 0);
            iconView.setLayoutParams(iconParams);

            final int bound = dpToPx(50);
            final int badgeOverhang = dpToPx(10);

            // The container is 10dp larger than the 50dp picture, so the top-right badge can
            // overhang the picture's edge. Its margin is (80 - 60) / 2 = 10dp.
            int containerSize = bound + badgeOverhang;
            FrameLayout.LayoutParams childParams = new FrameLayout.LayoutParams(containerSize , containerSize);
            childParams.gravity = Gravity.CENTER_VERTICAL;
            childParams.setMargins((dpToPx(80) - containerSize)/2, 0, 0, 0);

            iconContainer.setLayoutParams(childParams);

            childParams = new FrameLayout.LayoutParams(bound , bound);
            childParams.gravity = Gravity.CENTER;

            pictureView.setLayoutParams(childParams);

            if (order == 0)
                pictureView.setBorder(bound, dpToPx(2), Theme.palette.accentColor);
            else
                iconView.setBorder(iconSizePx, 0, Theme.palette.accentColor);

            int badgeSize = dpToPx(20);
            childParams = new FrameLayout.LayoutParams(badgeSize, badgeSize);
            childParams.gravity = Gravity.TOP|Gravity.RIGHT;
            childParams.topMargin = dpToPx(6);
            badgeContainer.setLayoutParams(childParams);
        }

        @Override
        public void setSelected(boolean yes){
            // Selection is shown only by the background colour. super is not called, so
            // isSelected() does not reflect it.
            setBackgroundColor(yes ? Theme.palette.accentColor : Color.TRANSPARENT);
        }

        /**
         * If "name" or "id" is missing, the exception is only printed. A recycled item then keeps
         * its previous title and icon.
         */
        public void setData(JSONObject data) {
            this.data = data;

            try {
                titleLabel.setText(data.getString("name"));

                int icon = Theme.getIconResource(data.getString("id"));

                // Reads position, so position must be assigned before setData. The icon is set
                // only for rows after the header and only for a positive resource id.
                if(this.position > 0 && icon > 0)
                    iconView.setImageResource(icon);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        /**
         * Zero or negative hides the badge. INVISIBLE keeps its layout slot.
         */
        public void setNotificationValue(int value){
            if(value > 0){
                badgeContainer.setVisibility(VISIBLE);
                badgeLabel.setText(String.valueOf(value));
            }
            else {
                badgeContainer.setVisibility(INVISIBLE);
                badgeLabel.setText("");
            }
        }
    }

    /**
     * These are static, so the tablet override in init changes the heights for every SideMenu
     * created afterwards.
     */
    public static int itemHeight = 60;
    private static int panelWidthDp = 255;
    public static int firstItemHeight = 90;

    private FrameLayout backdrop;
    private FrameLayout frontContainer;
    private FrameLayout listContainer;
    private FrameLayout overlay;
    private ArrayList<MenuItemView> recycledItems;
    private ArrayList<MenuItemView> items;
    private ScrollView scrollView;

    private Boolean open = false;

    public SideMenu(Context context) {
        super(context);
    }

    /**
     * The click toggles the menu first. The item is then selected only when a listener exists and
     * allows it through canOpen.
     */
    private void onItemClicked(JSONObject data){
        toggleMenu();

        if(null != listener && listener.canOpen())
            selectItem(data, false);
    }

    /**
     * Does nothing when already closed. The overlay is detached only after its fade-out ends, so
     * the fade stays visible.
     */
    public void closeMenu() {
        if(!open)
            return;

        open = false;

        if(listener != null)
            listener.onClose();

        frontContainer.animate().translationX(0);

        if(overlay.getParent() == frontContainer){
            overlay.setClickable(false);
            overlay.animate().alpha(0).setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {

                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    frontContainer.removeView(overlay);
                }

                @Override
                public void onAnimationCancel(Animator animator) {

                }

                @Override
                public void onAnimationRepeat(Animator animator) {

                }
            });
        }
    }

    /**
     * The badge is refreshed before the slide, so the count is current when the list is revealed.
     * onOpen runs before open is set.
     */
    public void openMenu() {
        if(open)
            return;

        updateBadge();

        if(listener != null)
            listener.onOpen();

        open = true;

        int dpX = dpToPx(panelWidthDp);
        frontContainer.animate().translationX(dpX);

        if(overlay.getParent() != frontContainer){
            // Drops the fade-out listener that closeMenu left on the animator.
            overlay.animate().setListener(null);
            overlay.setAlpha(1);
            overlay.setClickable(true);
            frontContainer.addView(overlay);
        }
    }

    /**
     * Items are matched by object identity, not by content or id. Without a listener nothing is
     * highlighted. In silent mode the row is highlighted but onItemSelected is not called.
     */
    public void selectItem(JSONObject data, boolean silent){
        selectedObject = data;

        if(listener == null || !listener.canSelect(data))
            return;

        for (int i=0; i<items.size(); i++){
            MenuItemView item = items.get(i);

            if(item.data == data){
                // trigger action
                if(!silent && this.listener != null)
                    this.listener.onItemSelected(i, data);

                // select
                item.setSelected(true);
            } else {
                item.setSelected(false);
            }
        }
    }

    /**
     * Stops at the first match. A missing "watchlist" falls back to "media" and always notifies,
     * whatever silent says. An item without "id" aborts the whole search through the exception,
     * and id must not be null.
     */
    public void selectItemById(String id, boolean silent){
        Boolean found = false;

        try {
            for (int i=0; i<items.size(); i++) {
                MenuItemView item = items.get(i);

                String menuItemId = item.data.getString("id");

                if(menuItemId.equals(id)){
                    found = true;
                    selectItem(item.data, silent);
                    break;
                }
            }

            if(!found && id.equals("watchlist")){
                selectItemById("media", false);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    public void toggleMenu() {
        if(open)
            closeMenu();
        else
            openMenu();
    }

    /**
     * Only the first row carries a badge. Outside EDS mode the value is 0, which hides it.
     */
    protected void updateBadge(){
        if(items != null && items.size() > 0){
            MenuItemView item = items.get(0);

            if(item != null){
                item.setNotificationValue(BackendProxy.isEdsMode() ? FileMessageDatabase.getInstance().getUnreadCount() : 0);
            }
        }
    }

    /**
     * Matches by id rather than identity, so it still works after setDataArray has replaced the
     * item data objects.
     */
    public void reselectCurrent(){
        if(selectedObject != null){
            selectItemById(selectedObject.optString("id"), true);
        }
    }

    @Override
    protected void init(Context context) {
        super.init(context);

        selectedObject = null;
        open = false;

        recycledItems = new ArrayList<>();
        items = new ArrayList<>();

        // Overwrites the static heights, and the change persists for later instances.
        if (is7inchTablet()){
            SideMenu.itemHeight = 50;
            SideMenu.firstItemHeight = 70;
        }

        // The add order sets the stacking: backdrop, then list, then the front container on top,
        // which covers the list until it slides.
        backdrop = new FrameLayout(context);
        backdrop.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(backdrop);
        backdrop.setBackgroundColor(-15263455);

        scrollView = new ScrollView(context);
        scrollView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(scrollView);

        listContainer = new FrameLayout(context);
        listContainer.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        scrollView.addView(listContainer);

        frontContainer = new FrameLayout(context);
        frontContainer.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(frontContainer);
        frontContainer.setBackgroundColor(Theme.palette.backgroundColor);
        // Clickable so touches on the front panel are consumed instead of reaching the list
        // underneath. Sound is off so those taps stay silent.
        frontContainer.setClickable(true);
        frontContainer.setSoundEffectsEnabled(false);

        overlay = new FrameLayout(context);
        overlay.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        overlay.setBackgroundColor(Color.TRANSPARENT);
        overlay.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleMenu();
            }
        });
    }

    /**
     * Rebuilds the rows, reusing earlier views. Children must all be MenuItemView because of the
     * cast.
     */
    public void setDataArray(JSONArray array){
        int count;
        int increase;

        count = listContainer.getChildCount();
        for (int i=0; i<count; i++){
            // Always index 0, because each removal shifts the rest down.
            MenuItemView item = (MenuItemView) listContainer.getChildAt(0);
            listContainer.removeView(item);
            recycledItems.add(item);
        }

        count = array.length();
        items.clear();
        int y = 0;

        // Rows are stacked with top margins inside a FrameLayout. With heights 90, 60, 60 the tops
        // are 0, 90 and 150dp; on 7-inch tablets they are 0, 70 and 120dp.
        for (int i=0; i<count; i++){
            int rSize = recycledItems.size();
            MenuItemView item = null;

            if(rSize > 0){
                item = recycledItems.get(0);
                recycledItems.remove(item);
            }

            // Only new views get a click listener. Recycled ones keep the one they were given when
            // created.
            if(item == null){
                item = new MenuItemView(getContext());
                item.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        MenuItemView c = (MenuItemView) view;
                        onItemClicked(c.data);
                    }
                });
            }

            listContainer.addView(item);
            // Must come before setData, which reads position.
            item.position = i;
            // Clears any old highlight. Callers reselect afterwards, for example through
            // reselectCurrent.
            item.setSelected(false);

            JSONObject data = JsonUtils.getJSONObject(array, i);
            item.setData(data);

            if(i == 0){
                increase = firstItemHeight;
                item.layoutItem(i, increase, y);
                item.loadPicture();
            }
            else{
                increase = itemHeight;
                item.layoutItem(i, increase, y);
            }

            y += increase;
            items.add(item);
        }
    }

    /**
     * Rebuilds the rows from the current menu and highlights the selected item again.
     */
    public void reload(){
        setDataArray(MenuManager.getInstance().getSideMenu());
        reselectCurrent();
    }

    public void setFrontView(FrameLayout layout){
        frontContainer.removeAllViews();
        frontContainer.addView(layout);
    }

    public void setSelectedItem(JSONObject object){
        selectItem(object, false);
    }

    public void setSelectedItemWithId(String id){
        selectItemById(id, false);
    }

    public interface SideMenuListener {
        boolean canSelect(JSONObject object);
        void onItemSelected(int index, JSONObject object);

        boolean canOpen();
        void onOpen();
        void onClose();
    }

    public SideMenuListener listener;
}
