package org.selrivo;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

/**
 * A VideoView that fills its whole box instead of keeping the video's aspect ratio.
 */
public class StretchVideoView extends VideoView {

	public StretchVideoView(Context context) {
		super(context);
	}

	public StretchVideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public StretchVideoView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), getDefaultSize(0, heightMeasureSpec));
	}
}
