/*
 * Puts one circular avatar bubble on screen as a system overlay window that the user can drag, tap
 * or long-press. show builds the bitmap, places the window near the right edge, attaches a touch
 * listener and adds the view. The static fields hold the single live bubble, so hide, isShowing
 * and the drag handler all act on the same window. show calls hide first, so calling it again
 * replaces the bubble instead of adding a second one. Nothing happens unless overlay permission
 * has been granted.
 */
package cn.garlerix.companion;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Shader;
import android.provider.Settings;
import android.util.Base64;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

/** Draggable overlay bubble showing the avatar; a tap opens the app, a long press hides it. */
final class FloatingAvatarOverlay {
    /**
     * Shared by show, hide and the touch listener; bubble and params are null whenever no bubble
     * is attached, while windowManager keeps its value after hide.
     */
    private static WindowManager windowManager;
    private static ImageView bubble;
    private static WindowManager.LayoutParams params;

    private FloatingAvatarOverlay() {}

    /**
     * True only when a bubble was added and is still attached; after hide the field is null, so
     * this returns false.
     */
    static boolean isShowing() {
        return bubble != null && bubble.isAttachedToWindow();
    }

    static void show(final Context context, String avatarDataUrl) {
        // The window and its listeners are built on the application context rather than the
        // caller's context, which may be an activity.
        final Context app = context.getApplicationContext();
        if (!Settings.canDrawOverlays(app)) return;
        // Removes any earlier bubble before creating another, so these fields never track more
        // than one.
        hide();
        windowManager = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        if (windowManager == null) return;

        float density = app.getResources().getDisplayMetrics().density;
        // 56 dp in pixels, e.g. 56 × 2.625 = 147 px at density 2.625.
        int size = Math.round(56 * density);
        ImageView view = new ImageView(app);
        view.setImageBitmap(buildCircularAvatar(avatarDataUrl, size));
        view.setElevation(8 * density);
        view.setContentDescription("小白陪伴悬浮球");
        final WindowManager.LayoutParams layout = new WindowManager.LayoutParams(
            size, size, WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
            PixelFormat.TRANSLUCENT);
        layout.gravity = Gravity.TOP | Gravity.START;
        // Puts the bubble 14 dp in from the right screen edge: at width 1080, size 147 and density
        // 2.625 this is 1080 − 147 − 36.75, rounded to 896.
        layout.x = Math.round(app.getResources().getDisplayMetrics().widthPixels - size - 14 * density);
        // Starts 38% of the way down the screen, e.g. 2400 × 0.38 = 912.
        layout.y = Math.round(app.getResources().getDisplayMetrics().heightPixels * 0.38f);
        view.setOnTouchListener(new View.OnTouchListener() {
            // Per-gesture state: the window origin and raw pointer position at ACTION_DOWN, the
            // press time, and whether the finger moved far enough to count as a drag.
            private int startX, startY;
            private float downX, downY;
            private long downAt;
            private boolean moved;
            @Override public boolean onTouch(View target, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    // Raw screen coordinates are used because the view moves with the drag, so
                    // coordinates relative to the view would shift under the finger.
                    startX = layout.x; startY = layout.y; downX = event.getRawX(); downY = event.getRawY();
                    downAt = System.currentTimeMillis(); moved = false; return true;
                }
                if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    int dx = Math.round(event.getRawX() - downX), dy = Math.round(event.getRawY() - downY);
                    // A move of more than 10 px on either axis makes the gesture a drag; moved
                    // stays true until the next press, so that release is neither a tap nor a long
                    // press.
                    if (Math.abs(dx) > 10 || Math.abs(dy) > 10) moved = true;
                    // The position is computed from the origin at press time rather than by adding
                    // steps, so rounding errors do not build up.
                    layout.x = startX + dx; layout.y = startY + dy;
                    // Guarded because a long-press hide can clear bubble while touch events are
                    // still arriving.
                    if (windowManager != null && bubble != null) windowManager.updateViewLayout(bubble, layout);
                    return true;
                }
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    long elapsed = System.currentTimeMillis() - downAt;
                    if (!moved) {
                        // A press held over 650 ms without moving hides the bubble and shows a
                        // short toast; a shorter press calls Home.openFromAvatar.
                        if (elapsed > 650) {
                            hide(); Toast.makeText(app, "已收起陪伴悬浮球", Toast.LENGTH_SHORT).show();
                        } else Home.openFromAvatar(app);
                    }
                    return true;
                }
                // Other actions, such as ACTION_CANCEL, are left unconsumed.
                return false;
            }
        });
        // bubble and params are set only after addView returns, so a failed add leaves them null.
        windowManager.addView(view, layout);
        bubble = view;
        params = layout;
    }

    static void hide() {
        if (windowManager != null && bubble != null) {
            // Removal errors are ignored, for example when the view is already detached, and the
            // fields are cleared either way so the next show starts fresh.
            try { windowManager.removeView(bubble); } catch (Exception ignored) {}
        }
        bubble = null;
        params = null;
    }

    /**
     * Draws the avatar clipped to a circle, or a gradient disc with a white glyph when no image
     * decodes, then draws a 3 px white ring over the edge.
     */
    private static Bitmap buildCircularAvatar(String avatarDataUrl, int size) {
        Bitmap out = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(out);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        Bitmap source = decodeDataUrl(avatarDataUrl);
        if (source != null) {
            Bitmap scaled = Bitmap.createScaledBitmap(source, size, size, true);
            // The circle is drawn first as a mask, and SRC_IN then keeps only the bitmap pixels
            // that fall inside it, giving a round crop with transparent corners. The radius is 3
            // px short of the edge, so the ring covers the border.
            canvas.drawCircle(size / 2f, size / 2f, size / 2f - 3, paint);
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            canvas.drawBitmap(scaled, new Rect(0, 0, size, size), new Rect(0, 0, size, size), paint);
            paint.setXfermode(null);
            // createScaledBitmap may return the source itself when the sizes already match, so the
            // scaled bitmap is recycled only when it is a separate object.
            if (scaled != source) scaled.recycle();
            source.recycle();
        } else {
            paint.setShader(new LinearGradient(0, 0, size, size, Color.parseColor("#FF9A8B"),
                Color.parseColor("#D8725A"), Shader.TileMode.CLAMP));
            canvas.drawCircle(size / 2f, size / 2f, size / 2f - 3, paint);
            paint.setShader(null);
            paint.setColor(Color.WHITE);
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setTextSize(size * 0.44f);
            // The baseline sits at 65% of the height so the glyph, sized at 44%, lands about
            // mid-height.
            canvas.drawText("✦", size / 2f, size * 0.65f, paint);
        }
        Paint ring = new Paint(Paint.ANTI_ALIAS_FLAG);
        ring.setStyle(Paint.Style.STROKE);
        ring.setStrokeWidth(3);
        ring.setColor(Color.WHITE);
        // A 3 px stroke centred on radius size/2 − 2 spans from size/2 − 3.5 to size/2 − 0.5, so
        // it overlaps the disc edge and stays inside the bitmap.
        canvas.drawCircle(size / 2f, size / 2f, size / 2f - 2, ring);
        return out;
    }

    /**
     * Decodes everything after the first comma as Base64 image data. Returns null for null input,
     * input without a comma, bad Base64, or bytes BitmapFactory cannot decode.
     */
    private static Bitmap decodeDataUrl(String value) {
        if (value == null || !value.contains(",")) return null;
        try {
            String payload = value.substring(value.indexOf(',') + 1);
            byte[] bytes = Base64.decode(payload, Base64.DEFAULT);
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        } catch (Exception ignored) { return null; }
    }
}
