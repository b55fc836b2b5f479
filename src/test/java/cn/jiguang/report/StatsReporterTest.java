package cn.jiguang.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.Application;

import cn.jiguang.config.DatabaseManager;
import cn.jiguang.core.SdkConstants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StatsReporterTest {

    // The database's file name and SQL are blank strings, so no database opens: saveRecord and
    // flush run to their end and leave no record behind.
    @Test
    public void saveRecordAndFlushRunWithTheBlankDatabase() {
        Application app = RuntimeEnvironment.getApplication();
        SdkConstants.appContext = app;
        // With no database, both calls return normally.
        StatsReporter.saveRecord(app, 1, 500L, 0);
        StatsReporter.flush(app);

        DatabaseManager db = DatabaseManager.getInstance(app);
        // No database opens, so the count is 0, both queries give null, and parsing null gives
        // null.
        assertFalse(db.openDatabase(false));
        assertEquals(0, db.countRecords(true));
        assertNull(db.queryAll());
        assertNull(db.parseEntry(db.queryRecords()));
    }
}
