/*
 * Builds the app's views in code from a fixed set of ARGB colors and one size unit, u. The factory
 * methods return styled TextViews, rounded GradientDrawable backgrounds and LinearLayout
 * parameters, and each pixel size they set is u times a factor computed at call time, so a change
 * to u affects views built afterwards. button combines text, round or roundStroke and pressEffect,
 * so a button dims while touched and still fires its click listener. DockButton is a custom View
 * that paints its own highlight, then either a bitmap or a vector icon drawn on a 24-unit grid,
 * and an ellipsized label. It repaints whenever its content, active state or pressed state
 * changes.
 */
package app.teldetia.car.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

/** Painter primitives, code-built UI kit and color palette. */
final class UiKit {
    private UiKit() {}

    /**
     * Colors are packed ARGB ints whose alpha byte is 0xFF, so each is fully opaque. They are
     * passed unchanged to setColor, setTextColor and the paints below.
     */
    static final int BG = 0xFF070B1A;
    static final int PANEL = 0xFF0E1530;
    static final int CARD = 0xFF16204A;
    static final int LINE = 0xFF26335F;
    static final int ACCENT = 0xFF9AA6FF;
    static final int ACCENT_SOFT = 0xFF2A3570;
    static final int TEXT = 0xFFFFFFFF;
    static final int DIM = 0xFFAAB4D8;
    static final int NAVY = 0xFF13224A;
    static final int WARN = 0xFFFFC46B;

    /** Size unit in pixels; all sizes below are multiples of it. */
    static float u = 10.8f;

