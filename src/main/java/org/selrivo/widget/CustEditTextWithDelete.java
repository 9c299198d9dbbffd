/*
 * Extends EditText so that a clear icon sits in the right compound-drawable slot whenever the
 * field holds text, and a touch released over that icon's strip empties the field. Every
 * constructor runs init, which loads the icon, sizes it from the text size and registers a watcher
 * that keeps the icon in step with each edit.
 */
package org.selrivo.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;

/**
 * An EditText with a clear control on its right, shown while there is text; touching it clears the
 * text.
 */
public class CustEditTextWithDelete extends EditText {
	Drawable clear;

	public CustEditTextWithDelete(Context context) {
		super(context);
		init();
	}

	public CustEditTextWithDelete(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public CustEditTextWithDelete(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	void init() {
		clear = getResources().getDrawable(android.R.drawable.ic_menu_close_clear_cancel);
		// The icon is a square one and a half times the text size, so 28px text gives 42px;
		// setCompoundDrawables draws with these bounds, so they must be set first.
		int size = (int) (getTextSize() * 1.5f);
		clear.setBounds(0, 0, size, size);
		addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				showClear(s.length() > 0);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		// Text from XML attributes is already in place before the watcher exists, so the initial
		// state is set here.
		showClear(getText().length() > 0);
	}

	void showClear(boolean show) {
		Drawable[] d = getCompoundDrawables();
		// Only the right slot changes; the left, top and bottom drawables are passed back as they
		// were.
		setCompoundDrawables(d[0], d[1], show ? clear : null, d[3]);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (getCompoundDrawables()[2] != null && event.getAction() == MotionEvent.ACTION_UP
				&& event.getX() >= getWidth() - getPaddingRight() - clear.getBounds().width()) {
			setText("");
			return true;
		}
		return super.onTouchEvent(event);
	}
}
