/*
 * Shows a book page image and lets the user pan and pinch-zoom it through a Matrix applied with
 * ScaleType.MATRIX. Every touch goes through onTouched, which its own listener calls and which
 * other code can also call directly; each handler edits mMatrix, and onTouched then applies it.
 * DOWN and POINTER_DOWN save the current matrix and start point, and MOVE rebuilds the matrix from
 * that saved copy so offsets never pile up. When fingers lift, the scale is clamped to the limits
 * set by initScale and PenUtil moves the image back inside the display.
 */
package com.raldebex.ebookviewer.activity.paint;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.util.FloatMath;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.raldebex.ebookviewer.component.DisplayInfo;
import com.raldebex.ebookviewer.util.MatrixUtil;
import com.raldebex.ebookviewer.util.PenUtil;

public class PageImageView extends ImageView {
    /**
     * Only the move handler reads the gesture state, and it chooses its action by pointer count
     * and finger distance, not by this mode.
     */
    private static final int NONE = 0;
    private static final int DRAG = 1;
    private static final int ZOOM = 2;
    private int mMode;
    private float mOldDistance;
    private PointF mStartPoint;
    private PointF mMidPoint;
    private Matrix mSavedMatrix;
    private Matrix mMatrix;
    /**
     * Set by initScale: the minimum is the scale reached there and the maximum is ten times that.
     */
    float mMinScale;
    float mMaxScale;
    private DisplayInfo mDisplayInfo;
    /**
     * The image size given to PenUtil is these book sizes times mPageSize. For example, a width of
     * 600 with mPageSize 2 gives 1200.
     */
    private int mBookH;
    private int mBookW;
    private int mPageSize;
    
    public PageImageView(Context context, DisplayInfo displayInfo, int h, int w, int pageSize) {
        super(context);
        mMatrix = new Matrix();
        mSavedMatrix = new Matrix();
        mMode = NONE;
        mStartPoint = new PointF();
        mMidPoint = new PointF();
        init(context);
        mDisplayInfo = displayInfo;
        mBookH = h;
        mBookW = w;
        mPageSize = pageSize;
    } 
    
    public void setImageMatrix(){
        setImageMatrix(mMatrix);
    }
    
