package com.torvaren.API;

import static com.torvaren.API.Client.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.util.HashSet;
import java.util.List;

import standin.InfinitGame;
import standin.Market;

@RunWith(RobolectricTestRunner.class)
public class ViewMenuTest {
	/**
	 * Kept so the avatar test can take the open menu through pause and resume. Each call to open
	 * replaces it.
	 */
	private ActivityController<ViewMenu> controller;

	private ViewMenu open() {
		controller = Robolectric.buildActivity(ViewMenu.class).setup();
		return controller.get();
	}

	private static WorkspaceAPI pages(ViewMenu menu) {
		return (WorkspaceAPI) ((ViewGroup) menu.findViewById(android.R.id.content)).getChildAt(0);
	}

	/** The pages and their controls follow the account's status. */
	@Test
	public void pagesFollowTheStatus() throws Exception {
		// CE gives 3 pages with login and badge shown, and a week button in the disabled colour
		// with no click listener.
		account("CE", "pages-ce@example.com");
		ViewMenu menu = open();
		assertEquals(3, pages(menu).getChildCount());
		assertEquals(View.VISIBLE, menu.findViewById(R.id.login).getVisibility());
		assertEquals(View.VISIBLE, menu.findViewById(R.id.bottom_badge).getVisibility());
		Button week = menu.findViewById(R.id.subscription_product_choice1);
		assertEquals(menu.getResources().getColor(R.color.disabled_text), week.getCurrentTextColor());
		assertFalse(week.hasOnClickListeners());

		// Each account call is a new device. CNR gives 4 pages, hides register, shows the
		// please_complete hint and makes the product button clickable.
		account("CNR", "pages-cnr@example.com");
		menu = open();
		assertEquals(4, pages(menu).getChildCount());
		assertEquals(View.GONE, menu.findViewById(R.id.register).getVisibility());
		assertEquals(string(R.string.please_complete), text(menu.getWindow().getDecorView(), R.id.hint));
		assertTrue(((Button) menu.findViewById(R.id.subscription_product_choice1)).hasOnClickListeners());

		// The "Cat" nickname comes from the profile that account("C") uploads.
		account("C", "pages-c@example.com");
		menu = open();
		assertEquals(View.VISIBLE, menu.findViewById(R.id.account_close).getVisibility());
		assertTrue(text(menu.getWindow().getDecorView(), R.id.day_counter).startsWith(string(R.string.start_date)));
		assertEquals("Cat", text(menu.getWindow().getDecorView(), R.id.text_nickname));
	}

	@Test
	public void leaderboardListsRowsWithPrizesAndMarksMe() throws Exception {
		InfinitGame.openContest("prize-game", 3, "Gold", "Silver");
		// Three new devices score 300, 200 and 100. The last device is the one still current, so
		// its row, index 2, is grey and the others are transparent.
		for (int score : new int[] { 300, 200, 100 }) {
			account("NC", null).gameId = "prize-game";
			AppState.instance.submitScore(score, null);
		}
		ListView list = open().findViewById(R.id.leaderboard_list);
		ListAdapter rows = list.getAdapter();
		assertEquals(3, rows.getCount());
		View first = rows.getView(0, null, list), mine = rows.getView(2, null, list);
		assertEquals("1", text(first, R.id.rank));
		assertEquals("300", text(first, R.id.subscription_value));
		assertEquals("Gold", text(first, R.id.prize_name));
		assertEquals(Color.TRANSPARENT, ((ColorDrawable) first.getBackground()).getColor());
		assertEquals(Color.GRAY, ((ColorDrawable) mine.getBackground()).getColor());

		// A game with no contest has no prize view in its rows. The only row belongs to this
		// device, so it is grey.
		AppState.subscriptionApi.gameId = "plain-game";
		AppState.instance.submitScore(50, null);
		list = open().findViewById(R.id.leaderboard_list);
		View only = list.getAdapter().getView(0, null, list);
		assertNull(only.findViewById(R.id.prize_name));
		assertEquals("50", text(only, R.id.subscription_value));
		assertEquals(Color.GRAY, ((ColorDrawable) only.getBackground()).getColor());

		// Landscape: the top three, then the player's own row when ranked lower.
		for (int score : new int[] { 90, 80, 70 }) {
			account("NC", null).gameId = "prize-game";
			AppState.instance.submitScore(score, null);
		}
		// This qualifier stays in force for the rest of this test.
		RuntimeEnvironment.setQualifiers("+land");
		list = open().findViewById(R.id.leaderboard_list);
		assertEquals(4, list.getAdapter().getCount());
		View sixth = list.getAdapter().getView(3, null, list);
		assertEquals("6", text(sixth, R.id.rank));
		assertEquals(Color.GRAY, ((ColorDrawable) sixth.getBackground()).getColor());
	}

