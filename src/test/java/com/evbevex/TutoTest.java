package com.evbevex;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TutoTest {
    private final Activity a = Robolectric.buildActivity(Activity.class).setup().get();
    private Dialog d;

    @Before
    public void phone() {
        Settings.Secure.putString(a.getContentResolver(), Settings.Secure.ANDROID_ID, "aaa111");
    }

    @Test
    public void staysLockedOnBadKeysAndWrongPin() {
        long today = Tuto.today();
        assertFalse(Tuto.activate(a, Tuto.generate("bbb222", today + 365)));
        assertFalse(Tuto.activate(a, Tuto.generate("aaa111", today - 1)));
        assertFalse(Tuto.activate(a, "basura"));
        assertFalse(Tuto.active(a));

        TutoPaywall.adminGenerator(a);
        AlertDialog ad = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) ((ViewGroup) shadowOf(ad).getView()).getChildAt(0)).setText("0000");
        ad.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals("PIN incorrecto", ShadowToast.getTextOfLatestToast());
        assertFalse(Tuto.active(a));
    }

    @Test
    public void paywallSlidesTimerTapSwipeDotsClose() {
        TutoPaywall.show(a, null);
        d = ShadowDialog.getLatestDialog();
        assertEquals(0, slide());
        idle(5); // avance automático
        assertEquals(1, slide());
        touch(0, 0); // toque
        assertEquals(2, slide());
        touch(0, 0);
        assertEquals(3, slide());
        touch(500, 0); // deslizar a la izquierda: siguiente, da la vuelta
        assertEquals(0, slide());
        touch(0, 500); // a la derecha: anterior
        assertEquals(3, slide());
        dots().getChildAt(1).performClick();
        assertEquals(1, slide());
        idle(5); // tocado: ya no avanza solo
        assertEquals(1, slide());
        text("✕").performClick();
        assertFalse(d.isShowing());
    }

    @Test
    public void unlockOpensPaymentPageWithThisPhonesId() {
        TutoPaywall.show(a, null);
        d = ShadowDialog.getLatestDialog();
        text("Desbloquear Modo tuto").performClick();
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals("aaa111", i.getData().getQueryParameter("id"));
        assertFalse(d.isShowing());
    }

    private static void idle(int s) {
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(s));
    }

    private List<View> views() {
        List<View> out = new ArrayList<>();
        out.add(d.getWindow().getDecorView());
        for (int i = 0; i < out.size(); i++)
            if (out.get(i) instanceof ViewGroup)
                for (int k = 0; k < ((ViewGroup) out.get(i)).getChildCount(); k++)
                    out.add(((ViewGroup) out.get(i)).getChildAt(k));
        return out;
    }

    private View text(String s) {
        for (View v : views()) if (v instanceof TextView && s.equals(((TextView) v).getText().toString())) return v;
        throw new AssertionError(s);
    }

    /** Lámina visible: una sola ilustración, y su punto es el ancho. */
    private int slide() {
        idle(1);
        List<TutoArt> arts = new ArrayList<>();
        for (View v : views()) if (v instanceof TutoArt) arts.add((TutoArt) v);
        assertEquals(1, arts.size());
        ViewGroup dots = dots();
        assertEquals(4, dots.getChildCount());
        for (int k = 0; k < 4; k++)
            assertEquals(k == arts.get(0).n, dots.getChildAt(k).getLayoutParams().width > Ui.dp(a, 8));
        return arts.get(0).n;
    }

    private View stage() {
        for (View v : views()) if (v instanceof TutoArt) return (View) v.getParent().getParent();
        throw new AssertionError();
    }

    private ViewGroup dots() {
        ViewGroup content = (ViewGroup) stage().getParent();
        return (ViewGroup) content.getChildAt(content.indexOfChild(stage()) + 1);
    }

    private void touch(float from, float to) {
        stage().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, from, 10, 0));
        stage().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, to, 10, 0));
    }
}
