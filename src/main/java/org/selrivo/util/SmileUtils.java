package org.selrivo.util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;

import java.io.InputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.selrivo.MyHttpConnection;

/**
 * Emoticon codes such as "[微笑]" shown as images: the asset MyHttpConnection.EMOJI_PATH + name
 * inside the brackets + ".png", where such an asset exists; other text stays as it is.
 */
public class SmileUtils {
	static final Pattern CODE = Pattern.compile("\\[([^\\[\\]]+)\\]");

	public static Spannable getSmiledText(Context context, String text, float textSize) {
		Spannable spannable = new SpannableString(text == null ? "" : text);
		Matcher m = CODE.matcher(spannable);
		while (m.find()) {
			Drawable d = null;
			try {
				InputStream is = context.getAssets().open(MyHttpConnection.EMOJI_PATH + m.group(1) + ".png");
				d = Drawable.createFromStream(is, m.group(1));
				is.close();
			} catch (Exception e) {
				// no image for this code
			}
			if (d != null) {
				int size = (int) (textSize * 1.2f);
				d.setBounds(0, 0, size, size);
				spannable.setSpan(new ImageSpan(d, ImageSpan.ALIGN_BOTTOM), m.start(), m.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}
		return spannable;
	}
}
