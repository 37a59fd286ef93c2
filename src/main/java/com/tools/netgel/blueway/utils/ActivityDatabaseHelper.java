/*
 * Stores per-activity Bluetooth rules and global app settings in a local SQLite database with four
 * tables: Activity, Activity_Mapping, Activity_App and Settings. onCreate builds and seeds all
 * four on a fresh install, and onUpgrade adds any table or column an older install lacks, probing
 * for them with hasTable and hasColumn. getActivities reads each Activity row and pulls in its
 * device mappings and its app through the private loaders loadPairedDeviceSettings and loadApp,
 * producing one ActivityConfig per id. Every other getter and setter opens the database, runs one
 * query or update, and closes it again. Settings is treated as a single row, so setters update
 * every row and getters return the last row read. Each getter and setter catches its own
 * exceptions and logs them through BaseActivity.Log; getters then return null rather than
 * throwing.
 */
package com.tools.netgel.blueway.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.tools.netgel.blueway.BaseActivity;
import com.tools.netgel.blueway.utils.bluetooth.ConnectionMode;

import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * Opening goes through SQLiteOpenHelper, which calls onCreate when the file is missing and
 * onUpgrade when the stored version is lower than DATABASE_VERSION. No method keeps a database
 * reference between calls; each one fetches it again with getWritableDatabase.
 */
public class ActivityDatabaseHelper extends SQLiteOpenHelper {
    /**
     * The helper opens the file by this name, so changing it makes onCreate run on a new file and
     * leaves existing rows unread.
     */
    private static final String DATABASE_NAME = "Activity.db";
    /**
     * Raising this number makes the platform call onUpgrade on existing installs, with their
     * stored version passed as oldVersion. Each schema change must then be written both in
     * onCreate and in onUpgrade.
     */
    private static final int DATABASE_VERSION = 5;

    /*
     * Instantiate a new database helper.
     */
    public ActivityDatabaseHelper(Context context) {
        // Null selects the default cursor factory. The file is not opened here but on the first
        // getWritableDatabase call.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /*
     * Creates the tables and their default rows. This is called when the database
     * is opened and doesn't exist yet.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {

        // Creates the main table
        db.execSQL("CREATE TABLE Activity ( Activity_Id INTEGER PRIMARY KEY, Activity_Status INTEGER, Activity_Bluetooth_Status INTEGER, Activity_Probability INTEGER)");
        // The Activity ids seeded here (0, 7, 8, 1, 3) must stay in step with the Activity_App
        // seeds below and with onUpgrade. Activity_Bluetooth_Status uses the same integer form
        // that setBluetoothStatus writes through ConnectionMode.getCode().
        db.execSQL("INSERT INTO Activity ( Activity_Id, Activity_Status, Activity_Bluetooth_Status, Activity_Probability) values(0, 0, 1, 75)");
        db.execSQL("INSERT INTO Activity ( Activity_Id, Activity_Status, Activity_Bluetooth_Status, Activity_Probability) values(7, 0, 1, 75)");
        db.execSQL("INSERT INTO Activity ( Activity_Id, Activity_Status, Activity_Bluetooth_Status, Activity_Probability) values(8, 0, 1, 75)");
        db.execSQL("INSERT INTO Activity ( Activity_Id, Activity_Status, Activity_Bluetooth_Status, Activity_Probability) values(1, 0, 1, 75)");
        db.execSQL("INSERT INTO Activity ( Activity_Id, Activity_Status, Activity_Bluetooth_Status, Activity_Probability) values(3, 0, 1, 75)");

        // Creates the mapping table
        db.execSQL("CREATE TABLE Activity_Mapping ( Activity_Mapping_Activity_Id INTEGER, Activity_Mapping_Paired_Device_Name TEXT, Activity_Mapping_A2DP INTEGER, Activity_Mapping_Connected INTEGER, Activity_Mapping_HEADSET INTEGER, Activity_Mapping_HEALTH INTEGER, Activity_Mapping_Paired_Device_Address TEXT)");

        // Creates the app table
        db.execSQL("CREATE TABLE Activity_App ( Activity_App_Activity_Id INTEGER, Activity_App_Package_Name TEXT)");
        // Each seeded activity gets exactly one Activity_App row with a null package.
        // setAppPackageName only updates rows and never inserts, so an activity without a row here
        // could never have an app stored.
        db.execSQL("INSERT INTO Activity_App ( Activity_App_Activity_Id, Activity_App_Package_Name) values(0, null)");
        db.execSQL("INSERT INTO Activity_App ( Activity_App_Activity_Id, Activity_App_Package_Name) values(7, null)");
        db.execSQL("INSERT INTO Activity_App ( Activity_App_Activity_Id, Activity_App_Package_Name) values(8, null)");
        db.execSQL("INSERT INTO Activity_App ( Activity_App_Activity_Id, Activity_App_Package_Name) values(1, null)");
        db.execSQL("INSERT INTO Activity_App ( Activity_App_Activity_Id, Activity_App_Package_Name) values(3, null)");

        // Creates the settings table
        db.execSQL("CREATE TABLE Settings ( Settings_Language_Code TEXT, Settings_Disable_Service INTEGER, Settings_Interval_Time INTEGER, Settings_Hide_Log INTEGER, Settings_Hide_Icon INTEGER, Settings_Disable_Autostart INTEGER, Settings_Enable_Sound INTEGER)");
        // Settings is seeded with one row: no language code, so getLanguage falls back to the
        // device locale; Disable_Service 0; Interval_Time 10; Hide_Log, Hide_Icon and
        // Disable_Autostart 0; and Enable_Sound 1. Every settings setter depends on this row
        // existing, because they update and never insert.
        db.execSQL("insert into Settings(Settings_Language_Code, Settings_Disable_Service, Settings_Interval_Time, Settings_Hide_Log, Settings_Hide_Icon, Settings_Disable_Autostart, Settings_Enable_Sound) values(null, 0, 10, 0, 0, 0, 1)");
    }



