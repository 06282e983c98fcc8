/*
 * Checks app-wide helpers in the app Robolectric starts for each test. These are the installed
 * crash handler, preference reads and writes with defaults, string and number conversion, the
 * pager query suffix, and how IResult reads a response's status object.
 */
package com.yixia.vopen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.yixia.vopen.api.BaseApi;
import com.yixia.vopen.api.result.IResult;
import com.yixia.vopen.log.CrashUncaughtException;
import com.yixia.vopen.preference.PreferenceKeys;
import com.yixia.vopen.preference.PreferenceUtils;
import com.yixia.vopen.utils.ConvertToUtils;
import com.yixia.vopen.utils.StringUtils;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InfrastructureTest {

    @Test
    public void applicationInstallsCrashHandler() {
        // Robolectric creates the application before the test, so this handler is the one set
        // while the app started up.
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashUncaughtException);
    }

    @Test
    public void preferencesRoundTripWithDefaults() {
        // The default true comes back before any put; after the put, the stored false wins over
        // the same default.
        assertTrue(PreferenceUtils.getBoolean(PreferenceKeys.COURSE_AUTO_PLAY, true));
        PreferenceUtils.putBoolean(PreferenceKeys.COURSE_AUTO_PLAY, false);
        assertFalse(PreferenceUtils.getBoolean(PreferenceKeys.COURSE_AUTO_PLAY, true));

        assertEquals("modified_at", PreferenceUtils.getString("ted_order_by", "modified_at"));
        PreferenceUtils.putString("ted_order_by", "total_click");
        assertEquals("total_click", PreferenceUtils.getString("ted_order_by", "modified_at"));

        PreferenceUtils.putInt("menu_news_ted", 42);
        assertEquals(42, PreferenceUtils.getInt("menu_news_ted", 0));
    }

    @Test
    public void stringRules() {
        // Milliseconds become mm:ss, with hours added only when there are any: 999 drops below a
        // second to 00:00, 65000 is 1 min 5 s, and 3661000 is 1 h 1 min 1 s.
        assertEquals("00:00", StringUtils.generateTime(999));
        assertEquals("01:05", StringUtils.generateTime(65000));
        assertEquals("01:01:01", StringUtils.generateTime(3661000));
        assertEquals("", StringUtils.trim(null));
        // Non-ASCII text is percent-encoded as UTF-8 bytes and a space becomes '+'.
        assertEquals("%E7%A7%91%E6%8A%80+a", StringUtils.encode("科技 a"));
        // Epoch 0 may fall in 1969 or 1970 depending on the local time zone, so both years are
        // accepted.
        assertTrue(StringUtils.formatDateTime(0).matches("19(69|70)-\\d\\d-\\d\\d \\d\\d:\\d\\d"));
        assertEquals(0, ConvertToUtils.toInt(null));
        // A string that is not a number gives 0, as null does.
        assertEquals(0, ConvertToUtils.toInt("x1"));
        assertEquals(12, ConvertToUtils.toInt("12"));
    }

    @Test
    public void pagerIsASuffix() {
        // getPager(2, 20) returns "&page=2&count=20", meant to be appended to a query string that
        // already has a "?".
        assertEquals("?school_id=57&page=2&count=20", "?school_id=57" + BaseApi.getPager(2, 20));
    }

    @Test
    public void resultStatus() throws Exception {
        IResult failed = new IResult(new JSONObject("{\"status\":{\"code\":3,\"msg\":\"bad id\"},\"data\":{}}"));
        assertEquals(3, failed.statusCode);
        assertEquals("bad id", failed.statusMsg);
        // A response with no status object gets statusCode 0.
        assertEquals(0, new IResult(new JSONObject("{\"data\":{}}")).statusCode);
    }
}
