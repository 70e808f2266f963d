package com.evbevex;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/** Modo tuto: ruido blanco, temporizador de apagado y linterna. */
public class SleepActivity extends Activity {

    private final List<TextView> rows = new ArrayList<>();
    private final List<TextView> timers = new ArrayList<>();
    private TextView toggle, repeat, timerLabel, torchState, torchButton;
    private final Handler handler = new Handler(Looper.getMainLooper());
    // refresca la cuenta atrás cada segundo mientras hay una pista cargada
    private final Runnable tick = this::refresh;
    private boolean shown; // entre onResume y onPause

    @Override
    protected void onCreate(Bundle saved) {
        Look.apply(this);
        super.onCreate(saved);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        int pad = Ui.sidePad(this);
        root.setPadding(pad, Ui.dp(this, 24), pad, Ui.dp(this, 32));
        root.addView(Ui.text(this, "Modo tuto", 26, Ui.col(this, R.color.ink), true));

        // pistas
        root.addView(Ui.label(this, "RUIDO BLANCO"), Ui.top(this, 20));
        LinearLayout list = Ui.card(this, 6);
        List<NoiseService.Track> tracks = NoiseService.tracks(this);
        for (int i = 0; i < tracks.size(); i++) {
            final int index = i;
            if (i > 0) list.addView(Ui.divider(this));
            TextView row = Ui.text(this, tracks.get(i).title, 17, Ui.col(this, R.color.ink), false);
            row.setPadding(0, Ui.dp(this, 14), 0, Ui.dp(this, 14));
            row.setOnClickListener(v -> NoiseService.send(this, NoiseService.ACTION_PLAY_INDEX, index));
            rows.add(row);
            list.addView(row);
        }
        root.addView(list, Ui.top(this, 8));

        // controles
        LinearLayout main = new LinearLayout(this);
        control(main, R.drawable.ic_prev, "Anterior", NoiseService.ACTION_PREV);
        toggle = control(main, R.drawable.ic_play, "Reproducir", NoiseService.ACTION_TOGGLE);
        control(main, R.drawable.ic_next, "Siguiente", NoiseService.ACTION_NEXT);
        root.addView(main, Ui.top(this, 12));
        LinearLayout more = new LinearLayout(this);
        repeat = control(more, R.drawable.ic_repeat, "Repetir", NoiseService.ACTION_REPEAT);
        control(more, R.drawable.ic_stop, "Detener", NoiseService.ACTION_STOP);
        root.addView(more, Ui.top(this, 4));

        // temporizador
        root.addView(Ui.label(this, "TEMPORIZADOR"), Ui.top(this, 24));
        LinearLayout card = Ui.card(this, 16);
        timerLabel = Ui.text(this, "", 17, Ui.col(this, R.color.ink), true);
        card.addView(timerLabel);
        LinearLayout pills = new LinearLayout(this);
        for (int m : NoiseService.TIMER_OPTIONS) {
            TextView p = Ui.pill(this, m == 0 ? "Sin temporizador" : Fmt.dur(m));
            p.setOnClickListener(v -> NoiseService.setTimer(this, m));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(Ui.WRAP, Ui.WRAP);
            lp.rightMargin = Ui.dp(this, 8);
            pills.addView(p, lp);
            timers.add(p);
        }
        HorizontalScrollView scroller = new HorizontalScrollView(this);
        scroller.addView(pills);
        card.addView(scroller, Ui.top(this, 12));
        root.addView(card, Ui.top(this, 8));

        // linterna, solo si el teléfono tiene flash
        if (Torch.available(this)) {
            root.addView(Ui.label(this, "LINTERNA"), Ui.top(this, 24));
            LinearLayout torch = Ui.card(this, 16);
            torchState = Ui.text(this, "", 17, Ui.col(this, R.color.ink), true);
            torch.addView(torchState);
            torchButton = Ui.button(this, "", true);
            torchButton.setOnClickListener(v -> {
                Torch.set(this, !Torch.on);
                refresh();
            });
            torch.addView(torchButton, Ui.top(this, 12));
            root.addView(torch, Ui.top(this, 8));
        }

        ScrollView sv = new ScrollView(this);
        sv.addView(root);
        setContentView(sv);
    }

    /** Píldora con icono encima y su palabra; manda la acción al servicio. */
    private TextView control(LinearLayout row, int icon, String word, String action) {
        TextView b = Ui.pill(this, word);
        b.setTextSize(13);
        b.setPadding(Ui.dp(this, 4), Ui.dp(this, 10), Ui.dp(this, 4), Ui.dp(this, 10));
        b.setCompoundDrawablePadding(Ui.dp(this, 4));
        b.setCompoundDrawableTintList(ColorStateList.valueOf(Ui.col(this, R.color.on_tonal)));
        icon(b, icon);
        b.setOnClickListener(v -> NoiseService.send(this, action, 0));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, Ui.WRAP, 1f);
        lp.leftMargin = lp.rightMargin = Ui.dp(this, 4);
        row.addView(b, lp);
        return b;
    }

    private void icon(TextView b, int icon) {
        b.setCompoundDrawablesWithIntrinsicBounds(0, icon, 0, 0);
    }

    /** Marca la opción elegida (primario) frente a las demás (tonal). */
    private void mark(TextView p, boolean on) {
        p.setSelected(on);
        p.setBackground(Ui.ripple(this, Ui.col(this, on ? R.color.primary : R.color.tonal), 20));
        p.setTextColor(Ui.col(this, on ? R.color.on_primary : R.color.on_tonal));
    }

    private void refresh() {
        handler.removeCallbacks(tick);
        for (int i = 0; i < rows.size(); i++) {
            boolean on = NoiseService.active && i == NoiseService.current;
            TextView row = rows.get(i);
            row.setSelected(on);
            row.setTextColor(Ui.col(this, on ? R.color.primary : R.color.ink));
            row.setTypeface(null, on ? Typeface.BOLD : Typeface.NORMAL);
        }
        toggle.setText(NoiseService.playing ? "Pausa" : "Reproducir");
        icon(toggle, NoiseService.playing ? R.drawable.ic_pause : R.drawable.ic_play);
        int rep = NoiseService.repeat(this);
        repeat.setText(rep == NoiseService.REPEAT_ONE ? "Repetir una"
                : rep == NoiseService.REPEAT_ALL ? "Repetir todo" : "Repetir: no");
        icon(repeat, rep == NoiseService.REPEAT_ONE ? R.drawable.ic_repeat_one : R.drawable.ic_repeat);
        int chosen = NoiseService.timerMinutes(this);
        for (int i = 0; i < timers.size(); i++) {
            mark(timers.get(i), NoiseService.TIMER_OPTIONS[i] == chosen);
        }
        timerLabel.setText(NoiseService.timerLabel(this));
        if (torchButton != null) {
            torchState.setText(Torch.on ? "Linterna encendida" : "Linterna apagada");
            torchButton.setText(Torch.on ? "Apagar" : "Encender");
        }
        if (shown && NoiseService.active) handler.postDelayed(tick, 1000);
    }

    @Override
    protected void onResume() {
        super.onResume();
        shown = true;
        NoiseService.setListener(this::refresh);
        Torch.setListener(this::refresh);
        refresh();
    }

    @Override
    protected void onPause() {
        super.onPause();
        shown = false;
        NoiseService.setListener(null);
        Torch.setListener(null);
        handler.removeCallbacks(tick);
    }
}