    /**
     * Brings an existing database up to the current schema by testing for each table or column
     * instead of branching on oldVersion. The same steps therefore serve an install from any
     * earlier version, and a step that was already applied is skipped.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (newVersion > oldVersion) {
            // Same column layout as in onCreate. If either statement changes, the other must
            // match, or upgraded and fresh installs will end up with different schemas.
            if (!hasTable(db, "Activity_Mapping")) {
                db.execSQL("CREATE TABLE Activity_Mapping ( Activity_Mapping_Activity_Id INTEGER, Activity_Mapping_Paired_Device_Name TEXT, Activity_Mapping_A2DP INTEGER, Activity_Mapping_Connected INTEGER, Activity_Mapping_HEADSET INTEGER, Activity_Mapping_HEALTH INTEGER, Activity_Mapping_Paired_Device_Address TEXT)");
            }
            // Settings_Hide_Icon is the marker for this step. When it is absent, both Hide_Icon
            // and Disable_Autostart are added, each filled with 0 on the existing Settings row,
            // and activity 3 is seeded with the same values as in onCreate.
            if (!hasColumn(db, "Settings", "Settings_Hide_Icon")) {
                db.execSQL("ALTER TABLE Settings ADD COLUMN Settings_Hide_Icon INTEGER DEFAULT 0");
                db.execSQL("ALTER TABLE Settings ADD COLUMN Settings_Disable_Autostart INTEGER DEFAULT 0");
                // Activity_Id is the primary key, so this insert succeeds only while no row with
                // id 3 exists. It runs once, because the ALTER above makes the guard false on
                // every later upgrade.
                db.execSQL("INSERT INTO Activity ( Activity_Id, Activity_Status, Activity_Bluetooth_Status, Activity_Probability) values(3, 0, 1, 75)");
            }
            if (!hasColumn(db, "Settings", "Settings_Enable_Sound")) {
                // DEFAULT 1 fills the existing Settings row with 1, the same value onCreate seeds,
                // so an upgraded install matches a fresh one for Settings_Enable_Sound.
                db.execSQL("ALTER TABLE Settings ADD COLUMN Settings_Enable_Sound INTEGER DEFAULT 1");
            }
            // Creates Activity_App and seeds it with the same five ids as onCreate, one
            // null-package row each, so setAppPackageName has a row to update for every activity.
            if (!hasTable(db, "Activity_App")) {
                db.execSQL("CREATE TABLE Activity_App ( Activity_App_Activity_Id INTEGER, Activity_App_Package_Name TEXT)");
                db.execSQL("INSERT INTO Activity_App ( Activity_App_Activity_Id, Activity_App_Package_Name) values(0, null)");
                db.execSQL("INSERT INTO Activity_App ( Activity_App_Activity_Id, Activity_App_Package_Name) values(7, null)");
                db.execSQL("INSERT INTO Activity_App ( Activity_App_Activity_Id, Activity_App_Package_Name) values(8, null)");
                db.execSQL("INSERT INTO Activity_App ( Activity_App_Activity_Id, Activity_App_Package_Name) values(1, null)");
                db.execSQL("INSERT INTO Activity_App ( Activity_App_Activity_Id, Activity_App_Package_Name) values(3, null)");
            }
        }
    }


    /*
     * Gets the activity recognized
     */
    public Map<Integer, ActivityConfig> getActivities() {
        // Builds one ActivityConfig per Activity row, keyed by Activity_Id. Because the map is a
        // TreeMap, iteration runs in ascending id order: 0, 1, 3, 7, 8 for the seeded rows, not
        // the order onCreate inserted them. Any exception yields null instead of a partial map.
        try {
            Map<Integer, ActivityConfig> activitiesList = new TreeMap<>();

            ActivityConfig activityConfig;
            Integer activityId;
            Integer activityStatus;
            Integer bluetoothStatus;
            Integer probabilityValue;
            Map<String, DeviceConfig> bluetoothDevicesSettings;

            ActivityApp activityApp;

            String selectQuery = "SELECT * FROM Activity";

            // The first getWritableDatabase call in a process is the point where SQLiteOpenHelper
            // runs onCreate or onUpgrade if needed.
            SQLiteDatabase db = this.getWritableDatabase();
            Cursor cursor = db.rawQuery(selectQuery, null);

            if (cursor.moveToFirst()) {
                do {
                    // getColumnIndex returns -1 for an unknown column, and reading index -1
                    // throws. A renamed column therefore lands in the catch, and the whole call
                    // returns null.
                    activityId = cursor.getInt(cursor.getColumnIndex("Activity_Id"));
                    activityStatus = cursor.getInt(cursor.getColumnIndex("Activity_Status"));
                    bluetoothStatus = cursor.getInt(cursor.getColumnIndex("Activity_Bluetooth_Status"));
                    probabilityValue = cursor.getInt(cursor.getColumnIndex("Activity_Probability"));
                    // Both lookups run a separate query per activity, so the five seeded rows cost
                    // ten extra queries on top of the main select.
                    bluetoothDevicesSettings = loadPairedDeviceSettings(activityId);
                    activityApp = loadApp(activityId);

                    // A null here means the loader hit an exception. The row is still added, with
                    // null passed into ActivityConfig, so consumers of the map can receive a
                    // config with no device settings.
                    if (bluetoothDevicesSettings == null) {
                        BaseActivity.Log.write("DBActivity.GetActivityRecognized",
                                "bluetoothDevicesSettings is null");
                    }

                    // loadApp also returns null when an activity simply has no Activity_App row,
                    // so this message does not always mean an error occurred.
                    if (activityApp == null) {
                        BaseActivity.Log.write("DBActivity.GetActivityRecognized", "app is null");
                    }
                    activityConfig = new ActivityConfig(activityId, activityStatus, bluetoothStatus, probabilityValue, bluetoothDevicesSettings, activityApp);
                    // Activity_Id is the primary key, so each id appears once and put never
                    // replaces an existing entry.
                    activitiesList.put(activityId, activityConfig);
                }
                while (cursor.moveToNext());
            }
            cursor.close();
            db.close();

            return activitiesList;
        }
        catch (Exception ex) {
            ex.printStackTrace();
            BaseActivity.Log.write("DBActivity.GetActivityRecognized", ex.getMessage());
            // Null, rather than an empty map, signals failure; an empty Activity table gives an
            // empty map.
            return null;
        }
    }

