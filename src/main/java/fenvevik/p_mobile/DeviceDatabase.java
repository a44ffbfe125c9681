/*
 * Keeps one shared SQLite database in a hidden folder on external storage and gives the app
 * string-based helpers over it. getInstance builds the single instance, whose constructor first
 * renames an older visible folder to the hidden one and then makes sure the folder and a .nomedia
 * marker exist. Callers must call open before any query, and checkTables then creates the schema.
 * The query helpers return strings, turn SQL NULL into an empty string and print their own
 * exceptions, so failures show up as empty results rather than thrown errors. The same storage
 * tree also holds a small file with a random device id, which getDeviceUID reads or creates.
 */
package fenvevik.p_mobile;

import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.UUID;

public class DeviceDatabase {

    /**
     * Null until open runs; each query helper uses it inside its try, so a call before open prints
     * the exception and returns the empty default.
     */
    SQLiteDatabase db;
    /**
     * Ends with a slash so file names can be appended directly; it is computed once, when the
     * singleton is created.
     */
    private String dbPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/.psystems/";
    private String dbFile = "pula_info.db";
    /**
     * The single shared instance, created on first use by getInstance.
     */
    private static DeviceDatabase database;
    /**
     * Empty means not loaded yet; getDeviceUID caches the id here once it has one.
     */
    private String deviceUID = "";
    private static SharedPreferences settings;
    /**
     * Source of the fallback id used when no id can be read from or written to storage.
     */
    private AppInfo appInfo = AppInfo.getInstance();

    /**
     * Private so that getInstance is the only way to obtain the database.
     */
    private DeviceDatabase() {

        // The rename runs before the folder checks so an existing old folder becomes the new path,
        // instead of an empty new folder being made beside it, which would stop moveOldFolder from
        // moving anything.
        moveOldFolder();

        try {
            File check = new File(dbPath + dbFile);
            File folder = new File(dbPath);
            // The folder is made only when neither it nor the database file exists; mkdirs also
            // creates any missing parent folders.
            if (!check.exists() && !folder.exists()) {
                folder.mkdirs();
            }

            // A .nomedia file in the folder tells Android's media scanner to skip it.
            File noMediaFile = new File(dbPath + ".nomedia");
            if (!noMediaFile.exists()) {
                noMediaFile.createNewFile();
            }

        } catch (Exception ex) {
            ex.printStackTrace(System.out);
        }
    }

    /**
     * Creates the instance on the first call; it does not open the database, so callers call open
     * before querying.
     */
    public static DeviceDatabase getInstance() {
        if (database == null) {
            database = new DeviceDatabase();
        }
        return database;
    }
    
    /**
     * Moves an older visible psystems folder to the hidden .psystems path, but only when the
     * hidden one does not exist yet, so data already in the new folder is not replaced.
     */
    private void moveOldFolder(){
        
        try{
            File oldFolder = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/psystems/");
            File newFolder = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/.psystems/");
            if(oldFolder.exists() && !newFolder.exists()){
                oldFolder.renameTo(newFolder);
            }
        
        }catch (Exception ex){
            ex.printStackTrace(System.out);
        }
    }

    /**
     * Resets the database by moving the current file aside as a dated backup and starting a fresh
     * one: close, rename, open (which creates a new empty file), create the schema, then record
     * the given version as row 1 of offline_version_control.
     */
    void ClearDB(String version) {

        this.close();
        File check = new File(dbPath + dbFile);
        String time = getDate();
        // The name has the form pula_info_<yyyyMMdd>_<milliseconds>.bck; the millisecond part
        // keeps two clears on the same day from using the same name.
        File newName = new File(dbPath + "pula_info_" + time + "_" + System.currentTimeMillis() + ".bck");
        check.renameTo(newName);
        // If the rename did not happen the old file is still in place, and deleting it keeps open
        // from reopening the old data.
        if (check.exists()) {
            check.delete();
        }
        this.open();
        this.checkTables();
        // Runs after checkTables because the table must exist; giving version_id 1 explicitly
        // works because the table was just created empty.
        put("INSERT INTO offline_version_control VALUES (1,'" + version + "')");
    }

