package com.evbevex;

import android.content.Context;
import android.view.View;

/** SKELETON: replaced by the real art. */
final class TutoArt extends View {
    TutoArt(Context c, int n) { super(c); }
}
