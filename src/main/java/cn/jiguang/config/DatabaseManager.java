/*
 * Wraps one shared SQLite database of report records behind a process-wide singleton. Callers get
 * the instance with getInstance, call openDatabase to set the database field, then insert, update,
 * count, query or clear rows, and finally close. Every public operation is synchronized on the
 * instance and uses that one database field. Failures are caught and turned into 0, false or null
 * results instead of exceptions. The query methods return open cursors, and parseEntry turns a
 * cursor into a ReportInfo.
 */
package cn.jiguang.config;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import cn.jiguang.log.Logger;

/**
 * 数据库操作类
 *
 */
public final class DatabaseManager {
    private static final String[] strings = {decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode("")};
    /**
     * Column projection for queryRecord. parseEntry reads the resulting cursor by positions 1 to
     * 11, so changing this order changes which value lands in each ReportInfo field.
     */
    public static final String[] columns = {strings[9], decode(""), strings[0], strings[7], strings[5], strings[8],
            strings[11], strings[6], strings[2], strings[4], strings[10], strings[1]};
    /**
     * Guards the lazy creation of the single instance in getInstance.
     */
    private static Object lock = new Object();
    private static DatabaseManager instance;
    private Context context;
    private DatabaseHelper helper;
    private SQLiteDatabase database;