    /**
     * openOrCreateDatabase creates the file if it is absent, so this also works after ClearDB has
     * moved the old file away; on failure db keeps its previous value.
     */
    public void open() {
        try {
            db = SQLiteDatabase.openOrCreateDatabase(dbPath + dbFile, null);
        } catch (Exception ex) {
            ex.printStackTrace(System.out);
        }
    }

    /**
     * Exceptions, including the one from a null db when open never ran, are printed and ignored.
     */
    void close() {
        try {
            db.close();
        } catch (Exception ex) {
            ex.printStackTrace(System.out);
        }
    }

    /**
     * Today's local date as yyyyMMdd, used in backup file names; a new formatter is made on each
     * call.
     */
    private String getDate() {

        Date dNow = new Date();
        SimpleDateFormat ft = new SimpleDateFormat("yyyyMMdd");

        return ft.format(dNow);
    }

    /**
     * Each CREATE uses IF NOT EXISTS, so running this at every start leaves existing tables and
     * their rows untouched; put catches errors per statement, so one failing CREATE does not stop
     * the ones after it.
     */
    void checkTables() {
        try {
            // ClearDB inserts version_id 1 here right after the schema is created.
            put("CREATE TABLE IF NOT EXISTS offline_version_control"
                    + "(version_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "version_name TEXT);");

            put("CREATE TABLE IF NOT EXISTS offline_project(offline_project_id INTEGER PRIMARY KEY ASC, "
                    + "offline_project_name TEXT,"
                    + "offline_project_domain TEXT);");

            put("CREATE TABLE IF NOT EXISTS offline_project_splashscreen"
                    + "(table_id INTEGER PRIMARY KEY ASC AUTOINCREMENT,"
                    + "offline_project_id INT, "
                    + "splashscreen_background TEXT,"
                    + "splashscreen_path TEXT);");

            put("CREATE TABLE IF NOT EXISTS project"
                    + "(table_id INTEGER PRIMARY KEY ASC AUTOINCREMENT,"
                    + "project_id INT, "
                    + "project_name TEXT, "
                    + "project_parent INT,"
                    + "offline_project_id INT);");

            put("CREATE TABLE IF NOT EXISTS service_type"
                    + "(table_id INTEGER PRIMARY KEY ASC AUTOINCREMENT,"
                    + "service_type_id INT, "
                    + "service_type_name TEXT, "
                    + "offline_project_id INT);");

            put("CREATE TABLE IF NOT EXISTS source_category"
                    + "(table_id INTEGER PRIMARY KEY ASC AUTOINCREMENT,"
                    + "source_category_id INT, "
                    + "source_category_name TEXT, "
                    + "service_type_id INT, "
                    + "offline_project_id INT);");

            put("CREATE TABLE IF NOT EXISTS source"
                    + "(table_id INTEGER PRIMARY KEY ASC AUTOINCREMENT,"
                    + "source_id INT, "
                    + "source_name TEXT, "
                    + "source_category_id INT, "
                    + "source_multi_yn INT, "
                    + "offline_project_id INT);");

            put("CREATE TABLE IF NOT EXISTS project_source"
                    + "(table_id INTEGER PRIMARY KEY ASC AUTOINCREMENT, "
                    + "project_source_id INT, "
                    + "project_source_uid TEXT, "
                    + "project_source_name TEXT, "
                    + "position TEXT, "
                    + "project_id INT, "
                    + "source_id INT, "
                    + "offline_project_id INT);");

            put("CREATE TABLE IF NOT EXISTS project_source_location(table_id INTEGER PRIMARY KEY ASC AUTOINCREMENT, "
                    + "project_source_id INT, "
                    + "location_radius INT, "
                    + "location_unit TEXT, "
                    + "location_map INT, "
                    + "location_description TEXT, "
                    + "offline_device_id INT, "
                    + "offline_project_id INT);");

            put("CREATE TABLE IF NOT EXISTS source_attribute_category"
                    + "(table_id INTEGER PRIMARY KEY ASC AUTOINCREMENT, "
                    + "source_attribute_category_id INT, "
                    + "source_attribute_category_name TEXT, "
                    + "source_attribute_category_parent INT, "
                    + "source_attribute_category_order INT, "
                    + "project_id INT, "
                    + "source_id INT, "
                    + "offline_project_id INT);");

            put("CREATE TABLE IF NOT EXISTS source_attribute "
                    + "(table_id INTEGER PRIMARY KEY ASC AUTOINCREMENT, "
                    + "source_attribute_id INT, "
                    + "source_attribute_name TEXT, "
                    + "source_attribute_type TEXT, "
                    + "source_attribute_unit TEXT, "
                    + "source_attribute_note TEXT, "
                    + "source_attribute_category_id INT, "
                    + "source_attribute_multi INT, "
                    + "source_attribute_order INT, "
                    + "project_id INT, "
                    + "source_id INT, "
                    + "attribute_category_id INT, "
                    + "offline_project_id INT);");

            put("CREATE TABLE IF NOT EXISTS project_source_attribute_value "
                    + "(table_id INTEGER PRIMARY KEY ASC AUTOINCREMENT, "
                    + "project_source_attribute_id INT, "
                    + "project_source_id INT, "
                    + "source_attribute_id INT, "
                    + "instance INT, "
                    + "project_source_attribute_value TEXT, "
                    + "date_changed TEXT, "
                    + "source_confidence INT, "
                    + "source_date TEXT, "
                    + "offline_project_id INT);");

            put("CREATE TABLE IF NOT EXISTS source_attribute_label "
                    + "(table_id INTEGER PRIMARY KEY ASC AUTOINCREMENT, "
                    + "source_attribute_label_id INT, "
                    + "source_attribute_label_name TXT, "
                    + "source_attribute_label_instance INT, "
                    + "attribute_category_id INT, "
                    + "offline_project_id INT);");

            // Values entered on the device; DeviceManage's sync reset sets offline_attribute_sync
            // to 0 on every row.
            put("CREATE TABLE IF NOT EXISTS offline_attribute_value "
                    + "(table_id INTEGER PRIMARY KEY ASC AUTOINCREMENT,"
                    + "project_source_id INT,"
                    + "source_attribute_id INT,"
                    + "instance INT,"
                    + "project_source_attribute_value TEXT,"
                    + "offline_attribute_sync INT,"
                    + "device_lat TEXT,"
                    + "device_long TEXT,"
                    + "device_time TEXT,"
                    + "offline_project_id INT);");

            // DeviceManage's sync reset sets offline_project_source_sync to 0 on every row of this
            // table.
            put("CREATE TABLE IF NOT EXISTS offline_project_source"
                    + "(table_id INTEGER PRIMARY KEY ASC AUTOINCREMENT, "
                    + "project_source_id INT, "
                    + "project_source_uid TEXT, "
                    + "project_source_name TEXT, "
                    + "project_source_hash TEXT, "
                    + "offline_project_source_sync INT,"
                    + "position TEXT, "
                    + "source_id INT, "
                    + "project_id INT, "
                    + "location_lat TEXT, "
                    + "location_lon TEXT, "
                    + "location_timestamp TEXT, "
                    + "offline_project_id INT);");

            put("CREATE TABLE IF NOT EXISTS device_location "
                    + "(table_id INTEGER PRIMARY KEY ASC AUTOINCREMENT,"
                    + "device_lat TEXT,"
                    + "device_long TEXT,"
                    + "device_bearing TEXT,"
                    + "device_speed TEXT,"
                    + "device_time TEXT,"
                    + "device_altitude TEXT,"
                    + "device_synced INT);");

            // device_synced is set back to 0 on every row by DeviceManage's sync reset.
            put("CREATE TABLE IF NOT EXISTS project_source_location_checked(table_id INTEGER PRIMARY KEY ASC AUTOINCREMENT, "
                    + "project_source_id INT, "
                    + "location_lat TEXT, "
                    + "location_lon TEXT, "
                    + "location_timestamp TEXT, "
                    + "offline_project_id INT,"
                    + "device_synced INT);");

            put("CREATE TABLE IF NOT EXISTS offline_map"
                    + "(table_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "base_map_id INT, "
                    + "base_map_name TEXT, "
                    + "offline_project_id INT);");

            put("CREATE TABLE IF NOT EXISTS offline_map_item"
                    + "(table_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "project_source_id INT, "
                    + "offline_project_map_item_path TEXT, "
                    + "base_map_id INT, "
                    + "offline_project_id INT);");

            put("CREATE TABLE IF NOT EXISTS project_source_completed"
                    + "(table_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "project_source_id INT,"
                    + "complete_yn INT,"
                    + "complete_synced INT,"
                    + "complete_time TEXT,"
                    + "offline_project_id INT);");

            put("CREATE TABLE IF NOT EXISTS offline_project_group"
                    + "(table_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "offline_project_group_id INT,"
                    + "offline_project_id INT,"
                    + "offline_project_group_name TEXT);");

            put("CREATE TABLE IF NOT EXISTS offline_project_group_item"
                    + "(table_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "offline_project_group_item_id INT,"
                    + "offline_project_group_id INT,"
                    + "project_source_id INT,"
                    + "offline_project_id INT,"
                    + "offline_device_id INT);");

            put("CREATE TABLE IF NOT EXISTS offline_project_source_setting"
                    + "(table_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "offline_project_id INT,"
                    + "source_id INT,"
                    + "source_name TEXT,"
                    + "source_multi_yn INT,"
                    + "source_placeable INT);");

            put("CREATE TABLE IF NOT EXISTS offline_project_project_setting"
                    + "(table_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "offline_project_id INT,"
                    + "project_id INT,"
                    + "project_name TEXT,"
                    + "project_placeable INT);");

            put("CREATE TABLE IF NOT EXISTS offline_project_attribute_setting"
                    + "(table_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "offline_project_id INT,"
                    + "source_attribute_id INT,"
                    + "attribute_required INT,"
                    + "attribute_ad_info TEXT);");

            put("CREATE TABLE IF NOT EXISTS offline_project_contact"
                    + "(table_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "offline_project_id INT,"
                    + "offline_project_contact_header TEXT,"
                    + "offline_project_contact_name TEXT,"
                    + "offline_project_contact_tell TEXT,"
                    + "offline_project_contact_cell TEXT,"
                    + "offline_project_contact_alt TEXT,"
                    + "offline_project_contact_fax TEXT,"
                    + "offline_project_contact_email TEXT,"
                    + "offline_project_contact_order INT);");

            put("CREATE TABLE IF NOT EXISTS offline_device_notice"
                    + "(table_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "offline_device_notice_id INT,"
                    + "offline_device_id INT,"
                    + "offline_device_notice_content TEXT,"
                    + "offline_device_notice_subject TEXT,"
                    + "offline_device_notice_subject_key TEXT,"
                    + "offline_device_notice_received_sync INT,"
                    + "offline_device_notice_viewed TEXT,"
                    + "offline_device_notice_viewed_sync INT,"
                    + "offline_device_notice_read TEXT,"
                    + "offline_device_notice_read_sync INT,"
                    + "offline_device_notice_reply_content TEXT,"
                    + "offline_device_notice_reply_value TEXT,"
                    + "offline_device_notice_reply_sync INT,"
                    + "offline_device_notice_reply_date TEXT,"
                    + "offline_device_notice_reply_hide INT,"
                    + "offline_device_notice_date TEXT);");

            // History of domains, filled by DeviceDomain when a domain is saved and read back into
            // its picker.
            put("CREATE TABLE IF NOT EXISTS offline_domains"
                    + "(table_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "offline_domain_ip TEXT);");
            
            // Add columns missing from tables created by older versions
            this.checkTableField("offline_project_attribute_setting", "attribute_ad_info", "TEXT");

        } catch (Exception ex) {
            ex.printStackTrace(System.out);
        }
    }
    
