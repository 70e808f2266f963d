/*
 * Tests the white-noise screen and NoiseService together. The activity only sends start-service
 * intents; deliver() hands each queued intent to a ServiceController, which lets the tests look at
 * an intent before it runs. The shadow media player is given a one-hour length for every track,
 * and the create listener keeps the latest player in mp. Timer checks advance the Robolectric
 * clock, which is why the package is instrumented.
 */
package com.evbevex;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
// NoiseService lee System.currentTimeMillis: instrumentado, sigue el reloj de Robolectric
@Config(instrumentedPackages = "com.evbevex")
public class SleepActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<SleepActivity> screen;
    private ServiceController<NoiseService> svc;
    /**
     * The player most recently created by the service; a change of track replaces it.
     */
    private MediaPlayer mp;

    @Before
    public void setUp() {
        // Without registered media info the shadow player cannot prepare the track resources.
        for (NoiseService.Track t : NoiseService.tracks(app)) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app,
                    Uri.parse("android.resource://" + app.getPackageName() + "/" + t.res)),
                    new ShadowMediaPlayer.MediaInfo(3_600_000, 0));
        }
        ShadowMediaPlayer.setCreateListener((p, s) -> mp = p);
        svc = Robolectric.buildService(NoiseService.class).create();
        screen = Robolectric.buildActivity(SleepActivity.class).setup();
    }

    @After
    public void tearDown() {
        svc.destroy(); // deja en reposo el estado estático del servicio
    }

    private TextView view(String text) {
        ArrayList<View> out = new ArrayList<>();
        // findViewsWithText matches text that contains the string, ignoring case, and the first
        // match is used.
        screen.get().getWindow().getDecorView().findViewsWithText(out, text, View.FIND_VIEWS_WITH_TEXT);
        return out.isEmpty() ? null : (TextView) out.get(0);
    }

    /** Entrega al servicio lo que la pantalla le mandó. */
    private void deliver() {
        Intent i;
        while ((i = shadowOf(app).getNextStartedService()) != null) svc.withIntent(i).startCommand(0, 1);
        ShadowLooper.idleMainLooper();
    }

    private void tap(String text) {
        view(text).performClick();
        deliver();
    }

    private List<Notification> notifications() {
        return shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
    }

    @Test
    public void trackPlaysAndControlsDriveIt() {
        // A plain click only queues the intent, so it can be checked before deliver() runs it.
        view("Secador").performClick();
        Intent sent = shadowOf(app).peekNextStartedService();
        assertEquals(NoiseService.ACTION_PLAY_INDEX, sent.getAction());
        // The intent carries the track's position in the list, 6 for this one.
        assertEquals(6, sent.getIntExtra(NoiseService.EXTRA_INDEX, -1));
        deliver();
        assertTrue(mp.isPlaying());
        assertTrue(view("Secador").isSelected());
        assertEquals(1, notifications().size());
        Notification n = notifications().get(0);
        assertEquals("Secador", n.extras.getString(Notification.EXTRA_TITLE));
        List<String> actions = new ArrayList<>();
        for (Notification.Action a : n.actions) actions.add(a.title.toString());
        // The notification must offer exactly these four actions, in this order, and carry a media
        // session.
        assertEquals(List.of("Anterior", "Pausa", "Siguiente", "Detener"), actions);
        assertNotNull(n.extras.getParcelable(Notification.EXTRA_MEDIA_SESSION));

        tap("Pausa");
        assertFalse(mp.isPlaying());
        tap("Reproducir");
        assertTrue(mp.isPlaying());
        assertNotNull(view("Pausa"));

        // tras la última vuelve a la primera
        tap("Siguiente");
        assertTrue(view("Lluvia").isSelected());
        assertFalse(view("Secador").isSelected());
        assertEquals("Lluvia", notifications().get(0).extras.getString(Notification.EXTRA_TITLE));

        tap("Detener");
        // Stopping makes the service stop itself, clear its active flag and remove the
        // notification, and the screen goes back to its idle state.
        assertTrue(shadowOf(svc.get()).isStoppedBySelf());
        assertFalse(NoiseService.active);
        assertTrue(notifications().isEmpty());
        assertFalse(view("Lluvia").isSelected());
        assertNotNull(view("Reproducir"));
    }

    @Test
    public void repeatCyclesOffAllOneAndLoopsOnlyForOne() {
        // sin nada sonando cambia la preferencia sin levantar el servicio (por defecto: una)
        tap("Repetir una");
        assertNull(shadowOf(app).peekNextStartedService());
        // The label shows the current mode, and each tap moves one step: one, then no, then all,
        // then one.
        assertNotNull(view("Repetir: no"));
        tap("Lluvia");
        assertFalse(mp.isLooping());
        tap("Repetir: no");
        assertFalse(mp.isLooping());
        TextView all = view("Repetir todo");
        assertEquals(R.drawable.ic_repeat,
                shadowOf(all.getCompoundDrawables()[1]).getCreatedFromResId());
        tap("Repetir todo");
        assertTrue(mp.isLooping());
        assertEquals(R.drawable.ic_repeat_one,
                shadowOf(view("Repetir una").getCompoundDrawables()[1]).getCreatedFromResId());
        tap("Repetir una");
        assertFalse(mp.isLooping());
        assertNotNull(view("Repetir: no"));
    }

    @Test
    public void timerWhilePlayingFadesStopsAndSurvivesRecreation() {
        tap("Río");
        tap("15 min");
        assertTrue(view("15 min").isSelected());
        assertFalse(view("Sin temporizador").isSelected());
        assertNotNull(view("Se detiene en 15:00"));

        // Advancing 14:45 leaves 15 s. The substring "0:1" matches a countdown from 0:10 to 0:19,
        // and by then the volume has faded to about half.
        ShadowLooper.idleMainLooper(14 * 60 + 45, TimeUnit.SECONDS);
        assertNotNull(view("Se detiene en 0:1"));
        assertEquals(0.5f, shadowOf(mp).getLeftVolume(), 0.02f);
        assertTrue(mp.isPlaying());

        // After the activity is recreated, the selected timer and the countdown are still shown,
        // because that state lives outside the activity.
        screen.recreate();
        assertTrue(view("15 min").isSelected());
        assertNotNull(view("Se detiene en 0:1"));

        // 16 more seconds pass the end of the timer, so the service stops itself and the screen
        // shows the timer choice again.
        ShadowLooper.idleMainLooper(16, TimeUnit.SECONDS);
        assertFalse(NoiseService.active);
        assertTrue(shadowOf(svc.get()).isStoppedBySelf());
        assertNotNull(view("Temporizador: 15 min"));
    }

    @Test
    public void torchOnlyWithBackFlash() {
        // Torch guarda en estático la cámara hallada: el caso sin flash va primero
        assertNull(view("Encender"));

        CameraCharacteristics cc = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(cc).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
        shadowOf(cc).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        CameraManager cams = app.getSystemService(CameraManager.class);
        shadowOf(cams).addCamera("0", cc);
        // The activity is recreated so it looks for a camera again and finds the back-facing one
        // with a flash.
        screen.recreate();

        view("Encender").performClick();
        assertTrue(shadowOf(cams).getTorchMode("0"));
        assertNotNull(view("Linterna encendida"));
        view("Apagar").performClick();
        assertFalse(shadowOf(cams).getTorchMode("0"));
        assertNotNull(view("Linterna apagada"));
    }
}
