/*
 * Tests family sharing against the running database stub. switchTo swaps the app's whole
 * SharedPreferences, so a single process plays several phones one after another. The tests cover
 * create, join, syncNow, the pending upload queue, the merge of local and server feeds, code
 * normalization and the live listener that reports remote writes.
 */
package com.evbevex;

import static org.junit.Assert.*;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Family sharing through stubs/FamilyDb.java: each "phone" is one saved state of the app. */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {
    private final Context c = RuntimeEnvironment.getApplication();

    @Before
    public void up() throws Exception {
        // Every test needs the stub; if it is already running, start only waits until it answers.
        FamilyDbProcess.start();
    }

    /** Saves this phone's data and loads another's (empty for a new phone). */
    private Map<String, ?> switchTo(Map<String, ?> other) {
        // Only String, Long and Integer values are carried across, so preferences of other types
        // are lost in the swap.
        SharedPreferences sp = Store.sp(c);
        Map<String, ?> mine = new HashMap<>(sp.getAll());
        SharedPreferences.Editor e = sp.edit().clear();
        for (Map.Entry<String, ?> kv : other.entrySet()) {
            Object v = kv.getValue();
            if (v instanceof String) e.putString(kv.getKey(), (String) v);
            else if (v instanceof Long) e.putLong(kv.getKey(), (Long) v);
            else if (v instanceof Integer) e.putInt(kv.getKey(), (Integer) v);
        }
        // commit writes synchronously, so the next Store call already sees the other phone's
        // state.
        e.commit();
        return mine;
    }

    private Store.Feed feed(long t, int ml) {
        return new Store.Feed(Store.newId(t), t, ml, 150, "");
    }

    private List<String> ids() {
        List<String> out = new ArrayList<>();
        for (Store.Feed f : Store.history(c)) out.add(f.id);
        return out;
    }

    @Test
    public void twoPhonesShareOneFamily() {
        Store.Feed a1 = feed(1_000, 90);
        Store.addFeed(c, a1);
        // create and join return null on success and an error message otherwise.
        assertNull(Sync.create(c));
        String code = Store.code(c);
        // A lower-case code with spaces instead of dashes normalizes back to the stored form.
        assertEquals(code, Sync.normalize(code.toLowerCase().replace("-", " ")));

        Map<String, ?> phoneA = switchTo(new HashMap<>());
        Store.Feed b1 = feed(2_000, 120);
        Store.addFeed(c, b1);
        // Joining with true uploads this phone's feeds, so the history merges both phones' feeds
        // in time order.
        assertNull(Sync.join(c, code, true));
        assertEquals(Arrays.asList(a1.id, b1.id), ids());
        Store.Feed b2 = feed(3_000, 60);
        Store.addFeed(c, b2);
        Store.removeFeed(c, a1.id);
        Store.saveRules(c, new ArrayList<>(Arrays.asList(new Store.Rule(60, 120))));
        // The new feed, the deletion and the rules change are all uploaded, leaving nothing
        // pending.
        assertTrue(Sync.syncNow(c));
        assertEquals(0, Store.pendingCount(c));

        switchTo(phoneA);
        assertTrue(Sync.syncNow(c));
        // Phone A receives the deletion, the new feed and the replaced rule list.
        assertEquals(Arrays.asList(b1.id, b2.id), ids());
        assertEquals(120, Store.rules(c).get(0).minutes);
        assertEquals(1, Store.rules(c).size());

        // A third phone joins without bringing its own feeds: the family's are untouched.
        switchTo(new HashMap<>());
        Store.addFeed(c, feed(4_000, 30));
        // Joining with false drops the local feed and keeps the family's history as it is.
        assertNull(Sync.join(c, code, false));
        assertEquals(Arrays.asList(b1.id, b2.id), ids());
    }

    @Test
    public void queueWaitsWhileTheDatabaseIsDown() throws Exception {
        assertNull(Sync.create(c));
        // With the database down, uploads stay queued and joining reports a connection error.
        FamilyDbProcess.stop();
        try {
            Store.Feed f = feed(5_000, 90);
            Store.addFeed(c, f);
            assertFalse(Sync.syncNow(c));
            assertEquals(1, Store.pendingCount(c));
            assertTrue(Sync.join(c, Store.code(c), true).startsWith("No se pudo conectar"));
            FamilyDbProcess.start();
            // Once the stub runs again, the queued feed uploads; the raw GET confirms it is on the
            // server.
            assertTrue(Sync.syncNow(c));
            assertEquals(0, Store.pendingCount(c));
            assertTrue(Sync.http("GET", Sync.BASE + "/familias/" + Store.code(c) + "/tomas.json", null).contains(f.id));
            // Modified twice, then a pull before the upload: the newest local change stays.
            Store.updateFeed(c, new Store.Feed(f.id, f.time, 100, 150, ""));
            Store.updateFeed(c, new Store.Feed(f.id, f.time, 110, 150, ""));
            // The server copy still has 90 ml, but the pending local change to 110 ml wins.
            Store.replaceFromServer(c, Arrays.asList(f));
            assertEquals(110, Store.last(c).ml);
        } finally {
            FamilyDbProcess.start();
        }
    }

    @Test
    public void unknownAndMalformedCodesAreRefused() {
        // A well-formed random code that no family uses is refused, and no code is stored.
        assertEquals("No existe una familia con ese código.", Sync.join(c, Sync.newCode(), true));
        assertNull(Store.code(c));
        // Codes with too few groups or a different prefix fail to normalize.
        assertNull(Sync.normalize("LECHE-ABCD-EFGH"));
        assertNull(Sync.normalize("CASA-ABCD-EFGH-2345"));
    }

    @Test
    public void liveSyncsWhenAnotherPhoneWrites() throws Exception {
        assertNull(Sync.create(c));
        String code = Store.code(c);
        // Counts the live listener's change callbacks as permits.
        Semaphore changes = new Semaphore(0);
        Sync.Live live = new Sync.Live(c, changes::release);
        live.start();
        try {
            // The first event comes as the stream connects.
            assertTrue(changes.tryAcquire(10, TimeUnit.SECONDS));
            Sync.http("PUT", Sync.BASE + "/familias/" + code + "/tomas/0000000009000_abcde.json",
                    "{\"t\":9000,\"ml\":80,\"min\":150,\"by\":\"Ana\"}");
            // Bumping rev is what makes the listener notice the new feed and pull it.
            Sync.http("PUT", Sync.BASE + "/familias/" + code + "/rev.json", "1");
            assertTrue(changes.tryAcquire(10, TimeUnit.SECONDS));
            assertEquals("Ana", Store.last(c).by);
            // Leaving and coming back to the screen: one listener per write, and none after stop().
            Thread.sleep(1000);
            // Clears any events left over before the listener is restarted.
            changes.drainPermits();
            live.stop();
            live.start();
            assertTrue(changes.tryAcquire(10, TimeUnit.SECONDS));
            Sync.http("PUT", Sync.BASE + "/familias/" + code + "/rev.json", "2");
            assertTrue(changes.tryAcquire(10, TimeUnit.SECONDS));
            // No second event may follow a single write.
            assertFalse(changes.tryAcquire(2, TimeUnit.SECONDS));
            live.stop();
            Sync.http("PUT", Sync.BASE + "/familias/" + code + "/rev.json", "3");
            // After stop, writes must produce no callback.
            assertFalse(changes.tryAcquire(2, TimeUnit.SECONDS));
        } finally {
            live.stop();
        }
    }
}