    private void checkTableField(String table,String field,String type){
        
        // The table name is written into the text because it is an identifier, not a value that
        // can be bound.
        Hashtable<String,String>[] items = get("PRAGMA table_info("+table+")");
        boolean found = false;
        for(Hashtable<String,String> hashtable : items){
            if(hashtable.get("name").equals(field)){
                found=true;
            }
        }
        
        if(!found){
            put("ALTER TABLE "+table+" ADD COLUMN "+field+" "+type);
        }
        
    }

    /**
     * Returns the first column of the first row as a string, or "" when there are no rows, no
     * columns, a NULL value or any error; args bind in order to ? placeholders. Example: a query
     * that matches nothing gives "".
     */
    public String getcell(String query, String... args) {
        String s = "";
        try {
            Cursor cur = db.rawQuery(query, args);
            // On an empty cursor moveToFirst only returns false; the count check below keeps
            // getString from being called then.
            cur.moveToFirst();
            if (cur.getCount() != 0 && cur.getColumnCount() != 0 && !cur.isNull(0)) {
                s = cur.getString(0);
            }
            cur.close();
        } catch (Exception ex) {
            ex.printStackTrace(System.out);
            // Resets the result so a failure after the value was read still yields "".
            s = "";
        }
        return s;
    }

    /**
     * Maps each column name of the first row to its value; no rows and an error both give an empty
     * table, so callers cannot tell the two apart. If two columns share a name, the later one
     * wins.
     */
    Hashtable<String, String> getrow(String query, String... args) {
        Hashtable<String, String> result = new Hashtable<String, String>();
        try {
            Cursor cur = db.rawQuery(query, args);
            cur.moveToFirst();
            if (cur.getCount() != 0) {
                for (int i = 0; i < cur.getColumnCount(); i++) {
                    if (!cur.isNull(i)) {
                        result.put(cur.getColumnName(i), cur.getString(i));
                    } else {
                        // Hashtable rejects null values, so NULL is stored as "".
                        result.put(cur.getColumnName(i), "");
                    }
                }
            }
            cur.close();
        } catch (Exception ex) {
            ex.printStackTrace(System.out);
        }
        return result;
    }

