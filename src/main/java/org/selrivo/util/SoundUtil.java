package org.selrivo.util;

import android.content.Context;

/**
 * Made by the push receiver for each payload; it only keeps the context.
 */
public class SoundUtil {
	Context mContext;

	public SoundUtil(Context context) {
		mContext = context;
	}
}
