/*
 * Draws a placeholder picture for tutorial sheet n as a single shape centred in the view, with a
 * colour and a shape picked by the same index. The constructor reduces n to an index from 0 to 3,
 * sets the paint's colour and, for index 3, the stroke style. onDraw sizes the shape from the
 * current width and height, so the picture scales with the view.
 */
package com.evbevex;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

/** Ilustración provisional de la lámina n: una figura sólida en su propio color. */
final class TutoArt extends View {

    /**
     * One colour per shape; the array length is also the modulus applied to n, so index 0 is the
     * circle, 1 the rounded square, 2 the triangle and 3 the ring.
     */
    private static final int[] COLORS = {0xFF7986CB, 0xFF4DB6AC, 0xFFFFB74D, 0xFFF06292};
    final int n;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();

    TutoArt(Context c, int n) {
        super(c);
        // Wraps n into the colour range: n = 5 gives index 1, the rounded square.
        this.n = n % COLORS.length;
        paint.setColor(COLORS[this.n]);
        // Only the ring is stroked, which turns its circle into an outline; its width depends on
        // the view size, so onDraw sets it.
        if (this.n == 3) paint.setStyle(Paint.Style.STROKE);
    }

    @Override
    protected void onDraw(Canvas cv) {
        // The shape fits in 80% of half the smaller side: a 400 by 300 view gives a centre at
        // (200, 150) and r = 120.
        float x = getWidth() / 2f, y = getHeight() / 2f, r = Math.min(x, y) * 0.8f;
        switch (n) {
            case 0: // círculo
                cv.drawCircle(x, y, r, paint);
                break;
            case 1: // cuadrado redondeado
                cv.drawRoundRect(x - r, y - r, x + r, y + r, r / 3, r / 3, paint);
                break;
            case 2: // triángulo
                // The path field is reused on every draw, so it is cleared first; otherwise each
                // frame would add another triangle to it.
                path.reset();
                path.moveTo(x, y - r);
                path.lineTo(x + r, y + r * 0.8f);
                path.lineTo(x - r, y + r * 0.8f);
                path.close();
                cv.drawPath(path, paint);
                break;
            default: // anillo
                // Radius 0.8r with a stroke of r/3 puts the ring between about 0.63r and 0.97r,
                // inside the same bound as the other shapes.
                paint.setStrokeWidth(r / 3);
                cv.drawCircle(x, y, r * 0.8f, paint);
        }
    }
}
