/*
 * Builds the recordings list directly from recorder entries of type RECORD_TYPE, scheduled or
 * recording/recorded depending on mIsScheduled, then enriches it with program details. For each
 * qualifying recording, prepareDataObject appends an entry to dataArray. That entry is either a
 * program entry, also queued in mProgramsList for a details request, or, when programId is "-1", a
 * copy of the channel's data. When the details arrive, each requested entry gets the matching
 * detail fields merged in, or is dropped if none came back, and the result is published. Each load
 * resets mProgramsList and dataArray, which these steps share.
 */
package ae.quavivik.elifeon.backend.services.mymedia;

import ae.quavivik.elifeon.backend.managers.RecorderManager;
import ae.quavivik.elifeon.backend.services.AbstractService;

import app.backend.BackendProxy;
import app.callbacks.JsonArrayCallback;

import config.Theme;

import util.JsonUtils;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyMediaRecordedServiceNew extends AbstractService {
    public static final int RECORD_TYPE = 2;
    
    /**
     * True selects scheduled items; false selects items that are recording or recorded.
     */
    protected boolean mIsScheduled;
    protected HashMap<String, JSONObject> mRequestedRecords;

    /**
     * Objects with id set to a program id and type PROGRAM, in the order the recordings were
     * processed.
     */
    protected JSONArray mProgramsList; // for program ids
    
    /**
     * check if id is in the program request list
     * @param channelId id to search for
     * @return true on success, false otherwise
     */
    protected boolean isInRequestList(String channelId) {
    	// A null or empty list gives false. The linear scan makes the merge below cost the number
    	// of entries times the number of requests.
    	if (mProgramsList == null || mProgramsList.length() == 0) {
    		return false;
    	}
    	
    	int l = mProgramsList.length();
    	JSONObject object = null;
    	for (int i = 0; i < l; i++) {
    		object = mProgramsList.optJSONObject(i);
    		//if id is in list
    		if (channelId.equals(object.optString("id"))) {
    			return true;
    		}
    	}
    	return false;
    }
    
    @Override
    public void loadContent() {
    	// Reset before the query so that isInRequestList and the details request see only this
    	// load's programs.
    	mProgramsList = new JSONArray();
    	
        // dataArray is cleared on every load so new entries are not appended to earlier ones.
        dataArray = new JSONArray();
        if (delegate != null) {
            delegate.onCancel();
        }

        final RecorderManager recorderManager =  BackendProxy.getInstance().recorderManager;
        final MyMediaRecordedServiceNew self = this;
        urlLoader = recorderManager.queryRecordings(new JsonArrayCallback() {
            @Override
            public void onResult(JSONArray jsonArray) {

                urlLoader = null;

                //response is empty; a null response is reported the same way
                if (jsonArray == null || jsonArray.length() == 0) {
                    if (delegate != null) {
                        delegate.onPrimaryAction();
                    }

                    if (mNoDataDelegate != null) {
                        mNoDataDelegate.serviceHasNoData(self);
                    }

                    return;
                }

                JSONObject object = null;
                int l = jsonArray.length();
                JSONArray array = new JSONArray();

                Date now = new Date();

                mRequestedRecords = new HashMap<String, JSONObject>();
                for (int i = 0; i < l; ++i) {
                    object = jsonArray.optJSONObject(i);
                    String id = object.optString("programId");
                    // All items are judged against the same now.
                    RecorderManager.RecorderStatus status = recorderManager.updateStatus(id, object.optString("beginTime"), object.optString("endTime"), now);
                    if (mIsScheduled) {
                        // The message is set again for each item, so it changes only when the
                        // response has items.
                        mNoDataMessage = Theme.getString("no_scheduled");
                        if (status != RecorderManager.RecorderStatus.SCHEDULED) {
                            continue;
                        }
                        if (!object.has("type") || object.optInt("type") != RECORD_TYPE) {
                            continue;
                        }

                    } else {
                        mNoDataMessage = Theme.getString("no_recorded");
                        boolean isRecorded = status == RecorderManager.RecorderStatus.RECORDING || status == RecorderManager.RecorderStatus.RECORDED;
                        if (!isRecorded) {
                            continue;
                        }
                        if (!object.has("type") || object.optInt("type") != RECORD_TYPE) {
                            continue;
                        }

                    }
                    // The return value is not used; the entry is added to dataArray inside
                    // prepareDataObject.
                    prepareDataObject(object);
                }
                // request details for the collected programs and merge them into dataArray
                urlLoader = BackendProxy.getInstance().contentService.loadDetails(mProgramsList, new JsonArrayCallback() {
                    @Override
                    public void onResult(JSONArray jsonArray) {
                    	
                    	// With no details, the entries from prepareDataObject are published as
                    	// they are, including program entries that carry only id and
                    	// recorderContent.
                    	if (jsonArray == null || jsonArray.length() <= 0) {
                    		// nothing to merge
                    	} else {
                    		final int responseL = jsonArray.length();
                        	JSONObject tmpData = null;
                        	if (dataArray != null && dataArray.length() > 0) {
                        		int dataL = dataArray.length();
                        		JSONArray elements = new JSONArray();
                        		for (int dataCounter = 0; dataCounter < dataL; dataCounter++) {	                        		
                        			tmpData = dataArray.optJSONObject(dataCounter);
                        			String programId = tmpData.optString("id");
                        			// Example: dataArray [p1, p2, channel c], with p1 and p2
                        			// requested and details returned only for p1, gives [p1 with
                        			// its detail fields, c]; p2 is dropped.
                        			if (isInRequestList(programId)) {
                            			JSONObject tmp;
                            			String tmpId;
                            			boolean flag = false;
                            			for (int itemCounter = 0; itemCounter < responseL; itemCounter++) {
                                        	
                                        	tmp =  jsonArray.optJSONObject(itemCounter);
                                        	tmpId = tmp.optString("id");
                                        	
                                        	if (programId.equals(tmpId)) {
                                        		// Every key of each detail with the same id is
                                        		// copied onto the entry, overwriting keys of the
                                        		// same name, so a later duplicate detail wins.
                                        		Iterator keys = tmp.keys();
                                        		String key = "";
                                        		while (keys.hasNext()) {
                                        			key = (String)keys.next();
                                        			JsonUtils.putValue(tmpData, key, tmp.opt(key));
                                        		}
                                        		flag = true;
                                        	}
                            			}
                            			// requested programs without details are dropped
                            			if (flag == false) {
                            				continue;
                            			}
                        			}
                        			// Entries whose id was never requested, such as channel
                        			// copies, are kept unchanged.
                        			JsonUtils.append(elements, tmpData);
                            	}
                        		dataArray = elements;
                        	} 
                    	}
                    	
                        if (dataArray == null || dataArray.length() == 0) {
                            if (mNoDataDelegate != null) {
                                mNoDataDelegate.serviceHasNoData(self);
                            }
                        }

                        if (delegate != null) {
                            delegate.onPrimaryAction();
                        }

                    }
                });
            }
        });
    }


    /**
     * Prepare data to get properties by id
     * @param content recording entry
     */
    protected JSONObject prepareDataObject(JSONObject content) {
            	
    	// Always returns null. Its effect is the append to dataArray and, for programs, to
    	// mProgramsList; both are created here if still null.
    	String programId = content.optString("programId");
    	String channelId = content.optString("channelId");
    	
		if (programId != null && channelId != null) {
			if (mProgramsList == null) {
				mProgramsList = new JSONArray();
			}
			if (dataArray == null) {
				dataArray = new JSONArray();
			}
			BackendProxy backendProxy = BackendProxy.getInstance();
			JSONObject channel = null;
			// A programId of "-1" takes the channel branch; any other value becomes a program
			// entry.
			if (!programId.equals("-1")) {
				channel = new JSONObject();
				JsonUtils.putString(channel, "id", programId);
				//add recording to the entry
				JsonUtils.putObject(channel, "recorderContent", content);
				
				JSONObject program = new JSONObject();
				JsonUtils.putString(program, "id", programId);
				JsonUtils.putString(program, "type", "PROGRAM");
				JsonUtils.append(mProgramsList, program);
			} else {
				// When the channel service has no such channel, the recording is skipped entirely.
				// Otherwise every key except currentProgram is copied as it is.
				JSONObject channelInfo = backendProxy.channelService.getChannel(channelId);
				channel = new JSONObject();
				if (channelInfo == null) {
					return null;
				}
				Iterator keys = channelInfo.keys();
				String key = "";
				while (keys.hasNext()) {
					key = (String)keys.next();
					if (key.equals("currentProgram")) {
						continue;
					}
					JsonUtils.putValue(channel, key, channelInfo.opt(key));
				}
				//add recording to the entry
				JsonUtils.putObject(channel, "recorderContent", content);

				JsonUtils.append(dataArray, channel);
				return null;
			}
			
			// Program entries are appended here in recording order and match the entries added to
			// mProgramsList one to one.
			JsonUtils.append(dataArray, channel);
		}
		return null;
	}

}
