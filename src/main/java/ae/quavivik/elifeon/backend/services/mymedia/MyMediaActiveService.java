/*
 * Builds the "active" list in the inherited dataArray from the product manager's current active
 * content, followed by every subscription package whose issubscribed value is 1. loadContent
 * publishes the list it has at once. When the product manager reports that it needs a reload,
 * loadContent starts one and publishes again when it ends. hasData runs the same merge, so calling
 * it also replaces dataArray. The list goes to delegate, and an empty list goes to
 * mNoDataDelegate.
 */
package ae.quavivik.elifeon.backend.services.mymedia;

import ae.quavivik.elifeon.backend.services.AbstractService;

import app.backend.BackendProxy;
import app.callbacks.LoadResultCallback;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyMediaActiveService extends AbstractService {
	
	/**
	 * Active items come first and packages after them, each in source order; e.g. two active items
	 * plus packages flagged 1, 0, 1 give a list of four.
	 */
	private void notifyContentChange() {

		BackendProxy backendProxy = BackendProxy.getInstance();
		dataArray = backendProxy.productManager.getActiveContent();
		final JSONArray packages = backendProxy.subscriptionManager.packages;
		if (packages != null) {
			JSONArray array = new JSONArray();
			// With packages present but no active content, the active part counts as empty.
			if (dataArray == null) {
				dataArray = new JSONArray();
			}
			for (int i = 0; i < dataArray.length(); ++i) {
				JSONObject object = dataArray.optJSONObject(i);
				array.put(object);
			}

			JSONObject object = null;
			int l = packages.length();
			for (int i = 0; i < l; ++i) {
				object = packages.optJSONObject(i);
				if (object.has("issubscribed") && object.optInt("issubscribed") == 1) {
					array.put(object);
				}

			}
			dataArray = array;
		}
		
		
		// For an empty list with a no-data delegate set, only that delegate is told. Without one,
		// the primary delegate still gets onPrimaryAction on the empty list.
		if (dataArray == null || dataArray.length() == 0) {
			
			if (mNoDataDelegate != null) {
				mNoDataDelegate.serviceHasNoData(this);
				return;
			}
			
		} 

		if (delegate != null) {
			delegate.onPrimaryAction();
		}

	}
	
	@Override
	public boolean shouldUpdate() {
		return true;
	}
	
	/**
	 * Also overwrites dataArray. It uses the same merge as notifyContentChange, where missing active
	 * content counts as empty.
	 */
	@Override
	public boolean hasData(){
		BackendProxy backendProxy = BackendProxy.getInstance();
        dataArray = backendProxy.productManager.getActiveContent();

        JSONArray packages = backendProxy.subscriptionManager.packages;

        JSONObject object;
        // With no packages, or an empty package array, the active content is judged as it is
        // without a merge, so a null active list reports false.
        if (packages == null || packages.length() <= 0) {
            return (dataArray == null || dataArray.length() == 0) ? false : true;
        }

        JSONArray array = new JSONArray();
        if (dataArray == null) {
            dataArray = new JSONArray();
        }

        for (int i = 0; i < dataArray.length(); ++i) {
            object = dataArray.optJSONObject(i);
            array.put(object);
        }

        object = null;
        int l = packages.length();
        for (int i = 0; i < l; ++i) {
            object = packages.optJSONObject(i);
            if (object.has("issubscribed") && object.optInt("issubscribed") == 1) {
                array.put(object);
            }

        }
        dataArray = array;

        return (dataArray == null || dataArray.length() == 0) ? false : true;
	}	
	
	@Override
	public void loadContent(){
		
		notifyContentChange();
		
		
		// onCancel reaches the delegate before the reload starts. The reload callback ignores its
		// result code and rebuilds from whatever the product manager holds afterwards.
		if (BackendProxy.getInstance().productManager.needsReload) {
			if (delegate != null) {
				delegate.onCancel();
			}

			BackendProxy.getInstance().productManager.reload(new LoadResultCallback() {
				@Override
				public void onLoadResult(int result) {
					notifyContentChange();
				}
			});
		}
		
	}
}
