/*
 * Checks how RecordCredentialStore caches and reuses the record credential. signIn does a token
 * exchange with the record server, and its exchanges() counter shows whether a later call reused
 * the credential or fetched a new one. forRequest asks for a credential on a separate thread, and
 * cache() swaps the store's in-memory credential through reflection to set chosen times.
 */
package com.prinorix.xintongyun.record.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.util.Base64;

import com.prinorix.xintongyun.record.RecordTestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;

/** The record credential's rules: encrypted cache, reuse within the local day, expiry. */
@RunWith(RobolectricTestRunner.class)
public class RecordCredentialStoreTest {
    private RecordTestSupport support;

    @Before
    public void setUp() throws Exception {
        support = new RecordTestSupport();
    }

    @After
    public void tearDown() throws Exception {
        support.close();
    }

    private RecordCredentialStore.Credential forRequest() {
        return RecordTestSupport.background(() -> RecordCredentialStore.getInstance(support.app).getCredentialForRequest());
    }

    @Test
    public void theCredentialIsCachedEncryptedAndReusedTheSameDayByTheNextProcess() throws Exception {
        RecordCredentialStore.Credential first = support.signIn("h5-login");
        // The stored value is Base64; decoded as ISO-8859-1, each byte maps to one character, so
        // the check fails if the token's text appears anywhere in the stored bytes.
        String stored = support.app.getSharedPreferences("xty_record_secure", Context.MODE_PRIVATE)
                .getString("credential", null);
        assertNotNull(stored);
        assertFalse(new String(Base64.decode(stored, Base64.NO_WRAP), StandardCharsets.ISO_8859_1).contains(first.jwtToken));

        // After the kill a new store must load the credential from preferences: the same token,
        // and still one exchange.
        support.kill();
        assertEquals(first.jwtToken, forRequest().jwtToken);
        assertEquals(first.jwtToken, support.signIn("h5-login").jwtToken);
        assertEquals(1, support.server.exchanges());
        // A different page login does not reuse the cached credential and costs a second exchange.
        assertNotEquals(first.jwtToken, support.signIn("h5-other-login").jwtToken);
        assertEquals(2, support.server.exchanges());
    }

    @Test
    public void theCredentialIsRefreshedAfterTheLocalDayEndsOrItExpires() throws Exception {
        RecordCredentialStore.Credential first = support.signIn("h5-login");
        // Local midnight today, the boundary for same-day reuse.
        Calendar midnight = Calendar.getInstance();
        midnight.set(Calendar.HOUR_OF_DAY, 0);
        midnight.set(Calendar.MINUTE, 0);
        midnight.set(Calendar.SECOND, 0);
        midnight.set(Calendar.MILLISECOND, 0);
        long today = midnight.getTimeInMillis();
        long month = TimeUnit.DAYS.toMillis(30);

        // A copy whose first time is today's midnight and whose second is 30 days later is reused
        // without an exchange.
        cache(new RecordCredentialStore.Credential(first.jwtToken, first.userId, first.h5Token, first.h5TokenHash, today, today + month));
        assertEquals(first.jwtToken, forRequest().jwtToken);
        assertEquals(1, support.server.exchanges());

        // Ten minutes before midnight falls on the previous local day, so a new exchange happens
        // even with 30 days left.
        long lateYesterday = today - TimeUnit.MINUTES.toMillis(10);
        cache(new RecordCredentialStore.Credential(first.jwtToken, first.userId, first.h5Token, first.h5TokenHash, lateYesterday, lateYesterday + month));
        RecordCredentialStore.Credential refreshed = forRequest();
        assertNotEquals(first.jwtToken, refreshed.jwtToken);
        assertEquals(2, support.server.exchanges());

        long now = System.currentTimeMillis();
        // A second time one millisecond before its first marks the credential expired though it
        // was made just now, forcing a third exchange.
        cache(new RecordCredentialStore.Credential(refreshed.jwtToken, refreshed.userId, refreshed.h5Token, refreshed.h5TokenHash, now, now - 1));
        assertNotEquals(refreshed.jwtToken, forRequest().jwtToken);
        assertEquals(3, support.server.exchanges());
    }

    private void cache(RecordCredentialStore.Credential credential) throws Exception {
        java.lang.reflect.Field field = RecordCredentialStore.class.getDeclaredField("cachedCredential");
        field.setAccessible(true);
        // Set on the current instance, which getInstance keeps returning until the singleton is
        // dropped.
        field.set(RecordCredentialStore.getInstance(support.app), credential);
    }
}
