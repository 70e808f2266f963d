package com.evbevex;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Icon;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;

/**
 * Canales y lanzamiento de notificaciones.
 *
 * Android no permite cambiar sonido/vibración/prioridad de un canal ya creado,
 * así que las variantes son canales distintos:
 * <ul>
 *   <li>{@code aviso_leche}: canal obsoleto; se elimina si existe.</li>
 *   <li>{@code aviso_sonido_<sonido>}: fuera del horario silencioso, con el
 *       sonido elegido y vibración; uno por sonido.</li>
 *   <li>{@code aviso_leche_silencio}: vibración sin sonido.</li>
 * </ul>
 * La elección de sonido del usuario se mueve entre canales (borrar el anterior
 * y crear el nuevo); el resto de ajustes del canal los fija el usuario en
 * Ajustes del sistema.
 */
final class Notifier {

    private Notifier() {}

    static final int ID = 1;
    private static final String CHANNEL_LEGACY = "aviso_leche"; // obsoleto
    static final String CHANNEL_SOUND_PREFIX = "aviso_sonido_"; // + clave de SOUND_KEYS
    static final String CHANNEL_QUIET = "aviso_leche_silencio";

    /**
     * Starts with no delay, then three 500 ms pulses separated by 300 ms pauses.
     */
    private static final long[] VIBRACION = {0, 500, 300, 500, 300, 500};

    // Sonidos seleccionables (recursos de res/raw + el del sistema).
    static final String[] SOUND_KEYS = {"cajita", "campanitas", "estrellita", "despertar", "sistema"};
    /**
     * SOUND_KEYS, SOUND_NAMES and SOUND_RES are matched by index, so they must keep the same
     * length and order.
     */
    static final String[] SOUND_NAMES = {
            "Cajita musical (canción de cuna)",
            "Campanitas",
            "Estrellita (marimba)",
            "Despertar suave",
            "Sonido del teléfono"
    };
    /**
     * A 0 entry means the system's default notification sound.
     */
    static final int[] SOUND_RES = {
            R.raw.sonido_cajita, R.raw.sonido_campanitas,
            R.raw.sonido_estrellita, R.raw.sonido_despertar, 0
    };

    static int soundIndex(String key) {
        for (int i = 0; i < SOUND_KEYS.length; i++) {
            if (SOUND_KEYS[i].equals(key)) return i;
        }
        // Unknown or null keys fall back to index 0, the first sound.
        return 0;
    }

    static Uri soundUri(Context c, String key) {
        int res = SOUND_RES[soundIndex(key)];
        return res == 0
                ? RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
                : Uri.parse("android.resource://" + c.getPackageName() + "/" + res);
    }

    /** Id de canal para la configuración de sonido actual. */
    static String soundChannel(Context c) {
        // The id is built from the resolved key, so an unknown stored key maps to
        // aviso_sonido_cajita.
        return CHANNEL_SOUND_PREFIX + SOUND_KEYS[soundIndex(Store.sound(c))];
    }

