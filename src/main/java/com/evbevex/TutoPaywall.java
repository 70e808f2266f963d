/*
 * Builds and runs a modal sales dialog: a swipeable carousel of four slides, a row of position
 * dots, a price line, and a button that opens the payment web page with the device id. show
 * creates an instance and calls open, which builds the view tree, shows the dialog, draws slide 0
 * and schedules the auto-advance runnable on the main-thread handler every 5000 ms. showSlide,
 * renderDots, onSwipe and autoAdvance share index and userTouched, and the dismiss listener
 * cancels the pending runnable. adminGenerator is independent of the dialog and activates the mode
 * locally after a PIN check.
 */
package com.evbevex;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Pantalla de venta del "Modo tuto": deslizable, con ilustraciones
 * y precio anual. El pago se hace en la web.
 */
final class TutoPaywall {

  /**
   * Its length sets the number of slides, the modulo in showSlide and the dot count. Each index
   * also selects TITLES and TEXTS, so the three arrays must keep the same length.
   */
  private static final int[] ARTS = {0, 1, 2, 3};

  private static final String[] TITLES = {
      "Ruido blanco que calma",
      "Luz ambiental suave",
      "Se apaga sola, sin sobresaltos",
      "Linterna y control a oscuras"};

  private static final String[] TEXTS = {
      "7 sonidos relajantes —lluvia, océano, río, ventilador y más— que se repiten "
          + "sin cortes y siguen sonando con la pantalla apagada.",
      "Convierte la pantalla en una luz roja, celeste, naranja o blanca con brillo "
          + "ajustable. Ideal para las tomas de noche sin desvelar al bebé.",
      "Temporizador de 15 min a 1 h 30 min. Al final el volumen baja de a poco "
          + "para que el bebé no se despierte.",
      "Linterna a un toque y controles del ruido blanco en la notificación y en "
          + "la pantalla bloqueada."};

  private final Activity activity;
  private final Runnable onUnlocked;
  private Dialog dialog;
  private FrameLayout stage;
  private LinearLayout dots;
  /**
   * Current slide; showSlide is the only writer and keeps it in 0..ARTS.length-1.
   */
  private int index = 0;
  /**
   * Set by any swipe, tap or dot click and never reset. After that, autoAdvance keeps rescheduling
   * itself but no longer changes slides.
   */
  private boolean userTouched = false;
  /**
   * X position of the last ACTION_DOWN on the stage, compared at ACTION_UP to tell a swipe from a
   * tap.
   */
  private float downX;
  private final Handler handler = new Handler(Looper.getMainLooper());
  /**
   * One shared Runnable instance, so removeCallbacks in the dismiss listener cancels exactly the
   * callback that was posted.
   */
  private final Runnable auto = () -> autoAdvance();

  private TutoPaywall(Activity activity, Runnable onUnlocked) {
    this.activity = activity;
    this.onUnlocked = onUnlocked;
  }

  static void show(Activity activity, Runnable onUnlocked) {
    new TutoPaywall(activity, onUnlocked).open();
  }

  private boolean land() {
    return activity.getResources().getConfiguration().orientation
        == android.content.res.Configuration.ORIENTATION_LANDSCAPE;
  }

