/*
 * Checks DateUtils' handling of server dates under a fixed device zone and locale. setUp saves the
 * default zone and locale, then sets Seoul and US English; tearDown restores them so later tests
 * keep their own. The tests cover the round trip between text and instant, local display,
 * rejection of malformed text and parsing from several threads at once.
 */
package com.nortaria.android.utils;

import com.nortaria.android.lib.http.GsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The server's date format (yyyy-MM-dd'T'HH:mm:ss.SSS'Z', UTC) as the app reads, writes and shows it,
 * on a device whose zone is not UTC.
 */
@RunWith(RobolectricTestRunner.class)
public class DateUtilsTest {

    private static final String SERVER_DATE = "2016-03-01T23:30:00.123Z";
    /**
     * 2016-03-01 is day 16861 after the epoch: 16861 * 86400 s plus 23.5 h gives 1456875000 s,
     * plus 123 ms.
     */
    private static final long SERVER_DATE_MS = 1456875000123L;

    private TimeZone mZone;
    private Locale mLocale;

    @Before
    public void setUp() {
        mZone = TimeZone.getDefault();
        mLocale = Locale.getDefault();
        // Seoul is UTC+9, far enough from UTC that a UTC date and a local date fall on different
        // days.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Seoul"));
        Locale.setDefault(Locale.US);
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(mZone);
        Locale.setDefault(mLocale);
    }

    @Test
    public void serverDateIsOneInstantForStoreAndReplies() {
        // rows written by the stores, rows read back, and reply fields read by Gson agree
        assertEquals(SERVER_DATE_MS, DateUtils.parseUTCDate(SERVER_DATE).getTime());
        assertEquals(SERVER_DATE, DateUtils.getUTCTimeServerFormat(new Date(SERVER_DATE_MS)));
        assertEquals(SERVER_DATE_MS, GsonParser.getInstance().fromJson("\"" + SERVER_DATE + "\"", Date.class).getTime());
    }

    @Test
    public void serverDateIsShownInTheDeviceZone() {
        // 23:30 UTC on 1 March is 08:30 on 2 March in Seoul
        assertEquals("3/2/16", DateUtils.getUTCDateOnly(SERVER_DATE));
        // The replace lets a narrow no-break space before AM count as a plain space, as some
        // locale data writes it.
        assertEquals("8:30 AM", DateUtils.getUTCTimeOnly(SERVER_DATE).replace('\u202f', ' '));
        // chat day headers split by the device day, not the UTC day
        Date lateUtc = DateUtils.parseUTCDate("2016-03-01T23:30:00.000Z");
        // 14:00 UTC is 23:00 on 1 March in Seoul, a different device day from 08:30 on 2 March.
        assertFalse(com.nortaria.library.utils.DateUtils.isSameDay(lateUtc, DateUtils.parseUTCDate("2016-03-01T14:00:00.000Z")));
        // 16:00 UTC is 01:00 on 2 March in Seoul, the same device day.
        assertTrue(com.nortaria.library.utils.DateUtils.isSameDay(lateUtc, DateUtils.parseUTCDate("2016-03-01T16:00:00.000Z")));
        // lists show how long ago
        String fiveMinutesAgo = DateUtils.getUTCTimeServerFormat(new Date(System.currentTimeMillis() - 5 * 60 * 1000));
        assertEquals("5 min. ago", DateUtils.getDefaultDisplayDateFormat(fiveMinutesAgo));
    }

    @Test
    public void unreadableDateShowsNothing() {
        // Without the T and Z, the text is refused with null rather than an exception.
        assertNull(DateUtils.parseUTCDate("2016-03-01 23:30:00"));
        assertEquals("", DateUtils.getDefaultDisplayDateFormat(""));
        assertEquals("", DateUtils.getUTCDateOnly("yesterday"));
        assertEquals("", DateUtils.getUTCTimeOnly("2016-03-01"));
    }

    @Test
    public void serverDatesParseOnSeveralThreadsAtOnce() throws Exception {
        // chat rows and notifications are parsed on AsyncTask and loader threads while adapters
        // parse on the main thread
        ExecutorService pool = Executors.newFixedThreadPool(4);
        List<Future<String>> results = new ArrayList<>();
        for (int t = 0; t < 4; t++) {
            // Thread bases lie 37 days apart; thread 1 starts 3196800000 ms after SERVER_DATE_MS.
            final long base = SERVER_DATE_MS + t * 37L * 24 * 3600 * 1000;
            results.add(pool.submit(new Callable<String>() {
                @Override
                public String call() {
                    for (int i = 0; i < 3000; i++) {
                        // Steps of 61001 ms vary the seconds and milliseconds, and 3000 steps
                        // cover about 2.1 days per thread.
                        long ms = base + i * 61001L;
                        String text = DateUtils.getUTCTimeServerFormat(new Date(ms));
                        try {
                            Date d = DateUtils.parseUTCDate(text);
                            // The first date that fails the round trip, or throws, becomes the
                            // thread's result; null means all 3000 matched.
                            if (d == null || d.getTime() != ms) {
                                return text + " read as " + (d == null ? null : DateUtils.getUTCTimeServerFormat(d));
                            }
                        } catch (RuntimeException e) {
                            return text + " threw " + e;
                        }
                    }
                    return null;
                }
            }));
        }
        pool.shutdown();
        for (Future<String> r : results) {
            // get rethrows anything else a thread threw, wrapped in an ExecutionException.
            assertNull(r.get());
        }
    }
}
