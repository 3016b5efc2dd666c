/*
 * Keeps analytics state in a local SQLite database: stored configuration, boot times, four tables
 * of offline events held as JSON text, and a table of Wi-Fi measurements. Writers insert rows,
 * readers scan whole tables, and the clear methods empty a table inside a transaction.
 * Logging-event and Wi-Fi rows are bounded through trimTable, which keeps the rows with the
 * highest ids, while the service and network-state tables keep at most one event. Errors raised
 * inside the try blocks are logged and turned into false, 0, null or partial results rather than
 * thrown.
 */
package com.telvanex.analytics.monitoring;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

class AnalyticsDatabaseHelper extends SQLiteOpenHelper {

    private static final String TAG_DEV = "VO_FMA";

    public AnalyticsDatabaseHelper(Context context){
        // Opens the database file "FMA_DATABASE" at schema version 1; SQLiteOpenHelper calls
        // onCreate the first time the file is opened and calls onUpgrade only when the stored
        // version is lower than this one.
        super(context, "FMA_DATABASE", null, 1);
    }
    @Override
    public void onCreate(SQLiteDatabase db) {
        try{
            Log.v(TAG_DEV, "Creating database");
            // Column order matters: readers fetch column 1 by position, which is config here and
            // event in the event tables.
            db.execSQL("create table OfflineConfiguration(id integer primary key, config text)");
            db.execSQL("create table lastBootTime(id integer primary key, event bigint)");
            db.execSQL("create table OfflineLoggingEvents(id integer primary key, event text, timestamp long)");
            db.execSQL("create table OfflineBootEvents(id integer primary key, event text, timestamp long)");
            db.execSQL("create table OfflineServiceEvents(id integer primary key, event text, timestamp long)");
            db.execSQL("create table OfflineNetworkStEvents(id integer primary key, event text, timestamp long)");
            db.execSQL("create table wifiParams(id integer primary key, rssiDbm integer, bssid text, frequency integer, linkSpeed integer, pingMs integer, noise integer, timestamp long)");
        }
        catch(Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        try {
            Log.v(TAG_DEV, "Updating database");
            db.execSQL("DROP TABLE IF EXISTS lastBootTime");
            db.execSQL("DROP TABLE IF EXISTS OfflineLoggingEvents");
            db.execSQL("DROP TABLE IF EXISTS OfflineServiceEvents");
            db.execSQL("DROP TABLE IF EXISTS OfflineBootEvents");
            db.execSQL("DROP TABLE IF EXISTS OfflineNetworkStEvents");
            db.execSQL("DROP TABLE IF EXISTS OfflineConfiguration");
            db.execSQL("DROP TABLE IF EXISTS wifiParams");
            onCreate(db);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds a row rather than overwriting one, so rows build up until clearConfig runs, and
     * getConfig returns the value of the last row it reads. Returns false when insert reports -1
     * or throws.
     */
    public boolean saveConfig(String config){
        Log.d(TAG_DEV, "Adding config : " + config + " to database");
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues contentValues = new ContentValues();

            contentValues.put("config", config);
            if (db.insert("OfflineConfiguration", null, contentValues) == -1) {
                return false;
            }
            Log.v(TAG_DEV, "Configuration is Stored");
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Scans every row and keeps column 1 of the last one, giving null for an empty table or a
     * failed query. The database is opened outside the try, so a failure to open it propagates to
     * the caller.
     */
    public String getConfig(){
        String config = null;
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor res;
        try {
            res = db.rawQuery("select * from OfflineConfiguration", null);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        if (res.getCount() == 0) {
            Log.v(TAG_DEV, "Nothing configuration found in the table : OfflineConfiguration");
        }
        while (res.moveToNext()) {
            try {
                config = res.getString(1);
            } catch (Exception e) {
                Log.d("Error", e.toString());
            }
        }
        res.close();
        Log.d(TAG_DEV, "Retrieved config from database: " + config);
        return config;
    }

    /**
     * Deletes all rows inside a transaction; if delete throws, the transaction is never marked
     * successful and endTransaction rolls it back.
     */
    public void clearConfig(){
        Log.d(TAG_DEV, "Deleting last stored configuration in database");
        SQLiteDatabase db = this.getWritableDatabase();
        db.beginTransaction();
        try {
            db.delete("OfflineConfiguration", null, null) ;
            db.setTransactionSuccessful();
        }catch (Exception e) {
            Log.d(TAG_DEV, "Error while trying to delete last stored configuration");
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Returns the event value of the last row read, or 0 when the table is empty or the query
     * fails.
     */
    public long getLastBootTime() {
        long time = 0;
        Cursor res;
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            res = db.rawQuery("select * from lastBootTime", null);
            if (res.getCount() == 0) {
                Log.v(TAG_DEV, "Nothing found in the table : lastBootTime");
            }
            while (res.moveToNext()) {
                try {
                    time = res.getLong(1);
                } catch (Exception e) {
                    Log.d("Error", e.toString());
                }
            }
            res.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return time;
    }

    /**
     * Each call adds a new row, and the result is true whether or not the insert worked.
     */
    public boolean saveLastBootTime(long millisnow){
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues contentValues = new ContentValues();

            contentValues.put("event", millisnow);
            db.insert("lastBootTime", null, contentValues);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    public boolean replaceLastBootTime(long lastBoot){
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues contentValues = new ContentValues();

            contentValues.put("event", lastBoot);
            // No id is supplied, so the replace finds no conflicting primary key and adds a new
            // row, as saveLastBootTime does; getLastBootTime then reads the last row.
            db.replace("lastBootTime", null, contentValues);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }


    public List<JSONObject> getBootEvents() {
        return getEvents("OfflineBootEvents");
    }

    public void clearOfflineBootEvents() {
        clearTable("OfflineBootEvents");
    }

    public boolean addBootEvent(AnalyticsEvent offBootEvt) {
        return insertEvent(offBootEvt, "OfflineBootEvents");
    }

    public List<JSONObject> getLoggingEvents() {
        return getEvents("OfflineLoggingEvents");
    }

    public void clearOfflineLoggingEvents() {
        clearTable("OfflineLoggingEvents");
    }

    /**
     * Trims to trimSize before inserting, so the table peaks at trimSize plus one. With trimSize
     * 50 and 50 rows, the trim deletes nothing and the insert makes 51; the next call trims back
     * to 50 and inserts to reach 51 again.
     */
    public boolean addLoggingEvent(AnalyticsEvent offLoggingEvent, int maxSize, int trimSize) {
        if (countRows("OfflineLoggingEvents") >= trimSize) {
            trimTable("OfflineLoggingEvents", trimSize);
        }
        return insertEvent(offLoggingEvent, "OfflineLoggingEvents");
    }

    public List<JSONObject> getNetworkStEvents() {
        return getEvents("OfflineNetworkStEvents");
    }

    public void clearNetworkStEvents() {
        clearTable("OfflineNetworkStEvents");
    }

    /**
     * Keeps at most one stored network-state event: if one is already present, the new event is
     * dropped and true is returned. If reading the table fails and gives null, the insert still
     * goes ahead.
     */
    public boolean addNetworkStEvent(AnalyticsEvent offStEvt) {
        List<JSONObject> networkStEvts = getNetworkStEvents();

        if (networkStEvts != null && networkStEvts.size() > 0) {
            return true;
        }

        return insertEvent(offStEvt, "OfflineNetworkStEvents");
    }

    public List<JSONObject> getServiceEvents() {
        return getEvents("OfflineServiceEvents");
    }

    public void clearServiceEvents() {
        clearTable("OfflineServiceEvents");
    }

    /**
     * Applies the same single-event rule as addNetworkStEvent, here to the service table.
     */
    public boolean addServiceEvent(AnalyticsEvent offSvcEvt) {
        List<JSONObject> serviceEvents = getServiceEvents();
        if (serviceEvents != null && serviceEvents.size() > 0) {
            return true;
        }
        return insertEvent(offSvcEvt, "OfflineServiceEvents");
    }

    /**
     * The table name is concatenated into the SQL, so it must be one of this class's table names;
     * the cutoff time is bound as a parameter.
     */
    public void deleteEventsBefore(String tableName, long time) {
        Log.d(TAG_DEV, "Deleting old events from table: " + tableName);
        try {
            SQLiteDatabase db = this.getReadableDatabase();
            db.execSQL("DELETE FROM " + tableName + " WHERE timestamp < ?", new Object[]{time});
        } catch (Exception e) {
            Log.v(TAG_DEV, "Failed to delete events older then " + time + " from the table " + tableName);
            e.printStackTrace();
        }
    }

    /**
     * Keeps the size rows with the highest ids and deletes the rest: the subquery sorts ids from
     * highest to lowest, skips the first size with OFFSET, and LIMIT -1 returns everything after
     * them. With ids 1 to 105 and size 100, ids 5 down to 1 are deleted. The table name is
     * concatenated, so only this class's table names belong here.
     */
    public void trimTable(String tableName, int size){
        Log.v(TAG_DEV, "Deleting old elements from table : " + tableName);
        try {
            SQLiteDatabase db = this.getReadableDatabase();
            db.execSQL("DELETE FROM " + tableName + " WHERE id IN (SELECT id FROM " + tableName + " ORDER BY id DESC LIMIT -1 OFFSET " + size + " )");
        } catch (Exception e) {
            Log.v(TAG_DEV, "Failed to delete the older then " + size + " elements from " + tableName);
            e.printStackTrace();
        }
    }

    /**
     * Returns 0 when counting fails, so callers that compare the count against a limit then skip
     * trimming.
     */
    public long countRows(String tableName) {
        long count = 0;
        try {
            SQLiteDatabase db = this.getReadableDatabase();
            count = DatabaseUtils.queryNumEntries(db, tableName);
        } catch (Exception e) {
            Log.v(TAG_DEV, "Failed to get the count of elements from " + tableName);
            e.printStackTrace();
        }
        return count;
    }

    /**
     * Parses each row's column 1 as JSON; rows that fail to parse are logged and skipped. Returns
     * an empty list for an empty table and null when the query throws, and addServiceEvent and
     * addNetworkStEvent treat null as no stored events.
     */
    public List<JSONObject> getEvents(String table) {
        Log.d(TAG_DEV, "Retrieving events from table: " + table);
        List<JSONObject> events = new ArrayList();
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor res;
        try {
            res = db.rawQuery("select * from " + table, null);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        if (res.getCount() == 0) {
            Log.v(TAG_DEV, "Nothing found in the table : " + table);
        }

        while (res.moveToNext()) {
            try {
                JSONObject object = new JSONObject(res.getString(1));
                events.add(object);
            } catch (JSONException je) {
                Log.d("Error", je.toString());
            }
        }
        res.close();
        return events;
    }

    /**
     * Shared by every clear method; a failed delete is rolled back by endTransaction because
     * setTransactionSuccessful is never reached.
     */
    public void clearTable(String table){
        Log.d(TAG_DEV, "deleting all events from table: " + table);
        SQLiteDatabase db = this.getWritableDatabase();
        db.beginTransaction();
        try {
            db.delete(table, null, null) ;
            db.setTransactionSuccessful();
        }
        catch (Exception e){
            Log.d(TAG_DEV, "Error while trying to delete all events from table: " + table);
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Bounded like addLoggingEvent: trimming to maxSize before the insert lets the table reach
     * maxSize plus one rows. Only five metrics are stored, and noise and timestamp stay unset. The
     * map values are strings placed in integer columns, which SQLite stores as integers when they
     * read as numbers. Returns false if any step throws.
     */
    public boolean addWifiParams(HashMap<AnalyticsEvent.MetricKey, String> wifiParamsMap, int maxSize){
        try{
            if (countRows("wifiParams") >= maxSize) {
                trimTable("wifiParams", maxSize);
            }
            Log.d(TAG_DEV, "Adding wifi parameters to database");
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues contentValues = new ContentValues();
            contentValues.put("rssiDbm", wifiParamsMap.get(AnalyticsEvent.MetricKey.RSSI_Dbm));
            contentValues.put("linkSpeed", wifiParamsMap.get(AnalyticsEvent.MetricKey.LINK_SPEED_Mbps));
            contentValues.put("frequency", wifiParamsMap.get(AnalyticsEvent.MetricKey.FREQUENCY));
            contentValues.put("pingMs", wifiParamsMap.get(AnalyticsEvent.MetricKey.PING_ms));
            contentValues.put("bssid", wifiParamsMap.get(AnalyticsEvent.MetricKey.BSSID));

            db.insert("wifiParams", null, contentValues);
            return true;
        }
        catch(Exception e){
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Returns an open cursor over all Wi-Fi rows, or null when the query throws; the caller owns
     * the cursor and must close it.
     */
    private Cursor queryWifiParams() {
        Log.d(TAG_DEV, "Retrieving wifi parameters from table: wifiParams");
        List<JSONObject> events = new ArrayList();
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor res;
        try {
            res = db.rawQuery("select * from wifiParams", null);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        if (res.getCount() == 0) {
            Log.v(TAG_DEV, "Nothing found in the table : wifiParams");
        }
        return res;
    }

    /**
     * Reads rssiDbm by column name from each row as a double, one entry per row in cursor order; a
     * row whose read throws is logged and left out.
     */
    public List<Double> getRssiValues(){
        List<Double> rssi = new ArrayList<>();
        Cursor res = queryWifiParams();

        while (res.moveToNext()) {
            try {
                rssi.add(res.getDouble(res.getColumnIndex("rssiDbm")));
            } catch (Exception e) {
                Log.d("Error", e.toString());
            }
        }
        res.close();
        return rssi;
    }

    /**
     * Applies the same per-row pattern as getRssiValues to the bssid text column.
     */
    public List<String> getBssids(){
        List<String> bssids = new ArrayList<>();
        Cursor res = queryWifiParams();

        while (res.moveToNext()) {
            try {
                bssids.add(res.getString(res.getColumnIndex("bssid")));
            } catch (Exception e) {
                Log.d("Error", e.toString());
            }
        }
        res.close();
        return bssids;
    }

    /**
     * Applies the same per-row pattern to the frequency column, read as a double.
     */
    public List<Double> getFrequencies(){
        List<Double> frequencies = new ArrayList<>();
        Cursor res = queryWifiParams();

        while (res.moveToNext()) {
            try {
                frequencies.add(res.getDouble(res.getColumnIndex("frequency")));
            } catch (Exception e) {
                Log.d("Error", e.toString());
            }
        }
        res.close();
        return frequencies;
    }

    /**
     * Applies the same per-row pattern to the linkSpeed column, read as a double.
     */
    public List<Double> getLinkSpeeds(){
        List<Double> linkSpeeds = new ArrayList<>();
        Cursor res = queryWifiParams();

        while (res.moveToNext()) {
            try {
                linkSpeeds.add(res.getDouble(res.getColumnIndex("linkSpeed")));
            } catch (Exception e) {
                Log.d("Error", e.toString());
            }
        }
        res.close();
        return linkSpeeds;
    }

    /**
     * Applies the same per-row pattern to the pingMs column, read as a double.
     */
    public List<Double> getPingTimes(){
        List<Double> ping = new ArrayList<>();
        Cursor res = queryWifiParams();

        while (res.moveToNext()) {
            try {
                ping.add(res.getDouble(res.getColumnIndex("pingMs")));
            } catch (Exception e) {
                Log.d("Error", e.toString());
            }
        }
        res.close();
        return ping;
    }

    public void clearWifiParams(){
        clearTable("wifiParams");
    }



    /**
     * Sets offline_event to "true" on the event before serialising it, so the caller's
     * AnalyticsEvent object is changed too. Only the event column is written, and timestamp is
     * left unset. Returns false when insert reports -1 or anything throws.
     */
    public boolean insertEvent(AnalyticsEvent offEvt, String table){
        try {
            Log.d(TAG_DEV, "Adding event : " + offEvt.getName() + " to database");
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues contentValues = new ContentValues();
            offEvt.addAttribute("offline_event", "true");

            contentValues.put("event", offEvt.toJson().toString());
            if (db.insert(table, null, contentValues) == -1) {
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Closes the helper's open database; a later getWritableDatabase or getReadableDatabase call
     * opens it again.
     */
    public void closeDatabase(){
        try{
            close();
        }catch (Exception e){
            Log.v(TAG_DEV, "Failed to close the DB");
            e.printStackTrace();
        }
    }

    /**
     * Repeats the onCreate schema with IF NOT EXISTS, so it can run on every start and only adds
     * missing tables; both statement lists must change together.
     */
    public void createTablesIfNotExist(){
        try{
            SQLiteDatabase db = this.getWritableDatabase();
            db.execSQL("create table IF NOT EXISTS OfflineConfiguration(id integer primary key, config text)");
            db.execSQL("create table IF NOT EXISTS lastBootTime(id integer primary key, event bigint)");
            db.execSQL("create table IF NOT EXISTS OfflineLoggingEvents(id integer primary key, event text, timestamp long)");
            db.execSQL("create table IF NOT EXISTS OfflineBootEvents(id integer primary key, event text, timestamp long)");
            db.execSQL("create table IF NOT EXISTS OfflineServiceEvents(id integer primary key, event text, timestamp long)");
            db.execSQL("create table IF NOT EXISTS OfflineNetworkStEvents(id integer primary key, event text, timestamp long)");
            db.execSQL("create table IF NOT EXISTS wifiParams(id integer primary key, rssiDbm integer, bssid text, frequency integer, linkSpeed integer, pingMs integer, noise integer, timestamp long)");
        }
        catch(Exception e){
            e.printStackTrace();
        }
    }
}
