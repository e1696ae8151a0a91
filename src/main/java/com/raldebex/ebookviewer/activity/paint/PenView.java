/*
 * Provides a transparent ink layer that sits over the page: one finger draws strokes into
 * mPenBitmap through mPenCanvas, and two fingers pan or zoom the layer's matrix. Every event is
 * also passed to the activity's page view, so both layers move together. Before each stroke, a
 * copy of the bitmap is pushed onto OperationHistoryStack. touchUp keeps that copy if the stroke
 * drew something and drops it otherwise, and undo swaps the newest copy back in. The bitmap is
 * loaded per page from the PNG cache and written back by savePenBitmap. clean recycles the bitmap
 * and all snapshots.
 */
package com.raldebex.ebookviewer.activity.paint;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.util.FloatMath;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.raldebex.ebookviewer.global.AppInfo;
import com.raldebex.ebookviewer.util.MatrixUtil;
import com.raldebex.ebookviewer.util.PNGFileCache;
import com.raldebex.ebookviewer.util.PenUtil;

public class PenView extends ImageView{
    static final String TAG="PenView";
    private PaintActivity mActivity;
    private int mMode;
    /**
     * Last accepted point and stroke start, both in bitmap coordinates (touch position with the
     * matrix undone).
     */
    private float mX, mY;
    private float mStartX, mStartY;
    private float mOldDistance;
    private PointF mStartPoint;
    private PointF mMidPoint;
    /**
     * Fixed zoom limits for the ink layer, independent of the page view's limits from initScale.
     */
    private float MIN_SCALE = (float) 1.0;
    private float MAX_SCALE = (float) 10.0;
    private static final int MODE_NONE = 0;
    private static final int MODE_PEN = 1;
    private static final int MODE_ERASER = 2; 
    /**
     * A move under 4 bitmap px on both axes is ignored, so a tap never sets mIsDraw.
     */
    private static final float TOUCH_TOLERANCE = 4f;
    private Bitmap mPenBitmap;
    public Canvas mPenCanvas = null;
    private Path mPath;
    private Paint mPenBitmapPaint;
    /**
     * Becomes true once a move passes the tolerance; touchUp reads it to keep or drop the stroke's
     * snapshot.
     */
    private boolean mIsDraw;
    OperationHistoryStack mHistoryStack;
    /**
     * Count of undos in a row, shown in the toast; reset when a stroke ends or the history runs
     * out.
     */
    int undoNum=0;
    private Toast mToast;
    private Matrix mMatrix;
    private Matrix mSavedMatrix;
    /**
     * Set when a second finger cut a stroke short. The snapshot that onActionDown pushed at that
     * moment is popped on pointer up, so the pinch leaves no undo step.
     */
    private boolean mGestureSnapshotPushed;

    
    /**
     * init must run first: it creates the history stack and listener. The canvas can only be built
     * once loadPenBitmap has set mPenBitmap.
     */
    public PenView(PaintActivity a) {
        super(a);
        mMatrix = new Matrix();
        mSavedMatrix = new Matrix();
        mMode = MODE_NONE;
        mStartPoint = new PointF();
        mMidPoint = new PointF();
        mActivity = a;
        init(a);
        loadPenBitmap();
        mPenCanvas = new Canvas(mPenBitmap);
        mPath = new Path();
        mPenBitmapPaint = new Paint(Paint.DITHER_FLAG);
    }
    
