/*
 * Vertical row of content cells that binds JSON items to them and answers taps by checking
 * authorization before opening details. populateCells builds two cells on its first call and
 * rebinds them on every call; bindRow and setPackageDataArray are thin entry points to it. A tap
 * on a subscription-page cell in EDS mode goes through fetchContentDetails, ContentResultHandler
 * and AuthorizationResultHandler. Any other tap runs checkAuthorizationOnUi with an inline
 * callback that maps each authorization type the same way. init must have run, creating the cells
 * list and container, before populateCells is called.
 */
package ae.quavivik.elifeon.views.common;

import ae.quavivik.elifeon.App;
import ae.quavivik.elifeon.backend.managers.AuthorizationManager;
import ae.quavivik.elifeon.components.UIComponent;
import ae.quavivik.elifeon.components.universe.ContentCell;
import ae.quavivik.elifeon.model.ContentModel;

import app.backend.BackendProxy;
import app.callbacks.AuthorizationCallback;
import app.reminder.EventBus;

import util.JsonUtils;

import android.content.Context;
import android.content.res.Configuration;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ContentRowView extends UIComponent {

	protected LinearLayout container;
	private FrameLayout.LayoutParams containerParams;

	protected ArrayList<ContentCell> cells;
	protected ContentCell cell;

  public boolean renderDetails;

	protected int screenSize;
	private boolean isSubscriptionView = false;

	public ContentRowView(@NonNull Context context) {
		super(context);
	}

  /**
   * Package-private so AuthorizationResultHandler can call it; an "isSimilar" key or renderDetails
   * sends RENDER_CONTENT_DETAILS, and anything else sends CONTENT_DETAILS.
   */
  final void openContentDetails(JSONObject content) {
    ContentModel contentModel = new ContentModel();
    contentModel.content = content;
    String eventId = (content.has("isSimilar") || renderDetails) ? "RENDER_CONTENT_DETAILS" : "CONTENT_DETAILS";
    EventBus.publishWithData(eventId, content);
  }

  protected void fetchContentDetails(JSONObject jsonObject) {
    ContentModel model = new ContentModel(); model.content = jsonObject;
    String id = model.getContentIdString();
    String refId = model.getContentTypeName();
    int type = BackendProxy.getInstance().authorizationManager.getBusinessType(model);
    // Sends the item's id, its content type name as the reference, its business type and a fixed
    // 1. The reply goes to a ContentResultHandler bound to this row, the raw JSON and the model.
    BackendProxy.getInstance().authorizationManager.requestAuthorization(id, refId, type, 1, new ContentResultHandler(this, jsonObject, model));
  }

	public void populateCells(JSONArray array, boolean package_) {
		int count = array.length();
		// Cells are created only once and later calls just rebind, so a row never holds more than
		// two cells.
		if (cells.size() == 0) {
			for (int i = 0; i < 2; i++) {
				cell = new ContentCell(getContext()); container.addView(cell); cells.add(cell);

        cell.setOnClickListener(new OnClickListener() {
          @Override
          public void onClick(View v) {
            final ContentCell contentCell = (ContentCell) v;
            final JSONObject content = contentCell.getData();
            // Only EDS mode combined with a subscription-page cell asks the server first; the flag
            // reaches cells through setIsSubscriptionPage in the package branch below.
            if (BackendProxy.isEdsMode() && contentCell.isSubscriptionPage()) {
              fetchContentDetails(content);
              return;
            }

            App.instance.checkAuthorizationOnUi(content, new AuthorizationCallback() {
              @Override public void onAuthorization(AuthorizationManager.AuthorizationType type, JSONObject jsonObject) {
                switch (type) {
                  case IGNORE:
                  case AUTHORIZED:
                    openContentDetails(content); break;
                  case WATCH_AND_BUY_SUPPORT:
                    EventBus.publishWithData("CONTENT_DETAILS", content); break;
                  case DEVICE_RESTRICTION:
                    App.instance.showPopup(localize("content_device_restriction"), false); break;
                  case SUBSCRIBE_ONLINE:
                    EventBus.publishWithData("OPEN_SUBSCRIBE_VIEW", jsonObject); break;
                  case GEO_RESTRICTION:
                  {
                    String key = "content_geo_restricton";
                    if (content != null && content.has("type") && (content.has("channelid") ||
                            content.optString("type").equalsIgnoreCase("VIDEO_CHANNEL") ||
                            content.optString("type").equalsIgnoreCase("CHANNEL")))
                      key = "channel_geo_restriction";
                    App.instance.showPopup(localize(key), false);
                  } break;
                  case ISP_RESTRICTION:
                  {

                    String key = "content_geo_restricton_ISP";
                    if (content != null && content.has("type") && (content.has("channelid") ||
                            content.optString("type").equalsIgnoreCase("VIDEO_CHANNEL") ||
                            content.optString("type").equalsIgnoreCase("CHANNEL")))
                      key = "channel_isp_restriction";
                    App.instance.showPopup(localize(key), false);
                  } break;
                }
              }
            });
          }
        });
			}
		}

		// Items past the cell count are dropped, and spare cells turn INVISIBLE, which keeps their
		// space. A one-item array shows cell 0 and hides cell 1; a three-item array shows only the
		// first two items.
		for (int i = 0; i < cells.size(); i++) {
			cell = cells.get(i);
			if (i < count) {

        // Package rows use a 123dp preview and the row's subscription flag; other rows just set
        // the data.
        if (package_) {
          cell.setIsSubscriptionPage(isSubscriptionView);
          cell.bindPreview(JsonUtils.getObject(array, i), dpToPx(123));
        } else
				  cell.setData(JsonUtils.getObject(array, i));

				cell.setVisibility(View.VISIBLE);
			} else
				cell.setVisibility(View.INVISIBLE);
		}
	}

	@Override protected void init(Context context) {
		super.init(context);

		cells = new ArrayList<>();

		container = new LinearLayout(context); container.setOrientation(LinearLayout.VERTICAL);
		// The row and its container share one WRAP_CONTENT params object.
		setLayoutParams(containerParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));

		container.setLayoutParams(containerParams); addView(container);
		// Takes the height in portrait and the width otherwise, and is refreshed on each
		// configuration change so it follows rotation.
		screenSize = isPortrait() ? getScreenHeight() : getScreenWidth();
	}

	@Override protected void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		screenSize = isPortrait() ? getScreenHeight() : getScreenWidth();
	}

	public void setCell(ContentCell template) {
		cell = template;
	}

	public void setIsSubscriptionView(boolean b) {
		isSubscriptionView = b;
	}

	public void setPackageDataArray(JSONArray jsonArray) {
		populateCells(jsonArray, true);
	}

	public void bindRow(JSONArray array, boolean package_) {
		populateCells(array, package_);
	}
}
