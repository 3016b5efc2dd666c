/*
 * Feeds a RecyclerView from the public profiles array, drawing each entry in a ProfileItemView.
 * The entry whose id equals BackendProxy's accountInfo id is marked as selected. Positions past
 * the end of the array become an add-profile row, and getItemCount decides whether that row
 * exists. In EDS mode it appears only when the current account is the main profile; otherwise it
 * appears whenever profiles is set.
 */
package app.ui.rows;

import app.backend.BackendProxy;

import menu.ProfileModel;

import config.Theme;

import util.JsonUtils;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.huawei.phone.elife.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddProfileAdapter extends RecyclerView.Adapter<AddProfileAdapter.AddProfileViewHolder> {

    public JSONArray profiles;

    /**
     * Returns null when profiles is unset or the index holds no JSON object.
     */
    public JSONObject getProfileAt(int position) {

        if (profiles != null) {
            try {
                return profiles.getJSONObject(position);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Returns null for the trailing add-profile position and for entries that lack a string "id".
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
        // With no signed-in account, no row is marked as selected.
        if (BackendProxy.getInstance().accountInfo == null) {
            return false;
        }
        String id = getProfileIdAt(position);
        if (id.equals(BackendProxy.getInstance().accountInfo.getId())) {
            return true;
        }
        return false;
    }


    public class AddProfileViewHolder extends RecyclerView.ViewHolder {
        ProfileItemView item;
        public AddProfileViewHolder(View itemView) {
            super(itemView);
            // The cast relies on onCreateViewHolder always creating a ProfileItemView.
            this.item = (ProfileItemView)itemView;
        }
    }

    @Override
    public void onBindViewHolder(AddProfileViewHolder holder, int position) {
        if (position < profiles.length()) {
            try {
                JSONObject profile = profiles.getJSONObject(position);
                holder.item.setCheck(isSelectedAt(position));
                holder.item.setData(profile);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            // Trailing row past the profiles: the add-profile button
            JSONObject dataObject = new JSONObject();
            // ProfileItemView.setData skips its name, logo and alpha handling when this flag is
            // set, so the lines below must fill those in themselves.
            JsonUtils.put(dataObject, "isCreateProfileButton", Boolean.TRUE);
            holder.item.setData(dataObject);
            // Resets the opacity because a recycled view may still be dimmed to 0.5 by kids mode.
            holder.item.setAlpha(1.0f);
            holder.item.avatar.setImageResource(R.drawable.profileadd);
            holder.item.label.setText(Theme.getString("add_profile"));
        }
    }

    @Override
    public int getItemCount() {
        // Example with 3 profiles: EDS mode with the main profile gives 4 rows, EDS mode with
        // another profile gives 3, and non-EDS mode gives 4.
        if (BackendProxy.isEdsMode()) {
            if (profiles == null) {
                return 0;
            }
            ProfileModel profile = BackendProxy.getInstance().accountInfo;
            if (profile != null && profile.isMainProfile()) {
                return profiles.length()+1;
            }
            return profiles.length();
        }
        return profiles == null ? 0 : profiles.length()+1;
    }

    @Override
    public AddProfileViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // There is a single view type, so the add-profile row reuses the same view class.
        ProfileItemView itemView = new ProfileItemView(viewGroup.getContext());
        return new AddProfileViewHolder(itemView);
    }
}