	/** Login on a new device: the email is checked, then the known account is synced here. */
	@Test
	public void loginValidatesAndSyncs() throws Exception {
		// The known account is made on one device, then a new NC device logs in to it from the
		// menu.
		account("CNR", "known@example.com");
		account("NC", null);
		ViewMenu menu = open();
		menu.findViewById(R.id.login).performClick();
		Dialog login = dialog();
		EditText email = login.findViewById(R.id.edittext_email_register);
		login.findViewById(R.id.register_button_yes).performClick();
		// An empty field gives fill_information, and "known@example" gives wrong_email.
		assertEquals(string(R.string.fill_information), text(email.getRootView(), R.id.please_enter_email_addr));
		email.setText("known@example");
		login.findViewById(R.id.register_button_yes).performClick();
		assertEquals(string(R.string.wrong_email), text(email.getRootView(), R.id.please_enter_email_addr));
		int alarmsBefore = alarms();
		email.setText("known@example.com");
		login.findViewById(R.id.register_button_yes).performClick();
		assertTrue(menu.waitDialog.isShowing());
		// A valid email shows the wait dialog. The sync then finishes the menu, shows
		// want_register_hint, schedules one alarm and brings the status to CNR.
		until(menu::isFinishing);
		assertTrue(menu.isFinishing());
		assertEquals(string(R.string.want_register_hint), message(dialog()));
		assertEquals(alarmsBefore + 1, alarms());
		assertEquals("CNR", AppState.instance.getCustomerStatus());
	}

	@Test
	public void accountSubmitUploadsAndCompletes() throws Exception {
		account("CNR", "upload@example.com");
		ViewMenu menu = open();
		menu.findViewById(R.id.account_submit).performClick();
		// An empty form is refused with a toast before anything is sent.
		assertEquals(string(R.string.fill_information), ShadowToast.getTextOfLatestToast());
		((EditText) menu.findViewById(R.id.text_nickname)).setText("Dog");
		// A page the service does not have answers 404: the update failed.
		AppState.uploadPath = "/missing.php";
		menu.findViewById(R.id.account_submit).performClick();
		until(() -> !menu.submitting);
		// The path is restored before the assert, so a failure here does not leave later uploads
		// pointed at the missing page.
		AppState.uploadPath = SubscriptionApi.editCustomerPath;
		assertEquals(string(R.string.account_update_failed), ShadowToast.getTextOfLatestToast());
		menu.findViewById(R.id.account_submit).performClick();
		// The progress bar shows while the second, successful upload runs.
		assertEquals(View.VISIBLE, menu.progressBar.getVisibility());
		until(() -> !menu.submitting);
		assertEquals(string(R.string.account_update_successful), ShadowToast.getTextOfLatestToast());
		AppState.subscriptionApi.quietLogin(null, null);
		// After a fresh login the account is complete, with the new nickname and an avatar.
		assertEquals("C", AppState.instance.getCustomerStatus());
		assertEquals("Dog", AppState.subscriptionApi.displayName);
		assertNotNull(AppState.subscriptionApi.avatarImage);
	}

	/** A product button runs ProductManager with the market; its result comes back here. */
	@Test
	public void productPurchaseCancelledUnpaidBoughtWhenPaid() throws Exception {
		// The binder of an earlier test's market is gone: the app hears so, as on a device.
		new BillingService().onServiceDisconnected(null);
		new uk.co.pellatra.android.BillingService().onServiceDisconnected(null);
		Market market = new Market().bind();
		SubscriptionApi api = account("CNR", "buyer@example.com");
		String end = api.getSubscriptionEnd();
		ViewMenu menu = open();
		// The market has not been paid yet, so the first purchase comes back as canceled. The
		// second market request names the one-month product, which matches choice 2.
		assertEquals(string(R.string.product_2_canceled), buy(menu, market));
		assertEquals("infinitgame1month", market.requests.get(1).getString("ITEM_ID"));
		int alarmsBefore = alarms();
		// Once the market is paid, the next purchase succeeds. The menu finishes, one alarm is
		// added, the product choice is 2 and the end date moves later.
		market.pay("infinitgame1month");
		assertEquals(string(R.string.product_2_purchased), buy(menu, market));
		assertTrue(menu.isFinishing());
		assertEquals(alarmsBefore + 1, alarms());
		assertEquals(2, api.getProductChoice());
		assertTrue(api.getSubscriptionEnd().compareTo(end) > 0);
		// Both orders, the cancelled and the paid, are confirmed to the market.
		assertEquals(2, new HashSet<>(market.confirmed).size());
	}

