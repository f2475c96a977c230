/*
 * Fetches a list of offers as JSON from a remote server and shows them as a scrolling list with a
 * Skip button beneath. onCreate reads the row count and api key from the intent extras, checks the
 * active network, and starts OffersLoadTask. That task shows a progress dialog, looks up the
 * public ip and downloads the offers into offersRaw off the UI thread, then builds one row per
 * offer in onPostExecute. Each icon and "Get It" button carries its offer's index as its view id.
 * openOffer uses that id to pick the offer from the shared offers array, fire its tracking pixel,
 * open its tracking url in another app and finish.
 */
package com.ixbero.appdesk;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppWallInit extends Activity {

	/**
	 * Flags selecting which device identifiers are put into the tracking url
	 */
	static boolean useDeviceId = false;
	/**
	 * Both are false by default, and then openOffer drops the device_id parameter from the
	 * tracking url; being static, a change applies to every instance of this activity.
	 */
	static boolean useImei = false;
	
	private String apiKey;
	private int screenHeight;
	private int screenWidth;
	/**
	 * Number of offers requested, sent as numrows; 0 when the intent has no "row" extra.
	 */
	private int row;
	/**
	 * Last address accepted by getIpAddress; stays null until a reply passes its size check.
	 */
	private String ipAddress;
	
	private String offersUrl;
	/**
	 * Written by the background task and parsed on the UI thread in onPostExecute; if the download
	 * failed it stays unset, parsing throws and the activity finishes.
	 */
	private String offersRaw;
	private JSONObject offersJson;
	/**
	 * openOffer indexes this by view id, so it must be filled before any row can be tapped.
	 */
	JSONArray offers;
	private int offerCount;
	private LinearLayout offerRow;
	private WebView offerImage;
	String trackingUrl;
	String trackingPixel;
	private Button getButton;
	private Button skipButton;
	private Button signUpButton;
	HttpResponse offersResponse;
	HttpGet offersGet;
	/**
	 * Shared by loadOffers in the background and by each tracking-pixel thread.
	 */
	DefaultHttpClient httpClient = new DefaultHttpClient();
	
	//Converts dp sized values to pixels based on screen density
	private int dpToPx(int dp) {
	    DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
	    // Truncates toward zero: at density 1.5, 90 dp gives 135 px and 5 dp gives 7 px (7.5 cut
	    // down).
	    return (int) (dp * displayMetrics.density);
	}
	
	//Used for getting imei from the device
	final String getImei() {
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// Called only when useImei is set.
		return tm.getDeviceId();
	}
	
	//Used for getting the device id from the device
	final String getAndroidId() {
	  // Reads the "android_id" key from system settings through the content resolver.
	  return Settings.System.getString(getContentResolver(), "android_id");
	}
	
	//Used for reading from a stream
	private static String readStream(InputStream is) {
		// Uses the platform default charset and appends a newline after every line, so the result
		// always ends with "\n" when anything was read.
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		StringBuilder sb = new StringBuilder();
		String line = null;
		try {
			while ((line = reader.readLine()) != null) {
				sb.append(line + "\n");
			}
		} catch (IOException e) {
			// An error mid-read still returns whatever was collected so far.
			e.printStackTrace();
		} finally {
			try {
				// The caller's stream is closed here, so callers need not close it again.
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return sb.toString();
	}
	
	/**
	 * True once a connection to a fixed public host opens within 3 seconds; a connect timeout
	 * gives false, while any other IOException goes to the caller, where doInBackground treats it
	 * the same as no connection.
	 */
	private static boolean isInternetReachable() throws IOException {
		boolean reachable = false;
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL("http://google.com").openConnection();
			connection.setConnectTimeout(3000);
			connection.connect();
			connection.disconnect();
			reachable = true;
		} catch (SocketTimeoutException e) {
			//do nothing, just a connection timeout
		}
		return reachable;
	}

	private String getIpAddress() 
	{
		String url = "http://service.example/ip.php";

		HttpClient httpClient  = new DefaultHttpClient();
		HttpGet method = new HttpGet(url);
		try {
			HttpResponse response = httpClient.execute(method);
			HttpEntity entity     = response.getEntity();
			long ENTITY_SIZE_LIMIT = 1024;

			if (entity != null)
			{
				// Accepts the body only when the server declares a length below 1024 bytes; a
				// reply of unknown length (-1) or a larger one leaves ipAddress as it was.
				if (entity.getContentLength() != -1 && entity.getContentLength() < ENTITY_SIZE_LIMIT) {
					ipAddress = EntityUtils.toString(entity);
				}
			}	
		}
		catch (Exception e)
		{
			//failures keep the previous address
		}
		// The value goes into the offers url by string concatenation, so a null address appears
		// there as the text "null".
		return ipAddress;
	}

	//Sends the offer's tracking pixel and opens its tracking url; the view's id is the offer index
	private void openOffer(View v) {
		try {
			// The view id equals the offer's index in offers, set when the rows were built.
			trackingUrl = offers.getJSONObject(v.getId()).getString("tracking_url");
			// Removes every "amp;", turning HTML-escaped "&amp;" separators into plain "&".
			trackingUrl = trackingUrl.replaceAll("amp;", "");
			
			trackingPixel = offers.getJSONObject(v.getId()).getString("tracking_pixel");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		// Pulls the url out of an HTML img tag: it starts 5 characters after the start of "src=",
		// skipping the equals sign and opening quote, and ends 2 before "width", dropping the
		// closing quote and space; for src="X" width=... the result is X. A tag lacking either
		// marker makes substring throw.
		String pixelUrl = trackingPixel.substring(trackingPixel.indexOf("src=")+5, 
				trackingPixel.indexOf("width")-2);
		
		pixelUrl = pixelUrl.replaceAll("amp;", "");										
		// DEVICE_ID in the pixel url is always replaced by the Android id, whatever the two flags
		// say.
		pixelUrl = pixelUrl.replaceAll("DEVICE_ID", getAndroidId());

		final HttpGet trackingPixelGet = new HttpGet(pixelUrl);
		//Sent in the background: the UI thread does no network
		new Thread() {
			@Override
			public void run() {
				try {
					// Errors are only printed; opening the offer does not wait for this request.
					httpClient.execute(trackingPixelGet);
				} catch (ClientProtocolException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}.start();
		
		//Chooses which identifiers replace DEVICE_ID in the tracking url
		if(useImei && useDeviceId) {
			// Both flags: the imei is appended after the id, e.g. device_id=ID&imei=IMEI.
			trackingUrl = trackingUrl.replaceAll("DEVICE_ID", getAndroidId() + "&imei=" + getImei());
		}
		else if(!useImei && useDeviceId) {
			trackingUrl = trackingUrl.replaceAll("DEVICE_ID", getAndroidId());
		}
		else if(useImei && !useDeviceId) {
			// Only imei: the whole device_id=DEVICE_ID pair is replaced by an imei parameter.
			trackingUrl = trackingUrl.replaceAll("device_id=DEVICE_ID", "&imei=" + getImei());
		}
		else
			trackingUrl = trackingUrl.replaceAll("&device_id=DEVICE_ID", "");
		// Hands the url to whichever app handles ACTION_VIEW and closes the wall, so one tap ends
		// the session.
		startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse(trackingUrl)));
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Theme and title are set before super.onCreate so they are in place when the window is
		// made.
		super.setTheme(android.R.style.Theme);
		super.setTitle("Download a FREE game!");
		super.onCreate(savedInstanceState);
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		// Full display size in pixels; it later sizes the scroll area, the title width and the
		// bottom buttons.
		screenWidth = display.getWidth();
		screenHeight = display.getHeight();

		Bundle extras = getIntent().getExtras();
		// getExtras gives null for an intent with no extras, so the starting intent must carry at
		// least the api key.
		row = extras.getInt("row", 0);
		apiKey = extras.getString("apiKey");

		ConnectivityManager conMgr =  (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
		// Only a connected active network starts the load; otherwise the activity closes without
		// showing anything.
		if ( conMgr.getActiveNetworkInfo() != null
				&& conMgr.getActiveNetworkInfo().isAvailable()
				&& conMgr.getActiveNetworkInfo().isConnected() ) {
			new OffersLoadTask().execute();
		} else {
			Log.v("TAG","Internet Connection Not Present");
			finish();
		}
	}

	//Asynchronously initializes the cross-promo appwall
	private final class OffersLoadTask extends AsyncTask
	{
		//Empty progressDialog creates a loading screen when the offers are loading from the server
		private ProgressDialog progressDialog = new ProgressDialog(AppWallInit.this);
		/**
		 * Set in onPostExecute and used by the click listeners to finish the activity.
		 */
		private AppWallInit owner;

		private Boolean loadOffers() {
			// The ip lookup runs here, in the background, because it does network I/O; parameter
			// names are sent exactly as written.
			offersUrl = "http://offers.example/rest/rest/www/index.php/offers.json?version=v1&apikey=" + apiKey + "&ip="
					+ getIpAddress() + "&platfrom=1&numrows=" + row;	
			// Only spaces are escaped, e.g. an api key "a b" becomes "a%20b".
			offersUrl = offersUrl.replaceAll(" ", "%20");
			Log.i("URL", offersUrl);

			offersGet = new HttpGet(offersUrl);
			try {
				offersResponse = httpClient.execute(offersGet);
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// With no response, offersRaw is not written and the later parse in onPostExecute
			// fails.
			if (offersResponse == null) {
				return null;
			}
			Log.i("responce", "Status:[" + offersResponse.getStatusLine().toString() + "]");
			HttpEntity entity = offersResponse.getEntity();

			if (entity != null) {
				try {
					InputStream is = entity.getContent();
					offersRaw = readStream(is);
					is.close();
				} 
				catch (IllegalStateException e) {
					e.printStackTrace();
				} 
				catch (IOException e) {
					e.printStackTrace();
				}
			}
			// Always null: the outcome travels through offersRaw, not through the task result.
			return null;
		}
		
		//AsyncTask functions
		@Override
		protected final Object doInBackground(Object... args) {
			//When the internet is unreachable, no offers are read and onPostExecute closes the wall
			try {
				if (isInternetReachable()){
					return loadOffers();
				}
			}
			catch (Exception e){
				e.printStackTrace();
			}
			return null;
		}
		@Override
		protected final void onPostExecute(Object result) {
			// Dismissed first so the dialog goes away even when building fails.
			progressDialog.dismiss();

			//This section creates the cross-promo appWall
			owner = AppWallInit.this;
			try {
				final LinearLayout superLayout = new LinearLayout(owner);
				superLayout.setBackgroundColor(Color.WHITE);
				LinearLayout.LayoutParams superParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,LinearLayout.LayoutParams.FILL_PARENT);
				superLayout.setOrientation(LinearLayout.VERTICAL);
				superLayout.setLayoutParams(superParams);

				ScrollView scroller = new ScrollView(owner);
				// Scroll area height is the screen height less 90 dp, e.g. 800 px at density 1.5
				// gives 800 - 135 = 665 px.
				LinearLayout.LayoutParams scrollParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,screenHeight - dpToPx(90));
				scroller.setLayoutParams(scrollParams);

				LinearLayout layout = new LinearLayout(owner);
				LinearLayout.LayoutParams listParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, screenHeight - dpToPx(90));
				layout.setOrientation(LinearLayout.VERTICAL);
				layout.setLayoutParams(listParams);

				// Throws on unset or malformed text or when data.offers is missing; the catch
				// below then closes the activity.
				offersJson = new JSONObject(offersRaw);
				offers = offersJson.getJSONObject("data").getJSONArray("offers");
				offerCount = offers.length();

				final Button[] buttons = new Button[offerCount];
				WebView[] offerImages = new WebView[offerCount];


				for (int i = 0; i < offerCount; i++)
				{
					String offName = offers.getJSONObject(i).getString("name");
					String offDescription = offers.getJSONObject(i).getString("description");
					String offImage = offers.getJSONObject(i).getString("img_url");
					offerRow = new LinearLayout(owner);
					LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
					offerRow.setOrientation(LinearLayout.HORIZONTAL);
					rowParams.setMargins(dpToPx(10), dpToPx(10), dpToPx(10), 0);
					offerRow.setLayoutParams(rowParams);

					//Creates the WebView for the game icons
					LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(dpToPx(50), dpToPx(50));
					offerImage = new WebView(owner);
					offerImage.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
					imageParams.setMargins(0,dpToPx(5),0,0);
					offerImage.setLayoutParams(imageParams);
					offerImage.getSettings().setJavaScriptEnabled(true);
					offerImage.setVerticalScrollBarEnabled(false);
					offerImage.setHorizontalScrollBarEnabled(false);	
					offImage = offImage.replaceAll("/", "//");
					offerImage.loadUrl(offImage);
					offerImage.setInitialScale(75);
					// Id i ties this icon to offers[i] for openOffer; the button in the same row
					// gets the same id.
					offerImage.setId(i);
					offerImages[i] = offerImage;
					offerRow.addView(offerImage);

					//Creates text view for the game name
					TextView offRowTextViewTitle = new TextView(owner);
					// Title width is the screen width minus 150 dp, e.g. 480 px at density 1.5
					// gives 480 - 225 = 255 px.
					LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(screenWidth-dpToPx(150), LinearLayout.LayoutParams.WRAP_CONTENT);
					offRowTextViewTitle.setText(offName);
					offRowTextViewTitle.setTextColor(Color.BLACK);
					offRowTextViewTitle.setLayoutParams(titleParams);
					offRowTextViewTitle.setTextSize(18);
					titleParams.setMargins(dpToPx(10), 0, dpToPx(10), 0);

					//Creates linear layout for the name and price
					LinearLayout layoutText = new LinearLayout(owner);
					LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
					layoutText.setOrientation(LinearLayout.VERTICAL);
					rowParams.setMargins(dpToPx(10), dpToPx(10), dpToPx(10), 0);
					layoutText.setLayoutParams(textParams);
					offerRow.addView(layoutText);
					
					//Creates text view for the price
					TextView offRowTextViewPrice = new TextView(owner);
					LinearLayout.LayoutParams priceParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.FILL_PARENT);
					offRowTextViewPrice.setText("FREE");
					offRowTextViewPrice.setTextColor(Color.rgb(50,205,50));
					priceParams.setMargins(dpToPx(10), 0, 0, dpToPx(3));
					offRowTextViewPrice.setLayoutParams(priceParams);
					offRowTextViewPrice.setTextSize(18);

					//Creates "Get It"-buttons
					getButton = new Button(owner);
					LinearLayout.LayoutParams getButtonParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, dpToPx(40));
					getButton.setText("Get It");
					getButton.setTextSize(14);
					getButton.setId(i);
					getButton.setLayoutParams(getButtonParams);
					buttons[i] = getButton;


					//Adds text view and button to the screen
					layoutText.addView(offRowTextViewTitle);
					layoutText.addView(offRowTextViewPrice);
					offerRow.addView(getButton);

					//Creates the game description
					LinearLayout descLayout = new LinearLayout(owner);
					LinearLayout.LayoutParams descLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
					descLayout.setOrientation(LinearLayout.VERTICAL);
					descLayoutParams.setMargins(dpToPx(10), 0, dpToPx(20), dpToPx(5));
					descLayout.setLayoutParams(descLayoutParams);

					//Creates the text view for the game description
					TextView offRowTextViewDesc = new TextView(owner);
					LinearLayout.LayoutParams descParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
					offRowTextViewDesc.setText(offDescription);
					offRowTextViewDesc.setTextColor(Color.BLACK);
					offRowTextViewDesc.setLayoutParams(descParams);
					offRowTextViewDesc.setTextSize(13);

					//Creates separator line between the entries in the offer wall
					LinearLayout separator = new LinearLayout(owner);
					separator.setBackgroundColor(Color.rgb(169, 169, 169));
					LinearLayout.LayoutParams separatorParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,dpToPx(2));
					separatorParams.setMargins(0, dpToPx(10), 0, 0);
					separator.setLayoutParams(separatorParams);

					descLayout.addView(offRowTextViewDesc);
					layout.addView(offerRow);
					layout.addView(descLayout);
					layout.addView(separator);

					//Adds functionality to the "Get It"-button using its id as an identifier
					getButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							openOffer(v);
						}
					});
					
					//Adds functionality of the game icons using its id as an identifier
					offerImage.setOnTouchListener(new View.OnTouchListener() {
						
						@Override
						public boolean onTouch(View v, MotionEvent event) {
							switch(event.getAction()) {
								case MotionEvent.ACTION_DOWN:
									openOffer(v);
									return true;

								default :
									break;
							}
							return false;
						}
					});
				}

				//creates scroll view
				scroller.addView(layout);

				//Creates buttons at the bottom of the screen
				LinearLayout buttonLayout = new LinearLayout(owner);
				buttonLayout.setOrientation(LinearLayout.HORIZONTAL);
				buttonLayout.setGravity(Gravity.CENTER);


				skipButton = new Button(owner);
				signUpButton = new Button(owner);
				// Each bottom button gets half the screen width and a 70 dp height.
				LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(screenWidth/2, dpToPx(70));
				skipButton.setText("Skip");
				signUpButton.setText("Sign Up");
				skipButton.setLayoutParams(buttonParams);
				signUpButton.setLayoutParams(buttonParams);
				buttonLayout.addView(skipButton);

				//Adds layouts to the screen
				superLayout.addView(scroller);
				superLayout.addView(buttonLayout);

				skipButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						owner.finish();
					}
				});
				// The content view is set only after every row is built, so nothing but the
				// progress dialog shows until then.
				owner.setContentView(superLayout);
			}
			catch (Exception e) {
				e.printStackTrace();
				// Any failure while building closes the wall instead of showing a partial list.
				owner.finish();
			}
			super.onPostExecute(result);
		}
		
		@Override
		protected final void onPreExecute() {
			// Runs on the UI thread before doInBackground starts, so the dialog covers the whole
			// load.
			progressDialog.setMessage("Loading...");
			progressDialog.show();
			super.onPreExecute();
		}
	} 
}