    /**
     * Masking strips the pointer index, so a second finger's down or up matches the POINTER cases.
     * The matrix is applied after every event, handled or not.
     */
    public void onTouched(MotionEvent event){
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN :
                onActionDown(event);
                break;
            case MotionEvent.ACTION_POINTER_UP :
                onActionPointerUp(event);
                break;
            case MotionEvent.ACTION_UP :
                onActionUp(event);
                break;
            case MotionEvent.ACTION_MOVE :
                onActionMove(event);
                break;
            case MotionEvent.ACTION_POINTER_DOWN :
                onActionPointerDown(event);
                break;
            default :
                break;
        }
        setImageMatrix(mMatrix);
    }
    private void onActionPointerUp(MotionEvent event) {
        mMode = NONE;
        adjustPostScaleIfExceedLimit();
    }
    
    /**
     * Rescales about the last pinch midpoint so the total lands exactly on the limit. For example,
     * scale 0.5 with min 1 applies postScale(2), giving 1.
     */
    private void adjustPostScaleIfExceedLimit() {
        float currentScale = MatrixUtil.getScale(mMatrix);
        if(currentScale < mMinScale){
            float renewScale = mMinScale/currentScale;
            mMatrix.postScale(renewScale,renewScale, mMidPoint.x,mMidPoint.y);
        }
        else if(currentScale > mMaxScale){
            float renewScale = mMaxScale/currentScale;
            mMatrix.postScale(renewScale,renewScale, mMidPoint.x,mMidPoint.y);
        }
    }

    /**
     * Stores the spread and midpoint of pointers 0 and 1 and snapshots the matrix, so later moves
     * scale relative to the moment the second finger touched.
     */
    private void onActionPointerDown(MotionEvent event) { 
        mMode = ZOOM;
        mOldDistance = culcDistance(event);
        culcMidPoint(mMidPoint, event);
        mSavedMatrix.set(mMatrix);
        mStartPoint.set(event.getX(), event.getY());
    }
    private void onActionUp(MotionEvent event) {
        mMode = NONE;
        keepInsideDisplay(MatrixUtil.getScale(mMatrix));
    }
    
    /**
     * Single-finger moves leave the matrix untouched. With two fingers, a spread change under 30
     * px counts as a pan. For example, old 200 and new 215 pans, while new 260 zooms by 1.3.
     */
    private void onActionMove(MotionEvent event) {
        if(event.getPointerCount()>1){
            float newDistance = culcDistance(event); 
            Log.d("dist","newDistance="+newDistance); 
            Log.d("dist","oldDistance="+mOldDistance); 
            // Small change in finger distance means a two-finger pan, otherwise a pinch zoom.
            if(Math.abs(newDistance-mOldDistance)<30){
                // Rebuilt from the matrix saved at the last DOWN or POINTER_DOWN each time, so
                // offsets measured from mStartPoint do not accumulate.
                mMatrix.set(mSavedMatrix);
                float moveX = event.getX() - mStartPoint.x;
                float moveY = event.getY() - mStartPoint.y;
                mMatrix.postTranslate(moveX, moveY);
                keepInsideDisplay(MatrixUtil.getScale(mMatrix));
            }
            else{
                mMatrix.set(mSavedMatrix);
                float newDist = culcDistance(event); 
                float scale = newDist / mOldDistance;  
                mMatrix.postScale(scale, scale, mMidPoint.x, mMidPoint.y);
            }
       }
   }
    private void onActionDown(MotionEvent event) {
        mMode = DRAG;
        mStartPoint.set(event.getX(), event.getY());
        mSavedMatrix.set(mMatrix);
    }
    
    /**
     * Sizes are scaled by the current scale inside PenUtil, which then shifts mMatrix so the
     * scrollable area stays on screen.
     */
    void keepInsideDisplay(float scale){
        boolean isImageWidthLargerThanDisplayWidth = 
                        PenUtil.isImageWidthLargerThanDisplayWidth(mDisplayInfo, mBookW * mPageSize, scale);
        boolean isImageHeightLargerThanDisplayHeight = 
                        PenUtil.isImageHeightLargerThanDisplayHeight(mDisplayInfo, mBookH * mPageSize, scale);
        float scrollableAreaWidth = 
                PenUtil.getScrollableAreaWidth(mDisplayInfo, mBookW * mPageSize, scale);
        float scrollableAreaHeight = 
                PenUtil.getScrollableAreaHeight(mDisplayInfo, mBookH * mPageSize, scale);
        PenUtil.keepInsideDisplay(mMatrix, scrollableAreaHeight, scrollableAreaWidth, isImageWidthLargerThanDisplayWidth, isImageHeightLargerThanDisplayHeight);
    }
    
    private void init(Context context) {
        setClickable(true);
        // MATRIX scale type is needed for setImageMatrix to position the drawable.
        setScaleType(PageImageView.ScaleType.MATRIX);
        this.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                // Returning true consumes DOWN, so the view receives the rest of the gesture.
                onTouched(event);
                return true;
            }
        });
    }

    /**
     * mMidPoint stays (0,0) until the first pinch, so the first call scales about the view origin.
     * For example, initScale 0.8 on an identity matrix gives min 0.8 and max 8.
     */
    public void initScale(float initScale) {
        mMatrix.postScale(initScale,initScale, mMidPoint.x,mMidPoint.y);
        setImageMatrix(mMatrix);
        mMinScale = MatrixUtil.getScale(mMatrix);
        mMaxScale = mMinScale * 10;
    }
    public void setTranslate(float transX, float transY) {
        mMatrix.postTranslate(transX, transY);
        setImageMatrix(mMatrix);
        keepInsideDisplay(MatrixUtil.getScale(mMatrix));
    }
    /**
     * Reads pointers 0 and 1, so the event must carry at least two pointers.
     */
    private float culcDistance(MotionEvent event) {
        float distX = event.getX(0) - event.getX(1);
        float distY = event.getY(0) - event.getY(1);
        return FloatMath.sqrt(distX * distX + distY * distY);
    }
    
    private void culcMidPoint(PointF point, MotionEvent event) {
        float x = event.getX(0) + event.getX(1);
        float y = event.getY(0) + event.getY(1);
        point.set(x / 2, y / 2);
    }
}
