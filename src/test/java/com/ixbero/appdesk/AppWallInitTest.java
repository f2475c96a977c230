package com.ixbero.appdesk;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppWallInitTest {
	private static Intent offers(int row) {
		return new Intent(RuntimeEnvironment.getApplication(), AppWallInit.class)
				.putExtra("row", row).putExtra("apiKey", "KEY");
	}

	@Test
	public void closesAtOnceWithoutNetwork() {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null);
		AppWallInit wall = Robolectric.buildActivity(AppWallInit.class, offers(3)).create().get();
		assertTrue(wall.isFinishing());
	}
}
