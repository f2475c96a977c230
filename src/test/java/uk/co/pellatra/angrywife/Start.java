/*
 * Builds a launcher intent from system properties and starts the chosen activity under
 * Robolectric, with standin.WebServices already running when onCreate runs. It then drains the
 * main looper for about three seconds. Next it prints the latest toast, each shown dialog with its
 * title, message and visible buttons, and an indented tree of the content views. Last, it saves
 * the decor view as a PNG. text() and print() only read views.
 */
package uk.co.pellatra.angrywife;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;

/**
 * The start command (see README): starts an activity under Robolectric as the launcher does,
 * lets it run for a moment, and prints what a person would see, with a screenshot under target/.
 * -Dactivity=class (MainActivity by default), -Dextras=name=value,... (whole numbers go as int).
 * Not a test of its own: surefire runs it only when named with -Dtest=Start.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void start() throws Exception {
		standin.WebServices.start();
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		// Each comma-separated name=value pair becomes an extra; pieces without '=' (the empty
		// default among them) are skipped. The split is at the first '=', so a=b=c gives extra a
		// with value b=c. A value matching -?\d+ goes as an int, e.g. level=03 puts int 3, but a
		// number past int range such as 9999999999 matches and makes parseInt throw.
		for (String pair : System.getProperty("extras", "").split(",")) {
			if (pair.contains("=")) {
				String name = pair.substring(0, pair.indexOf('=')), value = pair.substring(pair.indexOf('=') + 1);
				if (value.matches("-?\\d+")) intent.putExtra(name, Integer.parseInt(value));
				else intent.putExtra(name, value);
			}
		}
		// Class.forName throws if the class is not on the test classpath, and asSubclass throws
		// ClassCastException if it is not an Activity.
		Class<? extends Activity> type = Class.forName(System.getProperty("activity", "uk.co.pellatra.angrywife.MainActivity"))
				.asSubclass(Activity.class);
		// setup() runs create, start, postCreate, resume and visible, so the window is attached
		// and laid out before the dump and the screenshot.
		Activity activity = Robolectric.buildActivity(type, intent).setup().get();
		// Thirty rounds of idling the main looper and sleeping 100 ms give background threads
		// about three seconds to post results, which the next idle runs; anything posted later is
		// not seen.
		for (int i = 0; i < 30; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(100);
		}
		System.out.println("== " + type.getName() + (activity.isFinishing() ? " (finished)" : ""));
		System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
		// The list holds every dialog shown so far, dismissed ones too, which are marked (closed).
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			System.out.println("dialog" + (dialog.isShowing() ? "" : " (closed)") + ": "
					+ shadowOf(dialog).getTitle() + " / " + text(dialog.findViewById(android.R.id.message)));
			if (dialog instanceof AlertDialog) {
				// getButton gives null for a button never created, and a button given no label
				// stays hidden, so only labelled buttons print.
				for (int which : new int[] { AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEUTRAL, AlertDialog.BUTTON_NEGATIVE }) {
					Button button = ((AlertDialog) dialog).getButton(which);
					if (button != null && button.getVisibility() == View.VISIBLE) System.out.println("  button: " + button.getText());
				}
			}
		}
		View content = activity.findViewById(android.R.id.content);
		print(content, "");
		View root = activity.getWindow().getDecorView();
		// A decor view with zero width or height would make createBitmap throw, so no screenshot
		// is written then.
		if (root.getWidth() > 0 && root.getHeight() > 0) {
			Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(bitmap));
			// The target/ folder must already exist under the working directory, or
			// FileOutputStream throws.
			String file = System.getProperty("user.dir") + "/target/" + type.getSimpleName() + ".png";
			try (FileOutputStream out = new FileOutputStream(file)) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("screenshot: " + file);
		}
	}

	/**
	 * instanceof is false for null and for non-text views, so a dialog without
	 * android.R.id.message prints an empty message; Button and EditText count as TextView.
	 */
	private static String text(View view) {
		return view instanceof TextView ? String.valueOf(((TextView) view).getText()) : "";
	}

	private static void print(View view, String indent) {
		String id = "";
		// Ids whose top byte is 0 have no resource package and so no entry name, and they are
		// skipped. For example 0x7f0a0012 has top byte 0x7f and is looked up.
		if (view.getId() != View.NO_ID && (view.getId() >>> 24) != 0) {
			try {
				id = " #" + view.getResources().getResourceEntryName(view.getId());
			} catch (RuntimeException e) {
				id = " #" + view.getId();
			}
		}
		System.out.println(indent + view.getClass().getSimpleName() + id
				+ (view instanceof TextView ? " \"" + text(view) + "\"" : "")
				+ (view.getVisibility() == View.VISIBLE ? "" : " (hidden)"));
		// Children print depth-first, each level indented two more spaces.
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i), indent + "  ");
		}
	}
}
