/*
 * Draws a column of index letters, # then A to Z, each in an equal slice of the view's height, and
 * turns the height of a touch into a letter. While the finger is down it darkens the background
 * and highlights the chosen letter, and it calls the listener only when the letter under the
 * finger changes. Lifting or cancelling clears the choice, so touching the same letter again fires
 * again.
 */
package com.lanvania.contact.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * 列表右侧的字母索引条。"#" 在最上面(Utils.getAlpha 对非字母开头的键返回 "#")，
 * 手指按下或滑过某个字母时回调 onTouchingLetterChanged。
 */
public class MyLetterListView extends View {
	public static final String[] LETTERS = { "#", "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L",
			"M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z" };

	private OnTouchingLetterChangedListener onTouchingLetterChangedListener;
	/** 当前选中的字母下标，-1 为未选中 */
	private int choose = -1;
	private Paint paint = new Paint();
	private boolean showBkg = false;

	public MyLetterListView(Context context) {
		super(context);
	}

	public MyLetterListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnTouchingLetterChangedListener(OnTouchingLetterChangedListener listener) {
		this.onTouchingLetterChangedListener = listener;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (showBkg) {
			canvas.drawColor(Color.parseColor("#40000000"));
		}
		int width = getWidth();
		// Float division so the rows fill the whole height: with 27 letters a 540 px view gives 20
		// px rows.
		float singleHeight = getHeight() / (float) LETTERS.length;
		paint.setAntiAlias(true);
		// 12 scaled pixels, so the letters follow the user's font size setting.
		paint.setTextSize(12 * getResources().getDisplayMetrics().scaledDensity);
		for (int i = 0; i < LETTERS.length; i++) {
			paint.setColor(i == choose ? Color.parseColor("#3399ff") : Color.parseColor("#666666"));
			paint.setTypeface(i == choose ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
			// Centres each letter by its own measured width, since letters differ in width.
			float x = width / 2f - paint.measureText(LETTERS[i]) / 2f;
			// Baseline at 80% down the row so the glyph sits inside its slice: with 20 px rows,
			// row 1 draws at 20 + 16 = 36.
			float y = singleHeight * i + singleHeight * 0.8f;
			canvas.drawText(LETTERS[i], x, y, paint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int height = getHeight();
		// Maps the touch to a row the same way onDraw lays them out: y 250 in a 540 px view gives
		// (int)(250 / 540 * 27) = 12, the letter L; a zero height gives -1 so nothing is chosen.
		int index = height > 0 ? (int) (event.getY() / height * LETTERS.length) : -1;
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_MOVE:
			showBkg = true;
			// An index outside 0..26, from a finger dragged well past either end, changes nothing,
			// though the background still shows.
			if (index != choose && index >= 0 && index < LETTERS.length) {
				choose = index;
				if (onTouchingLetterChangedListener != null) {
					onTouchingLetterChangedListener.onTouchingLetterChanged(LETTERS[index]);
				}
			}
			invalidate();
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			showBkg = false;
			choose = -1;
			invalidate();
			break;
		}
		// Always consumes the event so the view keeps receiving the MOVE and UP events of the
		// gesture.
		return true;
	}

	/**
	 * 触摸的字母改变时回调
	 */
	public static interface OnTouchingLetterChangedListener {
		public void onTouchingLetterChanged(String s);
	}
}
