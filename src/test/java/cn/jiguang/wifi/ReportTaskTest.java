package cn.jiguang.wifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.telephony.CellInfo;
import android.telephony.TelephonyManager;

import cn.jiguang.config.SharedPrefs;
import cn.jiguang.core.SdkConstants;

import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.CellIdentityLteBuilder;
import org.robolectric.shadows.CellInfoLteBuilder;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ReportTaskTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        SdkConstants.appContext = app;
        // A kept uid marks the config as registered; it is the 7 in the expected log line.
        SharedPrefs.putLong(app, "core_uid", 7L);
        // One LTE cell with MCC, MNC, TAC and CI set, so there is a visible cell to report.
        CellInfo cell = CellInfoLteBuilder.newBuilder()
                .setCellIdentity(CellIdentityLteBuilder.newBuilder().setMcc("460").setMnc("01").setTac(1).setCi(2).build())
                .build();
        shadowOf(app.getSystemService(TelephonyManager.class)).setAllCellInfo(Collections.singletonList(cell));
    }

    // startReport collects the visible cells in its thread and hands a report to ReportCache;
    // without location permission there is nothing to report. (The report's keys are blank strings,
    // so its last field, the uid, is all that shows.)
    @Test
    public void startReportReportsVisibleCells() throws Exception {
        // Without location permission no report is logged; with fine location exactly one is.
        assertEquals(0, runReport());
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        assertEquals(1, runReport());
    }

    // Runs the report and counts the reports it logged.
    private long runReport() throws InterruptedException {
        ShadowLog.clear();
        ReportTask.startReport(app);
        // The report runs on its own thread, so this waits up to 5 s for its log line starting
        // with "finished".
        for (int i = 0; i < 100 && ShadowLog.getLogs().stream().noneMatch(l -> l.msg.startsWith("finished")); i++) {
            Thread.sleep(50);
        }
        assertTrue(ShadowLog.getLogs().stream().anyMatch(l -> l.msg.startsWith("finished")));
        // Counts only log lines that equal the report exactly.
        return ShadowLog.getLogs().stream().filter(l -> "{\"\":7}".equals(l.msg)).count();
    }
}
