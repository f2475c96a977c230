/*
 * Builds a swipeable screen of three or four pages inside a WorkspaceAPI container: launch,
 * subscription products, leaderboard and, for most statuses, account editing. Each page's widgets
 * are wired according to AppState.subscriptionApi.statusText. onCreate first fetches the
 * leaderboard JSON on the calling thread, because contestId picks the leaderboard layouts. It then
 * adds the pages one by one and looks up each page's widgets right after adding it, fills the
 * spinners, and finally calls setupButtons, which needs every widget field already assigned.
 * Product buttons start ProductManager with request code 17. onActivityResult records the chosen
 * product, schedules a repeating NotificationAlarm broadcast and rewires the buttons. Two
 * AsyncTasks handle registration and account upload, sharing the activity's email, submitting,
 * waitDialog and progressBar fields.
 */
package com.torvaren.API;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Most fields are widget handles assigned inside onCreate's page loop. Widgets on a page that is
 * not added stay null; the fourth page is left out for "NC" and "CE".
 */
public class ViewMenu extends Activity {

	//launching buttons
	private Button launchButton;
	private Button submitButton;
	private Button cancelButton;
	private Button closeButton;
	private Button backButton;
	private Button shareButton;
	private Button exitButton;
	private Button registerButton;
	private Button loginButton;
	//prizes buttons
	private Button prizeButton1;
	private Button prizeButton2;
	private Button prizeButton3;
	//Labels
	private TextView prizeLabel1;
	private TextView prizeLabel2;
	private TextView prizeLabel3;
	private TextView titleLabel;
	private TextView hintLabel;
	private TextView dateLabel;
	//Images
	private ImageView topBadge;
	private ImageView bottomBadge;
	private ImageView leftBadge;
	private ImageView rightBadge;
	private ImageView sideBadgeLeft;
	private ImageView sideBadgeRight;
	/**
	 * Package-private so onResume and UploadAccountTask can reach it; assigned only when the
	 * fourth page is built.
	 */
	ImageView avatarView;
	//containers
	ArrayList leaderboardEntries;
	private ArrayList pageViews;
	private ArrayList pendingFiles;
	/**
	 * Holds full URL strings; downloadImages names each cached file after the text that follows
	 * the last slash.
	 */
	private ArrayList imageUrls;
	/**
	 * Prize strings in the order of the response's "prizes" array; getView maps rank r to element
	 * r - 1, so rank 1 gets the first prize.
	 */
	ArrayList prizes;
	//Leaderboard
	private static String leaderboardUrl = "http://api.playhub.example/getLeaderboard.php?gameid=";
	/**
	 * Stays -1 when the response has no parseable "contestid"; -1 selects the layouts without a
	 * prize column, both for the page and for each row.
	 */
	int contestId = -1;
	ListView leaderboardList;
	//Manage view
	private View firstPage;
	private View secondPage;
	private View thirdPage;
	private View fourthPage;
	//View pager
	private WorkspaceAPI workspace;
	//dialogs
	Dialog mainDialog;
	/**
	 * Set by showWaitDialog before RegisterTask starts and dismissed in
	 * RegisterTask.onPostExecute.
	 */
	Dialog waitDialog;
	//account info editText
	EditText nicknameInput;
	EditText emailInput;
	//account info spinners
	Spinner ageSpinner;
	Spinner genderSpinner;
	/**
	 * Written by UploadAccountTask; email is also written by the register and login dialogs just
	 * before RegisterTask reads it.
	 */
	String nickname;
	String email;
	String age;
	String gender;
	//register variables
	boolean submitting = false;
	//for progressing 
	ProgressBar progressBar;
	private static int initialCount =1;
	private static final Object lock = new Object();

