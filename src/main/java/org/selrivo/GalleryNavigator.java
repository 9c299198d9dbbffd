/*
 * Draws size circles of radius RADIUS with SPACING between them, as a row centred both across and
 * down the view. Each setter calls invalidate, so the next draw uses the new value.
 */
package org.selrivo;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * The welcome pages' dots: size dots in a centred row, the current one in another colour.
 */
public class GalleryNavigator extends View {
	int size = 0;
	int SPACING = 10;
	int RADIUS = 6;
	int position = 0;
	Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public GalleryNavigator(Context context) {
		super(context);
	}

	public GalleryNavigator(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public GalleryNavigator(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setSize(int size) {
		this.size = size;
		invalidate();
	}

	public void setSPACING(int spacing) {
		SPACING = spacing;
		invalidate();
	}

	public void setRADIUS(int radius) {
		RADIUS = radius;
		invalidate();
	}

	public void setPosition(int position) {
		this.position = position;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// For size 3, RADIUS 6, SPACING 10 and width 100: total is 36+20=56, and the centres fall
		// at 28, 50 and 72.
		int total = size * 2 * RADIUS + (size - 1) * SPACING;
		float x = (getWidth() - total) / 2f + RADIUS;
		float y = getHeight() / 2f;
		for (int i = 0; i < size; i++) {
			// A position outside 0..size-1 leaves every dot gray. With size 0 nothing is drawn.
			paint.setColor(i == position ? Color.WHITE : Color.GRAY);
			canvas.drawCircle(x, y, RADIUS, paint);
			x += 2 * RADIUS + SPACING;
		}
	}
}
