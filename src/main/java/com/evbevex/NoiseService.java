package com.evbevex;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.drawable.Icon;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.MediaPlayer;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Reproductor de ruido blanco en segundo plano.
 *
 * <ul>
 *   <li><b>Servicio en primer plano</b> con notificación de reproductor
 *       (Play/Pausa, Anterior/Siguiente + soltar = detener).</li>
 *   <li><b>MediaSession</b>: la notificación expone los botones multimedia del
 *       sistema y el cajón rápido.</li>
 *   <li><b>Temporizador de apagado</b> con fundido de 30 s al final. Puede
 *       cambiarse en caliente mientras suena y persiste entre reinicios.</li>
 *   <li><b>Modo de repetición</b> persistente: off / repetir todo / repetir
 *       uno.</li>
 *   <li><b>Audio de medios</b> (sale por bluetooth/altavoz) + foco de audio:
 *       si entra una llamada o suena el despertador se pausa y no se reanuda
 *       solo.</li>
 * </ul>
 *
 * El estado (pista, temporizador) se expone en campos estáticos para la UI;
 * el temporizador elegido y la repetición se persisten en preferencias.
 */
public class NoiseService extends Service {

    // ---------------------------------------------------------------------
    // Constantes
    // ---------------------------------------------------------------------

    /** Duración del fundido de cierre del temporizador. */
    static final long FADE_MS = 30_000L;

    /** Opciones del selector de temporizador, en minutos (0 = apagado). */
    static final int[] TIMER_OPTIONS = {0, 15, 30, 60, 90};

    /** Modos de repetición. */
    static final int REPEAT_OFF = 0;   // se detiene al terminar la lista
    /**
     * Values are stored under noise_repeat and advanced with (mode + 1) % 3, so they must stay 0,
     * 1 and 2 in this order.
     */
    static final int REPEAT_ALL = 1;   // lista completa en bucle
    static final int REPEAT_ONE = 2;   // una pista en bucle (por defecto)

    private static final String CHANNEL = "reproductor";
    /**
     * The same id is used by startForeground and update(), so repaints replace the foreground
     * notification instead of adding a second one.
     */
    private static final int NOTIF_ID = 7;

    // Acciones del servicio (también las usa la notificación)
    static final String ACTION_PLAY_INDEX = "com.evbevex.noise.PLAY_INDEX";
    static final String ACTION_TOGGLE = "com.evbevex.noise.TOGGLE";
    static final String ACTION_NEXT = "com.evbevex.noise.NEXT";
    static final String ACTION_PREV = "com.evbevex.noise.PREV";
    static final String ACTION_REPEAT = "com.evbevex.noise.REPEAT";
    static final String ACTION_STOP = "com.evbevex.noise.STOP";
    static final String ACTION_TIMER = "com.evbevex.noise.TIMER";
    static final String EXTRA_INDEX = "index";

    // ---------------------------------------------------------------------
    // Estado (lo leen la UI y la notificación)
    // ---------------------------------------------------------------------

    static volatile boolean playing = false;   // sonando ahora mismo
    /**
     * Stays true while paused. send, setTimer and ACTION_TIMER check this flag rather than
     * playing.
     */
    static volatile boolean active = false;     // hay una pista cargada (incluye pausa)
    static volatile int current = 0;            // índice de la pista actual
    /** Instante exacto (epoch ms) en el que se detendrá; 0 = sin temporizador. */
    static volatile long endAt = 0L;

    /** Oyente de cambios de estado (la UI se registra para refrescar). */
    private static Runnable listener;

    // ---------------------------------------------------------------------
    // Internos
    // ---------------------------------------------------------------------

    private MediaPlayer player;
    private AudioManager audio;
    private AudioFocusRequest focus;
    private MediaSession session;
    /**
     * Ticks run on the main thread. timerTick is one fixed Runnable, so removeCallbacks can always
     * cancel it.
     */
    private final Handler timerHandler = new Handler(Looper.getMainLooper());
    private final Runnable timerTick = this::onTimerTick;

    // =====================================================================
    // Datos y persistencia (estáticos, sin necesidad de servicio)
    // =====================================================================

    /** Pista del catálogo. */
    static final class Track {
        final String title;
        final int res;
        Track(String title, int res) { this.title = title; this.res = res; }
    }

