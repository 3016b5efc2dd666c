/*
 * Lists profiles as vertical cards, one card per entry in profiles, with no extra add row. Each
 * card is a LogoutItemView, an inner subclass of ProfileItemView. Every bind fills in the profile
 * data, hides the logout button and marks the profile matching accountInfo's id. LogoutItemView
 * lets the parent init run first, then strips its children and re-adds the avatar, label and a
 * logout button stacked in a column. It also turns off the divider.
 */
package app.ui.rows;

import ae.quavivik.elifeon.components.ETButton;

import app.backend.BackendProxy;

import config.Theme;

import android.content.Context;
import android.graphics.Canvas;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProfileListAdapter extends RecyclerView.Adapter<ProfileListAdapter.ProfileViewHolder> {

    public JSONArray profiles;

    /**
     * Returns null when the index is out of range or the entry is not a JSON object.
     */
    public JSONObject getProfileAt(int position) {

        try {
            return profiles.getJSONObject(position);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }
    /**
     * Returns null past the end of the array or when the entry has no string "id".
     */
    public String getProfileIdAt(int position) {
        if (position < profiles.length()) {
            JSONObject profile = getProfileAt(position);
            try {
                return profile.getString("id");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            return null;
        }
        return null;
    }

    public boolean isSelectedAt(int position) {
        if (BackendProxy.getInstance().accountInfo == null) {
            return false;
        }
        JSONObject profileData = getProfileAt(position);
        // optString yields "" for a missing id instead of throwing an exception.
        String id = profileData.optString("id");
        if (id.equals(BackendProxy.getInstance().accountInfo.getId())) {
            return true;
        }
        return false;
    }

    public class ProfileViewHolder extends RecyclerView.ViewHolder {
        LogoutItemView item;
        public ProfileViewHolder(View itemView) {
            super(itemView);
            // The cast relies on onCreateViewHolder always creating a LogoutItemView.
            this.item = (LogoutItemView)itemView;
        }
    }

    @Override
    public void onBindViewHolder(ProfileViewHolder holder, int position) {
        try {
            JSONObject profile = profiles.getJSONObject(position);
            holder.item.setData(profile);
            // INVISIBLE, unlike GONE, keeps the button's space, so every card keeps the same
            // height.
            holder.item.hideLogoutButton();
            holder.item.setCheck(isSelectedAt(position));
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    @Override
    public int getItemCount() {
        // Has no trailing add row, and profiles must be set before the list lays out.
        return profiles.length();
    }

    @Override
    public ProfileViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        LogoutItemView itemView = new LogoutItemView(viewGroup.getContext());

        return new ProfileViewHolder(itemView);
    }

    protected class LogoutItemView extends ProfileItemView {
        protected ETButton logoutButton;
        /**
         * Used as the avatar size in dp; the card is 130dp wide and 165dp tall.
         */
        private final int itemSize = 65;

        public LogoutItemView(@NonNull Context context) {
            super(context);
        }

        /**
         * Left empty so the cards are drawn without the parent's divider.
         */
        @Override
        protected void drawDivider(Canvas canvas) {
        }

        public void hideLogoutButton() {
            logoutButton.setVisibility(INVISIBLE);
        }

        @Override
        protected void init(Context context) {
            super.init(context);
            // Detaches the avatar and label added by super.init; re-adding views that still have a
            // parent would throw an exception.
            removeAllViews();
            logoutButton = new ETButton(context);
            // 2 × 65 = 130dp wide and 65 + 100 = 165dp tall.
            setLayoutParams(new FrameLayout.LayoutParams(dpToPx(2*itemSize), dpToPx(itemSize+100)));
            int size = dpToPx(itemSize);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(size, size);
            params.gravity = Gravity.CENTER_HORIZONTAL;
            avatar.setLayoutParams(params);

            params = new FrameLayout.LayoutParams(size, size);
            params.setMargins(dpToPx(1),dpToPx(1), dpToPx(1), dpToPx(1));
            params.gravity = Gravity.CENTER_HORIZONTAL;

            // Gives 10dp plus the avatar height, which places the label just below the avatar.
            int labelMargin = dpToPx(10)+size;
            params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.CENTER_HORIZONTAL;
            params.setMargins(0,labelMargin,0,0);
            label.setLayoutParams(params);

            // A 100 × 45dp button anchored at the bottom center, below the label.
            int buttonWidth = dpToPx(100);
            int buttonHeight = dpToPx(45);
            params = new FrameLayout.LayoutParams(buttonWidth, buttonHeight);
            params.setMargins(0, 0, 0, 1);
            params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
            logoutButton.setLayoutParams(params);
            logoutButton.setText(localize("logout"));

            addView(avatar);
            addView(label);
            addView(logoutButton);
        }

        @Override
        public void setCheck(boolean checked) {
            if (checked) {
                // Uses the same accent-color border as the parent, sized for the 65dp avatar.
                avatar.setBorderStyle(dpToPx(65), Theme.current.accentColor, Theme.current.accentColor, dpToPx(2));
            } else {
                avatar.setBorder(dpToPx(65), 0, 0);
            }
        }

        @Override
        public void setData(JSONObject data) {
            // Only delegates to the parent, so cards fill in their data the same way as rows.
            super.setData(data);
        }
    }
}
