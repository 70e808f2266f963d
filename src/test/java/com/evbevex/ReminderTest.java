/*
 * Exercises the Reminder receiver and its scheduling. schedule places a single exact alarm at the
 * latest feed's due time minus the lead minutes, or cancels it when there are no feeds. onReceive
 * posts the reminder only once per due time, on the quiet channel when the current minute falls
 * inside quiet hours and on the selected sound channel otherwise; Store.notifiedFor records which
 * due time was announced.
 */
package com.evbevex;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class ReminderTest {
    private final Context c = RuntimeEnvironment.getApplication();

    /**
     * Every feed built here has 90 ml and a 150 minute interval, so its due time is 9 000 000 ms
     * after t.
     */
    private Store.Feed feed(long t) {
        Store.Feed f = new Store.Feed(Store.newId(t), t, 90, 150, "");
        Store.addFeed(c, f);
        return f;
    }

    @Test
    public void scheduleSetsAlarmAtDueMinusLeadAndCancelsWithoutFeeds() {
        ShadowAlarmManager am = shadowOf(c.getSystemService(AlarmManager.class));
        Store.setLeadMinutes(c, 20);
        Store.Feed f = feed(System.currentTimeMillis());
        Reminder.schedule(c);
        ShadowAlarmManager.ScheduledAlarm al = am.peekNextScheduledAlarm();
        assertEquals(1, am.getScheduledAlarms().size());
        // A 20 minute lead puts the trigger 1 200 000 ms before the due time.
        assertEquals(f.due() - 20 * 60_000L, al.getTriggerAtMs());
        // The alarm must be allowed to fire while the device is idle.
        assertTrue(al.isAllowWhileIdle());
        assertEquals(Reminder.class.getName(),
                shadowOf(al.operation).getSavedIntent().getComponent().getClassName());

        Store.clearLocalHistory(c);
        Reminder.schedule(c);
        assertTrue(am.getScheduledAlarms().isEmpty());
    }

    @Test
    public void firingPostsOncePerDueOnQuietOrSoundChannel() {
        NotificationManager nm = c.getSystemService(NotificationManager.class);
        ShadowNotificationManager sn = shadowOf(nm);
        Calendar now = Calendar.getInstance();
        // The current time as minutes since midnight, the same unit Store uses for quiet hours.
        int m = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
        Store.setQuietOn(c, true);
        // The modulo keeps the end inside one day: at 23:30 (1410) the window ends at 30, wrapping
        // past midnight.
        Store.setQuiet(c, m, (m + 60) % 1440); // ahora en horas de silencio
        Store.Feed f = feed(System.currentTimeMillis());
        new Reminder().onReceive(c, new Intent());
        assertEquals(1, sn.size());
        assertEquals(Notifier.CHANNEL_QUIET, sn.getNotification(Notifier.ID).getChannelId());
        assertEquals(f.due(), Store.notifiedFor(c));

        nm.cancelAll();
        // Same due time as the notification already posted, so the receiver posts nothing even
        // though that notification was cleared.
        new Reminder().onReceive(c, new Intent()); // mismo vencimiento: nada
        assertEquals(0, sn.size());

        Store.setQuiet(c, (m + 60) % 1440, (m + 120) % 1440); // ahora fuera
        // A newer feed gives a new due time, so the receiver posts again, this time outside the
        // quiet window.
        feed(System.currentTimeMillis() + 60_000);
        new Reminder().onReceive(c, new Intent());
        assertEquals(1, sn.size());
        assertEquals(Notifier.soundChannel(c), sn.getNotification(Notifier.ID).getChannelId());
    }
}