    /**
     * Catálogo de pistas: los recursos raw ruido_XX (hasta 50) con el título
     * del array ruido_titulos, o "Pista N" si falta.
     */
    static List<Track> tracks(Context c) {
        List<Track> out = new ArrayList<>();
        String[] titulos = c.getResources().getStringArray(R.array.ruido_titulos);
        // Scanning stops at the first missing number. With ruido_01 to ruido_07 the list has 7
        // entries; a gap at ruido_04 would hide ruido_05 onward.
        for (int i = 0; i < 50; i++) {
            int res = c.getResources().getIdentifier(
                    String.format("ruido_%02d", i + 1), "raw", c.getPackageName());
            if (res == 0) break;
            // Titles pair with tracks by position. With 7 titles, an 8th track falls back to
            // "Pista 8".
            String title = i < titulos.length ? titulos[i] : "Pista " + (i + 1);
            out.add(new Track(title, res));
        }
        return out;
    }

    /** Registra un oyente de cambios (un solo oyente a la vez). */
    static void setListener(Runnable r) { listener = r; }

    static int repeat(Context c) {
        return Store.sp(c).getInt("noise_repeat", REPEAT_ONE);
    }

    /** Guarda el temporizador elegido y lo aplica en caliente si está sonando. */
    static void setTimer(Context c, int minutes) {
        Store.sp(c).edit().putInt("noise_timer", minutes).apply();
        if (active) {
            // The new deadline counts from now, not from when playback began. For example, 30
            // minutes gives now + 1,800,000 ms.
            endAt = minutes > 0 ? System.currentTimeMillis() + minutes * 60_000L : 0L;
            // ACTION_TIMER makes the running service reschedule its tick and repaint the
            // notification with the new stop time.
            c.startForegroundService(new Intent(c, NoiseService.class).setAction(ACTION_TIMER));
        } else {
            // With nothing loaded, startTimerIfNeeded sets the deadline from the stored minutes on
            // the next play.
            endAt = 0L;
        }
        notifyListener();
    }

    /** Temporizador persistido (0 = apagado). */
    static int timerMinutes(Context c) {
        return Store.sp(c).getInt("noise_timer", 0);
    }

    /** Texto de estado del temporizador para la UI. */
    static String timerLabel(Context c) {
        if (active && endAt > 0) {
            // Clamped so a label built just after the deadline never shows a negative time.
            long left = Math.max(0, endAt - System.currentTimeMillis());
            return "Se detiene en " + Fmt.until(left);
        }
        int min = timerMinutes(c);
        return min > 0 ? "Temporizador: " + Fmt.dur(min) : "Sin temporizador";
    }

    /**
     * Manda una acción al servicio arrancándolo si no corría (por eso sigue
     * funcionando con la app cerrada). Detener y repetir sobre un servicio que
     * no está activo no lo levantan.
     */
    static void send(Context c, String action, int index) {
        Intent i = new Intent(c, NoiseService.class).setAction(action).putExtra(EXTRA_INDEX, index);
        // Stop and repeat never start a foreground service just to stop it or change a stored
        // setting. Every other action starts the service.
        if ((ACTION_STOP.equals(action) || ACTION_REPEAT.equals(action)) && !active) {
            // Sin servicio corriendo, la repetición (off → todo → uno → off)
            // avanza sobre las preferencias persistidas: queda lista para la
            // próxima pista y la UI ve el orden real.
            if (ACTION_REPEAT.equals(action)) cycleRepeat(c);
            notifyListener();
            return;
        }
        c.startForegroundService(i);
    }

    /** Avanza el modo de repetición al siguiente (off → todo → uno → off). */
    static void cycleRepeat(Context c) {
        // The modulo wraps 0 → 1 → 2 → 0, that is off → all → one → off.
        Store.sp(c).edit().putInt("noise_repeat", (repeat(c) + 1) % 3).apply();
    }

    private static void notifyListener() {
        // The listener is read once into a local, so a concurrent setListener(null) cannot slip in
        // between the check and the post. The listener always runs on the main thread.
        Runnable l = listener;
        if (l != null) new Handler(Looper.getMainLooper()).post(l);
    }

    // =====================================================================
    // Temporizador y fundido
    // =====================================================================

