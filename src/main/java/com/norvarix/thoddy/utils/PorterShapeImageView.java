/*
 * Clips the normal ImageView drawing to a rounded rectangle the size of the view, with 12 dp
 * corners. It also carries a file id that callers set and later read back, to check whether a
 * finished download still belongs to the file the view shows.
 */
package com.norvarix.thoddy.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * A chat picture with rounded corners. It keeps the id of the file it is showing, so a download
 * that finishes after the view was given another file can tell.
 */
public class PorterShapeImageView extends ImageView {
    private int fileId;
    private final float cornerRadius;
    private final Path clip = new Path();
    private final RectF bounds = new RectF();

    public PorterShapeImageView(Context context) {
        this(context, null);
    }

    public PorterShapeImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Corner radius in pixels is 12 dp times the display density, so 24 px at density 2.
        cornerRadius = 12 * context.getResources().getDisplayMetrics().density;
    }

    public int getFileId() {
        return fileId;
    }

    public void setFileId(int fileId) {
        this.fileId = fileId;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        bounds.set(0, 0, getWidth(), getHeight());
        clip.reset();
        clip.addRoundRect(bounds, cornerRadius, cornerRadius, Path.Direction.CW);
        // Saving and restoring around the clip keeps it from applying to anything drawn later on
        // the same canvas.
        canvas.save();
        canvas.clipPath(clip);
        super.onDraw(canvas);
        canvas.restore();
    }
}
