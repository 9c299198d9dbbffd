package com.elvorio.yunlong;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;

import host.Device;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Before
	public void setUp() {
		Device.server();
	}

	@Test
	public void firstStartShowsWelcomePagesAndLaterStartShowsLoginButtons() throws Exception {
		splashActivity first = Robolectric.buildActivity(splashActivity.class).setup().get();
		ViewPager pager = (ViewPager) first.findViewById(R.id.pagerWelcome);
		assertEquals(View.VISIBLE, pager.getVisibility());
		assertEquals(View.VISIBLE, first.findViewById(R.id.navi).getVisibility());
		System.out.println(Device.texts(first));
		pager.setCurrentItem(3);
		assertEquals(View.VISIBLE, first.findViewById(R.id.llButtonGroup).getVisibility());

		splashActivity later = Robolectric.buildActivity(splashActivity.class).setup().get();
		assertEquals(View.GONE, later.findViewById(R.id.pagerWelcome).getVisibility());
		assertEquals(View.GONE, later.findViewById(R.id.llButtonGroup).getVisibility());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(View.VISIBLE, later.findViewById(R.id.llButtonGroup).getVisibility());
		System.out.println(Device.texts(later));
	}
}
