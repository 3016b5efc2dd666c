/*
 * Rewrites program and video-on-demand JSON records in place so that each carries lowercase-keyed
 * copies of its fields plus derived values such as formatted times, a comma-joined genre list and
 * a single poster. Callers get the shared instance through getInstance and pass a record to
 * parseProgram or parseVod. Both methods add keys to the object they receive rather than returning
 * a new one, and both finish with addPoster. Apart from the instance field the class keeps no
 * state, so one object can process any number of records.
 */
package app.content;

import java.util.Date;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

import app.util2.DateUtils;
import util.JsonUtils;

public class ContentMetadata {

	/**
	 * Created lazily on the first getInstance call and returned to every later caller.
	 */
	private static ContentMetadata instance = null;

	/**
	 * Copies the first string of picture.posters into picture.poster, so the new key lands on the
	 * nested picture object and not on the record itself; an absent or empty posters array leaves
	 * picture unchanged.
	 */
	private void addPoster(JSONObject programInfo) {
		if (programInfo.has("picture")) {
			JSONObject picture = programInfo.optJSONObject("picture");
			if (picture.has("posters")) {
				JSONArray posters = picture.optJSONArray("posters");
				if (posters != null && posters.length() > 0) {
					JsonUtils.putString(picture, "poster", posters.optString(0));
				}
			}
		}
	}

	/**
	 * Ensures a default instance of the class.
	 */
	public static ContentMetadata getInstance() {
		if (instance == null) {
			instance = new ContentMetadata();
		}
		return instance;
	}

	public void parseProgram(JSONObject programInfo) {
		if (programInfo == null) {
			return;
		}

		if (programInfo.has("ID")) {
			JsonUtils.putString(programInfo, "id", programInfo.optString("ID"));
		}
		if (programInfo.has("channelID")) {
			JsonUtils.putString(programInfo, "channelid", programInfo.optString("channelID"));
		}
		if (programInfo.has("endTime")) {
			// The value is read as epoch milliseconds and stored as text in the form produced by
			// DateUtils.formatCompact, while the original numeric key stays in place.
			long t = programInfo.optLong("endTime");
			JsonUtils.putString(programInfo, "endtime", DateUtils.formatCompact(new Date(t)));
		}
		if (programInfo.has("startTime")) {
			long t = programInfo.optLong("startTime");
			JsonUtils.putString(programInfo, "starttime", DateUtils.formatCompact(new Date(t)));
		}
		if (programInfo.has("rating")) {
			JSONObject rating = programInfo.optJSONObject("rating");
			if (rating != null && rating.has("ID")) {
				JsonUtils.putString(programInfo, "ratingid", rating.optString("ID"));
			}
		}
		if (programInfo.has("isCUTV")) {
			JsonUtils.putInt(programInfo, "istvod", programInfo.optInt("isCUTV"));
		}

		// Written unconditionally, so any type already on the record is overwritten with PROGRAM.
		JsonUtils.putString(programInfo, "type", "PROGRAM");
		addPoster(programInfo);
	}