    /**
     * Returns the first column of every row in cursor order, with NULL as ""; the array length
     * equals the row count, or is zero if the query itself fails.
     */
    String[] getcol(String query, String... args) {
        String[] result = new String[0];
        try {
            Cursor cur = db.rawQuery(query, args);
            // Sized from getCount before iterating; moveToNext advances one row for each index.
            result = new String[cur.getCount()];
            cur.moveToFirst();
            for (int i = 0; i < cur.getCount(); i++) {
                if (!cur.isNull(0)) {
                    result[i] = cur.getString(0);
                } else {
                    result[i] = "";
                }
                cur.moveToNext();
            }
            cur.close();
        } catch (Exception ex) {
            ex.printStackTrace(System.out);
        }
        return result;
    }

    /**
     * Returns the whole result as one Hashtable per row, keyed by column name, with NULL stored as
     * "" because Hashtable does not accept null values.
     */
    public Hashtable<String, String>[] get(String query, String... args) {
        // Raw array creation, since a generic array cannot be created directly; callers get this
        // empty array when the query fails before the cursor is read.
        Hashtable<String, String>[] result = new Hashtable[0];
        try {
            Cursor cur = db.rawQuery(query, args);
            result = new Hashtable[cur.getCount()];
            cur.moveToFirst();
            for (int i = 0; i < cur.getCount(); i++) {
                result[i] = new Hashtable<String, String>();
                for (int c = 0; c < cur.getColumnCount(); c++) {
                    if (!cur.isNull(c)) {
                        result[i].put(cur.getColumnName(c), cur.getString(c));
                    } else {
                        result[i].put(cur.getColumnName(c), "");
                    }
                }
                cur.moveToNext();
            }
            cur.close();
        } catch (Exception ex) {
            ex.printStackTrace(System.out);
        }
        return result;
    }