    /*
     * Gets the Settings
     */
    public String getLanguage() {
        try {
            // The fallback is built from the device locale, for example en-US when the language is
            // en and the country is US. If the locale has no country, the result ends with a dash,
            // as in en-.
            String language = Locale.getDefault().getLanguage() + "-" + Locale.getDefault().getCountry();

            SQLiteDatabase db = this.getWritableDatabase();
            Cursor cursor = db.rawQuery("SELECT * FROM Settings", null);

            if (cursor.moveToFirst()) {
                do {
                    // Every row is scanned and the last non-null code wins. With only the seeded
                    // row, whose code is null, the locale fallback is returned.
                    String lang = cursor.getString(cursor.getColumnIndex("Settings_Language_Code"));
                    if (lang != null)
                        language = lang;
                } while (cursor.moveToNext());
            }
            cursor.close();
            db.close();
            return language;
        }
        catch (Exception ex) {
            ex.printStackTrace();
            BaseActivity.Log.write("DBActivity.GetLanguage", ex.getMessage());
            // Failure returns null, not the locale fallback computed above.
            return null;
        }
    }
    /**
     * Returns Settings_Enable_Sound from the last Settings row. With no rows it returns 0, which
     * differs from the 1 onCreate seeds, and on any error it returns null.
     */
    public Integer getEnableSound() {
        try {
            Integer enableSound = 0;

            SQLiteDatabase db = this.getWritableDatabase();
            Cursor cursor = db.rawQuery("SELECT * FROM Settings", null);

            if (cursor.moveToFirst()) {
                do {
                    enableSound = cursor.getInt(cursor.getColumnIndex("Settings_Enable_Sound"));
                } while (cursor.moveToNext());
            }
            cursor.close();
            db.close();
            return enableSound;
        }
        catch (Exception ex) {
            ex.printStackTrace();
            BaseActivity.Log.write("DBActivity.GetEnableSound", ex.getMessage());
            return null;
        }
    }

