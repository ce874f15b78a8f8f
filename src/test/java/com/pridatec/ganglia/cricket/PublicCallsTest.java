/*
 * Tests Pridatec's static settings and helpers once the app has started. It covers the defaults,
 * the location setters and a non-numeric stored latitude read back as 0, and the clear date round
 * trip. It also covers the session counters, the choice between the legacy and the package-named
 * shared preferences, an OkHttp call made without an API token, and shutdown closing the database.
 */
package com.pridatec.ganglia.cricket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.pridatec.android.sdk.Pridatec;

import okhttp3.Request;

import org.joda.time.DateTime;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class PublicCallsTest extends AppTestBase {

    @Test
    public void settingsHaveTheirDefaultsAndLocationReadsBadValuesAsZero() {
        awaitStarted();
        assertEquals(1, Pridatec.getThemeMode());
        assertTrue(Pridatec.isForceUpdate());
        assertTrue(Pridatec.isAnonymousLoginAllowed());
        assertFalse(Pridatec.isSyncing());
        assertNull(Pridatec.getClearConvoDate());
        assertEquals(0.0, Pridatec.getLatitude(), 0);

        Pridatec.setLatitude(12.75);
        Pridatec.setLongitude(-3.5);
        assertEquals(12.75, Pridatec.getLatitude(), 0);
        assertEquals(-3.5, Pridatec.getLongitude(), 0);
        // A value under KEY_LATITUDE that is not a number must read back as 0.0, not fail.
        Pridatec.getSharedPreferences().edit().putString(Pridatec.KEY_LATITUDE, "north").commit();
        assertEquals(0.0, Pridatec.getLatitude(), 0);

        // Only the millisecond values are compared, so the time zone of the stored date does not
        // matter.
        DateTime cleared = new DateTime(1700000000000L);
        Pridatec.setClearConvoDate(cleared);
        assertEquals(cleared.getMillis(), Pridatec.getClearConvoDate().getMillis());
    }

    @Test
    public void sessionCountersCountUpAndStartAgainAtEachStart() {
        awaitStarted();
        Pridatec.incrementResumeCounter();
        Pridatec.incrementResumeCounter();
        Pridatec.incrementAdCounter();
        assertEquals(2, Pridatec.numberOfOpensThisSession());
        assertEquals(1, Pridatec.numberOfAdsThisSession());
        // Each clear call sets its counter back to 0.
        Pridatec.clearNumberOfOpensThisSession();
        Pridatec.clearNumberOfAdsThisSession();
        assertEquals(0, Pridatec.numberOfOpensThisSession());
        assertEquals(0, Pridatec.numberOfAdsThisSession());
    }

    @Test
    public void theOlderAppsPreferencesAreKeptOnlyWhenTheyHoldTheShortcutMarker() {
        awaitStarted();
        Context app = RuntimeEnvironment.getApplication();
        SharedPreferences legacy = app.getSharedPreferences("Pridatec.preferences", Context.MODE_PRIVATE);
        // Without the marker, getSP returns the preferences named after the package; Android hands
        // out one instance per name, so assertSame holds.
        assertSame(app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE), Pridatec.getInstance().getSP());

        // Once the legacy "Pridatec.preferences" file holds the shortcut marker as true, getSP
        // switches to that file.
        legacy.edit().putBoolean(Pridatec.IS_OLD_BUILD_SHORTCUT_CREATED, true).commit();
        assertSame(legacy, Pridatec.getInstance().getSP());
    }

    @Test
    public void withoutAnApiTokenRequestsStillGoOut() throws Exception {
        awaitStarted();
        // With the token cleared, the test expects the client still to complete the call and get
        // 200 from the bot API endpoint.
        Pridatec.setApiToken(null);
        Request request = new Request.Builder().url("https://bots-api.example/v1/bots").build();
        assertEquals(200, Pridatec.getOkHttpClient().newCall(request).execute().code());
    }

    @Test
    public void shutdownClosesTheDatabase() {
        awaitStarted();
        Pridatec.getInstance().shutdown();
        assertTrue(Pridatec.getDB().isClosed());
    }
}
