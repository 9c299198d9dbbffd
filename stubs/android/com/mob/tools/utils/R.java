// Stand-in for the outside share service's tool class R: only getCachePath, a path in the app's
// cache folder (the given sub-folder, or a share image file when none is given).
package com.mob.tools.utils;

import android.content.Context;

import java.io.File;

public class R {

	public static String getCachePath(Context context, String folder) {
		return new File(context.getCacheDir(), folder == null ? "share_image.jpg" : folder).getAbsolutePath();
	}
}