    /**
     * Reads Settings_Interval_Time the same way. 10 is both the empty-table fallback and the
     * seeded value, so an empty table and a fresh install give the same answer. The stored integer
     * is returned without any range check.
     */
    public Integer getIntervalTime() {
        try {
            Integer interval = 10;

            SQLiteDatabase db = this.getWritableDatabase();
            Cursor cursor = db.rawQuery("SELECT * FROM Settings", null);

            if (cursor.moveToFirst()) {
                do {
                    interval = cursor.getInt(cursor.getColumnIndex("Settings_Interval_Time"));
                } while (cursor.moveToNext());
            }
            cursor.close();
            db.close();
            return interval;
        }
        catch (Exception ex) {
            ex.printStackTrace();
            BaseActivity.Log.write("DBActivity.GetInterval", ex.getMessage());
            return null;
        }
    }

    /**
     * Returns Settings_Disable_Service from the last row, 0 for an empty table and null on error.
     * A caller that unboxes the result to int would throw on that null.
     */
    public Integer getDisableService() {
        try {
            Integer disableService = 0;

            SQLiteDatabase db = this.getWritableDatabase();
            Cursor cursor = db.rawQuery("SELECT * FROM Settings", null);

            if (cursor.moveToFirst()) {
                do {
                    disableService = cursor.getInt(cursor.getColumnIndex("Settings_Disable_Service"));
                } while (cursor.moveToNext());
            }
            cursor.close();
            db.close();
            return disableService;
        }
        catch (Exception ex) {
            ex.printStackTrace();
            BaseActivity.Log.write("DBActivity.GetDisableService", ex.getMessage());
            return null;
        }
    }

    /**
     * Same pattern for Settings_Hide_Log: the last row's value, 0 when Settings is empty, and null
     * on error.
     */
    public Integer getHideLog() {
        try {
            Integer hideLog = 0;

            SQLiteDatabase db = this.getWritableDatabase();
            Cursor cursor = db.rawQuery("SELECT * FROM Settings", null);

            if (cursor.moveToFirst()) {
                do {
                    hideLog = cursor.getInt(cursor.getColumnIndex("Settings_Hide_Log"));
                } while (cursor.moveToNext());
            }
            cursor.close();
            db.close();
            return hideLog;
        }
        catch (Exception ex) {
            ex.printStackTrace();
            BaseActivity.Log.write("DBActivity.GetHideLog", ex.getMessage());
            return null;
        }
    }

    /**
     * Settings_Hide_Icon is added by onUpgrade with DEFAULT 0 on older installs, so upgraded and
     * fresh databases both have the column. 0 is also the empty-table fallback.
     */
    public Integer getHideIcon() {
        try {
            Integer hideIcon = 0;

            SQLiteDatabase db = this.getWritableDatabase();
            Cursor cursor = db.rawQuery("SELECT * FROM Settings", null);

            if (cursor.moveToFirst()) {
                do {
                    hideIcon = cursor.getInt(cursor.getColumnIndex("Settings_Hide_Icon"));
                } while (cursor.moveToNext());
            }
            cursor.close();
            db.close();
            return hideIcon;
        }
        catch (Exception ex) {
            ex.printStackTrace();
            BaseActivity.Log.write("DBActivity.GetHideIcon", ex.getMessage());
            return null;
        }
    }

    /**
     * Reads the column Settings_Disable_Autostart, whose lowercase s differs from the method name.
     * Returns 0 if Settings is empty and null on error.
     */
    public Integer getDisableAutoStart() {
        try {
            Integer disableAutoStart = 0;

            SQLiteDatabase db = this.getWritableDatabase();
            Cursor cursor = db.rawQuery("SELECT * FROM Settings", null);

            if (cursor.moveToFirst()) {
                do {
                    disableAutoStart = cursor.getInt(cursor.getColumnIndex("Settings_Disable_Autostart"));
                } while (cursor.moveToNext());
            }
            cursor.close();
            db.close();
            return disableAutoStart;
        }
        catch (Exception ex) {
            ex.printStackTrace();
            BaseActivity.Log.write("DBActivity.GetDisableAutoStart", ex.getMessage());
            return null;
        }
    }

    /*
     * Modify the Language settings
     */
    public void setLanguage(String language) {
        // Passing null clears the stored code, after which getLanguage falls back to the device
        // locale.
        try {
            SQLiteDatabase db = this.getWritableDatabase();

            ContentValues values = new ContentValues();
            values.put("Settings_Language_Code", language);

            // A null where clause updates every Settings row. If the table were empty nothing
            // would be stored, since no row is inserted.
            db.update("Settings",
                    values,
                    null,
                    null);

            db.close();
        }
        catch (Exception ex) {
            ex.printStackTrace();
            BaseActivity.Log.write("DBActivity.ModifyLanguage", ex.getMessage());
        }
    }

