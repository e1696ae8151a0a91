/*
 * Shows a four-page tutorial in a ViewFlipper that the user pages through with the arrow buttons
 * or horizontal flings. onResume and rotation both rebuild the flipper and then redraw the page
 * state from mPageNo, so the current page is kept. drawPage sets which buttons show and a title
 * such as "２／４" in full-width digits. The done button records in shared preferences that the
 * tutorial was seen and opens the bookshelf.
 */
package com.raldebex.ebookviewer.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.raldebex.ebookviewer.R;
import com.raldebex.ebookviewer.activity.bookshelf.BookShelfActivity;

public class TutorialActivity extends Activity implements GestureDetector.OnGestureListener {
	private static final int[] PAGE_IMAGE_IDS = { R.drawable.help_txt01, R.drawable.help_txt02,
			R.drawable.help_txt03, R.drawable.help_txt04 };
	/**
	 * Must stay between 1 and 9, because toWideNum converts only single digits and throws for
	 * anything else.
	 */
	private static final int NUM_OF_PAGES = 4;


	private ViewFlipper mTutoFlipper;
	private int mPageNo = 0;
	private GestureDetector mDetector;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

	}

	// 回転
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		init();
		drawPage();

	}

	@Override
	public void onStart() {
		super.onStart();

	}

    @Override
    public void onResume() {
        super.onResume();
        init();
        drawPage();
    }

	// 画面とページ画像の初期化
	private void init() {
		// The layout is inflated again on each call. The old mTutoFlipper still points to the
		// previous layout's flipper, so that flipper's image views are removed to release their
		// bitmaps.
		setContentView(R.layout.tutorial);
		if (mTutoFlipper != null) {
			mTutoFlipper.removeAllViews();
		}
		mDetector = null;

		mTutoFlipper = (ViewFlipper) findViewById(R.id.tutoFlipper);
		mTutoFlipper.setBackgroundResource(R.drawable.tutorial_bg);

		for (int i = 0; i < PAGE_IMAGE_IDS.length; i++) {
			ImageView iv = new ImageView(this);
			Bitmap bmp;
			BitmapFactory.Options opt = new BitmapFactory.Options();
			opt.inScaled = false;
			opt.inPreferredConfig = Bitmap.Config.ARGB_8888;
			// Images are added starting at the current page, so the flipper's first shown child is
			// page mPageNo. Example: with mPageNo 2 the order is 2, 3, 0, 1.
			int idx = (mPageNo + i) % PAGE_IMAGE_IDS.length;

			// inScaled false keeps the resource's pixel size without density scaling.
			bmp = BitmapFactory.decodeResource(getResources(), PAGE_IMAGE_IDS[idx], opt);
			iv.setImageBitmap(bmp);

			FrameLayout.LayoutParams fll = new FrameLayout.LayoutParams(bmp.getWidth(),bmp.getHeight());

			// Only the first tutorial image is sized to its bitmap's exact pixel size. The others
			// wrap their content.
			if(idx != 0) {
				fll.width = FrameLayout.LayoutParams.WRAP_CONTENT;
				fll.height = FrameLayout.LayoutParams.WRAP_CONTENT;
			}

			fll.gravity = Gravity.CENTER;
			iv.setLayoutParams(fll);
			mTutoFlipper.addView(iv);

		}

		ImageButton doneButton = (ImageButton) findViewById(R.id.doneButton);
		doneButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(TutorialActivity.this);
				preference.edit().putBoolean("message", true).commit();
				Intent intent = new Intent(TutorialActivity.this, BookShelfActivity.class);
				startActivity(intent);
				finish();
			}
		});

		ImageButton left_arrow_button = (ImageButton) findViewById(R.id.left_arrow_button);
		left_arrow_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The left arrow goes back a page. turnRight is named for the rightward push
				// animation.
				turnRight();
			}
		});

		ImageButton right_arrow_button = (ImageButton) findViewById(R.id.right_arrow_button);
		right_arrow_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				turnLeft();
			}
		});

		mDetector = new GestureDetector(this, this);

	}

	// チュートリアル描画
	private void drawPage() {

		ImageButton button = (ImageButton) findViewById(R.id.doneButton);
		ImageButton left_arrow_button = (ImageButton) findViewById(R.id.left_arrow_button);
		ImageButton right_arrow_button = (ImageButton) findViewById(R.id.right_arrow_button);

		button.setVisibility(View.VISIBLE);
		// Page 0 hides the back arrow and the done button. The last page shows the done button and
		// hides the forward arrow. Middle pages show both arrows and no done button.
		if (mPageNo == NUM_OF_PAGES - 1 || mPageNo == 0) {
			if (mPageNo == 0) {
				left_arrow_button.setVisibility(View.INVISIBLE);
				right_arrow_button.setVisibility(View.VISIBLE);
				button.setVisibility(View.INVISIBLE);
			} else {
				button.setVisibility(View.VISIBLE);
				right_arrow_button.setVisibility(View.INVISIBLE);
			}
		} else {
			button.setVisibility(View.INVISIBLE);
			left_arrow_button.setVisibility(View.VISIBLE);
			right_arrow_button.setVisibility(View.VISIBLE);
		}

		TextView text = (TextView) findViewById(R.id.title);
		StringBuilder pageNoWide = new StringBuilder();
		// The cast gives a char whose numeric value is the page number, which is what toWideNum
		// switches on. It does not produce a digit character.
		pageNoWide.append(toWideNum((char)(mPageNo + 1)));
		pageNoWide.append('／');
		pageNoWide.append(toWideNum((char)NUM_OF_PAGES));
		text.setText(getString(R.string.tutorial_title)+"  "+ pageNoWide);
	}

	private void turnRight() {
		// Stops at page 0. The counter changes before drawPage so that buttons and title show the
		// target page.
		if (mPageNo > 0) {
			mPageNo--;
			drawPage();
			mTutoFlipper
					.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.push_right_in));
			mTutoFlipper.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.push_right_out));
			mTutoFlipper.showPrevious();
		}
	}

	private void turnLeft() {
		// Stops at the last page; there is no wrap-around.
		if (mPageNo + 1 < NUM_OF_PAGES) {
			mPageNo++;
			drawPage();
			mTutoFlipper.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.push_left_in));
			mTutoFlipper.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.push_left_out));
			mTutoFlipper.showNext();
		}
	}

	/**
	 * 0〜9の数値を全角数字に
	 */
	private char toWideNum(char num) {
		char wide = 0x0;
		switch (num) {
		case 0:
			wide = '０';
			break;
		case 1:
			wide = '１';
			break;
		case 2:
			wide = '２';
			break;
		case 3:
			wide = '３';
			break;
		case 4:
			wide = '４';
			break;
		case 5:
			wide = '５';
			break;
		case 6:
			wide = '６';
			break;
		case 7:
			wide = '７';
			break;
		case 8:
			wide = '８';
			break;
		case 9:
			wide = '９';
			break;
		default:
			throw new IllegalArgumentException();
		}
		return wide;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// All touches go to the gesture detector, which calls onFling below. mDetector is created
		// in init, which onResume runs before any touch arrives.
		mDetector.onTouchEvent(event);
		return false;
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

		// e1 can be null, for instance when the gesture's down event was not seen, so such flings
		// are ignored.
		if (e1 != null) {
			float dx = e2.getX() - e1.getX();
			float dy = e2.getY() - e1.getY();
			float abs_dx = Math.abs(dx);
			float abs_dy = Math.abs(dy);
			// The angle from horizontal is taken from |dy|/|dx|, and only flings under 30° turn
			// the page. Example: dx 100 and dy 50 gives about 26.6°, which turns the page. A fling
			// with dx 0 gives infinity (90°) or NaN, and both fail the test.
			float tan = abs_dy / abs_dx;
			float degree = (float) Math.toDegrees(Math.atan(tan));

			if (degree < 30) {
				// A rightward fling goes to the previous page and a leftward fling to the next
				// page.
				if (dx > 0) {// Right
					turnRight();
				} else if (dx < 0) {// Left
					turnLeft();
				}
			}
		}

		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {

	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {

	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

}
