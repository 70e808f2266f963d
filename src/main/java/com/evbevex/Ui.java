/*
 * Static helpers that build views and drawables in code: converting dp to pixels, reading colors
 * through Look.color, and making rounded shapes, ripples, styled texts, cards, pills, buttons,
 * dividers and top-margin layout params. Most size arguments are in dp and are converted with dp
 * before use.
 */
package com.evbevex;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Fábrica de vistas: todo se arma por código con colores de {@link Look}.
 */
final class Ui {

  private Ui() {}

  static final int MATCH = LinearLayout.LayoutParams.MATCH_PARENT;
  static final int WRAP = LinearLayout.LayoutParams.WRAP_CONTENT;

  static int dp(Context c, float v) {
    // Rounds to the nearest pixel. For example, 24 dp at density 2.75 is 66 px, and 1.5 dp at
    // density 1.0 becomes 2 px.
    return Math.round(v * c.getResources().getDisplayMetrics().density);
  }

  /**
   * Margen lateral responsivo: nunca menos de 20dp, y centra el
   * contenido a un máximo de 640dp en pantallas anchas.
   */
  static int sidePad(Context c) {
    int screen = c.getResources().getDisplayMetrics().widthPixels;
    // On a 1440 px screen at density 2, the 640 dp content width is 1280 px, which gives
    // (1440-1280)/2=80 px. On a 720 px screen the result would be negative, so the 40 px floor
    // applies.
    return Math.max(dp(c, 20), (screen - dp(c, 640)) / 2);
  }

  static int col(Context c, int id) {
    return Look.color(c, id);
  }

  /**
   * Unlike most helpers here, the radius is already in pixels; callers convert it with dp first.
   */
  static GradientDrawable round(int color, float radiusPx) {
    GradientDrawable g = new GradientDrawable();
    g.setColor(color);
    g.setCornerRadius(radiusPx);
    return g;
  }

  static Drawable ripple(Context c, int fill, float radiusDp) {
    // The mask is a white shape with the same radius, so the ripple is clipped to the rounded
    // corners.
    Drawable content = round(fill, dp(c, radiusDp));
    return new RippleDrawable(
        ColorStateList.valueOf(col(c, R.color.ripple)), content,
        round(Color.WHITE, dp(c, radiusDp)));
  }

  static TextView text(Context c, String s, float sp, int color, boolean bold) {
    TextView t = new TextView(c);
    t.setText(s);
    // setTextSize with a bare float uses sp, so text follows the user's font scale.
    t.setTextSize(sp);
    t.setTextColor(color);
    // Bold uses the sans-serif-medium family; non-bold text keeps the TextView default typeface.
    if (bold) t.setTypeface(Typeface.create("sans-serif-medium", Typeface.BOLD));
    return t;
  }

  static TextView label(Context c, String s) {
    TextView t = text(c, s, 12, col(c, R.color.muted), true);
    t.setLetterSpacing(0.08f);
    return t;
  }

  static LinearLayout card(Context c, int padDp) {
    LinearLayout card = new LinearLayout(c);
    card.setOrientation(LinearLayout.VERTICAL);
    card.setBackground(round(col(c, R.color.surface), dp(c, 20)));
    card.setPadding(dp(c, 18), dp(c, padDp), dp(c, 18), dp(c, padDp));
    return card;
  }

  static LinearLayout.LayoutParams top(Context c, int dps) {
    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(MATCH, WRAP);
    lp.topMargin = dp(c, dps);
    return lp;
  }

  /** Píldora tonal. */
  static TextView pill(Context c, String s) {
    TextView t = text(c, s, 15, col(c, R.color.on_tonal), true);
    t.setBackground(ripple(c, col(c, R.color.tonal), 20));
    t.setPadding(dp(c, 16), dp(c, 9), dp(c, 16), dp(c, 9));
    t.setGravity(Gravity.CENTER);
    return t;
  }

  /** Botón relleno (primary) o tonal (secondary). */
  static TextView button(Context c, String s, boolean primary) {
    TextView b = text(c, s, 16, col(c,
        primary ? R.color.on_primary : R.color.on_tonal), true);
    b.setBackground(ripple(c, col(c,
        primary ? R.color.primary : R.color.tonal), 16));
    b.setPadding(dp(c, 18), dp(c, 14), dp(c, 18), dp(c, 14));
    b.setGravity(Gravity.CENTER);
    return b;
  }

  static View divider(Context c) {
    View v = new View(c);
    v.setBackgroundColor(col(c, R.color.line));
    // Height is at least 1 px even where 1 dp would round to 0 on very low-density screens.
    v.setLayoutParams(new LinearLayout.LayoutParams(MATCH, Math.max(1, dp(c, 1))));
    return v;
  }
}
