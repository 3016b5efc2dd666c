/*
 * Lists downloaded content from the download manager and publishes it through the inherited
 * delegates. loadContent uses the stored download records directly, after kidsFiltering.
 * loadContentWithDetails instead sends the records to the content service for details and keeps
 * only items reported as subscribed, tagging each with isOfflineContent and openInNormalMode set
 * to 1. Both paths send onCancel first, then always send onPrimaryAction, and also give a no-data
 * notice when the resulting dataArray is empty.
 */
package ae.quavivik.elifeon.backend.services.mymedia;

import ae.quavivik.elifeon.backend.services.AbstractService;
import ae.quavivik.elifeon.middleware.playerServices.DownloadManager;
import ae.quavivik.elifeon.model.ContentModel;

import app.backend.BackendProxy;
import app.callbacks.JsonArrayCallback;

import util.JsonUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyMediaDownloadsService extends AbstractService {
	
	@Override
	public boolean hasData(){
		return DownloadManager.getInstance().hasOfflineContent();
	}	
	
	@Override
	public void loadContent(){
		DownloadManager downloadManager = DownloadManager.getInstance();
		JSONArray loadedArray =  downloadManager.listDownloads(false);
		if (delegate != null) {
			delegate.onCancel();
		}
		// Null entries in the download list are skipped, so dataArray can hold fewer items than
		// listDownloads returned.
		if (loadedArray != null && loadedArray.length() > 0) {
			dataArray = new JSONArray();

			if (loadedArray.length() > 0) {

				int length =  loadedArray.length();
				final ContentModel content = new ContentModel();
				JSONObject object = null;
				for (int i = 0; i < length; ++i) {
					object = loadedArray.optJSONObject(i);
					if (object != null) {
						dataArray.put(object);
					}
				}
			}
			
			kidsFiltering();
			
			// onPrimaryAction comes before the empty check, so the delegate is notified even when
			// filtering leaves nothing, and the no-data delegate is then told as well.
			if (delegate != null) {
				delegate.onPrimaryAction();
			}
			
			if (dataArray.length() == 0){
				if (mNoDataDelegate != null) {
					mNoDataDelegate.serviceHasNoData(this);
				}
			}

		} else {
			dataArray = new JSONArray();

			if (delegate != null) {
				delegate.onPrimaryAction();
			}
			
			if (mNoDataDelegate != null) {
				mNoDataDelegate.serviceHasNoData(this);
			}
		}
	}

	public void loadContentWithDetails() {
		final BackendProxy backendProxy = BackendProxy.getInstance();
		DownloadManager downloadManager = DownloadManager.getInstance();
		JSONArray loadedArray =  downloadManager.listDownloads(false);
		if (delegate != null) {
			delegate.onCancel();
		}

		if (loadedArray != null && loadedArray.length() > 0) {
			// urlLoader holds the pending request and is cleared when the result arrives. The
			// callback rebuilds dataArray from scratch, so a null or empty details response ends
			// as an empty list with a no-data notice.
			urlLoader = backendProxy.contentService.loadDetails(loadedArray, new JsonArrayCallback() {
				@Override
				public void onResult(JSONArray loadedArray) {
					urlLoader = null;

					dataArray = new JSONArray();

					if (loadedArray != null && loadedArray.length() > 0) {

						int length = loadedArray.length();
						// One ContentModel serves every item: its content is pointed at the
						// current object before isSubscribed is asked.
						final ContentModel content = new ContentModel();
						JSONObject object = null;
						for (int i = 0; i < length; ++i) {
							object = loadedArray.optJSONObject(i);
							if (object != null) {
								// configure updated details
								content.content = object;
								if (content.isSubscribed()) {
									// The flags are written into the detail objects themselves,
									// which are then placed in dataArray.
									JsonUtils.putInt(object, "isOfflineContent", 1);
									JsonUtils.putInt(object, "openInNormalMode", 1);
									dataArray.put(object);
								}
							}
						}
					}

					if (delegate != null) {
						delegate.onPrimaryAction();
					}

					if (dataArray.length() == 0){
						if (mNoDataDelegate != null) {
							mNoDataDelegate.serviceHasNoData(MyMediaDownloadsService.this);
						}
					}
				}
			});
		} else {
			dataArray = new JSONArray();

			if (delegate != null) {
				delegate.onPrimaryAction();
			}

			if (mNoDataDelegate != null) {
				mNoDataDelegate.serviceHasNoData(this);
			}
		}
	}
}
