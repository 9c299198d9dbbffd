/*
 * An adapter that implements SectionIndexer supplies the sections. draw paints them in equal cells
 * down a strip indexWidth wide along the right edge. A gesture that begins in that strip is
 * consumed whole, and each of its events selects the item for the section under the finger.
 */
package org.selrivo.sort;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SectionIndexer;

/**
 * A ListView with an index of its adapter's sections (e.g. "#", A-Z) drawn along its right edge.
 * Touching the index at a letter scrolls to the adapter's getPositionForSection(section).
 */
public class IndexableListView extends ListView {
	SectionIndexer indexer = null;
	boolean indexing = false;
	Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public IndexableListView(Context context) {
		super(context);
	}

	public IndexableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public IndexableListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		super.setAdapter(adapter);
		// Any other adapter leaves indexer null, so nothing is drawn and touches pass through.
		indexer = adapter instanceof SectionIndexer ? (SectionIndexer) adapter : null;
	}

	Object[] sections() {
		Object[] s = indexer == null ? null : indexer.getSections();
		// Turns a null section list into an empty one, so callers check only its length.
		return s == null ? new Object[0] : s;
	}

	float indexWidth() {
		return 20 * getResources().getDisplayMetrics().density;
	}

	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);
		Object[] s = sections();
		if (s.length == 0) {
			return;
		}
		float cell = (float) getHeight() / s.length;
		paint.setColor(Color.GRAY);
		paint.setTextAlign(Paint.Align.CENTER);
		// Uses the smaller of 80% of a cell and 12sp, so a long index shrinks its letters to fit.
		paint.setTextSize(Math.min(cell * 0.8f, 12 * getResources().getDisplayMetrics().scaledDensity));
		float x = getWidth() - indexWidth() / 2;
		for (int i = 0; i < s.length; i++) {
			// Moving the baseline by half of ascent plus descent centres each glyph in its cell.
			canvas.drawText(String.valueOf(s[i]), x, cell * i + cell / 2 - (paint.ascent() + paint.descent()) / 2, paint);
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		int action = ev.getAction() & MotionEvent.ACTION_MASK;
		if (action == MotionEvent.ACTION_DOWN) {
			// Decided only on ACTION_DOWN, so a drag that starts on the list and moves into the
			// strip still scrolls normally.
			indexing = sections().length > 0 && ev.getX() >= getWidth() - indexWidth();
		}
		if (!indexing) {
			return super.dispatchTouchEvent(ev);
		}
		Object[] s = sections();
		if (s.length > 0) {
			// With height 540 and 27 sections each cell is 20, so y 105 selects section 5. Points
			// above or below the view are clamped to the first or last section.
			int section = (int) (ev.getY() / ((float) getHeight() / s.length));
			section = Math.max(0, Math.min(s.length - 1, section));
			setSelection(indexer.getPositionForSection(section));
		}
		if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			indexing = false;
		}
		return true;
	}
}