    /*
     * Modify the Interval settings
     */
    public void setIntervalTime(Integer intervalTime) {
        try {
            SQLiteDatabase db = this.getWritableDatabase();

            ContentValues values = new ContentValues();
            // No range is enforced; the value is written exactly as given, and getIntervalTime
            // returns it unchanged.
            values.put("Settings_Interval_Time", intervalTime);

            db.update("Settings",
                    values,
                    null,
                    null);

            db.close();
        }
        catch (Exception ex) {
            ex.printStackTrace();
            BaseActivity.Log.write("DBActivity.ModifyInterval", ex.getMessage());
        }
    }

    /*
     * Modify the Disable service settings
     */
    public void setDisableService(Integer disableService) {
        try {
            SQLiteDatabase db = this.getWritableDatabase();

            ContentValues values = new ContentValues();
            // Same single-row update as setLanguage, applied to Settings_Disable_Service;
            // getDisableService reads it back.
            values.put("Settings_Disable_Service", disableService);

            db.update("Settings",
                    values,
                    null,
                    null);

            db.close();
        }
        catch (Exception ex) {
            ex.printStackTrace();
            BaseActivity.Log.write("DBActivity.ModifyDisableService", ex.getMessage());
        }
    }

    /*
     * Modify the Log visibility settings
     */
    public void setHideLog(Integer hideLog) {
        try {
            SQLiteDatabase db = this.getWritableDatabase();

            ContentValues values = new ContentValues();
            // Any Integer passed is stored as is; getHideLog later returns it unchanged.
            values.put("Settings_Hide_Log", hideLog);

            db.update("Settings",
                    values,
                    null,
                    null);

            db.close();
        }
        catch (Exception ex) {
            ex.printStackTrace();
            BaseActivity.Log.write("DBActivity.ModifyHideLog", ex.getMessage());
        }
    }

    /*
     * Modify the Icon visibility settings
     */
    public void setHideIcon(Integer hideIcon) {
        try {
            SQLiteDatabase db = this.getWritableDatabase();

            ContentValues values = new ContentValues();
            // Written to every Settings row, like the other settings setters; onUpgrade guarantees
            // this column exists on upgraded installs.
            values.put("Settings_Hide_Icon", hideIcon);

            db.update("Settings",
                    values,
                    null,
                    null);

            db.close();
        }
        catch (Exception ex) {
            ex.printStackTrace();
            BaseActivity.Log.write("DBActivity.ModifyHideIcon", ex.getMessage());
        }
    }

    /*
     * Modify the Autostart settings
     */
    public void setDisableAutoStart(Integer disableAutoStart) {
        try {
            SQLiteDatabase db = this.getWritableDatabase();

            ContentValues values = new ContentValues();
            // The column name Settings_Disable_Autostart must stay the same here, in
            // getDisableAutoStart and in onUpgrade.
            values.put("Settings_Disable_Autostart", disableAutoStart);

            db.update("Settings",
                    values,
                    null,
                    null);

            db.close();
        }
        catch (Exception ex) {
            ex.printStackTrace();
            BaseActivity.Log.write("DBActivity.ModifyDisableAutoStart", ex.getMessage());
        }
    }

    /*
     * Modify the Sound settings
     */
    public void setEnableSound(Integer enableSound) {
        try {
            SQLiteDatabase db = this.getWritableDatabase();

            ContentValues values = new ContentValues();
            // Overwrites the value onCreate or onUpgrade seeded as 1; getEnableSound reads it back
            // from the last Settings row.
            values.put("Settings_Enable_Sound", enableSound);

            db.update("Settings",
                    values,
                    null,
                    null);

            db.close();
        }
        catch (Exception ex) {
            ex.printStackTrace();
            BaseActivity.Log.write("DBActivity.ModifyEnableSound", ex.getMessage());
        }
    }

    /*
     * Modify the Activity Probability value
     */
    public void setProbability(Integer activityId, Integer probabilityValue) {
        try {
            SQLiteDatabase db = this.getWritableDatabase();

            ContentValues values = new ContentValues();
            // The value is stored as given. Seeded rows start at 75, and no range is enforced
            // here.
            values.put("Activity_Probability", probabilityValue);

            // Only the row whose Activity_Id matches changes. The id is bound as text, and
            // SQLite's integer affinity on the column makes '3' match Activity_Id 3. An unknown id
            // matches nothing and inserts nothing.
            db.update("Activity",
                    values,
                    "Activity_Id = ?",
                    new String[] {String.valueOf(activityId)});

            db.close();
        }
        catch (Exception ex) {
            ex.printStackTrace();
            BaseActivity.Log.write("DBActivity.ModifyProbabilityValue", ex.getMessage());
        }
    }

