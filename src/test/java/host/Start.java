package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.elvorio.yunlong.splashActivity;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start (README): the stub server on 127.0.0.1 with the app pointed at it, the launcher
 * activity started under Robolectric, and what each screen shows printed. Run with -Dtest=Start.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void start() throws Exception {
		System.out.println("stub server: " + Device.server().url());
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		Activity screen = Robolectric.buildActivity(splashActivity.class, launch).setup().get();
		String shown = show(screen, "");
		for (int i = 0; i < 3; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			Activity next = Device.next();
			if (next != null) screen = next;
			shown = show(screen, shown);
		}
	}

	/** Prints what the screen shows when it differs from what was printed before. */
	private static String show(Activity screen, String before) {
		List<String> items = Device.texts(screen);
		images(screen.getWindow().getDecorView(), screen, items);
		String shown = screen.getClass().getSimpleName() + " shows: " + items;
		if (!shown.equals(before)) System.out.println(shown);
		return shown;
	}

	/** Pictures shown without text (the welcome pages) are named by their resource. */
	private static void images(View v, Activity screen, List<String> out) {
		if (!v.isShown() || !v.getGlobalVisibleRect(new Rect())) return;
		if (v instanceof ImageView && ((ImageView) v).getDrawable() != null) {
			int id = shadowOf(((ImageView) v).getDrawable()).getCreatedFromResId();
			if (id > 0) out.add("picture " + screen.getResources().getResourceEntryName(id));
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) images(((ViewGroup) v).getChildAt(i), screen, out);
		}
	}
}
