/*
 * Draws one filled rectangle in the paint color set in init: the axis-aligned bounding box of the
 * points last passed to setPointLists, redrawn on each invalidate.
 */
package net.dalrezo.aidetect.ui.ndk;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.opencv.core.Point;

public class DetectView extends View {

    private static final String TAG = "DetectView.class";
    private Paint paint;
    private Rect rect;
    private List<Point> points = new ArrayList<>();
    /**
     * Coordinate lists that onDraw fills to find the minimum and maximum; setPointLists empties
     * them.
     */
    List<Double> doubleListX = new ArrayList<>();
    List<Double> doubleListY = new ArrayList<>();
    public DetectView(Context context) {
        super(context);
        init();
    }

    public DetectView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public DetectView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public void setPointLists(List<Point> points){
        // Keeps the caller's list itself; a null or empty list makes onDraw draw nothing.
        this. points = points;
        doubleListX.clear();
        doubleListY.clear();
        invalidate();
    }
    public void init(){
        paint = new Paint();
        rect = new Rect();
        paint.setColor(Color.parseColor("#AAFF8312"));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if(paint == null || points == null || points.isEmpty()){
            return;
        }

        for(Point point : points){
            doubleListX.add(point.x);
            doubleListY.add(point.y);
        }
        // Example: points (10,40), (50,20), (30,60) give left 10, right 50, top 20, bottom 60;
        // intValue drops fractions.
        rect.right = Collections.max(doubleListX).intValue();
        rect.left = Collections.min(doubleListX).intValue();
        rect.top = Collections.min(doubleListY).intValue();
        rect.bottom = Collections.max(doubleListY).intValue();
        canvas.drawRect(rect,paint);
    }
}