    /**
     * The old bitmap is pushed first so clearing can be undone. The blank bitmap is the book size
     * times the default post scale; for example, 600 × 1.5 = 900 px wide.
     */
    public void paintBitmapClear() {
        mHistoryStack.push(mPenBitmap.copy(mPenBitmap.getConfig(), true));
        float postScale1 = mActivity.getDefaultPostScale(1);
        int bitW = (int) (AppInfo.getBookWi() * postScale1);
        int bitH = (int) (AppInfo.getBookHi() * postScale1);
        mPenBitmap = Bitmap.createBitmap(bitW, bitH, Bitmap.Config.ARGB_4444);
        mPenCanvas = new Canvas(mPenBitmap);
        invalidate();
        mActivity.findViewById(AppInfo.getIdIdentifier("btnUndo")).setEnabled(true);
    }
    
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Concatenating the matrix draws both the stored ink and the live path in zoomed page
        // coordinates. The live path shows on top until touchUp commits it.
        if (mActivity != null && mActivity.mPaint != null){
       	    canvas.concat(mMatrix);
            canvas.drawColor(Color.argb(0, 0, 0, 0));
            canvas.drawBitmap(mPenBitmap, 0, 0, mPenBitmapPaint);
            canvas.drawPath(mPath, mActivity.mPaint);       
        }
    }

    /**
     * The snapshot is taken before the path changes, so undo returns to the pre-stroke state. A
     * full stack (11 entries) recycles its oldest entry to make room.
     */
    private void touchStart(float x, float y) {
        mHistoryStack.push(mPenBitmap.copy(mPenBitmap.getConfig(), true));
        
        mPath.reset();
        mPath.moveTo(x, y);
        mX = x;
        mY = y;
        mStartX = x;
        mStartY = y;
    }
    
    /**
     * Curves through midpoints smooth the stroke. For example, last point (10,10) and new point
     * (20,14) give control (10,10) and end (15,12).
     */
    private void touchMove(float x, float y) {
        float dx = Math.abs(x - mX);
        float dy = Math.abs(y - mY);

        if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {
            //When line drawing mode is ON.
            if(mActivity.mIsStraitLineMode){
              //Line drawing with Pen.
              if(!PaintActivity.mIsEraser){
                  //Keep the path at the start point; the straight line is added on touch up.
                  float ampfy = (float) 0.1;
                  // The pen path stays at the start point, so the final lineTo in touchUp draws
                  // one straight segment from start to the last point.
                  mPath.quadTo(mStartX, mStartY, mStartX + ampfy, mStartY);
              }
              else{
                  mPath.quadTo(mX, mY, (mX + x)/2, (mY + y)/2);
              }
          }
          else{
              mPath.quadTo(mX, mY, (mX + x)/2, (mY + y)/2);
          }
            mX = x;
            mY = y;
            mIsDraw = true;
        }
    }

    /**
     * After a real stroke, sort trims the stack to 10 by recycling the oldest entry if it holds
     * 11. Otherwise the snapshot from touchStart is popped and recycled, since the bitmap did not
     * change.
     */
    private void touchUp() {
        if(mIsDraw){
            if(!mActivity.findViewById(AppInfo.getIdIdentifier("btnUndo")).isEnabled()){ 
            	mActivity.findViewById(AppInfo.getIdIdentifier("btnUndo")).setEnabled(true); 
            }
            mHistoryStack.sort();
            undoNum = 0;
            mIsDraw = false;
        } else {
            Bitmap bit = mHistoryStack.pop();
            bit.recycle();            
        }
        // Ends the path at the last point, commits it to the bitmap and clears the live path.
        mPath.lineTo(mX, mY);
        mPenCanvas.drawPath(mPath, mActivity.mPaint);
        mPath.reset();
    }

    /**
     * If a second finger lands mid-stroke, the stroke is committed and a new one is started, which
     * pushes a fresh snapshot; pointer down then drops to MODE_NONE. The event is forwarded
     * afterwards so the page view transforms in step with the ink.
     */
    public boolean onTouched(MotionEvent event){
    	int action = event.getAction();
        switch (action & MotionEvent.ACTION_MASK) {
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
                if(mMode != MODE_NONE){
                    onActionUp(event);
                    onActionDown(event);
                    mGestureSnapshotPushed = true;
                }
                onActionPointerDown(event);
                break;
            default :
                break;
        }
        mActivity.mPageView.onTouched(event);
        setImageMatrix(mMatrix);
    	return true;
    }
    private void onActionDown(MotionEvent event) {
      Log.d("pen","ACTION_DOWN");
      // Maps the touch point into bitmap coordinates so ink lands under the finger at any zoom.
      float touchX = getTouchViewPosX(event);
      float touchY = getTouchViewPosY(event);
      mMode = MODE_PEN;
      touchStart(touchX, touchY);
      invalidate();
      mStartPoint.set(event.getX(), event.getY());
      mSavedMatrix.set(mMatrix);
    }
    
    /**
     * Undoes translate then scale. For example, x 300, transX 100 and scale 2 give 100.
     */
    private float getTouchViewPosX(MotionEvent event) {
      float scale = MatrixUtil.getScale(mMatrix);
      float transX = MatrixUtil.getTransX(mMatrix);
      float touchX = (event.getX()-transX)/scale;
      return touchX;
    }
    
    private float getTouchViewPosY(MotionEvent event) {
      float scale = MatrixUtil.getScale(mMatrix);
      float transY = MatrixUtil.getTransY(mMatrix);
      float touchY = (event.getY()-transY)/scale;
      return touchY;
    }

    /**
     * Leaving pen mode and clearing the live path stops the second finger from drawing.
     */
    private void onActionPointerDown(MotionEvent event) {
      Log.d("pen", "ACTION_POINTER_DOWN");
      mMode = MODE_NONE;
      mPath.reset();
      invalidate();
      mOldDistance = culcDistance(event);
      culcMidPoint(mMidPoint, event);
      mSavedMatrix.set(mMatrix);
      mStartPoint.set(event.getX(), event.getY());
    }

    /**
     * Drops the snapshot pushed when the pinch interrupted a stroke, if one exists.
     */
    private void onActionPointerUp(MotionEvent event) {
      if(mGestureSnapshotPushed && !mHistoryStack.isEmpty()){
          Bitmap bit = mHistoryStack.pop();//To cancel pen adding.
          bit.recycle();          
      }
      mGestureSnapshotPushed = false;
      Log.d("pen","ACTION_POINTER_UP");
      mMode = MODE_NONE;
      adjustPostScaleIfExceedLimit();
    }
    
    private void adjustPostScaleIfExceedLimit() {
        float presentScale = MatrixUtil.getScale(mMatrix);
        if(presentScale < MIN_SCALE){
            float renewScale = MIN_SCALE/presentScale;
            mMatrix.postScale(renewScale,renewScale, mMidPoint.x,mMidPoint.y);
        }
        else if(presentScale > MAX_SCALE){
            float renewScale = MAX_SCALE/presentScale;
            mMatrix.postScale(renewScale,renewScale, mMidPoint.x,mMidPoint.y);
        }
    }

    /**
     * Clamping comes first; the stroke is committed only while still in pen mode, so a pinch
     * ending commits nothing.
     */
    private void onActionUp(MotionEvent event) {
      Log.d("pen","ACTION_UP");
      keepInsideDisplay(MatrixUtil.getScale(mMatrix));
      if(mMode == MODE_PEN){
          touchUp();
          invalidate();
          mMode = MODE_NONE;
      }
    }
    
    /**
     * Content size is the book size times the default post scale. PenUtil scales it by scale and
     * shifts mMatrix to keep it on screen.
     */
    void keepInsideDisplay(float scale) {
      float postScale1 = mActivity.getDefaultPostScale(1);
      int bitW = (int) (AppInfo.getBookWi() * postScale1);
      int bitH = (int) (AppInfo.getBookHi() * postScale1);
      boolean isImageWidthLargerThanDisplayWidth = 
                      PenUtil.isImageWidthLargerThanDisplayWidth(mActivity.mDisplayInfo, bitW, scale);
      boolean isImageHeightLargerThanDisplayHeight = 
                      PenUtil.isImageHeightLargerThanDisplayHeight(mActivity.mDisplayInfo, bitH, scale);
      float scrollableAreaWidth = 
              PenUtil.getScrollableAreaWidth(mActivity.mDisplayInfo, bitW, scale);
      float scrollableAreaHeight = 
              PenUtil.getScrollableAreaHeight(mActivity.mDisplayInfo, bitH, scale);
      PenUtil.keepInsideDisplay(mMatrix, scrollableAreaHeight, scrollableAreaWidth, isImageWidthLargerThanDisplayWidth, isImageHeightLargerThanDisplayHeight);  
    }
          
    private void init(Context context) {
        mHistoryStack = new OperationHistoryStack();
        
        setClickable(true);
        setScaleType(PenView.ScaleType.MATRIX);
        this.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                onTouched(event);
                return true;
            }
        });
    }
    private float culcDistance(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return FloatMath.sqrt(x * x + y * y);
    }
    
    private void culcMidPoint(PointF point, MotionEvent event) {
        float x = event.getX(0) + event.getX(1);
        float y = event.getY(0) + event.getY(1);
        point.set(x / 2, y / 2);
    }

    /**
     * The cache path is keyed by page number. With no cached image, a blank ARGB_4444 bitmap of
     * the book size is made. The default translation is then added to the matrix and clamped.
     */
    public void loadPenBitmap() {
    	String cacheFilePath = mActivity.mStorage.getCachePenPath(mActivity.mPageNumber);
    	Bitmap bit = PNGFileCache.getImage(cacheFilePath, mActivity.mOpt, mActivity.mKey);
    	if(bit == null){
            float postScale1 = mActivity.getDefaultPostScale(1);
            int bitW = (int) (AppInfo.getBookWi() * postScale1);
            int bitH = (int) (AppInfo.getBookHi() * postScale1);
            mPenBitmap = Bitmap.createBitmap(bitW, bitH, Bitmap.Config.ARGB_4444);
    	}else{
    	    mPenBitmap = bit;
    	}
    	
        float transX = mActivity.getDefaultTransX(mActivity.mPageSize);
        float transY = mActivity.getDefaultTransY(mActivity.mPageSize);
        mMatrix.postTranslate(transX, transY);
        setImageMatrix(mMatrix);
        keepInsideDisplay(MatrixUtil.getScale(mMatrix));
    }
    
    /**
     * The popped snapshot becomes the live bitmap and gets a new canvas. The replaced bitmap is
     * not put back on the stack.
     */
    public void undo(){
        if(!mHistoryStack.isEmpty()){
            Bitmap bitmap = mHistoryStack.pop();
            
            mPenBitmap = bitmap;
            mPenCanvas = new Canvas(mPenBitmap);
            undoNum++;
            showToast(mActivity.getApplicationContext(), "" + undoNum);
            if(mHistoryStack.isEmpty()){
                undoNum = 0;
            }
      }
    }
    
    /**
     * Reusing one Toast updates its text on rapid undos instead of queueing new toasts.
     */
    private void showToast(Context con, String string) {
        if(mToast == null){
            mToast = Toast.makeText(con, string, Toast.LENGTH_SHORT); 
        }
        else{
            mToast.setText(string);
        }
        mToast.show();
    }
    /**
     * Writes the ink to this page's cache path, then removes the touch listener so no further
     * drawing reaches the view.
     */
    void savePenBitmap(){
    	String filePath = mActivity.mStorage.getCachePenPath(mActivity.mPageNumber);
    	PNGFileCache.saveImage(filePath, mPenBitmap, mActivity.mKey);
		setOnTouchListener(null);
    }
    
    private void onActionMove(MotionEvent event) {
        Log.d(TAG,"ACTION_MOVE");
        // Pen mode draws. With no mode and two or more pointers, the layer pans or zooms using the
        // same 30 px spread threshold as the page view.
        if(((mMode == MODE_NONE) && (event.getPointerCount()>1)) || mMode == MODE_PEN || mMode == MODE_ERASER){
            if(mMode == MODE_PEN || mMode == MODE_ERASER){
                float touchX = getTouchViewPosX(event);
                float touchY = getTouchViewPosY(event);
                touchMove(touchX,touchY);
                invalidate();
            }else{
                float newDistance = culcDistance(event); 
                Log.d("dist","newDistance="+newDistance); 
                Log.d("dist","oldDistance="+mOldDistance); 
                // Small change in finger distance means a two-finger pan, otherwise a pinch zoom.
                if(Math.abs(newDistance-mOldDistance)<30){
                    Log.d("dist","newDistance="+newDistance); 
                    Log.d("dist","oldDistance="+mOldDistance); 
                    // The pan offset is measured from the last DOWN or POINTER_DOWN point and
                    // applied to the matrix saved then.
                    mMatrix.set(mSavedMatrix);
                    float moveX = event.getX() - mStartPoint.x;
                    float moveY = event.getY() - mStartPoint.y;
                    mMatrix.postTranslate(moveX, moveY);
                    keepInsideDisplay(MatrixUtil.getScale(mMatrix));
                }
                else{
                    // The zoom factor is relative to the spread at POINTER_DOWN. For example, 200
                    // to 300 gives 1.5, applied to the saved matrix about the midpoint.
                    float newDist = culcDistance(event);
                    float scale = newDist / mOldDistance;
                    mMatrix.set(mSavedMatrix);
                    mMatrix.postScale(scale, scale, mMidPoint.x,mMidPoint.y);

                }
            }
        }
    }
    
    /**
     * Recycles the bitmap and every snapshot and drops all references; the view cannot draw or
     * undo afterwards.
     */
    public void clean(){
        if(mPenBitmap != null){
            mPenBitmap.recycle(); 
            mPenBitmap = null;       
        }
        if(mHistoryStack != null) {
            mHistoryStack.clear();
            mHistoryStack = null;
        }
        mActivity = null;
        mPenBitmapPaint = null;
        mPenCanvas = null;
        mPath = null;
    }
}