	@Test
	public void productManagerWithoutMarketShowsItsDialogs() throws Exception {
		newDevice();
		new BillingService().onServiceDisconnected(null);
		// Binding the billing action fails, so ProductManager shows not-supported and then
		// cannot-connect, the last two dialogs shown.
		shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("com.android.vending.billing.MarketBillingService.BIND");
		Robolectric.buildActivity(ProductManager.class, new Intent().putExtra("product", 1)).setup();
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		assertEquals(string(R.string.infinitgame_billing_not_supported), message(shown.get(shown.size() - 2)));
		assertEquals(string(R.string.infinitgame_billing_cannot_connect), message(shown.get(shown.size() - 1)));
	}

	/**
	 * Clicks product 2, runs the ProductManager that the menu started for a result, and lets the
	 * market settle. It then passes the purchase's result code and intent back to the menu and
	 * tears the purchase activity down. It returns the latest toast.
	 */
	private static String buy(ViewMenu menu, Market market) throws Exception {
		menu.findViewById(R.id.subscription_product_choice2).performClick();
		ShadowActivity.IntentForResult started = shadowOf(menu).getNextStartedActivityForResult();
		ActivityController<ProductManager> controller = Robolectric.buildActivity(ProductManager.class, started.intent).setup();
		ProductManager purchase = controller.get();
		market.settle();
		assertTrue(purchase.isFinishing());
		shadowOf(menu).receiveResult(started.intent, shadowOf(purchase).getResultCode(), shadowOf(purchase).getResultIntent());
		controller.pause().stop().destroy();
		return ShadowToast.getTextOfLatestToast();
	}

	/** The avatar dialog's gallery and camera pictures come back rounded. */
	@Test
	public void avatarFromGalleryAndCameraIsRounded() throws Exception {
		account("C", "avatar@example.com");
		ViewMenu menu = open();
		// This URI is registered on the gallery's resolver below with a green PNG, so the picked
		// image can be read.
		Uri picture = Uri.parse("content://media/external/images/media/7");
		menu.avatarView.performClick();
		dialog().findViewById(R.id.btn_dialog_gallery).performClick();
		Activity gallery = Robolectric.buildActivity(GallleryImage.class, shadowOf(menu).getNextStartedActivity()).setup().get();
		shadowOf(gallery.getContentResolver()).registerInputStream(picture, new ByteArrayInputStream(png(Color.GREEN)));
		Intent pick = shadowOf(gallery).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		shadowOf(gallery).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picture));
		assertTrue(gallery.isFinishing());
		// The menu goes through pause and resume, as when returning from the picker activity,
		// before the avatar is checked.
		controller.pause().resume();
		assertRounded(Color.GREEN);

		menu.avatarView.performClick();
		dialog().findViewById(R.id.btn_dialog_camera).performClick();
		Activity camera = Robolectric.buildActivity(CameraImage.class, shadowOf(menu).getNextStartedActivity()).setup().get();
		Bitmap photo = Bitmap.createBitmap(50, 50, Bitmap.Config.ARGB_8888);
		photo.eraseColor(Color.RED);
		// The camera result carries a 50 × 50 red bitmap in the "data" extra.
		shadowOf(camera).receiveResult(shadowOf(camera).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().putExtra("data", photo));
		controller.pause().resume();
		assertRounded(Color.RED);
	}

	private static void assertRounded(int color) {
		Bitmap avatar = AppState.avatarBitmap;
		// A transparent corner with the colour kept at the centre shows that rounding cut the
		// corners.
		assertEquals(0, Color.alpha(avatar.getPixel(0, 0)));
		assertEquals(color, avatar.getPixel(avatar.getWidth() / 2, avatar.getHeight() / 2));
	}

	@Test
	public void swipeMovesBetweenPages() throws Exception {
		account("NC", null);
		WorkspaceAPI workspace = pages(open());
		// One page turn moves scrollX by the workspace width.
		int width = workspace.getWidth();
		swipe(workspace, 250, 50);
		assertEquals(width, workspace.getScrollX());
		// The third forward swipe leaves scrollX at 2 × width, where the pages end. The back swipe
		// returns to width. The 20 px drag from 200 to 180 is too short to turn a page.
		swipe(workspace, 250, 50);
		swipe(workspace, 250, 50);
		assertEquals(2 * width, workspace.getScrollX());
		swipe(workspace, 50, 250);
		assertEquals(width, workspace.getScrollX());
		swipe(workspace, 200, 180);
		assertEquals(width, workspace.getScrollX());
	}

	private static void swipe(View view, float fromX, float toX) {
		long now = SystemClock.uptimeMillis();
		// Each swipe is a DOWN, a MOVE and an UP at y 400, spaced 50 ms apart. Only the x of the
		// DOWN and of the other two events differs.
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, fromX, 400, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, toX, 400, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, toX, 400, 0));
	}
}
