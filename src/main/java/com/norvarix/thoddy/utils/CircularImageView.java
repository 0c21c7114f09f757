/*
 * Draws its drawable as a centre-cropped disc inside a white ring. onDraw turns the drawable into
 * a bitmap through bitmapOf, scales it with a shader matrix so its shorter side spans the circle,
 * then draws the disc and the ring. With no image or no room it falls back to ImageView's drawing.
 */
package com.norvarix.thoddy.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An image shown in a circle (centre-cropped) inside a white ring of borderWidth pixels. It can
 * keep the chat user id of the person it shows.
 */
public class CircularImageView extends ImageView {
    private int borderWidth;
    private int userid;
    private final Paint imagePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Matrix shaderMatrix = new Matrix();
    private Drawable drawnFrom;
    private Bitmap bitmap;

    public CircularImageView(Context context) {
        this(context, null);
    }

    public CircularImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The default ring is 2 dp, for example 6 px at density 3.
        borderWidth = Math.round(2 * context.getResources().getDisplayMetrics().density);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setColor(Color.WHITE);
    }

    public void setBorderWidth(int borderWidth) {
        this.borderWidth = borderWidth;
        // invalidate redraws the view with the new width.
        invalidate();
    }

    public void setUserid(int userid) {
        this.userid = userid;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Bitmap image = bitmapOf(getDrawable());
        float width = getWidth() - getPaddingLeft() - getPaddingRight();
        float height = getHeight() - getPaddingTop() - getPaddingBottom();
        // No drawable or a zero-size content area falls back to plain ImageView drawing.
        if (image == null || width <= 0 || height <= 0) {
            super.onDraw(canvas);
            return;
        }
        float radius = Math.min(width, height) / 2f;
        float cx = getPaddingLeft() + width / 2f, cy = getPaddingTop() + height / 2f;

        // The shorter side is fitted to the diameter, so the circle is filled and the longer side
        // is cropped. A 400x200 image in a 100x100 view gives radius 50 and scale 0.5, a 200x100
        // image shifted by (-50, 0), losing 50 px on each side.
        float scale = 2 * radius / Math.min(image.getWidth(), image.getHeight());
        shaderMatrix.setScale(scale, scale);
        shaderMatrix.postTranslate(cx - image.getWidth() * scale / 2f, cy - image.getHeight() * scale / 2f);
        BitmapShader shader = new BitmapShader(image, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        shader.setLocalMatrix(shaderMatrix);
        imagePaint.setShader(shader);
        // The disc is shrunk by the ring width, so the image ends exactly where the ring begins.
        canvas.drawCircle(cx, cy, radius - borderWidth, imagePaint);
        if (borderWidth > 0) {
            borderPaint.setStrokeWidth(borderWidth);
            // A stroke is centred on its path, so radius - borderWidth / 2 places the ring between
            // radius - borderWidth and radius, inside the view.
            canvas.drawCircle(cx, cy, radius - borderWidth / 2f, borderPaint);
        }
    }

    /** The drawable as a bitmap, drawn once per drawable when it is not one already. */
    private Bitmap bitmapOf(Drawable drawable) {
        if (drawable == null)
            return null;
        if (drawable instanceof BitmapDrawable)
            return ((BitmapDrawable) drawable).getBitmap();
        // Drawables are compared by identity, so a new drawable is drawn once and then reused; one
        // whose content changes in place keeps the old bitmap.
        if (drawable != drawnFrom) {
            // A drawable without an intrinsic size, such as a ColorDrawable, takes the view's
            // size, at least 1 px.
            int w = drawable.getIntrinsicWidth() > 0 ? drawable.getIntrinsicWidth() : Math.max(getWidth(), 1);
            int h = drawable.getIntrinsicHeight() > 0 ? drawable.getIntrinsicHeight() : Math.max(getHeight(), 1);
            bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            drawable.setBounds(0, 0, w, h);
            drawable.draw(canvas);
            drawnFrom = drawable;
        }
        return bitmap;
    }
}