    /*
     * Modify the Bluetooth connection status of the Activity
     */
    public void setBluetoothStatus(Integer activityId, ConnectionMode bluetoothStatus) {
        try {
            SQLiteDatabase db = this.getWritableDatabase();

            ContentValues values = new ContentValues();
            // Stores the enum's integer via getCode(). A null mode throws here and is only
            // logged.
            values.put("Activity_Bluetooth_Status", bluetoothStatus.getCode());

            // Same id match as setProbability, so only that activity's Activity_Bluetooth_Status
            // changes.
            db.update("Activity",
                    values,
                    "Activity_Id = ?",
                    new String[] {String.valueOf(activityId)});

            db.close();
        }
        catch (Exception ex) {
            ex.printStackTrace();
            BaseActivity.Log.write("DBActivity.ModifyBluetoothStatus", ex.getMessage());
        }
    }

    /*
     * Modify the Activity status
     */
    public void setActivityStatus(Integer activityId, boolean activityStatus) {
        try {
            SQLiteDatabase db = this.getWritableDatabase();

            ContentValues values = new ContentValues();
            // The boolean is bound as 1 or 0, the same integer form the Activity_Status column was
            // seeded with.
            values.put("Activity_Status", activityStatus);

            db.update("Activity",
                    values,
                    "Activity_Id = ?",
                    new String[] {String.valueOf(activityId)});

            db.close();
        }
        catch (Exception ex) {
            ex.printStackTrace();
            BaseActivity.Log.write("DBActivity.ModifyActivityStatus", ex.getMessage());
        }
    }

    /*
     * Load the devices setting for the activity
     */
    private Map<String, DeviceConfig> loadPairedDeviceSettings(Integer activityId) {
        // Collects every mapping row for one activity into a TreeMap keyed by device address.
        // Entries come back sorted by address, and a later row with the same address replaces an
        // earlier one.
        try {
            Map<String, DeviceConfig> bluetoothDevicesSettingsList = new TreeMap<>();

            DeviceConfig deviceSettings;
            String pairedDevicesName;
            String pairedDevicesAddress;
            boolean a2dpActivated;
            boolean headsetActivated;
            boolean healthActivated;
            boolean pairedDevicesConnected;
            int a2dp;
            int headset;
            int health;
            int connected;

            // activityId is appended as a number. A null id produces the text null, and a
            // comparison with NULL matches no rows, giving an empty map.
            String selectQuery = "SELECT * FROM Activity_Mapping WHERE Activity_Mapping_Activity_Id = " + activityId;

            SQLiteDatabase db = this.getWritableDatabase();
            Cursor cursor = db.rawQuery(selectQuery, null);

            if (cursor.moveToFirst()) {
                do {
                    pairedDevicesName = cursor.getString(cursor.getColumnIndex("Activity_Mapping_Paired_Device_Name"));
                    pairedDevicesAddress = cursor.getString(cursor.getColumnIndex("Activity_Mapping_Paired_Device_Address"));
                    a2dp = cursor.getInt(cursor.getColumnIndex("Activity_Mapping_A2DP"));
                    // Flags are stored as integers, and any non-zero value counts as true, so both
                    // 1 and 2 would read as enabled.
                    a2dpActivated = a2dp != 0;
                    headset = cursor.getInt(cursor.getColumnIndex("Activity_Mapping_HEADSET"));
                    headsetActivated = headset != 0;
                    health = cursor.getInt(cursor.getColumnIndex("Activity_Mapping_HEALTH"));
                    healthActivated = health != 0;
                    connected = cursor.getInt(cursor.getColumnIndex("Activity_Mapping_Connected"));
                    pairedDevicesConnected = connected != 0;

                    deviceSettings = new DeviceConfig(activityId, pairedDevicesName, pairedDevicesAddress, a2dpActivated, headsetActivated, healthActivated, pairedDevicesConnected);
                    // TreeMap rejects a null key, so a row with a null address throws here. The
                    // whole call then returns null instead of skipping that row.
                    bluetoothDevicesSettingsList.put(pairedDevicesAddress, deviceSettings);
                }
                while (cursor.moveToNext());
            }
            cursor.close();
            db.close();

            return bluetoothDevicesSettingsList;
        }
        catch (Exception ex) {
            ex.printStackTrace();
            BaseActivity.Log.write("DBActivity.getBluetoothDevicesSettings", ex.getMessage());
            // Returning null lets getActivities log the failure while still building that
            // activity's ActivityConfig.
            return null;
        }
    }

