/*
 * Launches MainActivity as the launcher would and checks what start-up does: the engine lines it
 * produces, the full-screen game view, the fixed landscape orientation and the licence check. A
 * refused licence ends in a dialog whose buttons either open the store listing or quit. launch()
 * discards earlier engine lines and runs the main looper, so the licence result and its dialog are
 * in place before a test looks.
 */
package uk.co.pellatra.angrywife;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.android.vending.licensing.AESObfuscator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Launch and licence check. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	static MainActivity launch() {
		standin.Engine.take();
		MainActivity activity = Robolectric.buildActivity(MainActivity.class,
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
		// The licence answer and its dialog are posted. Running the looper shows them before
		// launch returns.
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	private static AlertDialog unlicensedDialog(MainActivity activity) {
		// Dialog id 1 is the one the activity shows when the licence is refused.
		AlertDialog dialog = (AlertDialog) shadowOf(activity).getDialogById(1);
		assertTrue(dialog.isShowing());
		assertEquals("Application not licensed", shadowOf(dialog).getTitle());
		return dialog;
	}

	@Test
	public void launchShowsGameViewAndUnlicensedDialogWhoseBuyOpensTheMarket() throws Exception {
		MainActivity activity = launch();
		String engine = standin.Engine.take();
		// Start-up first loads the data pack from an open file descriptor, reporting its length of
		// 68 and the first 16 bytes read.
		assertTrue(engine, engine.startsWith("PellatraRamPakLoaderModule.loadRamPak fd=open offset="));
		assertTrue(engine, engine.contains("length=68 read=16 \"Angry Wife data \""));
		// Each named module binds itself to the engine during start-up.
		for (String module : new String[] { "Settings", "Input", "Audio", "Time", "Web", "SaveDataUtility", "EmailUtility", "Flurry" }) {
			assertTrue(module, engine.contains("Pellatra" + module + "Module.bindModule"));
		}
		assertTrue(engine, engine.contains("PellatraLifecycleModule.onCreate\n"));
		// The engine hears the focus change before onStart.
		assertTrue(engine, engine.contains("PellatraLifecycleModule.onFocusChange focus=true\nPellatraLifecycleModule.onStart\n"));
		assertEquals("apkmania.com", ShadowToast.getTextOfLatestToast());
		ViewGroup content = activity.findViewById(android.R.id.content);
		// The game's surface view fills the content frame as its first child.
		assertEquals("GameSurfaceView", content.getChildAt(0).getClass().getSimpleName());
		assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		// Kept in landscape, the game sees no rotation (Robolectric's configurationChange does not honour this, a device does).
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getPackageManager().getActivityInfo(activity.getComponentName(), 0).screenOrientation);

		// Buy opens a view intent for the app's store page and then finishes the activity.
		unlicensedDialog(activity).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent market = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals("http://market.android.com/details?id=uk.co.pellatra.angrywife", market.getDataString());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void quitFinishes() {
		MainActivity activity = launch();
		// Quit finishes the activity and starts nothing.
		unlicensedDialog(activity).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void storedKeyPairNotMadeHereIsRefused() {
		String key = "6f1d5c1e-1111-2222-3333-444455556666";
		RuntimeEnvironment.getApplication().getSharedPreferences("LicenseCheck", Context.MODE_PRIVATE).edit()
				.putString("AccessKey", key)
				.putString("ObFuAccessKey", new AESObfuscator(new byte[20], "other.package", "device").obfuscate(key)).commit();
		MainActivity activity = launch();
		unlicensedDialog(activity);
		// With the pair refused, the dialog stays open and the activity keeps running until a
		// button is pressed.
		assertFalse(activity.isFinishing());
	}
}
