/*
 * A web view that clips its drawing to a rectangle whose chosen corners are rounded. Corners are
 * bit flags, and setRadius turns the current flags into the eight-value radius array that
 * Path.addRoundRect expects. onMeasure stores the view's size, and onDraw builds the clip path
 * from that size and the scroll offset. The constructor puts rendering on a software layer.
 */
package inappbrowser.kokosoft.com;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.View;

public class CornersWebView  extends SmartWebView {

    /**
     * Each corner has one bit, and the side flags are ORs of corner bits; for example, TOP 0x3 is
     * TOP_LEFT 0x1 plus TOP_RIGHT 0x2.
     */
    public static final int CORNER_FLAG_NO = 0x0000;
    public static final int CORNER_FLAG_ALL = 0x000F;
    public static final int CORNER_FLAG_TOP = 0x0003;
    public static final int CORNER_FLAG_BOTTOM = 0x000C;
    public static final int CORNER_FLAG_LEFT = 0x0005;
    public static final int CORNER_FLAG_RIGHT = 0x000A;
    public static final int CORNER_FLAG_TOP_LEFT = 0x0001;
    public static final int CORNER_FLAG_TOP_RIGHT = 0x0002;
    public static final int CORNER_FLAG_BOTTOM_LEFT = 0x0004;
    public static final int CORNER_FLAG_BOTTOM_RIGHT = 0x0008;

    private int mCornerFlag = CORNER_FLAG_NO;
    private float mRadius = 0;
    /**
     * One x,y radius pair per corner, in the order top-left, top-right, bottom-right, bottom-left,
     * as addRoundRect reads it.
     */
    private float []mRadiusArray = new float[]{0,0, 0,0, 0,0, 0,0};
    /**
     * Stays -1 until the first measure pass.
     */
    private int mWidth = -1;
    private int mHeight = -1;

    public CornersWebView(Context context, ActivityLauncher launcher) {
        super(context, launcher);
        this.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }

    /**
     * 使用px做单位设置圆角半径
     */
    public void setRadius(float px) {
        mRadius = px;
        // A corner gets px for both of its radii only if its bit is set. For example, flag TOP
        // with px 12 gives {12,12, 12,12, 0,0, 0,0}.
        mRadiusArray[0] = mRadiusArray[1] = (mCornerFlag & CORNER_FLAG_TOP_LEFT) == (CORNER_FLAG_TOP_LEFT) ? px : 0f;
        mRadiusArray[2] = mRadiusArray[3] = (mCornerFlag & CORNER_FLAG_TOP_RIGHT) == (CORNER_FLAG_TOP_RIGHT) ? px : 0f;
        mRadiusArray[4] = mRadiusArray[5] = (mCornerFlag & CORNER_FLAG_BOTTOM_RIGHT) == (CORNER_FLAG_BOTTOM_RIGHT) ? px : 0f;
        mRadiusArray[6] = mRadiusArray[7] = (mCornerFlag & CORNER_FLAG_BOTTOM_LEFT) == (CORNER_FLAG_BOTTOM_LEFT) ? px : 0f;
        invalidate();
    }

    /**
     * 设置需要绘制哪个角的圆角
     */
    public void setCorner(int corner) {
        // The flag is ORed in, so corners add up across calls; the stored radius is reapplied to
        // the new set.
        mCornerFlag |= corner;
        setRadius(mRadius);
    }

    public void setCorner(int corner, float radius) {
        mCornerFlag |= corner;
        setRadius(radius);
    }

    /**
     * 不绘制圆角
     */
    public void clearCorner() {
        // mRadius is kept, so a later setCorner(corner) reuses the previous radius.
        mCornerFlag = CORNER_FLAG_NO;
        mRadiusArray[7] = mRadiusArray[6] = 0;
        mRadiusArray[5] = mRadiusArray[4] = 0;
        mRadiusArray[3] = mRadiusArray[2] = 0;
        mRadiusArray[1] = mRadiusArray[0] = 0;
    }

    public void clearCorner(int corner) {
        // Clears only the given bits, then recomputes the array with the stored radius.
        mCornerFlag &= ~corner;
        setRadius(mRadius);
    }

    /**
     * 返回设置的绘制圆角类型
     */
    public int getCorner() {
        return mCornerFlag;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        mWidth = getMeasuredWidth();
        mHeight = getMeasuredHeight();
    }

    @Override
    public void onDraw(Canvas canvas) {
        // The canvas is drawn in scrolled content coordinates, so the rectangle is shifted by the
        // scroll offset to stay over the visible area.
        int sx = getScrollX();
        int sy = getScrollY();
        Path path = new Path();
        path.addRoundRect(new RectF(0f + sx, 0 + sy, mWidth + sx, mHeight + sy), mRadiusArray, Path.Direction.CW);
        canvas.clipPath(path);
        super.onDraw(canvas);
    }
};