    /**
     * Runs a statement that returns no rows; args bind in order to ? placeholders, and errors are
     * printed rather than rethrown.
     */
    public void put(String query, String... args) {
        try {
            db.execSQL(query, args);
        } catch (Exception ex) {
            ex.printStackTrace(System.out);
        }
    }

    /**
     * Shorthand that allows one re-read when the id file turns out to be empty.
     */
    String getDeviceUID() {
        return getDeviceUID(true);
    }

    /**
     * Reads the id from .psystems/data/.DeviceUID once and caches it. A missing file is created
     * with a new id; an empty file gets a new id written and, when first is true, is read again
     * through a call with first false, which limits the recursion to one level. An id that is
     * still empty at the end is replaced by AppInfo's backup id.
     */
    String getDeviceUID(Boolean first) {
        try {

            if (deviceUID.length() == 0) {
                
                String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/.psystems/data/";
                File check = new File(path + ".DeviceUID");
                if (check.exists()) {
                    // getContents ends each line with the line separator, which is \n on Android,
                    // so this strips it off and leaves the bare id.
                    deviceUID = getContents(check).replaceAll("\n", "");
                    if (deviceUID.equals("")) {
                        // The id is 16 hex characters: a random UUID with its dashes removed, cut
                        // to its first 16.
                        String id = UUID.randomUUID().toString().replaceAll("-", "").substring(0, 16);
                        setContents(check,id);
                        if (first) {
                            // Re-reading confirms the write; if the file is still empty, the false
                            // flag stops a further retry and the backup id is used below.
                            deviceUID = getDeviceUID(false);
                        }
                    }
                } else {
                    // mkdirs creates the data folder and any parents; if it cannot be made,
                    // createNewFile throws and the catch leaves the id empty for the fallback.
                    check.getParentFile().mkdirs();
                    check.createNewFile();
                    String id = UUID.randomUUID().toString().replaceAll("-", "").substring(0, 16);
                    setContents(check,id);
                    // Uses the generated id directly, without reading the file back.
                    deviceUID = id;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace(System.out);
        }
        // The fallback covers read and write errors and an id file that stays empty.
        if(deviceUID.equals("")){
            deviceUID = appInfo.getBackupUID();
        }
        return deviceUID;
    }
    
    /**
     * Reads the whole file as text with the platform line separator after each line; on an error
     * it returns whatever was read before it, which may be empty.
     */
    private String getContents(File aFile) {
        StringBuilder contents = new StringBuilder();

        try {
            //use buffering, reading one line at a time
            //FileReader always assumes default encoding is OK!
            BufferedReader input = new BufferedReader(new FileReader(aFile));
            String line = null; //not declared within while loop
            /*
             * readLine is a bit quirky :
             * it returns the content of a line MINUS the newline.
             * it returns null only for the END of the stream.
             * it returns an empty String if two newlines appear in a row.
             */
            while ((line = input.readLine()) != null) {
                contents.append(line);
                contents.append(System.getProperty("line.separator"));
            }
            input.close();

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return contents.toString();
    }

    /**
     * Replaces the file's contents with the given text and adds no newline; errors are printed and
     * not passed back to the caller.
     */
    private void setContents(File aFile, String aContents) {
        try {
            //use buffering
            //FileWriter always assumes default encoding is OK!
            Writer output = new BufferedWriter(new FileWriter(aFile));
            output.write(aContents);
            output.close();
        } catch (Exception ex) {
            ex.printStackTrace(System.out);
        }
    }

}
