/*
 * Builds JSON commands for a remote player, each an object with an "action" string and a
 * "parameters" object made by buildCommand. One shared instance holds two public fields that
 * callers set beforehand: postCommand, which buildLoginWithPostCommand nests in the login
 * parameters, and content, which buildOpenChannel and buildOpenVod wrap in a ContentModel to pick
 * their parameters. The open builders return null while content is null. Credentials, profile and
 * player mode are read from PrefsHelper and BackendProxy each time a command is built.
 */
package remote.command;

import ae.quavivik.elifeon.model.ContentModel;

import app.util.PrefsHelper;

import org.json.JSONObject;

import menu.ProfileModel;

import app.backend.BackendProxy;

import util.JsonUtils;

public class RemoteCommands{

	/**
	 * Created eagerly, so getInstance never returns null; its synchronized block locks on this
	 * same object.
	 */
	private static RemoteCommands instance = new RemoteCommands();
	public JSONObject postCommand;
	public JSONObject content;

	public static RemoteCommands getInstance() {
		synchronized (instance) {
			return RemoteCommands.instance;
		}
	}

	
	/**
	 * Username and password go in only when both are stored, and profile and pincode only when
	 * accountInfo is set, so parameters may end up empty.
	 */
	protected JSONObject buildLoginCommand() {
		JSONObject parameters = new JSONObject();
		if (PrefsHelper.getSecureStringLegacy("username") != null && PrefsHelper.getSecureStringLegacy("password") != null) {
			JsonUtils.putString(parameters,"username", PrefsHelper.getSecureStringLegacy("username"));
			JsonUtils.putString(parameters,"password", PrefsHelper.getSecureStringLegacy("password"));
		}
		if (BackendProxy.getInstance().accountInfo != null) {
			JsonUtils.putString(parameters,"profile", BackendProxy.getInstance().accountInfo.getName());
			JsonUtils.putString(parameters,"pincode", BackendProxy.getInstance().accountInfo.getPassword());
		}
		return buildCommand("Login", parameters);
	}
	
	/**
	 * A null action yields null, and null parameters become an empty object, so
	 * buildCommand("VolUp", null) gives {"action":"VolUp","parameters":{}}.
	 */
	protected JSONObject buildCommand(final String action, JSONObject jParam) {
		if (action == null) return null;
		final JSONObject jRet = new JSONObject();
		JsonUtils.putString(jRet,"action", action);
		JsonUtils.putJson(jRet,"parameters", (jParam != null ? jParam : new JSONObject()));
		return jRet;
	}
	
	public JSONObject buildSetProgress(float milisec) {
		final JSONObject jParam = new JSONObject();
		JsonUtils.putValue(jParam,"value", milisec);
		return buildCommand("SetProgress", jParam);
	}
	
	public JSONObject buildSetSpeed(int speed) {
		final JSONObject jParam = new JSONObject();
		JsonUtils.putInt(jParam,"value", speed);
		return buildCommand("SetSpeed", jParam);
	}
	
	/**
	 * The login command cannot be null here because its action is fixed, and postCommand goes
	 * inside its parameters, not at top level.
	 */
	public JSONObject buildLoginWithPostCommand(){
		JSONObject loginCommand = buildLoginCommand();
		if(this.postCommand != null)
			JsonUtils.putJson(loginCommand.optJSONObject("parameters"), "postCommand", this.postCommand);
		return loginCommand;
	}
	
	
	public JSONObject buildGetLoginStatus(){
		return buildCommand("GetLoginStatus",null);
	}
	
	/**
	 * The payload sits at top level beside action and parameters, not inside parameters.
	 */
	public JSONObject buildGetLoginStatusWithPayload(JSONObject payload){
		final JSONObject getLoginStatusCommand = buildCommand("GetLoginStatus",null);
		if(payload != null)
			JsonUtils.putJson(getLoginStatusCommand, "payload", payload);
		return getLoginStatusCommand;
	}
	