  private void open() {
    dialog = new Dialog(activity);
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    final int ink = Ui.col(activity, R.color.ink);
    final int muted = Ui.col(activity, R.color.muted);

    FrameLayout root = new FrameLayout(activity);
    root.setBackground(
        Ui.round(Ui.col(activity, R.color.surface), Ui.dp(activity, 28)));

    LinearLayout content = new LinearLayout(activity);
    content.setOrientation(LinearLayout.VERTICAL);
    content.setGravity(Gravity.CENTER_HORIZONTAL);
    content.setPadding(Ui.dp(activity, 24), Ui.dp(activity, 20),
        Ui.dp(activity, 24), Ui.dp(activity, 22));

    TextView badge = Ui.text(activity, "🌙  MODO TUTO", 13,
        Ui.col(activity, R.color.on_tonal), true);
    badge.setLetterSpacing(0.1f);
    badge.setBackground(Ui.round(Ui.col(activity, R.color.tonal), Ui.dp(activity, 14)));
    badge.setPadding(Ui.dp(activity, 12), Ui.dp(activity, 5),
        Ui.dp(activity, 12), Ui.dp(activity, 5));
    content.addView(badge);

    // área deslizable
    stage = new FrameLayout(activity);
    stage.setOnTouchListener((v, ev) -> onSwipe(v, ev));
    stage.setClickable(true);
    // A fixed stage height keeps the dialog size stable while slides of different text length are
    // swapped: 230 dp in landscape, 340 dp otherwise.
    int artSize = Ui.dp(activity, land() ? 230 : 340);
    LinearLayout.LayoutParams lp =
        new LinearLayout.LayoutParams(Ui.MATCH, artSize);
    lp.topMargin = Ui.dp(activity, 8);
    content.addView(stage, lp);

    // puntos
    dots = new LinearLayout(activity);
    dots.setGravity(Gravity.CENTER);
    content.addView(dots, Ui.top(activity, 4));

    TextView price = Ui.text(activity, "$2.000 CLP al año", 15, muted, false);
    price.setGravity(Gravity.CENTER);
    content.addView(price, Ui.top(activity, 18));

    TextView activate = Ui.button(activity, "Desbloquear Modo tuto", true);
    activate.setOnClickListener(v -> openWeb());
    content.addView(activate, Ui.top(activity, 8));

    TextView note = Ui.text(activity,
        "Se abrirá la web de pago con el ID de este teléfono. "
            + "Al pagar, el Modo tuto se activa solo.", 13, muted, false);
    note.setGravity(Gravity.CENTER);
    content.addView(note, Ui.top(activity, 12));

    ScrollView sv = new ScrollView(activity);
    sv.addView(content);
    root.addView(sv);

    // botón cerrar
    TextView close = Ui.text(activity, "✕", 18, ink, true);
    close.setGravity(Gravity.CENTER);
    close.setBackground(Ui.ripple(activity,
        Ui.col(activity, R.color.tonal), 20));
    close.setOnClickListener(v -> dialog.dismiss());
    FrameLayout.LayoutParams clp = new FrameLayout.LayoutParams(
        Ui.dp(activity, 40), Ui.dp(activity, 40),
        Gravity.TOP | Gravity.END);
    clp.topMargin = clp.rightMargin = Ui.dp(activity, 12);
    root.addView(close, clp);

    dialog.setContentView(root);
    Window w = dialog.getWindow();
    if (w != null) {
      // The transparent window background lets the 28 dp rounded corners of root show instead of a
      // rectangular frame.
      w.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
      // Width is the screen width minus 32 dp, capped at 420 dp (520 dp in landscape). For
      // example, a 1080 px screen at density 2.75 gives 1080-88=992 px against a 1155 px cap, so
      // 992 px is used.
      w.setLayout(
          Math.min(activity.getResources().getDisplayMetrics().widthPixels
              - Ui.dp(activity, 32),
              Ui.dp(activity, land() ? 520 : 420)),
          WindowManager.LayoutParams.WRAP_CONTENT);
      w.setWindowAnimations(android.R.style.Animation_Dialog);
    }
    // al cerrar, se detiene el avance automático
    dialog.setOnDismissListener(d -> handler.removeCallbacks(auto));
    dialog.show();
    // If the stage is not laid out yet, showSlide uses 320 dp as the slide width. dir 0 makes this
    // first slide only fade in, without a horizontal offset.
    showSlide(0, 0);
    handler.postDelayed(auto, 5000);
  }

  /** Lámina = ilustración + textos, en una columna centrada. */
  private View slide(int which) {
    final int ink = Ui.col(activity, R.color.ink);
    final int muted = Ui.col(activity, R.color.muted);
    LinearLayout col = new LinearLayout(activity);
    col.setOrientation(LinearLayout.VERTICAL);
    col.setGravity(Gravity.CENTER_HORIZONTAL);

    // which must be 0..3; callers pass index, which showSlide has already wrapped.
    TutoArt art = new TutoArt(activity, ARTS[which]);
    int artSize = Ui.dp(activity, land() ? 120 : 190);
    col.addView(art, new LinearLayout.LayoutParams(artSize, artSize));

    TextView title = Ui.text(activity, TITLES[which], 21, ink, true);
    title.setGravity(Gravity.CENTER);
    col.addView(title, Ui.top(activity, 6));

    TextView text = Ui.text(activity, TEXTS[which], 15, muted, false);
    text.setGravity(Gravity.CENTER);
    text.setLineSpacing(0, 1.15f);
    col.addView(text, Ui.top(activity, 8));
    return col;
  }

  /** Muestra la lámina i con animación (dir: 1 entra desde la derecha, -1 desde la izquierda). */
  private void showSlide(int i, final int dir) {
    // Callers pass values from -1 to ARTS.length, which this maps into range. From slide 0, going
    // back gives (-1+4)%4=3; from slide 3, going forward gives 4%4=0.
    index = (i + ARTS.length) % ARTS.length;
    float w = stage.getWidth() > 0 ? stage.getWidth()
        : Ui.dp(activity, 320);
    // sale la actual
    for (int k = 0; k < stage.getChildCount(); k++) {
      final View old = stage.getChildAt(k);
      // Each current child moves 60% of the stage width opposite to the incoming direction and
      // removes itself only when its animation ends, so the old and new slides overlap during the
      // transition.
      old.animate().translationX(-dir * w * 0.6f).alpha(0f)
          .setDuration(260)
          .withEndAction(() -> stage.removeView(old)).start();
    }
    View in = slide(index);
    stage.addView(in, new FrameLayout.LayoutParams(Ui.MATCH, Ui.MATCH));
    in.setAlpha(0f);
    // The slide starts offset toward the side dir points to. With w = 1000 px and dir 1, it starts
    // at +600 px and moves to 0 while fading in.
    in.setTranslationX(dir * w * 0.6f);
    in.animate().translationX(0f).alpha(1f).setDuration(380)
        .setInterpolator(new DecelerateInterpolator())
        .start();
    // textos entran en cascada
    LinearLayout col = (LinearLayout) in;
    // Starts at 1 to skip the illustration at child 0. The title and text rise 14 dp with start
    // delays of 190 ms and 260 ms (k*70+120).
    for (int k = 1; k < col.getChildCount(); k++) {
      View c = col.getChildAt(k);
      c.setTranslationY(Ui.dp(activity, 14));
      c.animate().translationY(0f).setStartDelay(k * 70L + 120)
          .setDuration(380)
          .setInterpolator(new DecelerateInterpolator())
          .start();
    }
    // The dots are rebuilt on every slide change so that only the active dot gets the wide 22 dp
    // shape.
    renderDots();
  }