	public void parseVod(JSONObject vodInfo) {
		if (vodInfo == null) {
			return;
		}

		if (vodInfo.has("ID")) {
			JsonUtils.putString(vodInfo, "id", vodInfo.optString("ID"));
		}

		if (vodInfo.has("contentType")) {
			JsonUtils.putString(vodInfo, "type", vodInfo.optString("contentType"));
		}

		if (vodInfo.has("mediaFiles")) {
			JSONArray mediaFiles = vodInfo.optJSONArray("mediaFiles");
			JSONArray m3uMediaFiles = new JSONArray();
			// Only the first media file is copied: all of its keys are kept, three of them also
			// get lowercase duplicates, and the result is stored as a one-element mediafiles
			// array. An empty array adds no mediafiles key.
			if (mediaFiles != null && mediaFiles.length() > 0) {
				// parse mediaFile
				JSONObject mediaFile = mediaFiles.optJSONObject(0);
				JSONObject m3uMediaFile = new JSONObject();
				Iterator<String> iterator = mediaFile.keys();
				while (iterator.hasNext()) {
					String nextKey = iterator.next();
					Object value = mediaFile.opt(nextKey);
					JsonUtils.putObject(m3uMediaFile, nextKey, value);
					if (nextKey.equals("isDownload")) {
						JsonUtils.putObject(m3uMediaFile, "isdownload", value);
					}
					if (nextKey.equals("elapseTime")) {
						JsonUtils.putObject(m3uMediaFile, "elapsetime", value);
					}
					if (nextKey.equals("ID")) {
						JsonUtils.putObject(m3uMediaFile, "id", value);
					}
				}
				m3uMediaFiles.put(m3uMediaFile);
				JsonUtils.putObject(vodInfo, "mediafiles", m3uMediaFiles);
			}
		}

		if (vodInfo.has("rentPeriod")) {
			JsonUtils.putObject(vodInfo, "rentperiod", vodInfo.opt("rentPeriod"));
		}
		if (vodInfo.has("averageScore")) {
			JsonUtils.putObject(vodInfo, "averagescore", vodInfo.opt("averageScore"));
			// Math.round on the double gives a whole number, so an averageScore of 7.5 yields 8
			// and 7.4 yields 7.
			JsonUtils.putObject(vodInfo, "imdbScore", Math.round(vodInfo.optDouble("averageScore")));
		}

		if (vodInfo.has("rating")) {
			JSONObject rating = vodInfo.optJSONObject("rating");
			if (rating != null) {
				JsonUtils.putString(vodInfo, "ratingid", rating.optString("ID"));
			}
		}

		if (vodInfo.has("genres")) {
			JSONArray genres = vodInfo.optJSONArray("genres");
			if (genres != null && genres.length() > 0) {
				// The source array is saved under genresObj first, because the genres key is
				// replaced by a string below.
				JsonUtils.putObject(vodInfo, "genresObj", genres);

				String genresStr = "";
				String genresIds = "";
				int size = genres.length();
				for (int i = 0; i < size; i++) {
					JSONObject genre = genres.optJSONObject(i);

					// Entries that are not objects, or that lack a name or an ID, are skipped. For
					// Drama with ID 3 and Comedy with ID 7, genres becomes Drama,Comedy and
					// genreIds becomes 3,7.
					if (genre == null || !genre.has("genreName") || !genre.has("genreID")) {
						continue;
					}

					// A comma is added only between kept entries, so genres A and B join as
					// "A,B".
					if (genresStr.isEmpty()) {
						genresStr += genre.optString("genreName");
						genresIds += genre.optString("genreID");
					} else {
						genresStr += "," + genre.optString("genreName");
						genresIds += "," + genre.optString("genreID");
					}
				}

				// If every entry was skipped, the original array stays under genres.
				if (!genresIds.isEmpty() && !genresStr.isEmpty()) {
					JsonUtils.putString(vodInfo, "genres", genresStr);
					JsonUtils.putString(vodInfo, "genreIds", genresIds);
				}
			}
		}

		if (vodInfo.has("isSubscribed")) {
			JsonUtils.putString(vodInfo, "issubscribed", vodInfo.optString("isSubscribed"));
		}
		if (vodInfo.has("produceDate")) {
			// Converts the stored yyyyMMdd text to yyyy-MM-dd.
			Date date = DateUtils.parseDate(vodInfo.optString("produceDate"), "yyyyMMdd");
			String formated = DateUtils.formatDate(date, "yyyy-MM-dd");
			JsonUtils.putString(vodInfo, "producedate", formated);
		}
		if (vodInfo.has("startTime")) {
			JsonUtils.putString(vodInfo, "starttime", DateUtils.formatCompact(new Date(vodInfo.optLong("startTime"))));
		}
		if (vodInfo.has("endTime")) {
			JsonUtils.putString(vodInfo, "endtime", DateUtils.formatCompact(new Date(vodInfo.optLong("endTime"))));
		}
		if (vodInfo.has("VODType")) {
			JsonUtils.putInt(vodInfo, "vodtype", vodInfo.optInt("VODType"));
		}
		// sitcomnum is always written, and defaults to 0 when episodeCount is absent.
		if (vodInfo.has("episodeCount")) {
			JsonUtils.putInt(vodInfo, "sitcomnum", vodInfo.optInt("episodeCount"));
		} else {
			JsonUtils.putInt(vodInfo, "sitcomnum", 0);
		}
		addPoster(vodInfo);
	}

}
