/*
 * Draws one horizontal bar that fills the view, split into a gray part and a colored part by the
 * values passed to setProgress. The bar is a single line stroked as thick as the view and drawn
 * through its vertical middle. onSizeChanged stores the size and stroke width that onDraw then
 * uses.
 */
package com.weltevio.bustracker.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import nexti.android.bustaipei.R;

public class CounterView extends View
{
	private float progress, progressOffset;
	private Paint paint;
	private int width;
	private int height;
	private int centerY;

	private void init()
	{
		width = 0;
		height = 0;
		centerY = 0;
		// A negative progress selects the all-gray branch in onDraw until setProgress is called.
		progress = -1;
		progressOffset = -1;
		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setStyle(Paint.Style.FILL);
	}

	public void setProgress(float progress, float lastProgress)
	{
		this.progress = progress;
		this.progressOffset = lastProgress;

		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		float y = centerY + getPaddingTop();

		if (progress >= 1)
		{
			// From progress 1 up, red fills the last progressOffset fraction of the width; with
			// width 200 and offset 0.25, gray spans 0–150 and red 150–200.
			float startX = width * (1 - progressOffset);

			paint.setColor(ContextCompat.getColor(getContext(), R.color.light_gray));
			canvas.drawLine(0, y, startX, y, paint);

			paint.setColor(ContextCompat.getColor(getContext(), R.color.red));
			canvas.drawLine(startX, y, width, y, paint);
		}
		else if (progress >= 0)
		{
			// Below 1, gray covers the first progress fraction and green the rest; progress 0.4 at
			// width 200 splits at 80.
			float end = width * progress;
			paint.setColor(ContextCompat.getColor(getContext(), R.color.light_gray));
			canvas.drawLine(0, y, end, y, paint);
			paint.setColor(ContextCompat.getColor(getContext(), R.color.green));
			canvas.drawLine(end, y, width, y, paint);
		}
		else
		{
			paint.setColor(ContextCompat.getColor(getContext(), R.color.light_gray));
			canvas.drawLine(0, y, width, y, paint);
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		width = w;
		height = h;
		centerY = h / 2;
		paint.setStrokeWidth(h);
	}

	public CounterView(Context context)
	{
		super(context);
		init();
	}

	public CounterView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init();
	}

	public CounterView(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
		init();
	}
}