    /** Latido del temporizador: controla el fundido y la detención final. */
    private void onTimerTick() {
        // Dropping any pending tick first keeps at most one scheduled, however many paths call
        // this.
        timerHandler.removeCallbacks(timerTick);
        if (!active || endAt <= 0) {
            // Restores full volume when the timer is switched off in the middle of a fade.
            if (player != null) player.setVolume(1f, 1f);
            return;
        }
        long restante = endAt - System.currentTimeMillis();
        if (restante <= 0) {
            stopAll();
            return;
        }
        // Fundido lineal del volumen durante los últimos FADE_MS.
        float v = restante < FADE_MS ? Math.max(0.02f, restante / (float) FADE_MS) : 1f;
        // Example: 15,000 ms left gives volume 0.5. The 0.02 floor applies from 600 ms left, so
        // the sound never drops to zero before stopAll.
        if (player != null) player.setVolume(v, v);
        // Latido fino cerca y durante el fundido; cada segundo el resto del tiempo.
        timerHandler.postDelayed(timerTick, restante < FADE_MS + 2_000 ? 250 : 1000);
    }

    /**
     * Arranca el temporizador con lo persistido si no estaba ya en marcha.
     * Muta {@link #endAt}.
     */
    private void startTimerIfNeeded() {
        int minutes = timerMinutes(this);
        // The deadline is set only when none exists, so skipping or resuming keeps the original
        // stop time.
        if (minutes > 0 && endAt == 0) {
            endAt = System.currentTimeMillis() + minutes * 60_000L;
        }
        onTimerTick(); // programa el siguiente latido (o lo cancela)
    }

    // =====================================================================
    // Ciclo de vida del servicio
    // =====================================================================

    @Override
    public void onCreate() {
        super.onCreate();
        audio = getSystemService(AudioManager.class);
        session = new MediaSession(this, "Mamilú");
        session.setCallback(new SessionCallback(this));
        session.setActive(true);
        NotificationManager nm = getSystemService(NotificationManager.class);
        // Channel settings can't change after creation, so an existing channel is left untouched.
        if (nm != null && nm.getNotificationChannel(CHANNEL) == null) {
            NotificationChannel ch = new NotificationChannel(CHANNEL,
                    "Reproductor de ruido blanco", NotificationManager.IMPORTANCE_LOW);
            ch.setShowBadge(false);
            ch.setSound(null, null); // es música, el sonido lo da el reproductor
            nm.createNotificationChannel(ch);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs before any branch, even those that end in stopAll, so every startForegroundService
        // call is matched by startForeground.
        goForeground(); // ya hay startForegroundService pendiente: plazo cumplido
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY_INDEX.equals(action)) {
            playIndex(intent.getIntExtra(EXTRA_INDEX, 0));
        } else if (ACTION_TOGGLE.equals(action)) {
            // A toggle with nothing loaded replays the last index, so Play still works after a
            // stop.
            if (playing) pause();
            else if (active) resume();
            else playIndex(current);
        } else if (ACTION_NEXT.equals(action)) {
            skip(1, true);
        } else if (ACTION_PREV.equals(action)) {
            skip(-1, true);
        } else if (ACTION_REPEAT.equals(action)) {
            cycleRepeat(this);
            applyRepeat();   // bucle del reproductor en vivo
            update();
        } else if (ACTION_STOP.equals(action)) {
            stopAll();
        } else if (ACTION_TIMER.equals(action)) {
            // A timer change that reaches a service with nothing loaded stops it at once.
            if (active) { onTimerTick(); update(); } else stopAll();
        } else {
            // Comando sin acción conocida (p. ej. nulo tras un reinicio): si no
            // hay nada cargado, a parar.
            if (!active) stopAll();
        }
        // After the system kills the service it is not recreated; playback must be started again.
        return START_NOT_STICKY;
    }

