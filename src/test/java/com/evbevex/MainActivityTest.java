/*
 * Drives MainActivity under Robolectric the way a user would: it finds views by their visible
 * text, clicks them, fills dialog fields, presses dialog buttons and idles the main looper after
 * each step. The tests then check Store, the shadow alarm and notification managers, toasts and
 * text colours. The family test also needs the database stub from FamilyDbProcess, and it polls
 * with await because sync replies arrive from other threads.
 */
package com.evbevex;

import static android.content.DialogInterface.BUTTON_NEUTRAL;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The shadows are taken from the same application the activity uses, so alarms and
     * notifications the app posts are visible here.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
    private final ShadowNotificationManager nm = shadowOf(app.getSystemService(NotificationManager.class));

    /**
     * Collects the views depth first, each parent before its children, so text() returns matches
     * in on-screen tree order.
     */
    private static List<View> views(View v, List<View> out) {
        out.add(v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) views(((ViewGroup) v).getChildAt(i), out);
        return out;
    }

    /** Primera vista cuyo texto contiene s. */
    private static TextView text(View root, String s) {
        // Matching is by substring, so a label can be found by its fixed prefix. The method
        // returns null when nothing matches, which the tests use to check that a label is absent.
        for (View v : views(root, new ArrayList<>())) if (v instanceof TextView && ((TextView) v).getText().toString().contains(s)) return (TextView) v;
        return null;
    }

    private static View decor(Dialog d) {
        return d.getWindow().getDecorView();
    }

    /**
     * Idling the main looper after the click lets posted work run and lets dialogs show before the
     * next step looks for them.
     */
    private static void click(Activity a, String s) {
        text(a.getWindow().getDecorView(), s).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static AlertDialog dlg() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Llena los campos del último diálogo, en orden. */
    private static AlertDialog type(String... values) {
        int i = 0;
        // Fills the EditText fields in tree order; extra values are ignored and extra fields keep
        // their text.
        for (View v : views(decor(dlg()), new ArrayList<>())) if (v instanceof EditText && i < values.length) ((EditText) v).setText(values[i++]);
        return dlg();
    }

    private static void press(AlertDialog d, int which) {
        d.getButton(which).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * The latest dialog must be a TimePickerDialog; the time is set and then confirmed with the
     * positive button.
     */
    private static void pick(int h, int m) {
        TimePickerDialog d = (TimePickerDialog) dlg();
        d.updateTime(h, m);
        press(d, BUTTON_POSITIVE);
    }

    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void recordFromButtonAndFromReminder_setsAlarmAndCancelsReminder() {
        Intent reg = new Intent(app, MainActivity.class).putExtra("registrar", true);
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, reg).setup();
        MainActivity a = c.get();
        // Starting the activity without the permission granted makes it request
        // POST_NOTIFICATIONS.
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
        // el extra abrió el diálogo; sin ml no se guarda
        press(dlg(), BUTTON_POSITIVE);
        assertEquals("Escribe cuántos ml tomó", toast());
        assertTrue(Store.history(app).isEmpty());

        click(a, "Registrar toma");
        AlertDialog d = type("100");
        text(decor(d), "Hora:").performClick();
        // Picks 01:00. The assertions below check that the stored time falls on that clock time
        // and not in the future.
        pick(1, 0);
        press(d, BUTTON_POSITIVE);
        Store.Feed f = Store.last(app);
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(f.time);
        assertEquals(1, cal.get(Calendar.HOUR_OF_DAY));
        assertEquals(0, cal.get(Calendar.MINUTE));
        assertTrue(f.time <= System.currentTimeMillis());
        assertEquals(100, f.ml);
        assertEquals(150, f.minutes); // regla 90 → 150
        // With the default lead of 10 minutes, the alarm fires 600 000 ms before the due time.
        assertEquals(f.due() - 10 * 60_000L, alarms.peekNextScheduledAlarm().triggerAtTime);

        // Firing the receiver directly posts the reminder notification, so the next steps can
        // check that recording a feed cancels it.
        new Reminder().onReceive(app, new Intent());
        assertNotNull(nm.getNotification(Notifier.ID));
        // "Registrar toma" del aviso: la actividad singleTop recibe onNewIntent
        c.newIntent(reg);
        press(type("120"), BUTTON_POSITIVE);
        assertNull(nm.getNotification(Notifier.ID));
        assertEquals(2, Store.history(app).size());
        f = Store.last(app);
        assertEquals(120, f.ml);
        // A 120 ml feed gets a 180 minute interval from the rules.
        assertEquals(180, f.minutes);
        assertEquals(f.due() - 10 * 60_000L, alarms.peekNextScheduledAlarm().triggerAtTime);
        TextView next = text(a.getWindow().getDecorView(), "Próxima toma a las " + Fmt.time(app, f.due()));
        // A due time still in the future shows in the muted colour.
        assertEquals(Ui.col(a, R.color.muted), next.getCurrentTextColor());
    }

    @Test
    public void modifyAndDelete_overdueInWarn() {
        // The feed is 5 hours old with a 10 minute interval, so its due time, t + 600 000 ms, is
        // long past and is shown in the warning colour.
        long t = System.currentTimeMillis() - 5 * 3600_000L;
        Store.addFeed(app, new Store.Feed("x", t, 90, 10, "Ana"));
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView next = text(a.getWindow().getDecorView(), "Próxima toma a las " + Fmt.time(app, t + 10 * 60_000L));
        assertEquals(Ui.col(a, R.color.warn), next.getCurrentTextColor());

        // History rows read "· <ml> ml (<author>)".
        click(a, "· 90 ml (Ana)");
        press(type("60"), BUTTON_POSITIVE);
        Store.Feed f = Store.last(app);
        assertEquals(1, Store.history(app).size());
        assertEquals("x", f.id);
        assertEquals(60, f.ml);
        assertEquals(150, f.minutes); // bajo todas las reglas: la menor
        // The edit keeps the id, time and author and changes only the ml and the interval derived
        // from it.
        assertEquals(t, f.time);
        assertEquals("Ana", f.by);

        // The substring match still finds the row, which also carries the author.
        click(a, "· 60 ml");
        // The neutral button asks to delete and the positive button of the following dialog
        // confirms it. With no feeds left, the alarm is removed and the empty-history label shows.
        press(dlg(), BUTTON_NEUTRAL);
        press(dlg(), BUTTON_POSITIVE); // confirmación
        assertTrue(Store.history(app).isEmpty());
        assertNull(alarms.peekNextScheduledAlarm());
        assertNotNull(text(a.getWindow().getDecorView(), "Aún no hay tomas"));
    }

    @Test
    public void rulesAndEverySetting() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(a, "Añadir regla");
        press(type("60", "45"), BUTTON_POSITIVE);
        List<Store.Rule> r = Store.rules(app);
        // Adding one rule gives three, and the new 60 ml rule comes first.
        assertEquals(3, r.size());
        assertEquals(60, r.get(0).ml);
        assertEquals(45, r.get(0).minutes);
        // Deleting the 120 ml rule also removes its row from the screen.
        click(a, "Desde 120 ml → 3 h");
        press(dlg(), BUTTON_NEUTRAL);
        assertEquals(2, Store.rules(app).size());
        assertNull(text(a.getWindow().getDecorView(), "Desde 120 ml"));

        click(a, "Avisar 10 min");
        press(type("25"), BUTTON_POSITIVE);
        assertEquals(25, Store.leadMinutes(app));
        click(a, "Horas de silencio");
        // A single click on the quiet-hours row leaves quiet hours off.
        assertFalse(Store.quietOn(app));
        click(a, "Silencio desde");
        pick(21, 30);
        // Quiet times are stored as minutes since midnight: 21:30 is 1290.
        assertEquals(21 * 60 + 30, Store.quietStart(app));
        click(a, "Silencio hasta");
        pick(7, 0);
        assertEquals(7 * 60, Store.quietEnd(app));
        click(a, "Sonido:");
        // Choosing a sound also creates a notification channel whose id ends with that sound's
        // name.
        shadowOf(dlg()).clickOnItem(1);
        assertEquals("campanitas", Store.sound(app));
        assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel("aviso_sonido_campanitas"));
        click(a, "Tu nombre");
        press(type("Ana"), BUTTON_POSITIVE);
        assertEquals("Ana", Store.name(app));
        assertNotNull(text(a.getWindow().getDecorView(), "Tu nombre: Ana"));
        click(a, "Tema:");
        shadowOf(dlg()).clickOnItem(2);
        assertEquals("dark", Store.theme(app));
    }

    @Test
    public void testNotification_clearHistory_modoTutoLocked() {
        Store.addFeed(app, new Store.Feed("x", System.currentTimeMillis(), 90, 150, ""));
        // The permission is granted up front, so no request is needed before testing
        // notifications.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS); // sin pedirlo
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A stored feed is enough for the alarm to be scheduled when the activity starts.
        assertNotNull(alarms.peekNextScheduledAlarm()); // al arrancar
        click(a, "Probar aviso");
        // The test notice uses id 2.
        assertNotNull(nm.getNotification(2));

        click(a, "Borrar historial");
        press(dlg(), BUTTON_POSITIVE);
        assertTrue(Store.history(app).isEmpty());
        // Clearing the history also cancels the alarm, and after that the test notice only shows a
        // toast.
        assertNull(alarms.peekNextScheduledAlarm());
        click(a, "Probar aviso");
        assertEquals("Registra una toma para probar el aviso", toast());

        // While locked, the mode opens an unlock dialog instead of starting another activity.
        click(a, "Modo tuto");
        Dialog pay = ShadowAlertDialog.getLatestDialog();
        assertTrue(pay.isShowing());
        assertNotNull(text(decor(pay), "Desbloquear Modo tuto"));
        assertNull(shadowOf(a).getNextStartedActivity());
        // A long press opens the activation dialog for this phone.
        text(a.getWindow().getDecorView(), "Modo tuto").performLongClick();
        assertEquals("Activar en este teléfono", shadowOf(dlg()).getTitle());
    }
    /**
     * Polls for about 10 s, in 200 rounds of 50 ms, idling the main looper each time so that
     * results posted from network threads reach the UI. The final assertion fails the test if the
     * condition never held.
     */
    private static void await(BooleanSupplier ok) throws InterruptedException {
        for (int i = 0; i < 200 && !ok.getAsBoolean(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(ok.getAsBoolean());
    }

    @Test
    public void family_refusedCodes_createAndAFeedTravels() throws Exception {
        FamilyDbProcess.start();
        try {
            ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
            MainActivity a = c.get();
            click(a, "Unirme con un código");
            // A code with the wrong shape is refused at once with a toast, without a network round
            // trip.
            press(type("LECHE-1234"), BUTTON_POSITIVE);
            assertEquals("Código no válido: es como LECHE-XXXX-XXXX-XXXX", toast());
            click(a, "Unirme con un código");
            // Lower case and spaces are accepted. The code has the right shape, so the database is
            // asked, and the refusal arrives asynchronously.
            press(type("leche abcd efgh 2345"), BUTTON_POSITIVE);
            await(() -> "No existe una familia con ese código.".equals(toast()));
            assertNull(Store.code(app));

            click(a, "Crear familia");
            // Creating a family stores a code and shows it on screen.
            await(() -> Store.code(app) != null && text(a.getWindow().getDecorView(), Store.code(app)) != null);
            String code = Store.code(app);
            click(a, "Registrar toma");
            press(type("110"), BUTTON_POSITIVE);
            // The new feed has reached the database once the upload queue is empty.
            await(() -> Store.pendingCount(app) == 0);
            String id = Store.last(app).id;
            c.pause().stop().destroy();

            // otro teléfono: estado nuevo, se une con el código
            Store.sp(app).edit().clear().commit();
            ActivityController<MainActivity> c2 = Robolectric.buildActivity(MainActivity.class).setup();
            MainActivity b = c2.get();
            click(b, "Unirme con un código");
            press(type(code.toLowerCase()), BUTTON_POSITIVE);
            await(() -> code.equals(Store.code(app)) && text(b.getWindow().getDecorView(), "· 110 ml") != null);
            assertEquals(id, Store.last(app).id);
            assertEquals(code, Store.code(app));
            // Live: una toma que escribe otro teléfono aparece sola
            Sync.http("PUT", Sync.BASE + "/familias/" + code + "/tomas/" + Store.newId(1000) + ".json",
                    "{\"t\":1000,\"ml\":77,\"min\":150,\"by\":\"Leo\"}");
            await(() -> text(b.getWindow().getDecorView(), "· 77 ml (Leo)") != null);
            c2.pause();
        } finally {
            FamilyDbProcess.stop();
        }
    }
}