  private void renderDots() {
    dots.removeAllViews();
    for (int k = 0; k < ARTS.length; k++) {
      View d = new View(activity);
      boolean on = k == index;
      d.setBackground(Ui.round(
          Ui.col(activity, on ? R.color.primary : R.color.line),
          Ui.dp(activity, 4)));
      LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
          Ui.dp(activity, on ? 22 : 8), Ui.dp(activity, 8));
      lp.leftMargin = lp.rightMargin = Ui.dp(activity, 4);
      final int kk = k;
      // The direction is computed from index before showSlide changes it. A dot to the right
      // enters from the right; clicking the current dot gives -1.
      d.setOnClickListener(v -> {
        userTouched = true;
        showSlide(kk, kk > index ? 1 : -1);
      });
      dots.addView(d, lp);
    }
  }

  private void autoAdvance() {
    // Stops a callback that fires after the dialog has closed without rescheduling it.
    if (dialog == null || !dialog.isShowing()) return;
    if (!userTouched) showSlide(index + 1, 1);
    // Reschedules even after user interaction, so the loop runs until dismissal removes the
    // callback.
    handler.postDelayed(auto, 5000);
  }

  private boolean onSwipe(View v, MotionEvent ev) {
    if (ev.getAction() == MotionEvent.ACTION_DOWN) {
      downX = ev.getX();
      // Consuming DOWN is needed for the stage to keep receiving the UP event of the same gesture.
      return true;
    }
    if (ev.getAction() == MotionEvent.ACTION_UP) {
      float dx = ev.getX() - downX;
      // A horizontal move of more than 40 dp counts as a swipe. dx<0 (finger moved left) goes to
      // the next slide entering from the right, and dx>0 goes back. A shorter move is treated as a
      // tap.
      if (Math.abs(dx) > Ui.dp(activity, 40)) {
        userTouched = true;
        showSlide(index + (dx < 0 ? 1 : -1), dx < 0 ? 1 : -1);
      } else {
        // toque simple: avanza una
        userTouched = true;
        showSlide(index + 1, 1);
      }
    }
    return true;
  }

  private void openWeb() {
    // The result of Tuto.deviceId is placed in the id query parameter of the payment page URL.
    String url = "https://pago.example/?id=" + Tuto.deviceId(activity) + "#precio";
    // The dialog is dismissed only after startActivity succeeds. If it throws, for example when no
    // app can handle the URL, the dialog stays open and a toast is shown.
    try {
      activity.startActivity(
          new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
      if (dialog != null) dialog.dismiss();
    } catch (Exception e) {
      Toast.makeText(activity,
          "No se encontró un navegador para abrir https://pago.example",
          Toast.LENGTH_LONG).show();
    }
  }

  /** Activación de administrador con PIN: activa el Modo tuto en este
   *  teléfono por 1 año. */
  static void adminGenerator(final Activity activity) {
    final EditText pin = new EditText(activity);
    pin.setInputType(android.text.InputType.TYPE_CLASS_NUMBER
        | android.text.InputType.TYPE_NUMBER_VARIATION_PASSWORD);
    pin.setHint("PIN");
    LinearLayout lay = new LinearLayout(activity);
    int p = Ui.dp(activity, 24);
    lay.setPadding(p, Ui.dp(activity, 8), p, 0);
    lay.addView(pin, new LinearLayout.LayoutParams(Ui.MATCH, Ui.WRAP));
    new AlertDialog.Builder(activity)
        .setTitle("Activar en este teléfono")
        .setView(lay)
        .setNegativeButton("Cancelar", null)
        .setPositiveButton("Activar", (d, which) -> {
          // A wrong PIN only shows a toast; the AlertDialog closes after this listener returns
          // either way.
          if (!Tuto.checkPin(pin.getText().toString())) {
            Toast.makeText(activity, "PIN incorrecto", Toast.LENGTH_SHORT).show();
            return;
          }
          // Builds a key for this device with an end value 365 past Tuto.today(), then stores it
          // with Tuto.activate.
          String key = Tuto.generate(Tuto.deviceId(activity), Tuto.today() + 365);
          Tuto.activate(activity, key);
          Toast.makeText(activity,
              "Modo tuto activo hasta el " + Tuto.expiryText(activity),
              Toast.LENGTH_LONG).show();
          // Recreates the activity so its views are built again after activation.
          activity.recreate();
        })
        .show();
  }
}
