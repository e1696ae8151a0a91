/*
 * An ImageView that turns any bitmap given to setImageBitmap into a larger composite: the picture
 * drawn 15 px right and 40 px down, an upside-down copy of its bottom REFLECTION_HEIGHT rows
 * beneath it, and a blurred outer shadow around the picture. The reflection fades from
 * mStartColor's alpha to mEndColor's. The two-argument overload can also pass that composite
 * through BookShelfActivity.createBmpWithNewIcon. createReflectBitmap recycles the bitmap it is
 * given, so callers must not reuse it.
 */
package com.raldebex.ebookviewer.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.raldebex.ebookviewer.activity.bookshelf.BookShelfActivity;

/**
 * リフレクション付きイメージビューコンポーネント
 *
 */
public class ReflectImageView extends ImageView {

	/** 影の大きさ */
	public static final int SHADOW_RADIUS = 15;
	/** 影の分マージン */
	public static final int SHADOW_MARGIN = 40;

	public static final int REFLECTION_HEIGHT = 30;

	private int reflectionGap = 0;

	//リフレクションの高さ比率
	float mReflectHightRatio = 1;
	
	//グラデーションの始まりの色
	private int mStartColor = -1;
	//グラデーションの終わりの色
	private int mEndColor = 0x00FFFFFF;

	/**
	 * コンストラクタ
	 * @param context
	 */
	public ReflectImageView(final Context context) {
		super(context);
	}

	/**
	 * コンストラクタ
	 * @param context
	 * @param ratio リフレクションの高さ比率
	 * @param color グラデーションの始まりの色
	 */
	public ReflectImageView(final Context context, final float ratio, final int color) {
		super(context);
		mReflectHightRatio = ratio;
		mStartColor = color;
	}
	
	@Override
  public void setImageDrawable(Drawable d) {
  	super.setImageDrawable(d);
  }

  @Override
  public void setImageBitmap(Bitmap bit) {
  	super.setImageBitmap(this.createReflectBitmap(bit));
  }
  
  /**
   * ビットマップをセット
   */
	public void setImageBitmap(final Bitmap bit, boolean icon) {
  	
  	// icon false passes the composite through BookShelfActivity.createBmpWithNewIcon; true takes
  	// the plain path of the one-argument overload.
  	if (icon == false ){ 
  		super.setImageBitmap(BookShelfActivity.createBmpWithNewIcon(this.createReflectBitmap(bit)));
  	} else {
  		setImageBitmap(bit);
  	}

  }
  


  public Bitmap createReflectBitmap(Bitmap bitmap) {
  	
  	//ガーベージコレクションを動かし、メモリの空きを作る
  	System.gc();

      int width = bitmap.getWidth();
      int height = bitmap.getHeight();
      Matrix matrix = new Matrix();
      // preScale(1, -1) flips vertically, so the strip cut with this matrix comes out upside down.
      matrix.preScale(1, -1);
      Bitmap reflectionImage =  null;
      Bitmap bitmapWithReflection = null;
      //リフレクションの高さ
      int reflectHightImgRatio = REFLECTION_HEIGHT;
      
      // E.g. a 100x200 bitmap gives a strip from row 170, 30 rows tall, on a 140x270 canvas; a
      // bitmap under 30 px tall is flipped whole, but the canvas still reserves 30 px.
      int reflectionStartX = height - reflectHightImgRatio;
      //リフレクションのイメージ + ビットマップ設定（リフレクションのスペースを設ける）
      if (reflectionStartX >= 0 ){
      	reflectionImage = Bitmap.createBitmap(bitmap, 0,
  				height - reflectHightImgRatio, width, reflectHightImgRatio, matrix, false);
      	bitmapWithReflection = Bitmap.createBitmap(width + SHADOW_MARGIN,
  				(height + reflectHightImgRatio) + SHADOW_MARGIN, Bitmap.Config.ARGB_8888);
      } else {
      	// 画像がリフレクションの高さより低い場合は画像全体を反転
      	reflectionImage = Bitmap.createBitmap(bitmap, 0,
  				0, width, height, matrix, false);
      	bitmapWithReflection = Bitmap.createBitmap(width + SHADOW_MARGIN,
  				height + reflectHightImgRatio + SHADOW_MARGIN, Bitmap.Config.ARGB_8888);

      }
      
      int wholeHeight = bitmapWithReflection.getHeight();
      
      //描写用
      Paint Shadowpaint = new Paint();
			// The outer-blur rectangle is drawn last around the picture, so the shadow lies only
			// outside its edges.
			BlurMaskFilter Shadowblur = new BlurMaskFilter(SHADOW_RADIUS, BlurMaskFilter.Blur.OUTER);
			//かげの濃さ
			Shadowpaint.setMaskFilter(Shadowblur);
			Shadowpaint.setAlpha(125);
      
  		Canvas canvas = new Canvas(bitmapWithReflection);
			//影の範囲分を加えて平行移動(右と下）
  		canvas.drawBitmap(bitmap, SHADOW_RADIUS, SHADOW_MARGIN, null);
  		bitmap.recycle();
			//画像の下にリフレクションを配置(ずれ調整用GAPを加える)
			int gap = reflectionGap;
  		canvas.drawBitmap(reflectionImage, SHADOW_RADIUS, SHADOW_MARGIN + height + gap, null);
  		reflectionImage.recycle();
  		//清書用
  		Paint paint = new Paint();
  		//グラデーション
  		LinearGradient shader = new LinearGradient(
  				SHADOW_RADIUS, SHADOW_MARGIN + height,
  				SHADOW_RADIUS, wholeHeight,
  				mStartColor, mEndColor,
  				Shader.TileMode.CLAMP);
  		paint.setShader(shader);
  		// DST_IN keeps the drawn pixels and multiplies them by the gradient's alpha, so with the
  		// defaults the reflection starts opaque and fades to transparent at the canvas bottom.
  		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
  		// 色を塗り重ねる
  		canvas.drawRect(SHADOW_RADIUS, SHADOW_MARGIN +height, width + SHADOW_RADIUS , wholeHeight, paint);
  		
  		//枠だけの四角形を描写(本に対して)
			canvas.drawRect(SHADOW_RADIUS, SHADOW_MARGIN, width + SHADOW_RADIUS, height
					+ SHADOW_MARGIN,
					Shadowpaint);
      return bitmapWithReflection;
  }


	/**
	 * リフレクションのずれ調整用
	 * @param gap
	 */
	public void setGap(final int gap) {
		// The gap pushes the reflection down without enlarging the canvas, so a positive gap cuts
		// off its bottom rows.
		reflectionGap = gap;
	}
	
	public int getGap() {
		return reflectionGap;
	}
  

}