    /**
     * Returns a new drawable on each call, so one view's background can be restroked without
     * touching another's. radiusPx is already in pixels and is not multiplied by u.
     */
    static GradientDrawable round(int color, float radiusPx) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(radiusPx);
        return drawable;
    }

    static GradientDrawable roundStroke(int color, int stroke, float radiusPx) {
        GradientDrawable drawable = round(color, radiusPx);
        // The outline is a fifth of u, truncated, but never below 1 px. With u = 10.8 that is
        // (int) 2.16 = 2 px; with u below 5 the cast would give 0 and the max raises it to 1.
        drawable.setStroke(Math.max(1, (int) (u * 0.2f)), stroke);
        return drawable;
    }

    /**
     * The text size is u times sizeMm in raw pixels (COMPLEX_UNIT_PX), so the system font scale is
     * not applied. For example, 2.6 with u = 10.8 gives 28.08 px.
     */
    static TextView text(Context context, String text, float sizeMm, int color) {
        TextView view = new TextView(context);
        view.setText(text);
        view.setTextColor(color);
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, u * sizeMm);
        view.setLineSpacing(0f, 1.15f);
        return view;
    }

    static TextView title(Context context, String text) {
        TextView view = text(context, text, 3.4f, TEXT);
        view.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        return view;
    }

    /**
     * Primary buttons are a TEXT-colored pill with NAVY text; others are an ACCENT_SOFT pill with
     * an ACCENT outline. With u = 10.8, the padding is 34 by 17 px, the minimum height is (int)
     * 81.0 = 81 px and the corner radius is 43.2 px.
     */
    static TextView button(Context context, String text, boolean primary, View.OnClickListener onClick) {
        TextView view = text(context, text, 2.6f, primary ? NAVY : TEXT);
        view.setGravity(Gravity.CENTER);
        view.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        int horizontal = (int) (u * 3.2f);
        int vertical = (int) (u * 1.6f);
        view.setPadding(horizontal, vertical, horizontal, vertical);
        view.setMinHeight((int) (u * 7.5f));
        view.setBackground(primary ? round(TEXT, u * 4.0f) : roundStroke(ACCENT_SOFT, ACCENT, u * 4.0f));
        view.setOnClickListener(onClick);
        // Installed last; a view holds only one OnTouchListener, so any listener set earlier on
        // this view would be replaced.
        pressEffect(view);
        return view;
    }

    static void pressEffect(View view) {
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // DOWN dims to 70 % opacity. UP or CANCEL restores it, so a gesture that is
                // cancelled also undims. MOVE events leave alpha unchanged.
                if (event.getActionMasked() == MotionEvent.ACTION_DOWN) v.setAlpha(0.7f);
                else if (event.getActionMasked() == MotionEvent.ACTION_UP
                        || event.getActionMasked() == MotionEvent.ACTION_CANCEL) v.setAlpha(1f);
                // Returning false lets the view's own onTouchEvent run as well, and that handler
                // is what turns DOWN and UP into the click set by button.
                return false;
            }
        });
    }

    /**
     * Gives fresh params on every call because margins mutates the object it receives.
     */
    static LinearLayout.LayoutParams wrap() {
        return new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Mutates and returns the same params so calls can chain, as in margins(wrap(), 0, 1, 0, 1).
     * Each side is u times its factor, truncated: 1.5 with u = 10.8 gives 16 px.
     */
    static LinearLayout.LayoutParams margins(LinearLayout.LayoutParams params,
            float left, float top, float right, float bottom) {
        params.setMargins((int) (u * left), (int) (u * top),
                (int) (u * right), (int) (u * bottom));
        return params;
    }

    /** Dock button with a drawn icon or a bitmap and an optional label. */
    static final class DockButton extends View {
        /**
         * Icon ids read by drawIcon. Any other value, including the default 0, reaches the default
         * branch and draws nothing, so such a button shows only its highlight and label.
         */
        static final int I_APPS = 1, I_HOME = 2, I_BACK = 3, I_KEYBOARD = 4, I_SWITCH = 5,
                I_SETTINGS = 6, I_PHONE = 7, I_COMPUTER = 8;

        private final Paint stroke = new Paint(Paint.ANTI_ALIAS_FLAG);
        /**
         * Shared between the highlight (LINE or ACCENT_SOFT) and icon shapes, which is why
         * drawIcon sets it back to TEXT before drawing.
         */
        private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint label = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint bmp = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        /**
         * Reused across draws; drawIcon resets it before each icon.
         */
        private final Path path = new Path();

        private int icon;
        private Bitmap bitmap;
        /**
         * Never null: set maps null to "", and onDraw calls text.length() without a check.
         */
        private String text = "";
        private boolean active;
        private boolean pressed;

        DockButton(Context context) {
            super(context);
            stroke.setStyle(Paint.Style.STROKE);
            stroke.setStrokeCap(Paint.Cap.ROUND);
            stroke.setStrokeJoin(Paint.Join.ROUND);
            stroke.setColor(TEXT);
            fill.setColor(TEXT);
            label.setColor(DIM);
            label.setTextAlign(Paint.Align.CENTER);
            // Needed so super.onTouchEvent consumes the gesture and performs clicks; otherwise UP
            // would not reach this view after DOWN.
            setClickable(true);
        }

        /**
         * A non-null bitmap takes priority over icon in onDraw. The label also becomes the
         * accessibility description.
         */
        void set(int icon, Bitmap bitmap, String text) {
            this.icon = icon;
            this.bitmap = bitmap;
            this.text = text == null ? "" : text;
            setContentDescription(this.text);
            invalidate();
        }

        void setActive(boolean active) {
            this.active = active;
            invalidate();
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // Only the pressed flag for the highlight is tracked here; the event is always passed
            // on to super, so click handling is unchanged.
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                pressed = true;
                invalidate();
            } else if (event.getActionMasked() == MotionEvent.ACTION_UP
                    || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                pressed = false;
                invalidate();
            }
            return super.onTouchEvent(event);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            float w = getWidth(), h = getHeight();
            // Pressed takes precedence over active for the highlight color. The rounded rect is
            // inset by 6 % of the shorter side.
            if (pressed || active) {
                fill.setColor(pressed ? LINE : ACCENT_SOFT);
                float inset = Math.min(w, h) * 0.06f;
                canvas.drawRoundRect(new RectF(inset, inset, w - inset, h - inset),
                        u * 2f, u * 2f, fill);
            }
            // The bottom 24 % of the height is reserved for the label only when there is text;
            // otherwise the icon is centered in the full height.
            float labelH = text.length() > 0 ? h * 0.24f : 0f;
            // Worked example with w = h = 100 and a label: labelH = 24, side = min(46, 76 × 0.62 =
            // 47.12) = 46, cx = 50 and cy = 38 + 4 = 42.
            float side = Math.min(w * 0.46f, (h - labelH) * 0.62f);
            float cx = w / 2f;
            float cy = (h - labelH) / 2f + (labelH > 0 ? h * 0.04f : 0f);
            if (bitmap != null) {
                // The bitmap box is 1.2 × side square. With a null source rect the whole bitmap is
                // stretched into it, so its aspect ratio is not kept.
                RectF dst = new RectF(cx - side * 0.6f, cy - side * 0.6f,
                        cx + side * 0.6f, cy + side * 0.6f);
                canvas.drawBitmap(bitmap, null, dst, bmp);
            } else {
                drawIcon(canvas, cx - side / 2f, cy - side / 2f, side);
            }
            if (labelH > 0) {
                // The label size is 13 % of the height but at most 1.9u (20.52 px with u = 10.8).
                // The text is cut with an ellipsis to 94 % of the width, and its baseline sits
                // 0.42 × labelH above the bottom.
                label.setTextSize(Math.min(h * 0.13f, u * 1.9f));
                String fit = TextUtils.ellipsize(text, new TextPaint(label), w * 0.94f,
                        TextUtils.TruncateAt.END).toString();
                canvas.drawText(fit, cx, h - labelH * 0.42f, label);
            }
        }

        /**
         * Coordinates are on a 24 × 24 grid scaled by s = size / 24 from the origin (ox, oy).
         * Rects and circles are drawn at once, while lines collect in path and are stroked
         * together after the switch. Branches that return skip that stroke.
         */
        private void drawIcon(Canvas canvas, float ox, float oy, float size) {
            stroke.setStrokeWidth(size * 0.085f);
            fill.setColor(TEXT);
            float s = size / 24f;
            path.reset();
            switch (icon) {
                case I_APPS:
                    for (int i = 0; i < 3; i++) {
                        for (int j = 0; j < 3; j++) {
                            // A 3 × 3 grid of dots at grid positions 4, 12 and 20 with radius 2.3.
                            canvas.drawCircle(ox + s * (4 + 8 * i), oy + s * (4 + 8 * j), s * 2.3f, fill);
                        }
                    }
                    return;
                case I_HOME:
                    // The roof apex comes first; the second subpath is the walls, open at the top.
                    path.moveTo(ox + s * 3f, oy + s * 11f);
                    path.lineTo(ox + s * 12f, oy + s * 3f);
                    path.lineTo(ox + s * 21f, oy + s * 11f);
                    path.moveTo(ox + s * 5.5f, oy + s * 9f);
                    path.lineTo(ox + s * 5.5f, oy + s * 21f);
                    path.lineTo(ox + s * 18.5f, oy + s * 21f);
                    path.lineTo(ox + s * 18.5f, oy + s * 9f);
                    break;
                case I_BACK:
                    path.moveTo(ox + s * 15f, oy + s * 4f);
                    path.lineTo(ox + s * 7f, oy + s * 12f);
                    path.lineTo(ox + s * 15f, oy + s * 20f);
                    break;
                case I_KEYBOARD:
                    canvas.drawRoundRect(new RectF(ox + s * 1f, oy + s * 5f, ox + s * 23f, oy + s * 19f),
                            s * 2f, s * 2f, stroke);
                    for (int i = 0; i < 5; i++) {
                        // Five key dots 3.5 grid units apart, from x = 5 to x = 19.
                        canvas.drawCircle(ox + s * (5f + i * 3.5f), oy + s * 9.5f, s, fill);
                    }
                    path.moveTo(ox + s * 7f, oy + s * 15f);
                    path.lineTo(ox + s * 17f, oy + s * 15f);
                    break;
                case I_SWITCH:
                    // Two arrows: the upper one points right, the lower one left.
                    path.moveTo(ox + s * 4f, oy + s * 8f);
                    path.lineTo(ox + s * 20f, oy + s * 8f);
                    path.moveTo(ox + s * 16f, oy + s * 4f);
                    path.lineTo(ox + s * 20f, oy + s * 8f);
                    path.lineTo(ox + s * 16f, oy + s * 12f);
                    path.moveTo(ox + s * 20f, oy + s * 16f);
                    path.lineTo(ox + s * 4f, oy + s * 16f);
                    path.moveTo(ox + s * 8f, oy + s * 12f);
                    path.lineTo(ox + s * 4f, oy + s * 16f);
                    path.lineTo(ox + s * 8f, oy + s * 20f);
                    break;
                case I_SETTINGS:
                    canvas.drawCircle(ox + s * 12f, oy + s * 12f, s * 3.2f, stroke);
                    canvas.drawCircle(ox + s * 12f, oy + s * 12f, s * 7.5f, stroke);
                    // Eight spokes in 45° steps run from the outer ring (radius 7.5) out to radius
                    // 10.5.
                    for (int i = 0; i < 8; i++) {
                        double a = i * Math.PI / 4.0;
                        path.moveTo(ox + s * (12 + 7.5f * (float) Math.cos(a)),
                                oy + s * (12 + 7.5f * (float) Math.sin(a)));
                        path.lineTo(ox + s * (12 + 10.5f * (float) Math.cos(a)),
                                oy + s * (12 + 10.5f * (float) Math.sin(a)));
                    }
                    break;
                case I_PHONE:
                    canvas.drawRoundRect(new RectF(ox + s * 6.5f, oy + s * 1.5f, ox + s * 17.5f, oy + s * 22.5f),
                            s * 2.5f, s * 2.5f, stroke);
                    canvas.drawCircle(ox + s * 12f, oy + s * 19f, s * 1.1f, fill);
                    break;
                case I_COMPUTER:
                    canvas.drawRoundRect(new RectF(ox + s * 3f, oy + s * 4f, ox + s * 21f, oy + s * 16f),
                            s * 1.5f, s * 1.5f, stroke);
                    path.moveTo(ox + s * 1f, oy + s * 20f);
                    path.lineTo(ox + s * 23f, oy + s * 20f);
                    break;
                default:
                    return;
            }
            canvas.drawPath(path, stroke);
        }
    }
}