    /*
     * Add the devices setting for the activity
     */
    public void addPairedDeviceSettings(Integer activityId, DeviceConfig deviceSettings) {
        // Inserts one mapping row. Activity_Mapping has no uniqueness constraint, so adding the
        // same activity and address twice keeps both rows, and loadPairedDeviceSettings then shows
        // only the one read last.
        try {
            SQLiteDatabase db = this.getWritableDatabase();

            Integer a2dp;
            Integer headset;
            Integer health;
            // Booleans are turned into 1 or 0 so that loadPairedDeviceSettings can test them with
            // != 0.
            if (deviceSettings.isA2dp())
                a2dp = 1;
            else
                a2dp = 0;

            if (deviceSettings.isHeadset())
                headset = 1;
            else
                headset = 0;

            if (deviceSettings.isHealth())
                health = 1;
            else
                health = 0;

            ContentValues values = new ContentValues();
            values.put("Activity_Mapping_Activity_Id", activityId);
            values.put("Activity_Mapping_Paired_Device_Name", deviceSettings.getName());
            values.put("Activity_Mapping_Paired_Device_Address", deviceSettings.getAddress());
            // isConfigured fills the Connected column as a boolean, bound as 1 or 0.
            // setDeviceConnected later updates this same column.
            values.put("Activity_Mapping_Connected", deviceSettings.isConfigured());
            values.put("Activity_Mapping_A2DP", a2dp);
            values.put("Activity_Mapping_HEADSET", headset);
            values.put("Activity_Mapping_HEALTH", health);

            // insertOrThrow raises an exception on failure instead of returning -1, so a failed
            // insert reaches the catch and is logged.
            db.insertOrThrow("Activity_Mapping", null, values);
            db.close();
        }
        catch (Exception ex) {
            ex.printStackTrace();
            BaseActivity.Log.write("DBActivity.AddBluetoothDeviceSettings", ex.getMessage());
        }
    }

    /*
     * Delete the device setting for the activity
     */
    public void deletePairedDeviceSettings(Integer activityId, String pairedDeviceAddress) {
        try {
            SQLiteDatabase db = this.getWritableDatabase();

            // Removes every row for that activity and address pair, including duplicates left by
            // repeated addPairedDeviceSettings calls. A pair with no row deletes nothing.
            db.delete("Activity_Mapping",
                    "Activity_Mapping_Activity_Id = ? AND Activity_Mapping_Paired_Device_Address = ?",
                    new String[]{String.valueOf(activityId), pairedDeviceAddress});

            db.close();
        }
        catch (Exception ex) {
            ex.printStackTrace();
            BaseActivity.Log.write("DBActivity.DeleteBluetoothDeviceSettings", ex.getMessage());
        }
    }