    // Decodes a string literal with a repeating five-value XOR key.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int position = index % 5;
            int key = position == 0 ? 22 : position == 1 ? 121 : position == 2 ? 19 : position == 3 ? 111 : 44;
            chars[index] = (char) (chars[index] ^ key);
        }
        return new String(chars).intern();
    }

    private DatabaseManager(Context context) {
        this.context = context;
        this.helper = new DatabaseHelper(context);
    }

    /**
     * Only the first call's context is kept; later calls return the same instance whatever context
     * they pass.
     */
    public static DatabaseManager getInstance(Context context) {
        synchronized (lock) {
            if (instance == null) {
                instance = new DatabaseManager(context);
            }
        }
        return instance;
    }

    /**
     * Stores the handle in the shared database field and logs the exception message before
     * reporting failure as false.
     */
    private synchronized boolean openWritableDatabase() {
        try {
            this.database = this.helper.getWritableDatabase();
            return true;
        } catch (Exception ex) {
            Logger.error(strings[15], strings[22] + ex.getMessage());
            return false;
        }
    }

    private synchronized boolean openReadableDatabase() {
        try {
            this.database = this.helper.getReadableDatabase();
            return true;
        } catch (Exception ex) {
            Logger.error(strings[15], strings[16] + ex.getMessage());
            return false;
        }
    }

    /**
     * Returns the row id from SQLiteDatabase.insert, which is -1 when SQLite rejects the row. It
     * returns 0 if an exception is thrown, for example when openDatabase was never called and
     * database is still null.
     */
    public final synchronized long insertRecord(String name, String packageName, String token, String channel,
                                                String appkey, int code, int status, int retries, int interval,
                                                int timeout, int counter) {
        long res = 0;
        ContentValues values = new ContentValues();
        values.put(strings[9], name);
        values.put(strings[0], packageName);
        values.put(strings[7], token);
        values.put(strings[5], channel);
        values.put(strings[8], appkey);
        values.put(strings[11], code);
        values.put(strings[6], 1);
        values.put(strings[2], retries);
        values.put(strings[4], interval);
        values.put(strings[10], timeout);
        values.put(strings[1], 0);
        try {
            res = this.database.insert(strings[3], null, values);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return res;
    }

    /**
     * Expects a cursor already positioned on a row, such as those from the query methods, which
     * call moveToFirst; a null or empty cursor gives null. If reading a column throws, the partly
     * filled ReportInfo is still logged and returned.
     */
    public final synchronized ReportInfo parseEntry(Cursor cursor) {
        if (cursor == null || cursor.getCount() == 0) {
            Logger.debug(strings[15], strings[21]);
            return null;
        } else {
            ReportInfo info = new ReportInfo();
            try {
                info.setName(cursor.getString(1));
                info.setPackageName(cursor.getString(2));
                info.setToken(cursor.getString(3));
                info.setChannel(cursor.getString(4));
                info.setVersion(cursor.getString(5));
                info.setCode(cursor.getInt(6));
                info.setStatus(cursor.getInt(7));
                info.setRetries(cursor.getInt(8));
                info.setInterval(cursor.getInt(9));
                info.setTimeout(cursor.getInt(10));
                info.setCount(cursor.getInt(11));
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            Logger.info(strings[15], info.toString());
            return info;
        }
    }

    /**
     * The field keeps the closed handle, so openDatabase must be called again before any further
     * operation.
     */
    public final synchronized void close() {
        if (this.database != null) {
            this.database.close();
        }
    }

    /**
     * Returns true only when the first column of the first result row is nonzero. An empty result
     * makes getInt throw, which is caught, so the answer is false. The cursor is closed on every
     * path.
     */
    public final synchronized boolean hasRecord(String packageName) {
        String sql = strings[14] + packageName + "";
        Cursor cursor = null;
        try {
            cursor = this.database.rawQuery(sql, null);
            if (cursor != null) {
                cursor.moveToFirst();
                if (cursor.getInt(0) != 0) {
                    return true;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return false;
    }

    /**
     * Must run before the other operations, because it is the only place the database field is
     * set.
     */
    public final synchronized boolean openDatabase(boolean isWritable) {
        if (isWritable) {
            return openWritableDatabase();
        } else {
            return openReadableDatabase();
        }
    }

    /**
     * mode picks which column name goes between the two SQL fragments. The first column of the
     * first row is the count, and 0 is returned on any failure.
     */
    public final synchronized int countRecords(boolean mode) {
        String column;
        if (mode) {
            column = strings[6];
        } else {
            column = strings[11];
        }
        int total = 0;
        String sql = strings[18] + column + strings[19];
        Cursor cursor = null;
        try {
            cursor = this.database.rawQuery(sql, null);
            if (cursor != null) {
                cursor.moveToFirst();
                total = cursor.getInt(0);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return total;
    }

    /**
     * Returns a cursor already moved to its first row, or null on failure; the caller owns it and
     * must close it. The query is distinct over the columns projection.
     */
    public final synchronized Cursor queryRecord(String name) {
        Cursor cursor = null;
        try {
            String sql = strings[12] + name + "";
            cursor = this.database.query(true, strings[3], columns, sql, null, null, null, null, null);
            if (cursor != null) {
                cursor.moveToFirst();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return cursor;
    }

    /**
     * Exceptions are swallowed, so a failed clear cannot be told apart from a successful one.
     */
    public final synchronized void clearTable() {
        String sql = strings[13];
        try {
            this.database.execSQL(sql);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Rewrites every column of the rows matched by name. Returns true only if at least one row
     * changed; a missing row or an exception gives false.
     */
    public final synchronized boolean updateRecord(String name, String packageName, String token, String channel,
                                                   String appkey, int code, int status, int retries, int interval,
                                                   int timeout, int counter) {
        String where = strings[12] + name + "";
        ContentValues values = new ContentValues();
        values.put(strings[9], name);
        values.put(strings[0], packageName);
        values.put(strings[7], token);
        values.put(strings[5], channel);
        values.put(strings[8], appkey);
        values.put(strings[11], code);
        values.put(strings[6], status);
        values.put(strings[2], retries);
        values.put(strings[4], interval);
        values.put(strings[10], timeout);
        values.put(strings[1], counter);
        boolean success = false;
        try {
            if (this.database.update(strings[3], values, where, null) > 0) {
                success = true;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return success;
    }

    /**
     * As with queryRecord, the cursor comes back positioned on its first row and the caller must
     * close it.
     */
    public final synchronized Cursor queryAll() {
        String sql = strings[17];
        Cursor cursor = null;
        try {
            cursor = this.database.rawQuery(sql, null);
            if (cursor != null) {
                cursor.moveToFirst();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return cursor;
    }

    /**
     * Same contract as queryAll, but runs a different fixed query.
     */
    public final synchronized Cursor queryRecords() {
        String sql = strings[20];
        Cursor cursor = null;
        try {
            cursor = this.database.rawQuery(sql, null);
            if (cursor != null) {
                cursor.moveToFirst();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return cursor;
    }
}
