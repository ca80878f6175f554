/*
 * Keeps string settings as key/value rows in a settings table, with long helpers that write
 * decimal strings and parse them back. Every call builds its own DatabaseHelper, opens the
 * database, and closes it before returning. Null or empty keys are ignored by writers and return
 * the default from readers. A missing row or a failed read also yields the default.
 */
package app.storage;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.util.Utils;

public class SettingsStore {

    private Context context;

    public SettingsStore(Context context) {
        this.context = context;
    }

    /**
     * Returns 0 until setConnSyncSuccTick has stored a value under this key.
     */
    public long getConnSyncSuccTick() {
        return getLongSettingOr("ConnSyncSuccTickMillsec", 0);
    }

    public long getLongSetting(String key) {
        return getLongSettingOr(key, 0);
    }

    /**
     * An empty stored value and text that is not a number both give defVal; for example, "abc"
     * fails Long.parseLong and falls to the catch. A value stored as "" therefore reads the same
     * as a missing one.
     */
    public long getLongSettingOr(String key, long defVal) {
        try {
            String value = getSettingOr(key, "");
            if(value.equals(""))
                return defVal;

            return Long.parseLong(value);
        } catch(Exception e) {
            return defVal;
        }
    }

    public String getSetting(String key) {
        return getSettingOr(key, "");
    }

    /**
     * Uses the first row whose key matches; the default is kept when there is none or the query
     * throws.
     */
    @SuppressLint("Range")
    public String getSettingOr(String key, String defVal) {
        if(Utils.isNullOrEmpty(key))
            return defVal;

        DatabaseHelper dbHelper = new DatabaseHelper(context);
        SQLiteDatabase db = dbHelper.getReadableDatabase(); 

        Cursor cursor = null;

        String ret = defVal;

        try {
            cursor = db.query("settings", new String[] {"id","key","value"}, "key=?",
                new String[] { key }, null, null, null);

            if(cursor != null) {
                if(cursor.moveToNext())
                    ret = cursor.getString(cursor.getColumnIndex("value"));
            }

        } catch(Exception e) {
            Utils.logThrowable(e);
        } finally {
            try {
                if(cursor != null)
                    cursor.close();
            } catch (Exception e) {}
            try {
                db.close();
            } catch (Exception e) {}
        }

        return ret;
    }

    public void removeSetting(String key) {
        if(Utils.isNullOrEmpty(key))
            return;

        DatabaseHelper dbHelper = new DatabaseHelper(context);
        SQLiteDatabase db = dbHelper.getWritableDatabase(); 

        try {
            db.delete("settings", "key=?", new String[] { key });
        } catch(Exception e) {
            Utils.logThrowable(e);
        } finally {
            try {
                db.close();
            } catch (Exception e) {}
        }
    }

    public void setConnSyncSuccTick(long tickMills) {
        setSetting("ConnSyncSuccTickMillsec", String.valueOf(tickMills));
    }

    /**
     * Upserts by first querying for the key, then updating the existing row or inserting a new
     * one. A null value is stored as an empty string, which getLongSettingOr later reads as its
     * default.
     */
    public void setSetting(String key, String value) {
        if(Utils.isNullOrEmpty(key))
            return;

        if(value == null)
            value = "";

        DatabaseHelper dbHelper = new DatabaseHelper(context);
        SQLiteDatabase db = dbHelper.getWritableDatabase(); 

        try {
            Cursor cursor;
            cursor = db.query("settings", new String[] {"id","key","value"}, "key=?",
                new String[] { key }, null, null, null);
            ContentValues values =  new ContentValues();
            if(cursor != null && cursor.moveToNext()) {
                // update
                values.put("value", value);
                db.update("settings", values, "key=?",
                    new String[] { key });
            } else {
                // insert
                values.put("key", key);
                values.put("value", value);
                db.insert("settings", null, values);
            }
            cursor.close();

        } catch(Exception e) {
            Utils.logThrowable(e);
        } finally {
            try {
                db.close();
            } catch (Exception e) {}
        }
    }

    /**
     * The long is written as its decimal string, the form getLongSettingOr parses.
     */
    public void setLongSetting(String key, long value) {
        if(Utils.isNullOrEmpty(key))
            return;

        setSetting(key, Long.valueOf(value).toString());
    }

}