	/**
	 * Only channel or live content yields a command. A playerMode of -1 leaves
	 * isSenderInPlayerMode out, 1 sends true and any other value sends false.
	 */
	public JSONObject buildOpenChannel(){
		if(this.content != null){
			JSONObject parameters = null;
			final ContentModel contentModel = new ContentModel();
			contentModel.content = this.content;
			int playerMode = BackendProxy.getInstance().playerMode;
			if (contentModel.isChannel() || contentModel.isLive()) {
				parameters = new JSONObject();
				if(playerMode!=-1) 
					JsonUtils.putValue(parameters,"isSenderInPlayerMode", playerMode==1);
				String channelID = contentModel.getChannelId();
				JsonUtils.putString(parameters,"channelId", channelID);
				ProfileModel profile = BackendProxy.getInstance().accountInfo;
				if(profile!=null){
					boolean isPinClear = profile.isPinCleared(channelID);
				}
				return buildCommand("OpenChannel", parameters);
			}
		}
		return null;
	}
	
	public JSONObject buildOpenVod(final int timeID){
		if(this.content != null){
			JSONObject parameters = new JSONObject();
			final ContentModel contentModelTemp = new ContentModel();
			contentModelTemp.content = this.content;
			ProfileModel profile = BackendProxy.getInstance().accountInfo;
			// a series resolves to its episode when one is present
			if(contentModelTemp.isSeries() && contentModelTemp.getEpisode()!=null) {
				contentModelTemp.content = contentModelTemp.getEpisode();
			}
			int playerMode = BackendProxy.getInstance().playerMode;
			if(playerMode!=-1)
				JsonUtils.putValue(parameters,"isSenderInPlayerMode", playerMode==1);
			int startTime = timeID;
			// Catch-up content sends timeID unchanged with its channel and start and end dates.
			if ((contentModelTemp.isCatchup() && !contentModelTemp.isRecording())) {
				String channelID = contentModelTemp.getChannelId();
				if(profile!=null){
					boolean isPinClear = profile.isPinCleared(channelID);
				}
				JsonUtils.putString(parameters,"vodId", contentModelTemp.getContentId());
				JsonUtils.putInt(parameters,"startTime", timeID);
				JsonUtils.putString(parameters,"channelID", channelID);
				JsonUtils.putString(parameters,"startDate", contentModelTemp.getStartTime());
				JsonUtils.putString(parameters,"endDate", contentModelTemp.getEndTime());
				JsonUtils.putString(parameters,"type", "2");
				}
			else if ((contentModelTemp.isLive() && !contentModelTemp.isRecording()) || (contentModelTemp.isExternal())) {
				return null;
			}
			else{
				// Later writes of type replace earlier ones, so a series with no episode that is
				// neither VOD nor recording gets "6" first and then ends with "5".
				if(!contentModelTemp.isVod() && !contentModelTemp.isRecording()){
					startTime = 0;
					JsonUtils.putString(parameters,"type", "6");
				}
				if (contentModelTemp.isEpisode()) {
					JsonUtils.putString(parameters,"episodeIndex", contentModelTemp.getEpisodeIndex());
				}
				
				if(contentModelTemp.isRecording()){
					JsonUtils.putString(parameters,"type", "4");
				}
				if(contentModelTemp.isSeries() && contentModelTemp.getEpisode()==null){
					JsonUtils.putString(parameters,"type", "5");
					JsonUtils.putString(parameters,"episodeIndex", "0");
				}
				String vodID = contentModelTemp.getContentId();
				// A recording sends the pvrId from its recording info instead of its content ID.
				JsonUtils.putString(parameters,"vodId", contentModelTemp.isRecording() ? contentModelTemp.getRecordingInfo().optString("pvrId") : vodID);
				// This is 0 only when the content was neither VOD nor recording; otherwise it is
				// timeID.
				JsonUtils.putInt(parameters,"startTime", startTime);
			}
			return buildCommand("OpenVOD", parameters);
			
		}
		return null;
	}
	
	public JSONObject buildTogglePlay(){
		return buildCommand("TogglePlay",null);
	}
	
	public JSONObject buildVolDown(){
		return buildCommand("VolDown",null);
	}
	
	public JSONObject buildVolUp(){
		return buildCommand("VolUp",null);
	}
}
