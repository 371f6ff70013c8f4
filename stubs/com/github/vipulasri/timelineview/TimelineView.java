// Stand-in for TimelineView: a marker in the middle with lines above and below it.
package com.github.vipulasri.timelineview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

public class TimelineView extends View {
    public static final int NORMAL = 0, START = 1, END = 2, ONLY_ONE = 3;
    private final Paint line = new Paint();
    private final int size;
    private Drawable marker;
    private boolean startLine = true, endLine = true;

    public TimelineView(Context context) {
        this(context, null);
    }

    public TimelineView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float d = getResources().getDisplayMetrics().density;
        // Marker size, line width and colour are fixed, and lines are always vertical; the real
        // TimelineView reads its marker, size, colours and orientation from XML attributes, which
        // this stub ignores.
        size = (int) (20 * d);
        line.setStrokeWidth(2 * d);
        line.setColor(0xFFBDBDBD);
    }

    public static int getTimeLineViewType(int position, int total) {
        if (total == 1) return ONLY_ONE;
        if (position == 0) return START;
        return position == total - 1 ? END : NORMAL;
    }

    public void initLine(int viewType) {
        startLine = viewType == NORMAL || viewType == END;
        endLine = viewType == NORMAL || viewType == START;
        invalidate();
    }

    public void setMarker(Drawable drawable, int color) {
        marker = drawable == null ? null : drawable.mutate();
        if (marker != null) marker.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        line.setColor(color);
        invalidate();
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        setMeasuredDimension(resolveSize(size + getPaddingLeft() + getPaddingRight(), widthSpec),
                resolveSize(size + getPaddingTop() + getPaddingBottom(), heightSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int cx = getWidth() / 2, cy = getHeight() / 2, r = size / 2;
        if (startLine) canvas.drawLine(cx, 0, cx, cy - r, line);
        if (endLine) canvas.drawLine(cx, cy + r, cx, getHeight(), line);
        if (marker != null) {
            marker.setBounds(cx - r, cy - r, cx + r, cy + r);
            marker.draw(canvas);
        }
    }
}
