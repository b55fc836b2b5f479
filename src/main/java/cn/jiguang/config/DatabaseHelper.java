/*
 * Creates the SQLite schema that DatabaseManager reads and writes, under a fixed database name at
 * version 1; onUpgrade runs one statement and then runs onCreate's creation statement again.
 */
package cn.jiguang.config;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import cn.jiguang.log.Logger;

final class DatabaseHelper extends SQLiteOpenHelper {
    private static final String[] strings = {decode(""), decode(""), decode(""), decode(""), decode("")};

    // Decodes a string literal with a repeating five-value XOR key.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int position = index % 5;
            // The key cycles by index modulo 5, so character 7 (7 % 5 = 2) is XORed with 25.
            int key = position == 0 ? 107 : position == 1 ? 16 : position == 2 ? 25 : position == 3 ? 65 : 96;
            chars[index] = (char) (chars[index] ^ key);
        }
        return new String(chars).intern();
    }

    public DatabaseHelper(Context context) {
        this(context, strings[1], null, 1);
    }

    private DatabaseHelper(Context context, String databaseName, SQLiteDatabase.CursorFactory factory, int version) {
        // The super call always passes version 1 and no cursor factory, whatever the arguments
        // hold.
        super(context, databaseName, null, 1);
    }

    @Override
    public final void onCreate(SQLiteDatabase db) {
        try {
            db.execSQL(strings[3]);
        } catch (Exception ex) {
            // A failed creation is logged, not rethrown.
            Logger.verbose(strings[4], strings[2]);
        }
    }

    @Override
    public final void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // ignore downgrades
    }

    @Override
    public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL(strings[0]);
        // Reuses onCreate so an upgraded database ends with the same schema as a new one.
        onCreate(db);
    }
}