    /** Carga la pista {@code index} (preparación síncrona breve) y arranca. */
    private void playIndex(int index) {
        List<Track> list = tracks(this);
        if (list.isEmpty()) { stopAll(); return; }
        // Wraps in both directions, so Previous on the first track and Next on the last loop
        // around. With 7 tracks, -1 becomes 6 and 7 becomes 0.
        index = ((index % list.size()) + list.size()) % list.size();
        // The old player is released before current changes, so a failure below leaves no old
        // player running.
        releasePlayer();
        current = index;
        try {
            player = new MediaPlayer();
            player.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build());
            player.setWakeMode(getApplicationContext(), android.os.PowerManager.PARTIAL_WAKE_LOCK);
            player.setDataSource(this,
                    Uri.parse("android.resource://" + getPackageName() + "/" + list.get(index).res));
            player.setOnCompletionListener(mp -> onTrackEnd());
            // Prepares synchronously. The looping setting and start below rely on it having
            // finished.
            player.prepare();
            // Looping is set before start, so REPEAT_ONE never reaches onTrackEnd.
            applyRepeat();
            // Without focus nothing plays and the service stops, instead of staying loaded and
            // silent.
            if (!requestFocus()) { stopAll(); return; }
            player.start();
            playing = true;
            active = true;
            startTimerIfNeeded();
        } catch (Exception e) {
            stopAll();
            return;
        }
        update();
    }

    /** Pone en bucle solo si toca (un reproductor en bucle no termina nunca). */
    private void applyRepeat() {
        // Loops only for REPEAT_ONE. While looping, the completion listener never fires.
        if (player != null) player.setLooping(repeat(this) == REPEAT_ONE);
    }

    private void onTrackEnd() {
        int rep = repeat(this);
        int n = tracks(this).size();
        // With 7 tracks and repeat off, the end of index 6 stops playback; earlier tracks advance.
        if (rep == REPEAT_OFF && current >= n - 1) { stopAll(); return; }
        playIndex(current + 1); // Off/Todo siguen la lista; One no llega aquí
    }

    private void skip(int dir, boolean byUser) {
        playIndex(current + dir);
    }

    private void pause() {
        // Does nothing when not playing, so a focus loss while paused causes no repaint.
        if (player == null || !playing) return;
        player.pause();
        playing = false;
        update();
    }

    private void resume() {
        // If the player was released, resume reloads the current track from the start.
        if (player == null) { playIndex(current); return; }
        if (!requestFocus()) return;
        player.start();
        playing = true;
        update();
    }

    // =====================================================================
    // Foco de audio
    // =====================================================================

    /** Pide el foco: una llamada o el despertador pausan la reproducción. */
    private boolean requestFocus() {
        // Without an AudioManager, playback goes ahead without focus.
        if (audio == null) return true;
        if (focus == null) {
            // Built once and reused, so stopAll abandons the same request object that was granted.
            focus = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_MEDIA)
                            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build())
                    .setWillPauseWhenDucked(false) // la atenuación la hace el sistema
                    .setOnAudioFocusChangeListener(change -> {
                        // Only losses are handled. Regaining focus never resumes, so playback
                        // stays paused after a call or alarm.
                        if (change == AudioManager.AUDIOFOCUS_LOSS
                                || change == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
                            pause();
                        }
                    })
                    .build();
        }
        return audio.requestAudioFocus(focus) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    // =====================================================================
    // Parada
    // =====================================================================

    private void releasePlayer() {
        if (player != null) {
            // stop() can throw depending on the player's state; release must still run.
            try { player.stop(); } catch (Exception ignored) {}
            player.release();
            player = null;
        }
    }

    /** Detiene todo: música, temporizador, foco, notificación y servicio. */
    private void stopAll() {
        timerHandler.removeCallbacks(timerTick);
        // Clearing the deadline makes the next playback start a fresh timer from the stored
        // minutes.
        endAt = 0L;
        releasePlayer();
        playing = false;
        active = false;
        if (audio != null && focus != null) audio.abandonAudioFocusRequest(focus);
        stopForeground(STOP_FOREGROUND_REMOVE);
        stopSelf();
        notifyListener();
    }

    @Override
    public void onDestroy() {
        // Repeats stopAll's cleanup for when the service is destroyed, and is the only place the
        // media session is released.
        timerHandler.removeCallbacks(timerTick);
        endAt = 0L;
        releasePlayer();
        playing = false;
        active = false;
        if (session != null) session.release();
        notifyListener();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    // =====================================================================
    // Notificación del reproductor
    // =====================================================================

    private PendingIntent pi(String action, int requestCode) {
        // Every button and the delete intent start the service as a foreground service, which
        // onStartCommand answers with startForeground.
        return PendingIntent.getForegroundService(this, requestCode,
                new Intent(this, NoiseService.class).setAction(action),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private Notification buildNotification() {
        List<Track> list = tracks(this);
        // current is clamped so an index past the end of the list cannot throw.
        String title = list.isEmpty() ? "Ruido blanco"
                : list.get(Math.min(current, list.size() - 1)).title;
        PendingIntent open = PendingIntent.getActivity(this, 20,
                new Intent(this, SleepActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        session.setPlaybackState(new PlaybackState.Builder()
                .setActions(PlaybackState.ACTION_PLAY | PlaybackState.ACTION_PAUSE
                        | PlaybackState.ACTION_SKIP_TO_NEXT | PlaybackState.ACTION_SKIP_TO_PREVIOUS
                        | PlaybackState.ACTION_STOP)
                .setState(playing ? PlaybackState.STATE_PLAYING : PlaybackState.STATE_PAUSED,
                        0L, 1f)
                .build());
        session.setMetadata(new MediaMetadata.Builder()
                .putString(MediaMetadata.METADATA_KEY_TITLE, title)
                .putString(MediaMetadata.METADATA_KEY_ARTIST, "Mamilú · Ruido blanco")
                .build());

        // setOngoing(playing) lets the user swipe away the notification while paused, which fires
        // the delete intent and stops the service. The compact view shows actions 0, 1 and 2
        // (Previous, Play/Pause, Next) in the order they are added, so reordering addAction
        // changes it.
        Notification.Builder b = new Notification.Builder(this, CHANNEL)
                .setSmallIcon(R.drawable.ic_moon)
                .setColor(getColor(R.color.icon_bg))
                .setContentTitle(title)
                .setContentText((playing ? "Sonando" : "En pausa")
                        + (endAt > 0 ? " · se detiene a las " + Fmt.time(this, endAt) : ""))
                .setContentIntent(open)
                .setOngoing(playing)
                .setShowWhen(false)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setDeleteIntent(pi(ACTION_STOP, 35))
                .addAction(new Notification.Action.Builder(
                        Icon.createWithResource(this, R.drawable.ic_prev),
                        "Anterior", pi(ACTION_PREV, 31)).build())
                .addAction(new Notification.Action.Builder(
                        Icon.createWithResource(this, playing ? R.drawable.ic_pause : R.drawable.ic_play),
                        playing ? "Pausa" : "Reproducir", pi(ACTION_TOGGLE, 32)).build())
                .addAction(new Notification.Action.Builder(
                        Icon.createWithResource(this, R.drawable.ic_next),
                        "Siguiente", pi(ACTION_NEXT, 33)).build())
                .addAction(new Notification.Action.Builder(
                        Icon.createWithResource(this, R.drawable.ic_stop),
                        "Detener", pi(ACTION_STOP, 34)).build());

        // MediaStyle con botones multimedia del sistema; los 3 visibles en vista compacta.
        b.setStyle(new Notification.MediaStyle()
                .setMediaSession(session.getSessionToken())
                .setShowActionsInCompactView(0, 1, 2));
        return b.build();
    }

    private void goForeground() {
        Notification n = buildNotification();
        // The three-argument call with the media-playback type needs API 29; older versions use
        // the two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIF_ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
        } else {
            startForeground(NOTIF_ID, n);
        }
    }

    /** Repinta la notificación (si hay pista cargada) y avisa a la UI. */
    private void update() {
        // Paused still counts as active, so the paused notification is repainted. After stopAll
        // nothing is posted again.
        if (active) {
            NotificationManager nm = getSystemService(NotificationManager.class);
            if (nm != null) nm.notify(NOTIF_ID, buildNotification());
        }
        notifyListener();
    }

    // =====================================================================
    // Botones multimedia desde fuera (auriculares, cajón, asistente)
    // =====================================================================

    static final class SessionCallback extends MediaSession.Callback {
        private final NoiseService s;
        SessionCallback(NoiseService s) { this.s = s; }
        /**
         * System buttons call these methods directly, without going through onStartCommand.
         */
        @Override public void onPlay() { s.resume(); }
        @Override public void onPause() { s.pause(); }
        @Override public void onStop() { s.stopAll(); }
        @Override public void onSkipToNext() { s.skip(1, true); }
        @Override public void onSkipToPrevious() { s.skip(-1, true); }
    }
}