    /** Crea el canal ligado al sonido elegido y borra los obsoletos. */
    static void ensureChannels(Context c) {
        NotificationManager nm = c.getSystemService(NotificationManager.class);
        if (nm == null) return;
        String ch = soundChannel(c);

        // Limpieza: canal obsoleto y variantes de otros sonidos.
        for (NotificationChannel old : nm.getNotificationChannels()) {
            String id = old.getId();
            // Every sound channel except the current one is deleted, so only one sound variant
            // exists at a time. The quiet channel doesn't use the prefix and is kept.
            if (id.equals(CHANNEL_LEGACY)
                    || (id.startsWith(CHANNEL_SOUND_PREFIX) && !id.equals(ch))) {
                nm.deleteNotificationChannel(id);
            }
        }

        // A channel's sound can't change once created, so an existing channel is left as is. A new
        // sound choice arrives under a new id.
        if (nm.getNotificationChannel(ch) == null) {
            int index = soundIndex(Store.sound(c));
            NotificationChannel en = new NotificationChannel(ch,
                    "Aviso de leche: " + SOUND_NAMES[index], NotificationManager.IMPORTANCE_HIGH);
            en.setDescription("Aviso de la próxima toma fuera del horario silencioso");
            en.enableVibration(true);
            en.setVibrationPattern(VIBRACION);
            en.setSound(soundUri(c, SOUND_KEYS[index]), new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build());
            en.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            en.setBypassDnd(false); // respetamos Silencio/No molestar
            nm.createNotificationChannel(en);
        }

        if (nm.getNotificationChannel(CHANNEL_QUIET) == null) {
            NotificationChannel nc = new NotificationChannel(CHANNEL_QUIET,
                    "Aviso de leche (silencioso, solo vibra)", NotificationManager.IMPORTANCE_HIGH);
            nc.setDescription("Aviso de la próxima toma durante el horario silencioso");
            nc.enableVibration(true);
            nc.setVibrationPattern(VIBRACION);
            nc.setSound(null, null);
            nc.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            nm.createNotificationChannel(nc);
        }
    }

    /**
     * Muestra la notificación según la configuración vigente y la hora real.
     *
     * @param test true para el botón de prueba (notificación aparte, mismo canal).
     */
    static void showFor(Context c, Store.Feed last, boolean test) {
        // Channels are checked on every show, so the channel passed to the builder always exists.
        ensureChannels(c);
        NotificationManager nm = c.getSystemService(NotificationManager.class);
        if (nm == null) return;

        long now = System.currentTimeMillis();
        // Quiet hours are judged when the notification is shown and select the vibrate-only
        // channel.
        boolean quiet = Store.inQuiet(c, now);
        long due = last.due();
        // Rounds to the nearest minute: 89 s left gives 1 min and 150 s gives 3. Overdue times
        // give 0 and the "¡Toca leche!" title.
        long mins = Math.max(0, (due - now + 30_000) / 60_000);

        String title = mins > 0 ? "🍼 Toca leche en " + mins + " min" : "🍼 ¡Toca leche!";
        String body = "Próxima toma a las " + Fmt.time(c, due)
                + ". Última: " + last.ml + " ml a las " + Fmt.time(c, last.time)
                + (last.by.isEmpty() ? "" : " (" + last.by + ")") + ".";
        if (test) {
            title = "🍼 Así se verá el aviso";
            body = "Prueba de notificación"
                    + (quiet ? " en modo silencioso: solo vibra." : " con sonido.")
                    + " Los avisos reales llegan " + Store.leadMinutes(c)
                    + " min antes de cada toma.";
        }

        Intent open = new Intent(c, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent openPi = PendingIntent.getActivity(c, 10, open,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        Intent reg = new Intent(c, MainActivity.class).putExtra("registrar", true)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request codes 10 and 11 must differ. Both intents target MainActivity and differ only by
        // an extra, which PendingIntent matching ignores, so one shared code would merge them.
        PendingIntent regPi = PendingIntent.getActivity(c, 11, reg,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        Notification.Builder b = new Notification.Builder(c, quiet ? CHANNEL_QUIET : soundChannel(c))
                .setSmallIcon(R.drawable.ic_stat_bottle)
                .setColor(c.getColor(R.color.icon_bg))
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(new Notification.BigTextStyle().bigText(body))
                .setCategory(Notification.CATEGORY_REMINDER)
                .setAutoCancel(true)
                .setShowWhen(true)
                .setContentIntent(openPi)
                .addAction(new Notification.Action.Builder(
                        Icon.createWithResource(c, R.drawable.ic_stat_bottle),
                        "Registrar toma", regPi).build());

        // Test notifications use id 2, so they never replace the real reminder.
        nm.notify(test ? 2 : ID, b.build());
    }

    /** Retira el aviso principal. */
    static void cancel(Context c) {
        NotificationManager nm = c.getSystemService(NotificationManager.class);
        // Only the real reminder is removed; a test notification with id 2 stays.
        if (nm != null) nm.cancel(ID);
    }
}