    /*
     * Modify the paired devices connected in the a2dp profile of the activity
     */
    public void setA2dpConnected(Integer activityId, String pairedDeviceAddress, Boolean pairedDeviceConnected) {
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            Integer connected;

            // Unboxing a null Boolean throws NullPointerException, which the catch logs, and
            // nothing is written.
            if (pairedDeviceConnected)
                connected = 1;
            else
                connected = 0;

            ContentValues values = new ContentValues();
            // Writes Activity_Mapping_A2DP, the column loadPairedDeviceSettings turns into
            // DeviceConfig's a2dp flag, not the Connected column.
            values.put("Activity_Mapping_A2DP", connected);

            // The match needs both the id and the address, so the same device mapped under other
            // activities is left untouched.
            db.update("Activity_Mapping",
                    values,
                    "Activity_Mapping_Activity_Id = ? AND Activity_Mapping_Paired_Device_Address = ?",
                    new String[]{String.valueOf(activityId), pairedDeviceAddress});

            db.close();
        }
        catch (Exception ex) {
            ex.printStackTrace();
            BaseActivity.Log.write("DBActivity.ModifyA2DPProfilesDeviceConnected", ex.getMessage());
        }
    }

    /*
     * Modify the paired devices connected in the headset profile of the activity
     */
    public void setHeadsetConnected(Integer activityId, String pairedDeviceAddress, Boolean pairedDeviceConnected) {
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            Integer connected;

            if (pairedDeviceConnected)
                connected = 1;
            else
                connected = 0;

            ContentValues values = new ContentValues();
            // Writes only the HEADSET column; the other profile flags and the Connected column
            // keep their values.
            values.put("Activity_Mapping_HEADSET", connected);

            db.update("Activity_Mapping",
                    values,
                    "Activity_Mapping_Activity_Id = ? AND Activity_Mapping_Paired_Device_Address = ?",
                    new String[]{String.valueOf(activityId), pairedDeviceAddress});

            db.close();
        }
        catch (Exception ex) {
            ex.printStackTrace();
            BaseActivity.Log.write("DBActivity.ModifyHEADSETProfilesDeviceConnected", ex.getMessage());
        }
    }

    /*
     * Modify the paired devices connected in the health profile of the activity
     */
    public void setHealthConnected(Integer activityId, String pairedDeviceAddress, Boolean pairedDeviceConnected) {
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            Integer connected;

            if (pairedDeviceConnected)
                connected = 1;
            else
                connected = 0;

            ContentValues values = new ContentValues();
            // Writes only the HEALTH column, which loadPairedDeviceSettings reads into the health
            // flag of DeviceConfig.
            values.put("Activity_Mapping_HEALTH", connected);

            db.update("Activity_Mapping",
                    values,
                    "Activity_Mapping_Activity_Id = ? AND Activity_Mapping_Paired_Device_Address = ?",
                    new String[]{String.valueOf(activityId), pairedDeviceAddress});

            db.close();
        }
        catch (Exception ex) {
            ex.printStackTrace();
            BaseActivity.Log.write("DBActivity.ModifyHEALTHProfilesDeviceConnected", ex.getMessage());
        }
    }

    /*
     * Modify the connected state of the paired device for the activity
     */
    public void setDeviceConnected(Integer activityId, String pairedDeviceAddress, Boolean pairedDeviceConnected) {
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            Integer connected;

            if (pairedDeviceConnected)
                connected = 1;
            else
                connected = 0;

            ContentValues values = new ContentValues();
            // This is the only setter for Activity_Mapping_Connected, the column
            // addPairedDeviceSettings first fills from isConfigured.
            values.put("Activity_Mapping_Connected", connected);

            db.update("Activity_Mapping",
                    values,
                    "Activity_Mapping_Activity_Id = ? AND Activity_Mapping_Paired_Device_Address = ?",
                    new String[]{String.valueOf(activityId), pairedDeviceAddress});

            db.close();
        }
        catch (Exception ex) {
            ex.printStackTrace();
            BaseActivity.Log.write("DBActivity.ModifyDeviceConnected", ex.getMessage());
        }
    }

    /*
     * Load the app setting for the activity
     */
    private ActivityApp loadApp(Integer activityId) {
        // Returns an ActivityApp built from the activity's Activity_App row, or null when there is
        // none. If several rows match, the last one read wins.
        try {
            String packageName;
            ActivityApp app = null;

            String selectQuery = "SELECT * FROM Activity_App WHERE Activity_App_Activity_Id = " + activityId;

            SQLiteDatabase db = this.getWritableDatabase();
            Cursor cursor = db.rawQuery(selectQuery, null);

            if (cursor.moveToFirst()) {
                do {
                    packageName = cursor.getString(cursor.getColumnIndex("Activity_App_Package_Name"));
                    // A null package name, as seeded, still produces an ActivityApp object, so a
                    // non-null result does not mean a package has been set.
                    app = new ActivityApp(packageName);
                }
                while (cursor.moveToNext());
            }
            cursor.close();
            db.close();

            return app;
        }
        catch (Exception ex) {
            ex.printStackTrace();
            BaseActivity.Log.write("DBActivity.getApp", ex.getMessage());
            return null;
        }
    }

    /*
     * Modify the app setting for the activity
     */
    public void setAppPackageName(Integer activityId, String packageName) {
        try {
            SQLiteDatabase db = this.getWritableDatabase();

            ContentValues values = new ContentValues();
            // Passing null stores NULL, which loadApp reads back as an ActivityApp with a null
            // package name, the same as the seeded state.
            values.put("Activity_App_Package_Name", packageName);

            // This only updates. For an id without an Activity_App row nothing is written, and no
            // error is raised.
            db.update("Activity_App",
                    values,
                    "Activity_App_Activity_Id = ?",
                    new String[]{String.valueOf(activityId)});

            db.close();
        }
        catch (Exception ex) {
            ex.printStackTrace();
            BaseActivity.Log.write("DBActivity.ModifyApp", ex.getMessage());
        }
    }

    /**
     * Returns true if the passed table exists in the database.
     *
     * @param db The database.
     * @param table The name of the table.
     * @return True if the table exists.
     */
    private boolean hasTable(SQLiteDatabase db, String table) {
        // Looks the name up in sqlite_master, where tables, and indexes and triggers on a table,
        // carry that table's name in tbl_name. DISTINCT collapses these to at most one row.
        Cursor cursor = db.rawQuery(
                "select DISTINCT tbl_name from sqlite_master where tbl_name = '" + table + "'",
                null);
        if (cursor != null) {
            // A count of 1 means the table exists; 0 means it does not.
            int count = cursor.getCount();
            cursor.close();
            if (count > 0) {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns true if the passed column exists in the passed table.
     *
     * @param db The database.
     * @param table The name of the table.
     * @param column The name of the column.
     * @return True if the column exists.
     */
    private boolean hasColumn(SQLiteDatabase db, String table, String column) {
        // LIMIT 0 returns no rows, but the cursor still carries the table's column names, which is
        // all getColumnIndex needs. A missing table makes rawQuery throw, and onUpgrade does not
        // catch it.
        Cursor cursor = db.rawQuery("SELECT * FROM " + table + " LIMIT 0", null);
        if (cursor != null) {
            int index = cursor.getColumnIndex(column);
            cursor.close();
            // -1 is what getColumnIndex returns for a column absent from the result.
            if (index != -1) {
                return true;
            }
        }
        return false;
    }

}
