package com.evbevex;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

/**
 * Aviso de la próxima toma: una alarma a due() menos los minutos de aviso, que publica
 * {@link Notifier#showFor} una sola vez por vencimiento ({@link Store#notifiedFor}).
 */
public final class Reminder extends BroadcastReceiver {

    /** Programa la alarma según la última toma; sin tomas, la cancela. */
    static void schedule(Context c) {
        AlarmManager am = c.getSystemService(AlarmManager.class);
        if (am == null) return;
        PendingIntent pi = PendingIntent.getBroadcast(c, 0, new Intent(c, Reminder.class),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        Store.Feed last = Store.last(c);
        if (last == null) {
            am.cancel(pi);
            return;
        }
        long at = last.due() - Store.leadMinutes(c) * 60_000L;
        // Sin permiso de alarma exacta, la inexacta también suena en reposo (doze).
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || am.canScheduleExactAlarms()) {
            am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi);
        } else {
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi);
        }
    }

    @Override
    public void onReceive(Context c, Intent intent) {
        // Lee la última toma al sonar: una registrada o sincronizada después manda.
        Store.Feed last = Store.last(c);
        if (last == null || Store.notifiedFor(c) == last.due()) return;
        Notifier.showFor(c, last, false);
        Store.setNotifiedFor(c, last.due());
    }
}