	/**
	 * Attaches listeners according to statusText: "C" and "CNR" get submit, "C" greys out owned
	 * products, "CNR" gets register, "NC" and "CE" grey out every product and get login. Share,
	 * exit and back finish the activity in every case. It runs at the end of onCreate and again
	 * after every purchase result, and each run replaces the listeners it sets.
	 */
	private void setupButtons() {
		// Captured so the anonymous listeners can reach the activity and pass it to the static
		// helpers.
		final ViewMenu activity = this;
		launchButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// Starts the splash activity of the package com.torvaren.View explicitly. If that
				// fails (for example, because it is not installed), the catch opens that package's
				// store page through a market URI instead. Both starts go through
				// AppState.subscriptionApi.activity rather than this activity.
				try {
				Intent launchIntent = new Intent(Intent.ACTION_MAIN);
				launchIntent.setComponent(new ComponentName("com.torvaren.View", "com.torvaren.View.SplashActivity"));
				AppState.subscriptionApi.activity.startActivity(launchIntent);
				}
				catch (Exception e) {
					Intent intent = new Intent();
					intent.setAction(android.content.Intent.ACTION_VIEW);
					intent.setData(Uri.parse("market://details?id=com.torvaren.View"));
					AppState.subscriptionApi.activity.startActivity(intent);
				}
			}
		});
		// These two statuses always get the fourth page, so submitButton and the account inputs
		// are assigned here.
		if (AppState.subscriptionApi.statusText.equals("C") || AppState.subscriptionApi.statusText.equals("CNR")) {
			submitButton.setOnClickListener (new OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					// Clicks are ignored while an upload runs. Both fields must be non-empty and
					// the e-mail must pass isValidEmail before the progress bar shows and the task
					// starts.
					if (!submitting){
						if (!nicknameInput.getText().toString().equals("") && !emailInput.getText().toString().equals("")) {
							if (!isValidEmail(activity, emailInput.getText().toString())) {
								Toast.makeText(activity, getResources().getString(R.string.wrong_email), Toast.LENGTH_SHORT).show();
							}
							else {
								submitting = true;
								progressBar.setVisibility(View.VISIBLE);
								// The argument is ignored; UploadAccountTask rereads every input
								// itself.
								new UploadAccountTask().execute("");
							}
						}
						else {
							Toast.makeText(activity, getResources().getString(R.string.fill_information), Toast.LENGTH_SHORT).show();
						}
					}
				}
			});
		}
		
		if (AppState.subscriptionApi.statusText.equals("C")) {
			// Each threshold greys out and unhooks one more button. For example, val 2 disables
			// buttons 1 and 2 and leaves 3 clickable, while val 0 leaves all three active.
			int val = AppState.subscriptionApi.getProductChoice();
			if (val > 0) {
				prizeButton1.setTextColor (getResources().getColor(R.color.disabled_text));
				prizeLabel1.setTextColor (getResources().getColor(R.color.disabled_text));
				prizeButton1.setOnClickListener (null);
			}
			if (val > 1) {
				prizeButton2.setTextColor (getResources().getColor(R.color.disabled_text));
				prizeLabel2.setTextColor (getResources().getColor(R.color.disabled_text));
				prizeButton2.setOnClickListener (null);
			}
			if (val > 2) {
				prizeButton3.setTextColor (getResources().getColor(R.color.disabled_text));
				prizeLabel3.setTextColor (getResources().getColor(R.color.disabled_text));
				prizeButton3.setOnClickListener (null);
			}
			
			// showDialog(0) reaches onCreateDialog case 0 on first use; the Activity reuses the
			// dialog it returned on later calls.
			avatarView.setOnClickListener (new OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					activity.showDialog (0);
				}
			});
			
			cancelButton.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					activity.finish();
				}
			});
			
			// Finishes only when all three saved login preferences are present; otherwise the
			// click only logs.
			closeButton.setOnClickListener (new OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					if (hasSavedLogin (activity)) {
						Log.d ("Check key chain", "value: " + hasSavedLogin (activity));
						activity.finish();
					}	
					else {
						Log.d ("Check key chain", "value: " + hasSavedLogin (activity));
					}
				}
			});
		}
		if (AppState.subscriptionApi.statusText.equals("CNR")) {
			cancelButton.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					activity.finish();
				}
			});
			registerButton.setOnClickListener (new OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					// statusText is read again at click time, so a status changed since wiring is
					// respected.
					if (AppState.subscriptionApi.statusText.equals("NC") || AppState.subscriptionApi.statusText.equals("CE") || AppState.subscriptionApi.statusText.equals("CNR")){
						//build dialog show requests for to input email address
						try {
							// A fresh dialog_register view is inflated on each click, so earlier
							// input or hint text does not carry over.
							LayoutInflater customDialogInflater = (LayoutInflater) activity.getSystemService(LAYOUT_INFLATER_SERVICE);
							final View dialogView = customDialogInflater.inflate(R.layout.dialog_register, null);

							Button yesButton = (Button)dialogView.findViewById(R.id.register_button_yes);
							yesButton.setOnClickListener (new Button.OnClickListener() {
								public void onClick (View v) {
									EditText emailAddress = (EditText)dialogView.findViewById(R.id.edittext_email_register);
									// The input starts as numeric raw input and switches to e-mail
									// text input only after a rejected entry.
									emailAddress.setRawInputType (InputType.TYPE_CLASS_NUMBER);
									TextView hint = (TextView)dialogView.findViewById(R.id.please_enter_email_addr);
									email = emailAddress.getText().toString().trim();
									// On a valid address, the wait dialog appears first so
									// RegisterTask can dismiss it later. Otherwise the dialog is
									// dismissed and shown again with the hint replaced by the
									// error text.
									if (!email.equals("") && isValidEmail (activity, email)) {
										showWaitDialog(activity);
										new RegisterTask().execute("");
										mainDialog.dismiss();
									}
									else {
										mainDialog.dismiss();
										hint.setText(getString(R.string.enter_valid_email));
										emailAddress.setInputType (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
										mainDialog.show();
									}
								}
							});

							Button noButton = (Button)dialogView.findViewById(R.id.register_button_no);
							noButton.setOnClickListener (new Button.OnClickListener() {
								public void onClick (View v) {
									mainDialog.dismiss();
								}
							});

							AlertDialog.Builder customDialog = new AlertDialog.Builder(activity);
							customDialog.setView(dialogView);

							// The yes/no listeners dismiss through this field, so they close this
							// dialog only while no other dialog has replaced it.
							mainDialog = customDialog.create();
							mainDialog.show();
						}catch (Throwable tr)
						{
							tr.printStackTrace();
						}
					}
					
				}
			});
		}
	
		// Without a subscription, every product button is greyed and unhooked, and login replaces
		// register.
		if (AppState.subscriptionApi.statusText.equals("NC") || AppState.subscriptionApi.statusText.equals("CE")) {
			prizeButton1.setTextColor (getResources().getColor(R.color.disabled_text));
			prizeLabel1.setTextColor (getResources().getColor(R.color.disabled_text));
			prizeButton1.setOnClickListener (null);
			prizeButton2.setTextColor (getResources().getColor(R.color.disabled_text));
			prizeLabel2.setTextColor (getResources().getColor(R.color.disabled_text));
			prizeButton2.setOnClickListener (null);
			prizeButton3.setTextColor (getResources().getColor(R.color.disabled_text));				
			prizeLabel3.setTextColor (getResources().getColor(R.color.disabled_text));
			prizeButton3.setOnClickListener (null);
			
			loginButton.setOnClickListener (new OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					if (AppState.subscriptionApi.statusText.equals("NC") || AppState.subscriptionApi.statusText.equals("CE") || AppState.subscriptionApi.statusText.equals("CNR")){
						//build dialog show requests for to input email address
						try {
							LayoutInflater customDialogInflater = (LayoutInflater) activity.getSystemService(LAYOUT_INFLATER_SERVICE);
							final View dialogView = customDialogInflater.inflate(R.layout.dialog_register, null);

							Button yesButton = (Button)dialogView.findViewById(R.id.register_button_yes);
							yesButton.setOnClickListener (new Button.OnClickListener() {
								public void onClick (View v) {
									EditText emailAddress = (EditText)dialogView.findViewById(R.id.edittext_email_register);
									emailAddress.setRawInputType (InputType.TYPE_CLASS_NUMBER);
									TextView hint = (TextView)dialogView.findViewById(R.id.please_enter_email_addr);
									email = emailAddress.getText().toString().trim();
									// Unlike the register flow, an empty entry and a malformed one
									// get different hint texts; both reshow the same dialog.
									if (email.equals("")) {
										mainDialog.dismiss();
										hint.setText(R.string.fill_information);
										emailAddress.setInputType (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
										mainDialog.show();
									}
									else if (isValidEmail (activity, email)){
											
										showWaitDialog(activity);
										new RegisterTask().execute("");
										mainDialog.dismiss();
									
									}
									else {
										mainDialog.dismiss();
										hint.setText(R.string.wrong_email);
										emailAddress.setInputType (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
										mainDialog.show();
									}
												
								}
							});

							Button noButton = (Button)dialogView.findViewById(R.id.register_button_no);
							noButton.setOnClickListener (new Button.OnClickListener() {
								public void onClick (View v) {
									mainDialog.dismiss();
								}
							});

							AlertDialog.Builder customDialog = new AlertDialog.Builder(activity);
							customDialog.setView(dialogView);

							mainDialog = customDialog.create();
							mainDialog.show();
						}catch (Throwable tr)
						{
							tr.printStackTrace();
						}
					}
					
				}
			});
		}
		// Share, exit and back all just close the activity.
		shareButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				activity.finish();
			}
		});
		exitButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				activity.finish();
				
			}
		});
		backButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				activity.finish();

			}
		});
	}

	/**
	 * Uses the application context, so the toast does not depend on this activity's window.
	 */
	private void showToast(String message) {
		Context context = getApplicationContext();
		int duration = Toast.LENGTH_LONG;

		Toast toast = Toast.makeText(context, message, duration);
		toast.show();
	}
	
	/**
	 * True only when "player_id", "email" and "nickname" in the default preferences are all
	 * non-empty; a missing key reads as "" and so counts as absent.
	 */
	private static boolean hasSavedLogin(ViewMenu activity) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences (activity);
		String playerId = settings.getString ("player_id", "");
		String emailAddress = settings.getString ("email", "");
		String nickname = settings.getString ("nickname", "");
		return !playerId.equals("") && !emailAddress.equals("") && !nickname.equals("");
	}


	private static boolean isValidEmail(ViewMenu activity, String email) {
		InputMethodManager imm = (InputMethodManager)activity. getSystemService(Context.INPUT_METHOD_SERVICE);
	    if (activity.getCurrentFocus() != null) {
	    	imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
	    }
		boolean contain = email.contains("@");
		   if (!contain) return false;
		   contain = !email.startsWith("@") && !email.endsWith("@") && !email.contains(" ");
		   if (!contain) return false;
		   String domain = email.substring(email.indexOf("@") + 1);
		   contain = domain.contains(".");
		   if (!contain) return false;
		   contain = !domain.startsWith(".") && !domain.endsWith(".");
		return contain;		
	}
	
	/**
	 * Runs the HTTP fetch on the calling thread. Each key is parsed in its own try, so a missing
	 * "contestid" or "prizes" still lets the rows load. Results are appended, so the lists must be
	 * fresh, as onCreate makes them.
	 */
	private void loadLeaderboard() {
		JSONObject json = JsonHttpClient
				.fetchJson(leaderboardUrl
						+ AppState.subscriptionApi.gameId);

		try {

			// The id arrives as a string; a non-numeric value leaves contestId at -1.
			contestId = Integer.parseInt(json.getString("contestid"));

			} catch (NumberFormatException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		try {
			JSONArray jArray = json.getJSONArray("prizes");
			for (int i = 0; i < jArray.length(); i++) {
				prizes.add(jArray.getString(i));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {

	        // Getting JSON Array
	        JSONArray jArray = json.getJSONArray("leaderboard");

	        for(int i = 0; i < jArray.length(); i++){
	                JSONObject entry = jArray.getJSONObject(i);
	                leaderboardEntries.add (entry);

	        }
		} catch (JSONException e) {
			e.printStackTrace();

		}
	}

	
	
	/**
	 * Static helper that stores the dialog in activity.waitDialog, where
	 * RegisterTask.onPostExecute expects to find it.
	 */
	private static void showWaitDialog (ViewMenu activity){
		LayoutInflater customDialogInflater = (LayoutInflater) activity.getSystemService(LAYOUT_INFLATER_SERVICE);
		final View dialogView = customDialogInflater.inflate(R.layout.dialog_wait, null);
			
		AlertDialog.Builder customDialog =  new AlertDialog.Builder(activity);
	
		customDialog.setView(dialogView);
		activity.waitDialog = customDialog.create();
		activity.waitDialog.show();
	}
	/**
	 * For each URL, a missing cache file is streamed from the network in 1024-byte chunks;
	 * existing files are skipped. A failure on one file is logged and the loop goes on. An
	 * exception outside the inner try ends the whole loop.
	 */
	private void downloadImages() {
		try {
			String filename = "";
			for(int iIndex = 0; iIndex < imageUrls.size(); iIndex++)
			{
				String fullpath = (String)imageUrls.get(iIndex);
				// A URL ending in "/img/a.png" gives the file name "a.png", so two URLs with the
				// same last segment share one file.
				filename = fullpath.substring(fullpath.lastIndexOf("/") + 1, fullpath.length());
			    File file = new File("/sdcard/PlayHub/API/", filename);
			    if(!file.exists()) 
			    {
		        HttpGet httpRequest = new HttpGet(fullpath);    
			      
		        DefaultHttpClient httpclient = new DefaultHttpClient();
					    
		        try
		        {
	          	InputStream inputstream = httpclient.execute(httpRequest).getEntity().getContent();
		        FileOutputStream outputStream = new FileOutputStream(file);
		        int readBytes = 0;
		        byte[] buffer = new byte[1024];
		        while ((readBytes = inputstream.read(buffer)) != -1) {
		        outputStream.write(buffer, 0, readBytes);
		        }
		        }catch (Exception e) {
		 	      Log.e("Loi",e.getMessage());
		        }
		      }
			Log.i("File Name ", iIndex+" ----: " + filename); 
		}
		} catch (Exception e) {
		  Log.e("Error Load Image", e.toString());
		}
	}
	


	
	/**
	 * Handles the return from ProductManager. A request code other than 17, or a result code other
	 * than -1 (Activity.RESULT_OK), only shows a toast; the "inapp" bundle is read anyway. res
	 * names the product from 1 to 3. result 0 takes the purchase path, 1 the cancel path and any
	 * other value the failure toast.
	 */
	@Override
	protected void onActivityResult(int requestCode, int responseCode, Intent intentData) {
		Log.e("Log_Tag", "id="+requestCode+"  rc="+responseCode+ " retour=" +intentData);  
		
		if (requestCode != 17)
			showToast("Not good ID ");
		  
		if (responseCode != -1)
		    showToast( "Error");
		 
		int res = intentData.getBundleExtra("inapp").getInt("res");
		int result=intentData.getBundleExtra("inapp").getInt("result");
		Log.e("Log_Tag", "id="+requestCode+"  res="+res+" result="+result);
		if (result == 0) {
			
			// The first alarm fires after one week, month or year, depending on the product, then
			// repeats daily. For example, buying product 2 now first fires a month from now.
			// Request code 777 with FLAG_CANCEL_CURRENT cancels any earlier pending intent with
			// that code, including the one RegisterTask schedules.
			Calendar updateTime = Calendar.getInstance();
			long currentTime = System.currentTimeMillis();
			updateTime.setTimeInMillis(currentTime);
			Intent sIntent = new Intent (getApplicationContext(), NotificationAlarm.class);
			PendingIntent seconeIntent = PendingIntent.getBroadcast(getApplicationContext(), 777
                    , sIntent, PendingIntent.FLAG_CANCEL_CURRENT);
			AlarmManager am = (AlarmManager) getSystemService(Activity.ALARM_SERVICE);
			switch (res)
			{
				case 1:
					showToast(getString(R.string.product_1_purchased));
					AppState.subscriptionApi.setProductChoice (1);
					AppState.subscriptionApi.sendReceipt();
					updateTime.add(Calendar.WEEK_OF_MONTH, 1);
					am.setRepeating(AlarmManager.RTC_WAKEUP, updateTime.getTimeInMillis(), AlarmManager.INTERVAL_DAY, seconeIntent);
					break;
				case 2:
					showToast(getString(R.string.product_2_purchased));
					AppState.subscriptionApi.setProductChoice (2);
					AppState.subscriptionApi.sendReceipt();
					updateTime.add(Calendar.MONTH, 1);
					am.setRepeating(AlarmManager.RTC_WAKEUP, updateTime.getTimeInMillis(), AlarmManager.INTERVAL_DAY, seconeIntent);
					break;
				case 3:
					showToast(getString(R.string.product_3_purchased));
					AppState.subscriptionApi.setProductChoice (3);
					AppState.subscriptionApi.sendReceipt();
					updateTime.add(Calendar.YEAR, 1);
					am.setRepeating(AlarmManager.RTC_WAKEUP, updateTime.getTimeInMillis(), AlarmManager.INTERVAL_DAY, seconeIntent);
					break;
			}
			
			// A failed quiet login is only logged, and the activity still finishes.
			try {
				AppState.subscriptionApi.quietLogin(null, null);
			} catch (Throwable e) {
				e.printStackTrace();
			}
			finish();
		}
		else if (result == 1){
		
			switch(res){
				case 1: 
					showToast(getString(R.string.product_1_canceled));
					break;
				case 2:
					showToast(getString(R.string.product_2_canceled));
					break;
				case 3:
					showToast(getString(R.string.product_3_canceled));
					break;				
			}
		}
		else {
			showToast (getString(R.string.transaction_failed));
		}
		
		// Runs after every result, so the product buttons reflect the newly stored product choice.
		setupButtons();
		
	}
	/** Called when the activity is first created. */

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Order matters here. AppState must exist before any subscriptionApi read. The lists must
		// exist before loadLeaderboard fills them, and contestId must be known before the
		// leaderboard layout is chosen. All widgets must be found before setupButtons runs.
		super.onCreate(savedInstanceState);
		// Opened on its own (the subscription-end notification, the start command): log in first.
		if (AppState.instance == null) new AppState(this);

		// The container gets a layout pass with fixed bounds before it becomes the content view.
		workspace = new WorkspaceAPI(this, null);
		workspace.onLayout(true, 50, 50, 50, 50);
		
		this.setContentView(workspace);
		
		// All four variables hold the activity's one inflater; they only name which page each
		// inflates.
		LayoutInflater launchInflater = getLayoutInflater();
		LayoutInflater subscriptionInflater = getLayoutInflater();
		LayoutInflater leaderboardInflater = getLayoutInflater();
		LayoutInflater accountInflater = getLayoutInflater();
		
		File tempDir = new File("/sdcard/PlayHub/API/");
		if (!tempDir.exists()){
			tempDir.mkdir();
		}
		pageViews = new ArrayList();

		imageUrls = new ArrayList();
		pendingFiles = new ArrayList();
		leaderboardEntries = new ArrayList();
		prizes = new ArrayList();
		loadLeaderboard();
		firstPage = launchInflater.inflate(R.layout.launch_iteratormenu, null);
		secondPage = subscriptionInflater.inflate(R.layout.subscription_shared, null);
		// With no contest id, the page without the prize column is used, matching the row layout
		// getView picks.
		if (contestId == -1) {
			thirdPage = leaderboardInflater.inflate(R.layout.leaderboard_without_prize, null);
		}
		else {
			thirdPage = leaderboardInflater.inflate(R.layout.leaderboard, null);
		}
		fourthPage = accountInflater.inflate(R.layout.account_option, null);

		// "NC" and "CE" get three pages and every other status gets four, so the account widgets
		// stay null for those two statuses.
		if (AppState.subscriptionApi.statusText.equals("NC") || AppState.subscriptionApi.statusText.equals("CE")){
			pageViews.add(firstPage);
			pageViews.add(secondPage);
			pageViews.add(thirdPage);
		}
		else {
		pageViews.add(firstPage);
		pageViews.add(secondPage);
		pageViews.add(thirdPage);
		pageViews.add(fourthPage);
		}		
		downloadImages();
		// Each page is added before its widgets are looked up, because findViewById searches only
		// views already in the content. The index picks which widgets to read.
		for (int i = 0; i < pageViews.size(); i++){
			workspace.addView ((View) pageViews.get(i));
			if (i == 0){
				launchButton = (Button)findViewById(R.id.launch);
				exitButton = (Button)findViewById (R.id.page1_cancel);
				leftBadge = (ImageView)findViewById (R.id.account_not_register_badge_top);
				rightBadge = (ImageView)findViewById (R.id.account_not_register_badge_top_right);
				
				// Page 0 shows the left badge for "CNR" and the right badge for "CE" and "NC";
				// other statuses keep the layout defaults.
				if (AppState.subscriptionApi.statusText.endsWith("CNR")) {
					rightBadge.setVisibility(View.GONE);
					leftBadge.setVisibility(View.VISIBLE);
				}
				else if (AppState.subscriptionApi.statusText.equals("CE") || AppState.subscriptionApi.statusText.equals("NC")) {
					leftBadge.setVisibility(View.GONE);
					rightBadge.setVisibility(View.VISIBLE);
				}
			}
			if (i == 1) {
				topBadge = (ImageView)findViewById (R.id.top_badge);
				bottomBadge = (ImageView)findViewById (R.id.bottom_badge);
				closeButton = (Button)findViewById(R.id.account_close);
				registerButton = (Button) findViewById (R.id.register);
				loginButton = (Button) findViewById (R.id.login);
				shareButton = (Button)findViewById (R.id.share);
				// Page 1 hides close for both unsubscribed cases. "CNR" also hides register and
				// the bottom badge, while "CE" and "NC" show login and the bottom badge.
				if (AppState.subscriptionApi.statusText.equals("CNR")) {
					closeButton.setVisibility(View.GONE);
					registerButton.setVisibility(View.GONE);
					bottomBadge.setVisibility(View.GONE);
					topBadge.setVisibility(View.VISIBLE);
				}
				else if (AppState.subscriptionApi.statusText.equals("CE") || AppState.subscriptionApi.statusText.equals("NC")) {
					closeButton.setVisibility(View.GONE);
					loginButton.setVisibility(View.VISIBLE);
					topBadge.setVisibility(View.GONE);
					bottomBadge.setVisibility(View.VISIBLE);
				}
				prizeButton1=(Button)findViewById(R.id.subscription_product_choice1);
				prizeButton2 = (Button)findViewById(R.id.subscription_product_choice2);
				prizeButton3=(Button)findViewById(R.id.subscription_product_choice3);
				prizeLabel1 = (TextView)findViewById (R.id.price_one);
				prizeLabel2 = (TextView)findViewById (R.id.price_two);
				prizeLabel3 = (TextView)findViewById (R.id.price_three);
				
				// Each product button passes its number (1 to 3) as the "product" extra and uses
				// request code 17, which onActivityResult checks; setupButtons may later unhook
				// these listeners.
				prizeButton1.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View arg0) {
						Context context = getApplicationContext();

						Intent nIntent = new Intent(context, ProductManager.class);
						Bundle extra = new Bundle();
						extra.putInt("product", 1);
						nIntent.putExtras(extra);
						
						startActivityForResult(nIntent,17);
					}
					
				});
				prizeButton2.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View arg0) {
						Context context = getApplicationContext();

						Intent nIntent = new Intent(context, ProductManager.class);
						Bundle extra = new Bundle();
						extra.putInt("product", 2);
						nIntent.putExtras(extra);
						startActivityForResult(nIntent,17);
					}
					
				});
				prizeButton3.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View arg0) {
						Context context = getApplicationContext();

						Intent nIntent = new Intent(context, ProductManager.class);
						Bundle extra = new Bundle();
						extra.putInt("product", 3);
						nIntent.putExtras(extra);
						startActivityForResult(nIntent,17);
					}
					
				});
			}
			// The adapter reads leaderboardEntries when the list draws, so loadLeaderboard must
			// already have run, as it has by this point.
			if (i == 2){
				leaderboardList = (ListView)findViewById (R.id.leaderboard_list);
				leaderboardList.setBackgroundColor(Color.TRANSPARENT);
				leaderboardList.setAdapter(new LeaderboardAdapter(this));
				backButton = (Button)findViewById (R.id.back);
				sideBadgeLeft = (ImageView)findViewById (R.id.account_not_register_not_play_badge);
				sideBadgeRight = (ImageView)findViewById (R.id.insufficient_header);
				titleLabel = (TextView)findViewById (R.id.title_name);
				titleLabel.setText(AppState.subscriptionApi.caption);
				if (AppState.subscriptionApi.statusText.equals("CNR")) {
					sideBadgeRight.setVisibility(View.GONE);
					sideBadgeLeft.setVisibility(View.VISIBLE);
				}
				else if (AppState.subscriptionApi.statusText.equals("CE") || AppState.subscriptionApi.statusText.equals("NC")) {
					sideBadgeLeft.setVisibility(View.GONE);
					sideBadgeRight.setVisibility(View.VISIBLE);
				}
			}
			
			if (i == 3) {
				try {
					avatarView = (ImageView)findViewById (R.id.avatar);
					// A non-empty avatarUrl means subscriptionApi.avatarImage is used; otherwise
					// the bundled default image is set.
					if (!AppState.subscriptionApi.avatarUrl.equals("")){
						avatarView.setBackgroundDrawable(AppState.subscriptionApi.avatarImage);						
					}
					else {
						avatarView.setBackgroundResource(R.drawable.default_avartar);
					}
					progressBar = (ProgressBar)findViewById (R.id.progress_bar_account);
					nicknameInput = (EditText)findViewById (R.id.text_nickname);
					nicknameInput.setText(AppState.subscriptionApi.displayName);
					emailInput =  (EditText)findViewById (R.id.text_email);
					emailInput.setText(AppState.subscriptionApi.emailAddress);
					ageSpinner = (Spinner)findViewById (R.id.age_spinner);
					genderSpinner = (Spinner)findViewById (R.id.gender_spinner);
					submitButton = (Button)findViewById (R.id.account_submit);
					cancelButton = (Button)findViewById(R.id.cancel);
					hintLabel =  (TextView)findViewById (R.id.hint);
					dateLabel = (TextView)findViewById(R.id.day_counter);
					if (AppState.subscriptionApi.statusText.equals("CNR")) {
						hintLabel.setText(R.string.please_complete);
						dateLabel.setText(R.string.required);
					}
					else if (AppState.subscriptionApi.statusText.equals("CE") || AppState.subscriptionApi.statusText.equals("NC")) {
						submitButton.setVisibility(View.GONE);
						dateLabel.setVisibility(View.GONE);
					}

					else if (AppState.subscriptionApi.statusText.equals("C")) {
						hintLabel.setText (R.string.recurring_account_hint);
						SimpleDateFormat format = new SimpleDateFormat ("yyyy-MM-dd HH:mm:ss");
						Log.e ("log_tag", format.toLocalizedPattern());
						SimpleDateFormat local = new SimpleDateFormat (new SimpleDateFormat().toLocalizedPattern());
						Log.e ("log_tag", local.toPattern());
						String end = local.format (format.parse (AppState.subscriptionApi.getSubscriptionEnd()));
						String start = local.format (format.parse (AppState.subscriptionApi.getSubscriptionStart()));
						dateLabel.setText (getString(R.string.start_date) + " " + start + "   " + getString(R.string.end_date) + " " + end);
					}
				}catch (ParseException e) {
					
				}
			}
		}
		// Age items are "\t1" to "\t100". The stored age selects index age - 1, so "25" selects
		// "\t25", and an empty age is first stored as "1".
		if (AppState.subscriptionApi.statusText.equals("C") || AppState.subscriptionApi.statusText.equals("CNR")) {
			final String[] items = new String[100];
			for (int i = 0; i < 100; i++)
			{
				items[i] = "\t"+Integer.toString(i+1);
			}
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, items);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			ageSpinner.setAdapter (adapter);
			if (AppState.subscriptionApi.userAge.equals(""))
				AppState.subscriptionApi.userAge = "1";
			ageSpinner.setSelection (Integer.valueOf (AppState.subscriptionApi.userAge)-1);
			final String[] items2 = new String[2];
			Log.e ("tag", "gender : " + AppState.subscriptionApi.userGender);
			// The stored gender is always listed first so the default selection at index 0 shows
			// it: "Female" puts female first, and any other value puts male first.
			if (AppState.subscriptionApi.userGender.equals("Female")) {
				items2[0] = "  " + this.getResources().getString(R.string.female);
				items2[1] = "  " + this.getResources().getString(R.string.male);
			}
			else {
				items2[0] = "  " + this.getResources().getString(R.string.male);
				items2[1] = "  " + this.getResources().getString(R.string.female);
			}
			ArrayAdapter<String> adapter2 = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, items2);
			adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			genderSpinner.setAdapter (adapter2);
		}
		setupButtons();
		// Keeps the keyboard closed on entry, even though the account page contains text fields.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN); 
	}
	/**
	 * Draws rows from the enclosing activity's leaderboardEntries, prizes and contestId, which the
	 * constructor captures through ViewMenu.this.
	 */
	public final class LeaderboardAdapter extends BaseAdapter {
		
		private Context context;
		private ViewMenu activity;
		public LeaderboardAdapter(Context context)
		{
			activity = ViewMenu.this;
			this.context = context;
		}
		
		/**
		 * Portrait shows every row. Landscape shows at most the top three plus the player's own
		 * row.
		 */
		@Override
		public int getCount() {
			//leaderboard list for landscape mode
			if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {	
				int user_result = 0;
				int check_me = 0;
				// When the player's row (where "me" is 1) sits past index 3, it is copied into
				// index 3 so the fourth visible row is theirs. For example, with 10 rows and the
				// player at index 6, user_result is 7, row 6 replaces row 3, and the count is 4. A
				// row without "me" stops the scan.
				for(int i = 0; i < activity.leaderboardEntries.size(); i ++)
				{
					try {
						if(((JSONObject) activity.leaderboardEntries.get(i)).getInt("me") == 1) {
							user_result = i+1;
							if (i>3) {
								activity.leaderboardEntries.set (3, activity.leaderboardEntries.get(i));								
							}
							check_me = 1;
						}
					} catch (JSONException e1) {
						e1.printStackTrace();
						break;
					}
				}

				// Three or fewer rows are shown in full; otherwise the fourth row appears only
				// when the player ranks below third.
				if (activity.leaderboardEntries.size() <= 3)
					return activity.leaderboardEntries.size();
				else {
					if (check_me == 1 && user_result > 3)
						return 4;
					else
						return 3;
				}
				
			}
			else 
			//leaderboard list for portrait mode
				return activity.leaderboardEntries.size();
		}

		/**
		 * Returns the position rather than the row; callers needing the data read
		 * leaderboardEntries directly.
		 */
		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * The row layout is chosen by contestId when a view is first created; reused views already
		 * have the matching layout, since contestId is fixed after onCreate.
		 */
		@Override
		public View getView(int position, View reuseView, ViewGroup arg2) {
			if (reuseView == null) {
				LayoutInflater customLeaderBoard = activity.getLayoutInflater();
				if (activity.contestId != -1) {
					reuseView = customLeaderBoard.inflate(R.layout.leaderboard_list, null);
				}
				else {
					reuseView = customLeaderBoard.inflate(R.layout.leaderboard_list2, null);

				}
			}

			TextView rankText =(TextView)reuseView.findViewById(R.id.rank);
			TextView nicknameText = (TextView)reuseView.findViewById(R.id.player_name);
			TextView scoreText = (TextView)reuseView.findViewById(R.id.subscription_value);
			TextView prizeText = null;
			if (activity.contestId != -1) {
				prizeText = (TextView)reuseView.findViewById(R.id.prize_name);
			}
			try {
				// Rows lacking "rank" or "me" throw into the catch below and are returned as they
				// are.
				int rank = ((JSONObject) activity.leaderboardEntries.get(position)).getInt("rank");
				int me = ((JSONObject) activity.leaderboardEntries.get(position)).getInt("me");
				//In landscape mode only the top 3 and the player's own row are filled
				if ((this.context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE && rank <= 3) 
							|| (this.context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE &&me == 1)
							|| this.context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {

				
					String score = ((JSONObject) activity.leaderboardEntries.get(position)).getString("score");
					String nickname = "";
					if(activity.contestId != -1) {
						nickname = ((JSONObject) activity.leaderboardEntries.get(position)).getString("nickname");
						
					}
					else {
						nickname = ((JSONObject) activity.leaderboardEntries.get(position)).getString("nickname");
					}
					rankText.setText(Integer.toString(rank));
					nicknameText.setText(nickname);
					scoreText.setText(score);
					// The background is set on both branches because recycled views may carry the
					// grey from the player's row.
					if(me == 1) {
						reuseView.setBackgroundColor(Color.GRAY);
						
					}
					else {
						reuseView.setBackgroundColor(Color.TRANSPARENT);
					}
					// The prize of the row's rank (the player's own row may stand lower); ranks past the prizes have none.
					if (activity.contestId != -1) {
						prizeText.setText(rank <= activity.prizes.size() ? (String)activity.prizes.get (rank - 1) : "");
					}
				}
			} 
			catch (JSONException e1) {
				e1.printStackTrace();
			} 
			catch (Exception e)
			{
				e.printStackTrace();
			}
			return reuseView;
		}		
	}	
/**
 * Only id 0 is built: an avatar chooser whose gallery and camera buttons start GallleryImage or
 * CameraImage and then close the dialog. Any other id stores and returns null. The dialog is
 * assigned to mainDialog so its buttons can dismiss it.
 */
@Override
protected Dialog onCreateDialog(int id) {
		switch (id) {
		case 0: {
			LayoutInflater customDialogInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
			final View dialogView = customDialogInflater.inflate(R.layout.dialog_avatar, null);

			Button cancelButton = (Button)dialogView.findViewById(R.id.btn_dialog_cancel);
			cancelButton.setOnClickListener (new Button.OnClickListener() {
				public void onClick (View v) {
					mainDialog.dismiss();
				}
			});

			Button galleryButton = (Button)dialogView.findViewById(R.id.btn_dialog_gallery);
			galleryButton.setOnClickListener (new Button.OnClickListener() {
				public void onClick (View v) {
					Intent galleryIntent = new Intent();
					galleryIntent.setClass(ViewMenu.this, GallleryImage.class);
					startActivity(galleryIntent);
					mainDialog.dismiss();
				}
			});

			Button cameraButton = (Button)dialogView.findViewById(R.id.btn_dialog_camera);
			cameraButton.setOnClickListener (new Button.OnClickListener() {
				public void onClick (View v) {
					Intent cameraIntent = new Intent();
					cameraIntent.setClass(ViewMenu.this, CameraImage.class);
					startActivity(cameraIntent);
					mainDialog.dismiss();
				}
			});

			AlertDialog.Builder customDialog =  new AlertDialog.Builder(this);
			customDialog.setView(dialogView);
			mainDialog = customDialog.create();

			break;
		}
		default:
			mainDialog = null;
			break;

		}
		return mainDialog;
	}
	/**
	 * Refreshes the avatar when returning from the picker activities, using bitmaps left in
	 * AppState.
	 */
	@Override
	protected void onResume()
	{
	    super.onResume();
	    // An avatar already processed earlier is shown at 55 by 55 pixels.
	    if (AppState.avatarBitmap != null)
	    {
	    	ViewGroup.LayoutParams params;
			BitmapDrawable picDraw = new BitmapDrawable (AppState.avatarBitmap);
			avatarView.setBackgroundDrawable(picDraw);
			params = avatarView.getLayoutParams();
			params.height = 55;
			params.width = 55;			
			avatarView.setLayoutParams(params);
	    }
	    // A new pending image is given rounded corners, shown at 80 by 80 pixels, and saved as
	    // AppState.avatarBitmap, so later resumes take the first branch.
	    if (AppState.pendingAvatar != null) {
	    	ViewGroup.LayoutParams params;
	    	Bitmap imageBitmap = AppState.pendingAvatar; 
	    	Bitmap output = Bitmap.createBitmap(imageBitmap.getWidth(),
	                                imageBitmap.getHeight(), Bitmap.Config.ARGB_8888);
	        Canvas canvas = new Canvas(output);

	        final int color = 0xff424242;
	        final Paint paint = new Paint();
	        final Rect rect = new Rect(0, 0, imageBitmap.getWidth(), imageBitmap.getHeight());
	        final RectF rectF = new RectF(rect);
	        final float roundPx = 15;


	        paint.setAntiAlias(true);
	        canvas.drawARGB(0, 0, 0, 0);
	        paint.setColor(color);

	        // An opaque rounded rectangle with radius 15 covers the whole bitmap; for example, a
	        // 100 by 100 image keeps everything except its four corner arcs.
	        canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

	        // SRC_IN keeps the source image only where the rectangle was drawn, so the corners end
	        // up transparent.
	        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
	        canvas.drawBitmap(imageBitmap, rect, rect, paint);
			BitmapDrawable picDraw2 = new BitmapDrawable (output);
			avatarView.setBackgroundDrawable(picDraw2);
			params = avatarView.getLayoutParams();
			params.height = 80;
			params.width = 80;			
			avatarView.setLayoutParams(params);
	    	AppState.avatarBitmap = output;
	    }
	}

	/**
	 * Syncs the newly entered e-mail in the background. Afterwards it schedules the daily alarm,
	 * finishes the activity and shows a result message. showWaitDialog must have run first so
	 * waitDialog is set.
	 */
	final class RegisterTask extends AsyncTask
	{
		private ViewMenu activity;
		
		RegisterTask() {
			activity = ViewMenu.this;
		}
		/**
		 * The steps run in a fixed order. The first Throwable stops the sequence and its text is
		 * returned, so null means every step succeeded.
		 */
		private String syncData() {
			try {
				AppState.subscriptionApi.changeEmail(activity.email);
				AppState.subscriptionApi.checkSubscriptionStatus();
				AppState.subscriptionApi.checkUserStatus();
				AppState.subscriptionApi.runBuyProcess();
			} catch (Throwable e) {
				e.printStackTrace();	
				return e.toString();
			}
			return null;
		}
		@Override
		protected Object doInBackground(Object... arg0) {
			return syncData();
		}

		@Override
		protected void onPostExecute(Object result)
		{
				// Dismissing first and finishing later means the wait dialog never outlives the
				// activity.
				activity.waitDialog.dismiss();
				Calendar updateTime = Calendar.getInstance();
				long currentTime = System.currentTimeMillis();
				updateTime.setTimeInMillis(currentTime);
				// Adding 1 to DAY_OF_WEEK moves the time one day ahead, so the first alarm fires
				// tomorrow at this time and then daily.
				updateTime.add(Calendar.DAY_OF_WEEK, 1);
				Intent intent = new Intent (activity.getApplicationContext(), NotificationAlarm.class);
				PendingIntent pIntent = PendingIntent.getBroadcast(activity.getApplicationContext(), 777
	                    , intent, PendingIntent.FLAG_CANCEL_CURRENT);
				AlarmManager am = (AlarmManager) activity.getSystemService(Activity.ALARM_SERVICE);
				// Shares request code 777 with onActivityResult, so this schedule cancels and
				// replaces any earlier one.
				am.setRepeating(AlarmManager.RTC_WAKEUP, updateTime.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pIntent);
				activity.finish();
				// The message is read through subscriptionApi's activity, because this one has
				// just been finished.
				AppState.subscriptionApi.showMessage(AppState.subscriptionApi.activity.getString(result == null ? R.string.want_register_hint : R.string.sync_failed));
		}

		@Override
		protected void onPreExecute()
		{
		}

		@Override
		protected void onProgressUpdate(Object[] values)
		{
		}
	}
	/**
	 * Uploads the account page's inputs and avatar. doInBackground returns the e-mail on success
	 * and null otherwise. onPostExecute reports the outcome and re-enables submit.
	 */
	final class UploadAccountTask extends AsyncTask
	{
		private ViewMenu activity;
		
		UploadAccountTask() {
			activity = ViewMenu.this;
		}
		/**
		 * Captures the avatar view's drawing cache as a full-quality PNG, stores the inputs into
		 * subscriptionApi, and validates them. It then posts a URL-encoded form to
		 * SubscriptionApi.baseUrl + AppState.uploadPath. Only a status of 200 leads to
		 * changeDevice and a non-null return.
		 */
		private String uploadAccount() {
				activity.avatarView.buildDrawingCache();
				Bitmap bmp = activity.avatarView.getDrawingCache();
				ByteArrayOutputStream stream = new ByteArrayOutputStream();
				bmp.compress(Bitmap.CompressFormat.PNG, 100, stream);
				byte[]byte_arr = stream.toByteArray();
				// The subscriptionApi fields are overwritten before validation and whether or not
				// the upload succeeds.
				nickname = nicknameInput.getText().toString().trim();
				AppState.subscriptionApi.displayName = nickname;
				email = emailInput.getText().toString().trim();
				AppState.subscriptionApi.emailAddress = email;
				// Trimming removes the tab and spaces added to the spinner items in onCreate, so
				// "\t25" is sent as "25".
				age = ageSpinner.getSelectedItem().toString().trim();
				AppState.subscriptionApi.userAge = age;
				gender = genderSpinner.getSelectedItem().toString().trim();
				AppState.subscriptionApi.userGender = gender;
				Log.e ("tag", "gender : " + AppState.subscriptionApi.userGender);
				if (!nickname.equals("") && !email.equals("")) {
					if (!isValidEmail(activity, email)) {
						Toast.makeText(activity, activity.getResources().getString(R.string.wrong_email), Toast.LENGTH_SHORT).show();
					}
					else {
						// The PNG bytes are turned into text by ImageEncoder.encode so they can
						// travel as the "img" form field.
						String img=ImageEncoder.encode(byte_arr);
						String url=SubscriptionApi.baseUrl+AppState.uploadPath;
						HttpPost httppost = new HttpPost(url);
						List <NameValuePair>RequestParams = new ArrayList<NameValuePair>();
						RequestParams.add(new BasicNameValuePair("email", email));
						RequestParams.add(new BasicNameValuePair("age", age));
						RequestParams.add(new BasicNameValuePair("gender",gender));
						RequestParams.add(new BasicNameValuePair("nickname",nickname));
						RequestParams.add(new BasicNameValuePair("img",img));			
						
						UrlEncodedFormEntity entity;
						try {
							entity = new UrlEncodedFormEntity(RequestParams);
							httppost.setEntity(entity);
							HttpResponse response = null;
							response=SubscriptionApi.httpClient.execute(httppost);
							// Frees the client's one connection for changeDevice (httpclient 4.5 refuses a second).
							response.getEntity().consumeContent();
							if(	response.getStatusLine().getStatusCode()==200) {
								AppState.subscriptionApi.changeDevice (email);
								return email;
							}
						} 
						catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						} 
						catch (ClientProtocolException e) {
							e.printStackTrace();
						} 
						catch (IOException e) {				
							e.printStackTrace();
						}
					}
				}
				else Toast.makeText(activity, activity.getResources().getString(R.string.fill_information), Toast.LENGTH_SHORT).show();
			
			// Reached on validation failure, a non-200 status or any caught I/O error, all of
			// which count as failure in onPostExecute.
			return null;
		}
		@Override
		protected Object doInBackground(Object... arg0) {
			return uploadAccount();
		}

		/**
		 * When the network is up, the current avatar background is kept as
		 * subscriptionApi.avatarImage and a success or failure toast follows the result. When it
		 * is down, a non-cancelable dialog with a close button is shown instead.
		 */
		@Override
		protected void onPostExecute(Object result)
		{	
			if(NetworkUtils.isOnline (activity)) {
				AppState.subscriptionApi.avatarImage = activity.avatarView.getBackground();
				Toast.makeText(activity, getResources().getString(result != null ? R.string.account_update_successful : R.string.account_update_failed), Toast.LENGTH_SHORT).show();
			}
			else {
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				builder.setTitle("PLAYHUB");
				builder.setMessage(activity.getString(R.string.network_not_avaliable))
				.setCancelable(false)
				.setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
				AlertDialog alert = builder.create();
				alert.show();	
			}
			// Runs on both branches so the progress bar hides and the submit button works again.
			activity.progressBar.setVisibility(View.GONE);
			activity.submitting = false;
		}

		@Override
		protected void onPreExecute()
		{
			
		}

		@Override
		protected void onProgressUpdate(Object[] values)
		{
		}
	}
}
