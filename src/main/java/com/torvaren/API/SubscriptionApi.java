/*
 * Talks to a subscription web service on behalf of a game activity. The constructor gathers device
 * and app identity. Each call method then builds a query string and a form body, posts them
 * through the static httpClient inside a retry loop, and passes the reply body to parseResponse.
 * quietLogin has to run first: it creates httpClient, whose cookie store the later calls share,
 * sets hasInternet and stores the callback that notifyProxyTarget later invokes. parseResponse
 * reads JSON keys according to the pending flags each call sets, saves the profile to the default
 * SharedPreferences and mirrors it into public display fields. runBuyProcess walks through
 * currentAction codes recursively to choose a purchase request from the account status, and
 * SyncTask runs the email-change sequence in the background once showEmailDialog accepts an
 * address.
 */
package com.torvaren.API;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;


/**
 * State that must be shared across instances is static: httpClient, cookies, and the per-endpoint
 * responses and parsed replies. The caller's identity, profile fields and in-progress flags belong
 * to each instance. Every call method blocks the calling thread until its retry loop ends, because
 * httpClient.execute is synchronous.
 */
public final class SubscriptionApi {

    /**
	 * Paramètre du serveur [ Attention: verifier les slash '/' pour les variables suivante]
	 */
    public static String baseUrl = "http://api.service.example";
    /**
     * Endpoint paths are appended straight after baseUrl with no separator added, so each path
     * carries its own leading slash and the query string follows right after it, e.g. baseUrl +
     * "/saveScore.php" + "?playerid=...".
     */
    private static String quietLoginPath = "/quietLogin.php";
    private static String newEmailPath = "/newEmail.php";
    private static String saveScorePath = "/saveScore.php";
    private static String changeDevicePath = "/changeDevice.php";
    private static String secureSubscriptionPath = "/secureSubscription.php";
    private static String statusPath = "/status.php";
    static String editCustomerPath = "/editCustomer.php";
    private static String saveLocalScoreName = "saveLocalScore";
    private static String timeGetScoreName = "timeGetScore";
    /**
     * Account-status codes compared with accountStatus by hasKnownStatus and the isStatus helpers.
     * hasKnownStatus accepts statusC, statusCnr and statusCe but not statusNc. parseResponse
     * compares against the literal "C" rather than statusC, so changing statusC alone does not
     * change when the avatar is loaded.
     */
    public static String statusC = "C";
    private static String statusNc = "NC";
    private static String statusCe = "CE";
    private static String statusCnr = "CNR";
    private static int defaultLevel = 0;
    /**
     * Limit for the reset case (110) of runBuyProcess. resetCount is incremented before the
     * comparison, so with 3 the first and second resets restart the buy process and the third
     * shows the failure dialog.
     */
    private static int maxResetAttempts = 3;
    /**
     * Every guarded debug log tests for exactly 1, so any other value silences them. Some error
     * logs, and the cookie printout in getCookies, are written regardless of this value.
     */
    private static int debugEnabled = 1;
    /**
     * Static, so it is shared by every instance; the menu button in showMessage sets it to true
     * before opening the menu.
     */
    private static boolean purchasePending = false;
    /**
     * Last raw response per endpoint, shared by all instances. scoreResponse also serves sendScore
     * as an in-progress marker and is cleared after its loop.
     */
    private static HttpResponse quietLoginResponse;
    private static HttpResponse newEmailResponse;
    private static HttpResponse scoreResponse;
    private static HttpResponse subscriptionResponse;
    private static HttpResponse deviceResponse;
    private static HttpResponse userStatusResponse;
    /**
     * Parsed reply per endpoint as returned by parseResponse, which gives null when the body is
     * not valid JSON or lacks a key it reads.
     */
    private static JSONObject quietLoginJson;
    private static JSONObject newEmailJson;
    private static JSONObject scoreJson;
    private static JSONObject subscriptionJson;
    private static JSONObject deviceJson;
    private static JSONObject statusJson;
    /**
     * Created afresh by every quietLogin and reused by all the other call methods, so quietLogin
     * must run before any of them. Its cookie store holds whatever cookies the login reply set.
     */
    public static HttpClient httpClient;
    /**
     * Cookie list most recently read from httpClient's store by getCookies.
     */
    public static List cookies;
    private String playerId;
    private String email;
    private String accountStatus;
    private String deviceToken;
    private String deviceVersion;
    private String appName;
    private String appVersion;
    private String locale;
    /**
     * Read from resources at construction and sent with every request, in the query and in most
     * form bodies.
     */
    private int partnerId;
    /**
     * The constructor leaves these three false. quietLogin writes them into the query as
     * true/false but into the form body as enabled/disabled.
     */
    private boolean pushAlertEnabled;
    private boolean pushBadgeEnabled;
    private boolean pushSoundEnabled;
    /**
     * Read from resources. When true, quietLogin copies the logged-in email into emailAddress for
     * any of the known status codes.
     */
    private boolean rememberLogin;
    /**
     * Set by quietLogin from NetworkUtils.isOnline. changeEmail and checkUserStatus send nothing
     * while it is false, which is also its value before the first quietLogin.
     */
    private boolean hasInternet;
    private String nickname;
    private String avatar;
    private String age;
    private String deviceName;
    private String udid;
    private SharedPreferences preferences;
    /**
     * Request state overwritten by each call method before it posts. After the loop, response is
     * read again for logging and for the status-code checks at the end of quietLogin.
     */
    private HttpPost post;
    private HttpResponse response;
    private HttpEntity entity;
    private String emailStatus;
    /**
     * One flag per call kind. Each call method sets its own flag before posting, parseResponse
     * uses the flags to choose which JSON keys to read, and it clears all of them once a reply
     * parses without a JSONException.
     */
    private boolean quietLoginPending;
    private boolean newEmailPending;
    private boolean scorePending;
    private boolean subscriptionPending;
    private boolean devicePending;
    private boolean statusPending;
    private boolean customerPending;
    /**
     * Holds the first score sent while it is still 0, together with that score's date; later calls
     * leave both unchanged. A score of 0 leaves the field at 0, so the next score sent takes its
     * place.
     */
    private int savedScore;
    private String scoreDate;
    /**
     * Topic strings from the login reply's listCat array. They are appended on every quiet login
     * and not cleared first, so repeated logins add the same entries again.
     */
    private ArrayList categories;
    /**
     * Filled in pairs, message then code, for each entry of a reply's messages array. Index 0 is
     * the first message, index 1 its code, index 2 the next message, and so on.
     */
    private ArrayList messages;
    /**
     * When true, the failure path of runBuyProcess's reset case still shows its dialog, but
     * neither resets currentAction nor calls the proxy. It starts out false.
     */
    private boolean suppressCallback;
    public String avatarUrl;
    /**
     * Address that SyncTask sends through changeEmail. It is set from the dialog with spaces
     * removed, or copied from the login reply in quietLogin.
     */
    public String emailAddress;
    private String gender;
    private String subscriptionStart;
    private String subscriptionEnd;
    Activity activity;
    /**
     * Counts passes through the reset case of runBuyProcess and is compared against
     * maxResetAttempts.
     */
    private int resetCount;
    /**
     * Step code for runBuyProcess. setAction limits it to the codes that describeAction names,
     * while runBuyProcess also assigns 0 directly.
     */
    private int currentAction;
    public String displayName;
    public String statusText;
    public String userAge;
    public String userGender;
    /**
     * Avatar decoded by loadAvatar during the login parse, only when the status is "C". It is null
     * if the download or the decode failed.
     */
    public Drawable avatarImage;
    /**
     * Message and code of the last entry in the most recent messages array; summary mirrors
     * lastMessage after each successful parse.
     */
    private String lastMessage;
    String gameId;
    private String lastCode;
    String caption;
    private String summary;
    /**
     * Product number read from the login reply or set by setProductChoice, and sent as the product
     * parameter of subscription requests.
     */
    private int productChoice;
    /**
     * Callback stored by quietLogin and invoked by notifyProxyTarget. The method receives a single
     * argument, an empty String, so its declared parameter must accept a String.
     */
    private Object proxyTarget;
    private Method proxyMethod;
    /**
     * UI objects created on demand: progressDialog by SyncTask.onPreExecute, dialog by
     * showEmailDialog, and emailInput by that dialog's validate button.
     */
    ProgressDialog progressDialog;
    Dialog dialog;
    EditText emailInput;
    int statusCode;

    /**
     * For the game's activity: the device's id and names, the package's version, and the game's
     * own settings (values/infinitgame.xml: names, ids). No push service: no token, no push.
     */
    SubscriptionApi(Activity activity) {
        // Reads only local device, package and resource values; nothing goes over the network
        // here. accountStatus starts as an empty string, so parseResponse and the status helpers
        // can call equals on it before any reply arrives.
        this.activity = activity;
        // ANDROID_ID is sent as the udid of the quiet login, both in the query and in the form
        // body.
        udid = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
        deviceVersion = Build.VERSION.RELEASE;
        deviceName = Build.DEVICE;
        // No push registration happens here, so an empty token goes out in the devicetoken
        // parameter.
        deviceToken = "";
        appName = activity.getString(R.string.infinitgame_app_name);
        try {
            appVersion = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // If the package cannot be found, an empty version string is sent instead of
            // construction failing.
            appVersion = "";
        }
        partnerId = activity.getResources().getInteger(R.integer.infinitgame_partner_id);
        gameId = activity.getString(R.string.infinitgame_game_id);
        caption = activity.getString(R.string.infinitgame_caption);
        rememberLogin = activity.getResources().getBoolean(R.bool.infinitgame_remember_login);
        accountStatus = "";
        statusText = accountStatus;
        avatarUrl = "";
        categories = new ArrayList();
        messages = new ArrayList();
    }

    /**
     * Returns the whole stream as text with a newline after every line, so the lines "a" and "b"
     * become "a\nb\n". The reader uses the platform default charset. A read error is printed and
     * the text read so far is returned, and the finally block closes the stream in every case.
     */
    private static String readStream(InputStream inputstream) {
        BufferedReader bufferedreader = new BufferedReader(new InputStreamReader(
                inputstream));
        StringBuilder stringbuilder = new StringBuilder();
        String line;
        try {
            while ((line = bufferedreader.readLine()) != null) {
                stringbuilder.append((new StringBuilder(String.valueOf(line)))
                        .append("\n").toString());
            }
        } catch (IOException ioexception) {
            ioexception.printStackTrace();
        } finally {
            try {
                inputstream.close();
            } catch (IOException ioexception1) {
                ioexception1.printStackTrace();
            }
        }
        return stringbuilder.toString();
    }

    /**
     * Reaches the cookie store through DefaultHttpClient, so it needs the client that quietLogin
     * creates. Any failure, including a client of another type, is logged and null is returned. On
     * success the list is also stored in the static cookies field, and each cookie is printed to
     * standard output, or "None" when the list is empty.
     */
    private static List getCookies(HttpClient httpclient) {
        if (debugEnabled == 1)
            Log.e("log_tag",
                    "InfinitAPI.getCookies; Will retrieve cookie from DefaultHttpClient");
        List cookieList = null;
        try {
            cookieList = ((DefaultHttpClient) httpclient).getCookieStore()
                    .getCookies();
            if (cookieList.isEmpty()) {
                System.out.println("None");
            } else {
                for (int i = 0; i < cookieList.size(); i++)
                    System.out
                            .println((new StringBuilder("- "))
                                    .append(((Cookie) cookieList.get(i)).toString())
                                    .toString());

            }
            cookies = cookieList;
        } catch (Exception exception) {
            if (debugEnabled == 1)
                Log.e(
                        "log_tag",
                        (new StringBuilder(
                                "InfinitAPI.getCookies; Error while retrieving cookie from DefaultHttpClient: "))
                                .append(exception.toString()).toString());
        }
        return cookieList;
    }

    public static void setPurchasePending(boolean flag) {
        purchasePending = flag;
    }

    /**
     * Starts ViewMenu from the given context. Returns true only when startActivity did not throw;
     * any exception is swallowed and yields false.
     */
    public static boolean openMenu(Context context) {
        boolean opened = false;
        try {
            Intent intent = new Intent();
            intent.setClass(context, ViewMenu.class);
            context.startActivity(intent);
            opened = true;
        } catch (Exception exception) {
        }
        return opened;
    }

    /**
     * Accepts only the codes that describeAction names: -1 through 8, 100 through 103, and 110.
     * Any other value is stored as -1, e.g. setAction(9) or setAction(104) leaves currentAction at
     * -1, which runBuyProcess's default case turns into 100.
     */
    private void setAction(int i) {
        if (i == -1 || i == 0 || i == 1 || i == 2 || i == 3 || i == 4
                || i == 5 || i == 6 || i == 7 || i == 8 || i == 100 || i == 101
                || i == 102 || i == 103 || i == 110) {
            currentAction = i;
        } else {
            currentAction = -1;
        }
    }

    /**
     * Formats the current UTC time as yyyy-MM-dd_HH:mm:ss. The underscore keeps the text free of
     * spaces, which matters because sendScore appends it to the URL query without encoding.
     */
    public static String currentTimestamp() {
        Date date = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
                .getTime();
        SimpleDateFormat simpledateformat = new SimpleDateFormat(
                "yyyy-MM-dd_HH:mm:ss");
        simpledateformat.setTimeZone(TimeZone.getTimeZone("UTC"));
        return simpledateformat.format(date).toString();
    }

    static boolean isValidEmail(String email) {
        boolean valid = false;
        int lastSpace = email.lastIndexOf(" ");
        if (email.contains("@") && !email.startsWith("@") && !email.endsWith("@")
                && !email.contains(" ")) {
            String domain = email.substring(email.indexOf("@") + 1);
            if (domain.contains(".") && !domain.startsWith(".") && !domain.endsWith("."))
                valid = true;
        } else if (lastSpace > 0 && lastSpace == email.length() - 1) {
            valid = isValidEmail(email.substring(0, lastSpace));
        }
        return valid;
    }

    /**
     * Downloads the image bytes synchronously through ImageEncoder.fetchBytes and wraps the
     * decoded bitmap in a drawable. An IOException is printed and null is returned. Because it
     * runs inside parseResponse, it blocks the same thread as the login request.
     */
    private static Drawable loadAvatar(String url) {
        Drawable drawable = null;
        try {
            byte[] bytes = ImageEncoder.fetchBytes(url);
            Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0,
                    bytes.length);
            drawable = new BitmapDrawable(bitmap);
        } catch (IOException ioexception) {
            ioexception.printStackTrace();
        }
        return drawable;
    }

    public static boolean isPurchasePending() {
        return purchasePending;
    }

    /**
	 * Pour parser une reponse de la réponse du serveur
	 */
    private JSONObject parseResponse(String response) {
        // Turns a reply body into JSON and copies fields into this instance according to the
        // pending flags. A status or customer call reads only account_status and email_status; the
        // other calls may read the full profile, message lists, or both. Every getString or getInt
        // throws when its key is missing, and the flag clearing and display-field copying sit in
        // the same try, so a failed parse returns null and leaves all flags and display fields as
        // they were.
        if (debugEnabled == 1)
            Log.e("log_tag", (new StringBuilder(
                    "InfinitAPI.loadJSONToSelf; Will parse data: "))
                    .append(response).toString());
        JSONObject jsonobject = null;
        try {
            jsonobject = new JSONObject(response);
            // Status and customer replies carry only the two status fields, and this branch skips
            // the message lists and the preference write below.
            if (statusPending || customerPending) {
                accountStatus = jsonobject.getString("account_status");
                emailStatus = jsonobject.getString("email_status");
            } else {
                // The login reply must contain every key read here, plus listCat and messages. A
                // missing key ends the parse at that point, with the fields before it already
                // overwritten.
                if (quietLoginPending) {
                    playerId = jsonobject.getString("player_id");
                    email = jsonobject.getString("email");
                    nickname = jsonobject.getString("nickname");
                    accountStatus = jsonobject.getString("account_status");
                    productChoice = jsonobject.getInt("product_choice");
                    age = jsonobject.getString("age");
                    gender = jsonobject.getString("gender");
                    subscriptionStart = jsonobject
                            .getString("start_subscription");
                    subscriptionEnd = jsonobject.getString("end_subscription");
                    emailStatus = jsonobject.getString("email_status");
                    statusText = accountStatus;
                    // The avatar URL is read and downloaded only for the "C" status; for other
                    // statuses avatarUrl and avatarImage keep their earlier values.
                    if (accountStatus.equals("C")) {
                        avatar = jsonobject.getString("avatar");
                        avatarUrl = avatar;
                        avatarImage = loadAvatar(avatarUrl);
                    }
                    JSONArray jsonarray = jsonobject.getJSONArray("listCat");
                    for (int i = 0; i < jsonarray.length(); i++) {
                        String s = jsonarray.getString(i);
                        categories.add(s);
                    }

                }
                // For a new-email reply the messages are read first, because the code of the last
                // message decides whether the reply also carries a profile to copy.
                if (newEmailPending) {
                    JSONArray jsonarray1 = jsonobject.getJSONArray("messages");
                    for (int j = 0; j < jsonarray1.length(); j++) {
                        JSONObject jsonobject1 = jsonarray1.getJSONObject(j);
                        lastCode = jsonobject1.getString("code");
                        lastMessage = jsonobject1.getString("message");
                        messages.add(lastMessage);
                        messages.add(lastCode);
                    }

                    // Only the last message entry's code decides here. With an empty messages
                    // array, lastCode keeps its value from an earlier reply.
                    if (lastCode.equals("20002")) {
                        playerId = jsonobject.getString("player_id");
                        email = jsonobject.getString("email");
                        nickname = jsonobject.getString("nickname");
                        accountStatus = jsonobject.getString("account_status");
                        age = jsonobject.getString("age");
                        gender = jsonobject.getString("gender");
                        subscriptionStart = jsonobject
                                .getString("start_subscription");
                        subscriptionEnd = jsonobject
                                .getString("end_subscription");
                        emailStatus = jsonobject.getString("email_status");
                    }
                }
                // New-email replies are left out of this condition because their messages were
                // read above, so no reply's messages are added twice.
                if (quietLoginPending || scorePending || customerPending
                        || subscriptionPending || devicePending) {
                    JSONArray jsonarray3 = jsonobject.getJSONArray("messages");
                    for (int l = 0; l < jsonarray3.length(); l++) {
                        JSONObject jsonobject3 = jsonarray3.getJSONObject(l);
                        lastCode = jsonobject3.getString("code");
                        lastMessage = jsonobject3.getString("message");
                        messages.add(lastMessage);
                        messages.add(lastCode);
                    }

                }
                // Once an account status is known, every reply reaching this point rewrites the
                // whole profile into the default SharedPreferences, using the JSON key names as
                // preference keys. Fields this reply did not carry are written with their current
                // values.
                if (!accountStatus.equals("")) {
                    String s1 = playerId;
                    String s2 = email;
                    String s3 = nickname;
                    String s4 = age;
                    String s5 = gender;
                    String s6 = subscriptionStart;
                    String s7 = subscriptionEnd;
                    String s8 = accountStatus;
                    String s9 = emailStatus;
                    preferences = PreferenceManager
                            .getDefaultSharedPreferences(activity
                                    .getApplicationContext());
                    android.content.SharedPreferences.Editor editor = preferences
                            .edit();
                    editor.putString("player_id", s1);
                    editor.putString("email", s2);
                    editor.putString("nickname", s3);
                    editor.putString("age", s4);
                    editor.putString("gender", s5);
                    editor.putString("start_subscription", s6);
                    editor.putString("end_subscription", s7);
                    editor.putString("account_status", s8);
                    editor.putString("email_status", s9);
                    // commit writes synchronously, so the preferences are on disk before parsing
                    // continues.
                    editor.commit();
                }
            }
            // Reached only after every read above succeeded. All flags are cleared, not just the
            // one for this call, so a flag left set by an earlier failed parse is cleared here
            // too.
            if (quietLoginPending)
                quietLoginPending = false;
            if (newEmailPending)
                newEmailPending = false;
            if (statusPending)
                statusPending = false;
            if (scorePending)
                scorePending = false;
            if (customerPending)
                customerPending = false;
            if (subscriptionPending)
                subscriptionPending = false;
            if (devicePending)
                devicePending = false;
            // Public mirrors for the UI, refreshed after every successful parse.
            displayName = nickname;
            statusText = accountStatus;
            summary = lastMessage;
            userAge = age;
            userGender = gender;
        } catch (JSONException jsonexception) {
            jsonexception.printStackTrace();
            jsonobject = null;
        }
        return jsonobject;
    }

    /**
     * True for statusC, statusCnr and statusCe. statusNc and the initial empty string give false,
     * which sends runBuyProcess to the email dialog.
     */
    private boolean hasKnownStatus() {
        return accountStatus.equals(statusC) || accountStatus.equals(statusCnr)
                || accountStatus.equals(statusCe);
    }

    private boolean isStatusC() {
        return accountStatus.equals(statusC);
    }

    private boolean isStatusCe() {
        return accountStatus.equals(statusCe);
    }

    private boolean isStatusCnr() {
        return accountStatus.equals(statusCnr);
    }

    /**
     * Text for the debug logs of runBuyProcess and requestSubscription; it covers the same codes
     * that setAction accepts.
     */
    private String describeAction() {
        String s;
        switch (currentAction) {
            case -1:
                s = "API Action unknown";
                break;

            case 0:
                s = "API Has no action";
                break;

            case 1:
                s = "API is in Quiet Login";
                break;

            case 2:
                s = "API is in New Email";
                break;

            case 3:
                s = "API is sending Score";
                break;

            case 4:
                s = "API is changing device";
                break;

            case 5:
                s = "API is checking user status";
                break;

            case 6:
                s = "API is launching email validation reminder";
                break;

            case 7:
                s = "API is purchasing";
                break;

            case 8:
                s = "API is editing customer";
                break;

            case 100:
                s = "API is launching the buying process";
                break;

            case 101:
                s = "API is checking the user status in buy process";
                break;

            case 102:
                s = "API is launching the 1 month purchasing";
                break;

            case 103:
                s = "API is launching the in-app renewal purchasing";
                break;

            case 110:
                s = "API is resetting the in-app renewal purchasing";
                break;

            default:
                s = "API Action unknown";
                break;
        }
        return s;
    }

    /**
	 * Calls the registered proxy method on its target with an empty string.
	 */
    private void notifyProxyTarget() {
        // Does nothing until quietLogin has stored both a target and a method. Reflection errors,
        // including an exception thrown by the called method, are printed and not passed on.
        if (debugEnabled == 1)
            Log.e("log_tag", (new StringBuilder(
                    "InfinitAPI.triggerProxyTargetMethod; target"))
                    .append(proxyTarget).toString());
        if (proxyTarget != null && proxyMethod != null) {
            try {
                proxyMethod.invoke(proxyTarget, new Object[] {
                    ""
                });
            } catch (IllegalArgumentException illegalargumentexception) {
                illegalargumentexception.printStackTrace();
            } catch (IllegalAccessException illegalaccessexception) {
                illegalaccessexception.printStackTrace();
            } catch (InvocationTargetException invocationtargetexception) {
                invocationtargetexception.printStackTrace();
            }
        }
    }

    /**
     * Builds and shows the email entry dialog and returns true at once. The outcome of the entry
     * arrives later through the validate button, which starts SyncTask when the address passes.
     */
    private boolean showEmailDialog() {
        LayoutInflater layoutinflater = (LayoutInflater) activity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View dialogView = layoutinflater.inflate(
                R.layout.email_dialog, null);
        Button cancelButton = (Button) dialogView
                .findViewById(R.id.cancel_button);
        // The listeners read the dialog field, which is assigned at the end of this method before
        // the dialog is shown, so it is set by the time a button can be pressed.
        cancelButton.setOnClickListener(new android.view.View.OnClickListener() {

            public final void onClick(View view) {
                dialog.dismiss();
            }

        });
        Button validateButton = (Button) dialogView
                .findViewById(R.id.validate_button);
        validateButton.setOnClickListener(new android.view.View.OnClickListener() {

            public final void onClick(View view) {
                emailInput = (EditText) dialogView
                        .findViewById(R.id.email_field);
                // The field is switched to a numeric raw input type on each press; the empty and
                // invalid branches set it back to an email text type before showing the dialog
                // again.
                emailInput.setRawInputType(InputType.TYPE_CLASS_NUMBER);
                TextView messageText = (TextView) dialogView
                        .findViewById(R.id.email_message);
                // Empty and invalid input both dismiss and re-show the same dialog with a message,
                // so the entered text stays in the field for correction.
                if (emailInput.getText().toString().equals("")) {
                    dialog.dismiss();
                    messageText.setText(R.string.email_empty);
                    emailInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                    dialog.show();
                } else {
                    if (isValidEmail(emailInput.getText().toString())) {
                        emailAddress = emailInput.getText().toString()
                                .replaceAll(" ", "");
                        ((InputMethodManager) activity
                                .getSystemService(Context.INPUT_METHOD_SERVICE))
                                .hideSoftInputFromWindow(
                                        emailInput.getWindowToken(), 0);
                        // The keyboard is hidden and the dialog dismissed before SyncTask starts;
                        // SyncTask then sends emailAddress to the server in the background.
                        dialog.dismiss();
                        (new SyncTask()).execute(new String[] {
                            ""
                        });
                    } else {
                        dialog.dismiss();
                        messageText.setText(R.string.email_invalid);
                        emailInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                        dialog.show();
                    }
                }
            }

        });
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(
                activity);
        builder.setView(dialogView);
        dialog = builder.create();
        dialog.show();
        return true;
    }

    /**
     * Posts a subscription request whose query depends on currentAction. Action 102 sends
     * partnerid and product, 103 adds a fixed receipt parameter, and any other action sends no
     * query at all. With partnerId 5 and productChoice 2 under action 102, the URL is baseUrl +
     * "/secureSubscription.php?partnerid=5&product=2". The reply is parsed with
     * subscriptionPending set, so its messages are appended and the stored profile is saved again.
     */
    private void requestSubscription() {
        subscriptionPending = true;
        if (debugEnabled == 1)
            Log.e("log_tag",
                    (new StringBuilder(
                            "InfinitAPI.checkSubscription; API will auto-describe; "))
                            .append(describeAction()).toString());
        String s = "";
        if (currentAction == 102)
            s = (new StringBuilder("?partnerid=")).append(partnerId)
                    .append("&product=").append(productChoice).toString();
        else if (currentAction == 103)
            s = (new StringBuilder("?receipt=1234&partnerid="))
                    .append(partnerId).append("&product=").append(productChoice)
                    .toString();
        String s1 = (new StringBuilder(String.valueOf(baseUrl)))
                .append(secureSubscriptionPath).append(s).toString();
        if (debugEnabled == 1)
            Log.e("log_tag",
                    (new StringBuilder("Login request: ")).append(s1).toString());
        post = new HttpPost(s1);
        response = null;
        entity = null;
        if (debugEnabled == 1)
            Log.e("log_tag",
                    (new StringBuilder("Post Data:  ")).append(s).toString());
        boolean flag = true;
        // Allows up to AppState.retries + 1 attempts while flag stays true. A handled response
        // clears flag and also decrements i once more, which ends the loop. An exception thrown
        // before flag is cleared leaves it true, so the loop goes on while i is still at least 0.
        // For connection-timeout or host-connect failures, recognised by the exception's text, the
        // catch also sets flag explicitly.
        for (int i = AppState.retries; flag && i >= 0; i--) {
            try {
                response = httpClient.execute(post);
                // Stored in the static field as soon as the call returns, whatever its status
                // code.
                subscriptionResponse = response;
                // Only a 200 reply is read and parsed; other codes leave subscriptionJson
                // unchanged.
                if (response.getStatusLine().getStatusCode() == 200) {
                    entity = response.getEntity();
                    if (entity != null) {
                        InputStream inputstream = entity.getContent();
                        if (debugEnabled == 1)
                            Log.e("log_tag", (new StringBuilder("Response: "))
                                    .append(response.toString()).toString());
                        subscriptionJson = parseResponse(readStream(inputstream));
                        inputstream.close();
                    }
                }
                flag = false;
                i--;
                entity.consumeContent();
            } catch (UnsupportedEncodingException unsupportedencodingexception) {
                if (debugEnabled == 1)
                    Log.e("log_tag",
                            (new StringBuilder(
                                    "InfinitAPI.SubscribeClient; Unsupported Encoding Exception "))
                                    .append(unsupportedencodingexception.toString()).toString());
                unsupportedencodingexception.printStackTrace();
            } catch (ClientProtocolException clientprotocolexception) {
                clientprotocolexception.printStackTrace();
            } catch (IOException ioexception) {
                ioexception.printStackTrace();
            } catch (Exception exception) {
                Log.e("log_tag", (new StringBuilder("Error parsing data "))
                        .append(exception.toString()).toString());
                String s2 = exception.toString();
                Log.e("log_tag", (new StringBuilder("Error parsing data "))
                        .append(s2).toString());
                if (s2.contains("org.apache.http.conn.ConnectTimeoutException")
                        || s2.contains("Connection timed out")
                        || s2.contains("org.apache.http.conn.HttpHostConnectException"))
                    try {
                        wait(3000L);
                        Log.d("log_tag",
                                (new StringBuilder(
                                        "rerun the loop after 1000 millisecond"))
                                        .append(s2).toString());
                        flag = true;
                    } catch (InterruptedException interruptedexception) {
                        interruptedexception.printStackTrace();
                        flag = true;
                    }
            }
        }

        // response is read here after the loop, so it holds the reply from the last attempt.
        if (debugEnabled == 1) {
            Log.e("log_tag", (new StringBuilder("Response: ")).append(
                    response.toString()).toString());
            Log.e(
                    "log_tag",
                    "InfinitAPI.callAPIForResendEmailValidation; Call to new email successful. Continuing the process");
        }
    }

    /**
     * Both purchase actions go through requestSubscription, which builds its query from
     * currentAction; any other action sends nothing. Always returns false, whatever the server
     * answered.
     */
    private boolean purchaseSubscription() {
        if (currentAction == 102) {
            if (debugEnabled == 1)
                Log.e("log_tag",
                        "InfinitAPI.callAPIForPurchaseSubcription; Will launch purchasing of 1 month free");
            requestSubscription();
        } else if (currentAction == 103) {
            if (debugEnabled == 1)
                Log.e("log_tag",
                        "InfinitAPI.callAPIForPurchaseSubcription; Will launch loadProductInfo");
            requestSubscription();
        }
        return false;
    }

    /**
     * Raw start_subscription string from the last profile reply; null before one has been parsed.
     */
    public final String getSubscriptionStart() {
        return subscriptionStart;
    }

    public final void setProductChoice(int i) {
        productChoice = i;
    }

    /**
     * Posts one score and returns true once the loop ends. It returns false at once while the
     * static scoreResponse from an earlier sendScore is still set, and because the field is static
     * that guard covers all instances. scorePending is set even on that early return, so the next
     * parsed reply also has its messages read. Values go both into the query and into the body,
     * under partly different names (gameid and game_id, partnerid and PartnerID).
     */
    public final boolean sendScore(int score, String date) {
        scorePending = true;
        if (scoreResponse != null)
            return false;
        // A null or empty date is replaced by currentTimestamp, so the server always receives a
        // date. For score 120 with date "", the query begins ?playerid=<player id>&score=120&date=
        // followed by the UTC timestamp.
        if (date == null || date.equals(""))
            date = currentTimestamp();
        if (savedScore == 0) {
            savedScore = score;
            scoreDate = date;
        }
        String query = (new StringBuilder("?playerid=")).append(playerId).append(
                "&score=").append(score).append("&date=").append(date).append(
                "&gameid=").append(gameId).append("&partnerid=").append(
                partnerId).toString();
        String url = (new StringBuilder(String.valueOf(baseUrl)))
                .append(saveScorePath).append(query).toString();
        if (debugEnabled == 1)
            Log.e("log_tag",
                    (new StringBuilder(
                            "InfinitAPI.callAPIForSendScore; Login request: "))
                            .append(url).toString());
        post = new HttpPost(url);
        entity = null;
        InputStream inputstream = null;
        response = null;
        List list = new ArrayList();
        list.add(new BasicNameValuePair("playerid", playerId));
        list.add(new BasicNameValuePair("score", String.valueOf(score)));
        list.add(new BasicNameValuePair("date", date));
        list.add(new BasicNameValuePair("game_id", gameId));
        list.add(new BasicNameValuePair("PartnerID", String.valueOf(partnerId)));
        boolean flag = true;
        // Same retry loop as requestSubscription. setEntity is called inside the loop, so the form
        // body is rebuilt on every attempt.
        for (int j = AppState.retries; flag && j >= 0; j--) {
            try {
                post.setEntity(new UrlEncodedFormEntity(list));
                response = httpClient.execute(post);
                scoreResponse = response;
                if (response.getStatusLine().getStatusCode() == 200) {
                    entity = response.getEntity();
                    if (entity != null) {
                        inputstream = entity.getContent();
                        if (debugEnabled == 1)
                            Log.e("log_tag", (new StringBuilder("Response: "))
                                    .append(response.toString()).toString());
                        scoreJson = parseResponse(readStream(inputstream));
                        inputstream.close();
                    }
                }
                flag = false;
                entity.consumeContent();
                inputstream.close();
                j--;
                flag = false;
            } catch (UnsupportedEncodingException unsupportedencodingexception) {
                if (debugEnabled == 1)
                    Log.e("log_tag",
                            (new StringBuilder(
                                    "InfinitAPI.callAPIForNewEmail; Unsupported Encoding Exception "))
                                    .append(unsupportedencodingexception.toString()).toString());
                unsupportedencodingexception.printStackTrace();
            } catch (ClientProtocolException clientprotocolexception) {
                clientprotocolexception.printStackTrace();
            } catch (IOException ioexception) {
                ioexception.printStackTrace();
            } catch (Exception exception) {
                Log.e("log_tag", (new StringBuilder("Error parsing data "))
                        .append(exception.toString()).toString());
                String s4 = exception.toString();
                Log.e("log_tag", (new StringBuilder("Error parsing data "))
                        .append(s4).toString());
                if (s4.contains("org.apache.http.conn.ConnectTimeoutException")
                        || s4.contains("Connection timed out")
                        || s4.contains("org.apache.http.conn.HttpHostConnectException"))
                    try {
                        wait(3000L);
                        Log.d("log_tag",
                                (new StringBuilder(
                                        "rerun the loop after 1000 millisecond"))
                                        .append(s4).toString());
                        flag = true;
                    } catch (InterruptedException interruptedexception) {
                        interruptedexception.printStackTrace();
                        flag = true;
                    }
            }
        }

        // Clearing the static marker lets the next sendScore run; it happens only when the loop
        // finishes without an exception escaping it.
        scoreResponse = null;
        if (debugEnabled == 1) {
            Log.e("log_tag", (new StringBuilder("Response: ")).append(
                    response).toString());
            Log.e(
                    "log_tag",
                    "InfinitAPI.callAPIForSendScore; Call to new email successful. Continuing the process");
        }
        return true;
    }

    /**
     * Logs in without user input. When offline it shows a no-connection dialog and returns false.
     * Otherwise it creates a new shared DefaultHttpClient, posts the device and app identity,
     * parses the profile, and returns true whatever the server answered. It also stores the
     * callback that runBuyProcess later passes to notifyProxyTarget, and sets hasInternet, which
     * changeEmail and checkUserStatus test before sending.
     */
    public final boolean quietLogin(Object proxTarget, Method proxMethod) {
        quietLoginPending = true;
        new NetworkUtils();
        hasInternet = NetworkUtils.isOnline(activity);
        if (hasInternet) {
            // Only French and Spanish map to their own tag; every other language, e.g. "de", is
            // sent as en_US.
            String _locale = Locale.getDefault().getLanguage();
            if (_locale.equals("fr"))
                _locale = "fr_FR";
            else if (_locale.equals("es"))
                _locale = "es_ES";
            else
                _locale = "en_US";
            if (debugEnabled == 1)
                Log.e("log_tag",
                        (new StringBuilder(
                                "InfinitAPI.getLocale: Current Locale;")).append(
                                _locale).toString());
            locale = _locale;
            // The same values go into the URL query and the form body built below. The query
            // writes the push flags as true/false and appends every value without encoding.
            String requestParams = (new StringBuilder("?udid=")).append(udid).append("&partnerid=")
                    .append(partnerId).append("&locale=").append(locale)
                    .append("&devicetoken=").append(deviceToken)
                    .append("&appname=").append(appName).append("&appversion=")
                    .append(appVersion).append("&deviceversion=").append(
                            deviceVersion).append("&pushalert=").append(
                            pushAlertEnabled).append("&pushbadge=").append(
                            pushBadgeEnabled).append("&pushsound=").append(
                            pushSoundEnabled).append("&devicename=").append(
                            deviceName).append("&os=").append("android")
                    .toString();
            // Only one specific app name asks for the topic list, and it does so in both the query
            // and the body.
            if (appName.equals("InfinitApp"))
                requestParams = (new StringBuilder(String.valueOf(requestParams))).append(
                        "&listCat=").append("enabled").toString();
            String requestUrl = (new StringBuilder(String.valueOf(baseUrl)))
                    .append(quietLoginPath).append(requestParams).toString();
            String baseAction = (new StringBuilder(String.valueOf(baseUrl)))
                    .append(quietLoginPath).toString();
            if (debugEnabled == 1) {
                Log.e("log_tag",
                        "InfinitAPI.callAPIForQuietLogin; --- Quiet Login --- ");
                Log.e("log_tag", (new StringBuilder(
                        "InfinitAPI.callAPIForQuietLogin; URL: ")).append(
                        baseAction).toString());
                Log.e("log_tag", (new StringBuilder(
                        "InfinitAPI.callAPIForQuietLogin; Params: "))
                        .append(requestParams).toString());
            }
            if (debugEnabled == 1)
                Log.e("log_tag", (new StringBuilder(
                        "InfinitAPI.loadProxyObject; target")).append(
                        proxTarget).toString());
            proxyTarget = proxTarget;
            proxyMethod = proxMethod;
            // A new client on every login discards the previous client and its cookies; all the
            // other call methods use this client from then on.
            httpClient = new DefaultHttpClient();
            post = new HttpPost(requestUrl);
            response = null;
            entity = null;
            List params = new ArrayList();
            params.add(new BasicNameValuePair("udid", udid));
            params.add(new BasicNameValuePair("partnerid",
                    String.valueOf(partnerId)));
            params.add(new BasicNameValuePair("locale", locale));
            params.add(new BasicNameValuePair("devicetoken", deviceToken));
            params.add(new BasicNameValuePair("appname", appName));
            params.add(new BasicNameValuePair("appversion", appVersion));
            params.add(new BasicNameValuePair("deviceversion", deviceVersion));
            params.add(new BasicNameValuePair("pushalert",
                    pushAlertEnabled ? "enabled" : "disabled"));
            params.add(new BasicNameValuePair("pushbadge",
                    pushBadgeEnabled ? "enabled" : "disabled"));
            params.add(new BasicNameValuePair("pushsound",
                    pushSoundEnabled ? "enabled" : "disabled"));
            params.add(new BasicNameValuePair("devicename", deviceName));
            params.add(new BasicNameValuePair("os", "android"));
            if (appName.equals("InfinitApp"))
                params.add(new BasicNameValuePair("listCat", "enabled"));
            boolean flag = true;
            for (int i = AppState.retries; flag && i >= 0; i--) {
                try {
                    post.setEntity(new UrlEncodedFormEntity(params));
                    response = httpClient.execute(post);
                    HttpResponse httpresponse = response;
                    HttpClient httpclient = httpClient;
                    if (debugEnabled == 1)
                        Log.e("log_tag", "InfinitAPI: didReceiveResponse");
                    // On a 200 reply, the cookies set by this login are copied into the static
                    // cookies field; other codes are only logged.
                    switch (httpresponse.getStatusLine().getStatusCode()) {
                        default:
                            Log.e("log_tag",
                                    "InfinitAPI.connection: the response code was not 200");
                            break;

                        case 200:
                            Log.e("log_tag",
                                    (new StringBuilder(
                                            "InfinitAPI.connection: theHeaders"))
                                            .append(httpresponse.getAllHeaders())
                                            .toString());
                            List list = getCookies(httpclient);
                            if (list.size() > 0)
                                cookies = list;
                            break;
                    }
                    quietLoginResponse = response;
                    if (response.getStatusLine().getStatusCode() == 200) {
                        entity = response.getEntity();
                        if (entity != null) {
                            InputStream inputstream = entity.getContent();
                            if (debugEnabled == 1)
                                Log.e("log_tag",
                                        (new StringBuilder("Response: "))
                                                .append(response.toString())
                                                .toString());
                            quietLoginJson = parseResponse(readStream(inputstream));
                            inputstream.close();
                            // Cookies are read again after the body has been parsed, refreshing
                            // the static cookies field.
                            getCookies(httpClient);
                        }
                    }
                    i--;
                    flag = false;
                    entity.consumeContent();
                    flag = false;
                } catch (UnsupportedEncodingException unsupportedencodingexception) {
                    if (debugEnabled == 1)
                        Log.e("log_tag",
                                (new StringBuilder(
                                        "InfinitAPI.callAPIForQuietLogin; Unsupported Encoding Exception "))
                                        .append(unsupportedencodingexception.toString()).toString());
                    unsupportedencodingexception.printStackTrace();
                } catch (ClientProtocolException clientprotocolexception) {
                    clientprotocolexception.printStackTrace();
                } catch (IOException ioexception) {
                    ioexception.printStackTrace();
                } catch (Exception exception) {
                    Log.e("log_tag",
                            (new StringBuilder("Error parsing data ")).append(
                                    exception.toString()).toString());
                    String s1 = exception.toString();
                    Log.e("log_tag", (new StringBuilder("Error parsing data ")).append(
                            s1).toString());
                    if (s1.contains("org.apache.http.conn.ConnectTimeoutException")
                            || s1.contains("Connection timed out")
                            || s1.contains("org.apache.http.conn.HttpHostConnectException"))
                        try {
                            wait(3000L);
                            Log.d("log_tag",
                                    (new StringBuilder(
                                            "rerun the loop after 1000 millisecond")).append(
                                            s1).toString());
                            flag = true;
                        } catch (InterruptedException interruptedexception) {
                            interruptedexception.printStackTrace();
                            flag = true;
                        }
                }
            }

            // Copied again after the loop, so the public fields reflect the current profile even
            // when the last attempt did not reach parseResponse.
            displayName = nickname;
            statusText = accountStatus;
            summary = lastMessage;
            userAge = age;
            userGender = gender;
            if (debugEnabled == 1)
                Log.e("log_tag",
                        "InfinitAPI.callAPIForQuietLogin; Call to quietLogin successful. Continuing the process");
            // With rememberLogin set and one of the known statuses, the login's email is copied
            // into emailAddress for later use by SyncTask.
            if (rememberLogin && hasKnownStatus()) {
                if (isStatusCe()) {
                    emailAddress = email;
                    if (response.getStatusLine().getStatusCode() == 200) {
                    }
                } else if (isStatusCnr()) {
                    emailAddress = email;
                    if (response.getStatusLine().getStatusCode() == 200) {
                    }
                } else if (isStatusC()) {
                    emailAddress = email;
                    if (response.getStatusLine().getStatusCode() == 200) {
                    }
                } else if (accountStatus.equals(statusNc)) {
                    emailAddress = email;
                    response.getStatusLine().getStatusCode();
                }
            }
        } else {
            // Offline path: nothing is sent, the proxy callback is not stored, and a
            // non-cancelable dialog with a single close button is shown before returning false.
            Log.e("log_tag", "No internet");
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle("ARCADE CLUB");
            builder.setMessage(R.string.no_internet).setCancelable(false).setNegativeButton(R.string.no_internet_close, new android.content.DialogInterface.OnClickListener() {

                @Override
                public final void onClick(DialogInterface dialogInterface, int i)
                {
                    dialogInterface.cancel();
                }
            });
            builder.create().show();
            Log.d("InfinitAPI - callAPIquietLogin -Line 1072 - Cookie",
                    String.valueOf(cookies));
            return false;
        }
        return true;
    }

    public final boolean changeEmail(String email) {
        newEmailPending = true;
        if (hasInternet) {
            String query = (new StringBuilder("?email=")).append(Uri.encode(email.toLowerCase())).append("&partnerid=").append(partnerId).toString();
            String url = (new StringBuilder(String.valueOf(baseUrl)))
                    .append(newEmailPath).append(query).toString();
            if (debugEnabled == 1)
                Log.e("log_tag",
                        (new StringBuilder(
                                "InfinitAPI.callAPIForNewEmail; Request: "))
                                .append(url).toString());
            post = new HttpPost(url);
            entity = null;
            response = null;
            List list = new ArrayList();
            list.add(new BasicNameValuePair("email", email));
            list.add(new BasicNameValuePair("partnerid", String.valueOf(partnerId)));
            boolean flag = true;
            // Same retry loop as requestSubscription. parseResponse reads the messages first and
            // copies the profile only when the final code matches one specific value.
            for (int i = AppState.retries; flag && i >= 0; i--) {
                try {
                    post.setEntity(new UrlEncodedFormEntity(list));
                    response = httpClient.execute(post);
                    newEmailResponse = response;
                    if (response.getStatusLine().getStatusCode() == 200) {
                        entity = response.getEntity();
                        if (entity != null) {
                            InputStream inputstream = entity.getContent();
                            if (debugEnabled == 1)
                                Log.e("log_tag", (new StringBuilder("Response: ")).append(response.toString()).toString());
                            newEmailJson = parseResponse(readStream(inputstream));
                            inputstream.close();
                        }
                    }
                    flag = false;
                    entity.consumeContent();
                    i--;
                } catch (UnsupportedEncodingException unsupportedencodingexception) {
                    if (debugEnabled == 1)
                        Log.e("log_tag", (new StringBuilder("InfinitAPI.callAPIForNewEmail; Unsupported Encoding Exception ")).append(unsupportedencodingexception.toString()).toString());
                    unsupportedencodingexception.printStackTrace();
                } catch (ClientProtocolException clientprotocolexception) {
                    clientprotocolexception.printStackTrace();
                } catch (IOException ioexception) {
                    ioexception.printStackTrace();
                } catch (Exception exception) {
                    Log.e("log_tag", (new StringBuilder("Error parsing data ")).append(exception.toString()).toString());
                    String s3 = exception.toString();
                    Log.e("log_tag", (new StringBuilder("Error parsing data ")).append(s3).toString());
                    if (s3.contains("org.apache.http.conn.ConnectTimeoutException") || s3.contains("Connection timed out") || s3.contains("org.apache.http.conn.HttpHostConnectException")) {
                        try {
                            wait(3000L);
                            Log.d("log_tag",
                                    (new StringBuilder("rerun the loop after 1000 millisecond")).append(s3).toString());
                            flag = true;
                        } catch (InterruptedException interruptedexception) {
                            interruptedexception.printStackTrace();
                            flag = true;
                        }
                    }
                }
            }

            if (debugEnabled == 1)
                Log.e(
                        "log_tag",
                        "InfinitAPI.callAPIForNewEmail; Call to new email successful. Continuing the process");
        } else {
            Log.e("log_tag", "No internet");
        }
        return true;
    }

    public final String getSubscriptionEnd() {
        return subscriptionEnd;
    }

    /**
     * Works like changeEmail, but without the hasInternet test and without lowercasing: the query
     * carries the address URI-encoded as given, and the body carries it raw. The reply is parsed
     * with devicePending set, so its messages are appended.
     */
    public final boolean changeDevice(String email) {
        devicePending = true;
        String s1 = (new StringBuilder("?email=")).append(Uri.encode(email))
                .append("&partnerid=").append(partnerId).toString();
        String s2 = (new StringBuilder(String.valueOf(baseUrl)))
                .append(changeDevicePath).append(s1).toString();
        if (debugEnabled == 1)
            Log.e("log_tag",
                    (new StringBuilder(
                            "InfinitAPI.callAPIForChangeDevice; Login request: "))
                            .append(s2).toString());
        post = new HttpPost(s2);
        entity = null;
        InputStream inputstream = null;
        response = null;
        List list = new ArrayList();
        list.add(new BasicNameValuePair("email", email));
        list.add(new BasicNameValuePair("partnerid", String.valueOf(partnerId)));
        boolean flag = true;
        for (int i = AppState.retries; flag && i >= 0; i--) {
            try {
                post.setEntity(new UrlEncodedFormEntity(list));
                response = httpClient.execute(post);
                deviceResponse = response;
                if (response.getStatusLine().getStatusCode() == 200) {
                    entity = response.getEntity();
                    if (entity != null) {
                        inputstream = entity.getContent();
                        if (debugEnabled == 1)
                            Log.e("log_tag", (new StringBuilder("Response: ")).append(response.toString()).toString());
                        deviceJson = parseResponse(readStream(inputstream));
                        inputstream.close();
                    }
                }
                flag = false;
                entity.consumeContent();
                inputstream.close();
                i--;
            } catch (UnsupportedEncodingException unsupportedencodingexception) {
                if (debugEnabled == 1)
                    Log.e("log_tag", (new StringBuilder("InfinitAPI.callAPIForNewEmail; Unsupported Encoding Exception ")).append(unsupportedencodingexception.toString()).toString());
                unsupportedencodingexception.printStackTrace();
            } catch (ClientProtocolException clientprotocolexception) {
                clientprotocolexception.printStackTrace();
            } catch (IOException ioexception) {
                ioexception.printStackTrace();
            } catch (Exception exception) {
                Log.e("log_tag", (new StringBuilder("Error parsing data ")).append(exception.toString()).toString());
                String s3 = exception.toString();
                Log.e("log_tag", (new StringBuilder("Error parsing data ")).append(s3).toString());
                if (s3.contains("org.apache.http.conn.ConnectTimeoutException") || s3.contains("Connection timed out") || s3.contains("org.apache.http.conn.HttpHostConnectException")) {
                    try {
                        wait(3000L);
                        Log.d("log_tag", (new StringBuilder("rerun the loop after 1000 millisecond")).append(s3).toString());
                        flag = true;
                    } catch (InterruptedException interruptedexception) {
                        interruptedexception.printStackTrace();
                        flag = true;
                    }
                }
            }
        }

        if (debugEnabled == 1) {
            Log.e("log_tag", (new StringBuilder("Response: ")).append(response).toString());
            Log.e("log_tag", "InfinitAPI.callAPIForChangeDevice; Call to new email successful. Continuing the process");
        }
        return true;
    }

    /**
     * Empty string until a reply carrying account_status has been parsed.
     */
    public final String getAccountStatus() {
        return accountStatus;
    }

    /**
     * Shows a non-cancelable message with two buttons and returns true at once. The close button
     * only dismisses; the menu button marks a purchase as pending and opens ViewMenu before
     * dismissing.
     */
    final boolean showMessage(String message) {
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(
                activity);
        builder.setTitle("ARCADE CLUB");
        builder.setMessage(message).setCancelable(false).setPositiveButton(
                activity.getString(R.string.message_close),
                new android.content.DialogInterface.OnClickListener() {

                    public final void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }

                }).setNegativeButton(activity.getString(R.string.open_menu),
                new android.content.DialogInterface.OnClickListener() {

                    public final void onClick(DialogInterface dialogInterface, int i) {
                        SubscriptionApi.setPurchasePending(true);
                        SubscriptionApi.openMenu(activity);
                        dialogInterface.dismiss();
                    }

                });
        builder.create().show();
        return true;
    }

    /**
     * Posts to the status endpoint with no query and no body, so the reply depends only on what
     * the shared httpClient sends from its cookie store. parseResponse then updates only
     * accountStatus and emailStatus. Nothing is sent while hasInternet is false, and the method
     * returns true in every case.
     */
    public final boolean checkUserStatus() {
        statusPending = true;
        if (hasInternet) {
            String s1 = (new StringBuilder(String.valueOf(baseUrl))).append(statusPath).toString();
            if (debugEnabled == 1)
                Log.e("log_tag", (new StringBuilder("InfinitAPI.callAPIForCheckUserStatus; Error parsing data: ")).append(s1).toString());
            post = new HttpPost(s1);
            entity = null;
            InputStream inputstream = null;
            response = null;
            boolean flag = true;
            for (int i = AppState.retries; flag && i >= 0; i--) {
                try {
                    response = httpClient.execute(post);
                    userStatusResponse = response;
                    if (response.getStatusLine().getStatusCode() == 200) {
                        entity = response.getEntity();
                        if (entity != null) {
                            inputstream = entity.getContent();
                            if (debugEnabled == 1)
                                Log.e("log_tag", (new StringBuilder("Response: ")).append(response.toString()).toString());
                            statusJson = parseResponse(readStream(inputstream));
                            inputstream.close();
                        }
                    }
                    flag = false;
                    entity.consumeContent();
                    inputstream.close();
                    i--;
                } catch (Exception exception) {
                    if (debugEnabled == 1)
                        Log.e("log_tag", (new StringBuilder("InfinitAPI.callAPIForCheckUserStatus; Error connecting to new email webservice: ")).append(exception.toString()).toString());
                    Log.e("log_tag", (new StringBuilder("Error parsing data ")).append(exception.toString()).toString());
                    String s2 = exception.toString();
                    Log.e("log_tag", (new StringBuilder("Error parsing data ")).append(s2).toString());
                    if (s2.contains("org.apache.http.conn.ConnectTimeoutException") || s2.contains("Connection timed out") || s2.contains("org.apache.http.conn.HttpHostConnectException")) {
                        try {
                            wait(3000L);
                            Log.d("log_tag", (new StringBuilder("rerun the loop after 1000 millisecond")).append(s2).toString());
                            flag = true;
                        } catch (InterruptedException interruptedexception) {
                            interruptedexception.printStackTrace();
                            flag = true;
                        }
                    }
                }
            }

            if (debugEnabled == 1)
                Log.e("log_tag", "InfinitAPI.callAPIForCheckUserStatus; Call to new email successful. Continuing the process");
        } else {
            Log.e("log_tag", "No internet");
        }
        return true;
    }

    /**
     * Posts to the change-device path with an empty query and no body. The response goes to
     * deviceResponse, but the parsed reply goes to subscriptionJson. No pending flag is set, so
     * unless one is still set from an earlier call, parseResponse reads no fields from the reply
     * and only saves the stored profile again.
     */
    public final boolean checkSubscriptionStatus() {
        String s = (new StringBuilder(String.valueOf(baseUrl))).append(changeDevicePath).append("?").toString();
        if (debugEnabled == 1)
            Log.e("log_tag", (new StringBuilder("InfinitAPI.callAPIForCheckSubcription; Login request: ")).append(s).toString());
        post = new HttpPost(s);
        entity = null;
        InputStream inputstream = null;
        response = null;
        boolean flag = true;
        for (int i = AppState.retries; flag && i >= 0; i--) {
            try {
                response = httpClient.execute(post);
                deviceResponse = response;
                if (response.getStatusLine().getStatusCode() == 200) {
                    entity = response.getEntity();
                    if (entity != null) {
                        inputstream = entity.getContent();
                        if (debugEnabled == 1)
                            Log.e("log_tag", (new StringBuilder("Response: ")).append(response.toString()).toString());
                        subscriptionJson = parseResponse(readStream(inputstream));
                        inputstream.close();
                    }
                }
                flag = false;
                entity.consumeContent();
                inputstream.close();
                i--;
            } catch (UnsupportedEncodingException unsupportedencodingexception) {
                if (debugEnabled == 1)
                    Log.e("log_tag", (new StringBuilder("InfinitAPI.callAPIForNewEmail; Unsupported Encoding Exception ")).append(unsupportedencodingexception.toString()).toString());
                unsupportedencodingexception.printStackTrace();
            } catch (ClientProtocolException clientprotocolexception) {
                clientprotocolexception.printStackTrace();
            } catch (IOException ioexception) {
                ioexception.printStackTrace();
            } catch (Exception exception) {
                Log.e("log_tag", (new StringBuilder("Error parsing data ")).append(exception.toString()).toString());
                String s1 = exception.toString();
                Log.e("log_tag", (new StringBuilder("Error parsing data ")).append(s1).toString());
                if (s1.contains("org.apache.http.conn.ConnectTimeoutException") || s1.contains("Connection timed out") || s1.contains("org.apache.http.conn.HttpHostConnectException")) {
                    try {
                        wait(3000L);
                        Log.d("log_tag", (new StringBuilder("rerun the loop after 1000 millisecond")).append(s1).toString());
                        flag = true;
                    } catch (InterruptedException interruptedexception) {
                        interruptedexception.printStackTrace();
                        flag = true;
                    }
                }
            }
        }

        if (debugEnabled == 1) {
            Log.e("log_tag", (new StringBuilder("Response: ")).append(response.toString()).toString());
            Log.e("log_tag", "InfinitAPI.callAPIForCheckSubcription; Call to new email successful. Continuing the process");
        }
        return true;
    }

    public final int getProductChoice() {
        return productChoice;
    }

    /**
     * Sends the same request that requestSubscription sends for action 103, fixed receipt
     * parameter included, but regardless of currentAction and without setting subscriptionPending.
     * Its messages are therefore appended only if another flag is still set, and the response is
     * logged even when debugging is off.
     */
    public final void sendReceipt() {
        String s1 = (new StringBuilder("?receipt=1234&partnerid=")).append(partnerId).append("&product=").append(productChoice).toString();
        String s2 = (new StringBuilder(String.valueOf(baseUrl))).append(secureSubscriptionPath).append(s1).toString();
        if (debugEnabled == 1)
            Log.i("log_tag", (new StringBuilder("Login request: ")).append(s2).toString());
        post = new HttpPost(s2);
        response = null;
        entity = null;
        if (debugEnabled == 1)
            Log.e("log_tag", (new StringBuilder("Post Data:  ")).append(s1).toString());
        boolean flag = true;
        for (int i = AppState.retries; flag && i >= 0; i--) {
            try {
                response = httpClient.execute(post);
                subscriptionResponse = response;
                Log.e("log_tag", (new StringBuilder("secureSubcriptionConnection = ")).append(subscriptionResponse.toString()).toString());
                if (response.getStatusLine().getStatusCode() == 200) {
                    entity = response.getEntity();
                    if (entity != null) {
                        InputStream inputstream = entity.getContent();
                        if (debugEnabled == 1)
                            Log.e("log_tag", (new StringBuilder("Response: ")).append(response.toString()).toString());
                        subscriptionJson = parseResponse(readStream(inputstream));
                        inputstream.close();
                    }
                }
                flag = false;
                i--;
                entity.consumeContent();
            } catch (UnsupportedEncodingException unsupportedencodingexception) {
                if (debugEnabled == 1)
                    Log.e("log_tag", (new StringBuilder("InfinitAPI.callAPIForNewEmail; Unsupported Encoding Exception ")).append(unsupportedencodingexception.toString()).toString());
                unsupportedencodingexception.printStackTrace();
            } catch (ClientProtocolException clientprotocolexception) {
                clientprotocolexception.printStackTrace();
            } catch (IOException ioexception) {
                ioexception.printStackTrace();
            } catch (Exception exception) {
                Log.e("log_tag", (new StringBuilder("Error parsing data ")).append(exception.toString()).toString());
                String s3 = exception.toString();
                Log.e("log_tag", (new StringBuilder("Error parsing data ")).append(s3).toString());
                if (s3.contains("org.apache.http.conn.ConnectTimeoutException") || s3.contains("Connection timed out") || s3.contains("org.apache.http.conn.HttpHostConnectException")) {
                    try {
                        wait(3000L);
                        Log.d("log_tag", (new StringBuilder("rerun the loop after 1000 millisecond")).append(s3).toString());
                        flag = true;
                    } catch (InterruptedException interruptedexception) {
                        interruptedexception.printStackTrace();
                        flag = true;
                    }
                }
            }
        }

        if (debugEnabled == 1) {
            Log.e("log_tag", (new StringBuilder("Response: ")).append(response.toString()).toString());
            Log.e("log_tag", "InfinitAPI.callAPIForResendEmailValidation; Call to new email successful. Continuing the process");
        }
    }

    /**
     * Drives the purchase flow as a state machine on currentAction, calling itself after each
     * setAction. The default case sends 0, -1 or any unlisted code to 100, case 100 moves to 101,
     * and case 101 chooses a step from accountStatus. Actions 102 and 103 both post a subscription
     * request, and 110 restarts at 100 until the reset limit is reached. Every level of recursion
     * ends with checkUserStatus, so one call issues one status request per level. Always returns
     * true.
     */
    public final boolean runBuyProcess() {
        if (debugEnabled == 1)
            Log.e("log_tag", (new StringBuilder(
                    "InfinitAPI.callAPIForBuyProcess; currentAPIAction: "))
                    .append(describeAction()).toString());
        switch (currentAction) {
            case 100:
                if (debugEnabled == 1)
                    Log.e("log_tag",
                            "InfinitAPI.callAPIForBuyProcess; Will launch the checkStatus");
                // The recursive call runs case 101 before checkUserStatus below, so the decision
                // in 101 uses the status from an earlier reply.
                setAction(101);
                runBuyProcess();
                checkUserStatus();
                break;

            // Assuming the nested calls' checkUserStatus leaves the status unchanged, a CE status
            // runs action 102 once in the first if-chain and again in the block below. A CNR
            // status runs 103 and then 102. A status outside C, CNR and CE opens the email dialog.
            case 101:
                // For C, the action is reset to 0 and the user is logged in again; the checks
                // after this if-chain then look at the refreshed status.
                if (isStatusC()) {
                    if (debugEnabled == 1)
                        Log.e("log_tag",
                                "InfinitAPI.callAPIForBuyProcess; Customer is C, no action, abort");
                    currentAction = 0;
                    quietLogin(proxyTarget, proxyMethod);
                } else if (!hasKnownStatus()) {
                    if (debugEnabled == 1)
                        Log.e("log_tag",
                                "InfinitAPI.callAPIForBuyProcess; Customer is C, no action, abort");
                } else if (isStatusCnr()) {
                    if (debugEnabled == 1) {
                        Log.e("log_tag",
                                "InfinitAPI.callAPIForBuyProcess; Will launch the in-app renewal purchasing");
                        Log.e("log_tag", "Commercial message: ");
                    }
                    setAction(103);
                    runBuyProcess();
                } else if (isStatusCe()) {
                    if (debugEnabled == 1)
                        Log.e("log_tag",
                                "InfinitAPI.callAPIForBuyProcess; Will launch the purchasing of 1 month");
                    setAction(102);
                    runBuyProcess();
                }
                // Every status other than C ends the case inside this block, so the code after it
                // runs only when the status is C.
                if (!isStatusC()) {
                    if (debugEnabled == 1)
                        Log.e("log_tag",
                                "InfinitAPI.callAPIForBuyProcess; Will launch the email validation reminder");
                    if (!hasKnownStatus()) {
                        showEmailDialog();
                        break;
                    }
                    if (email.equals("")) {
                        setAction(102);
                        runBuyProcess();
                        break;
                    }
                    setAction(102);
                    runBuyProcess();
                    break;
                }
                if (isStatusCe()) {
                    if (debugEnabled == 1)
                        Log.e("log_tag",
                                "InfinitAPI.callAPIForBuyProcess; Will launch the purchasing of 1 month");
                    setAction(102);
                    runBuyProcess();
                    break;
                }
                if (isStatusCnr()) {
                    if (debugEnabled == 1) {
                        Log.e("log_tag",
                                "InfinitAPI.callAPIForBuyProcess; Will launch the in-app renewal purchasing");
                        Log.e("log_tag", "Commercial message:");
                    }
                    setAction(103);
                    runBuyProcess();
                    break;
                }
                boolean flag;
                if (accountStatus.equals(statusC) || accountStatus.equals(statusCnr))
                    flag = true;
                else
                    flag = false;
                if (!flag) {
                    if (debugEnabled == 1)
                        Log.e("log_tag",
                                "InfinitAPI.callAPIForBuyProcess; Will launch the email validation reminder");
                    String s = (new StringBuilder(String.valueOf(activity
                            .getString(R.string.validation_reminder))))
                            .append(activity.getString(R.string.validation_email_prefix))
                            .append(email).toString();
                    if (debugEnabled == 1) {
                        Log.e("log_tag",
                                (new StringBuilder(
                                        "InfinitAPI.callModalPopupForResendValidationEmail; Message :"))
                                        .append(s).toString());
                    }
                    android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(
                            activity);
                    builder.setTitle("ARCADE CLUB");
                    builder.setMessage(s).setCancelable(false).setPositiveButton(
                            "OK", new CancelClickListener(this)).setNegativeButton(
                            (new StringBuilder(
                                    String.valueOf(activity
                                            .getString(R.string.reminder_button_prefix))))
                                    .append(" ").append(
                                            activity.getString(R.string.reminder_button_suffix))
                                    .toString(),
                            new CancelClickListener(this));
                    builder.create().show();
                    break;
                }
                // Reached with status C after the re-login: the action is reset to 0, the user is
                // logged in once more, and the stored callback is notified.
                if (debugEnabled == 1)
                    Log.e("log_tag",
                            "InfinitAPI.callAPIForBuyProcess; Customer is C, no action, abort");
                currentAction = 0;
                quietLogin(proxyTarget, proxyMethod);
                notifyProxyTarget();
                break;

            case 102:
                if (debugEnabled == 1)
                    Log.e("log_tag",
                            "InfinitAPI.callAPIForBuyProcess; Will launch the purchase of 1 month --");
                purchaseSubscription();
                break;

            case 103:
                if (debugEnabled == 1)
                    Log.e("log_tag",
                            "InfinitAPI.callAPIForBuyProcess; Will launch the in-app renewal purchasing --");
                purchaseSubscription();
                break;

            // setAction(100) runs before the count, so a restart below the limit re-enters at case
            // 100. At the limit a failure dialog is shown, and unless suppressCallback is set, the
            // action is reset to 0 and the callback is notified.
            case 110:
                if (debugEnabled == 1)
                    Log.e("log_tag",
                            "InfinitAPI.callAPIForBuyProcess; Reset purchase process");
                setAction(100);
                resetCount++;
                if (resetCount < maxResetAttempts)
                    runBuyProcess();
                else {
                    String s1 = activity.getString(R.string.purchase_failed);
                    android.app.AlertDialog.Builder builder1 = new android.app.AlertDialog.Builder(activity);
                    builder1.setTitle("ARCADE CLUB");
                    builder1.setMessage(s1).setCancelable(false).setPositiveButton(activity.getString(R.string.purchase_failed_button), new CancelClickListener(this)).setNegativeButton("OK", new CancelClickListener(this));
                    builder1.create().show();
                    if (!suppressCallback) {
                        currentAction = 0;
                        notifyProxyTarget();
                    }
                }
                break;

            // Unlisted codes, including 0 after a finished flow, start over at 100.
            default:
                setAction(100);
                runBuyProcess();
                break;
        }
        // Runs at the end of every level of recursion, after whatever step was chosen above.
        checkUserStatus();
        if (debugEnabled == 1)
            Log.e("log_tag", "InfinitAPI.callAPIForBuyProcess");
        return true;
    }

    /**
     * Runs the email-change sequence of runSteps on a background thread, behind a progress dialog,
     * with the screen orientation locked in onPreExecute and released in onPostExecute.
     */
    private final class SyncTask extends AsyncTask {

        private SubscriptionApi outer;

        /**
         * Runs on the UI thread after runSteps. It unlocks the orientation, schedules a daily
         * repeating broadcast to NotificationAlarm, dismisses the progress dialog and shows the
         * success or failure text.
         */
        public final void onPostExecute(Object result) {
            activity.setRequestedOrientation(-1);
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(System.currentTimeMillis());
            // Adding one to DAY_OF_WEEK moves the calendar forward by one day, so the first alarm
            // fires at the same time the next day and then repeats every INTERVAL_DAY.
            calendar.add(Calendar.DAY_OF_WEEK, 1);
            Intent intent = new Intent(activity, NotificationAlarm.class);
            // FLAG_CANCEL_CURRENT with a fixed request code cancels the pending intent from an
            // earlier sync, so repeated syncs leave a single alarm firing.
            PendingIntent pendingintent = PendingIntent.getBroadcast(activity, 777, intent, PendingIntent.FLAG_CANCEL_CURRENT);
            ((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE)).setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pendingintent);
            progressDialog.dismiss();
            // A null result from runSteps means every step finished without throwing.
            showMessage(activity.getString(result == null ? R.string.sync_complete : R.string.sync_failed));
        }

        /**
         * Locks the activity to its current orientation for the duration of the sync.
         * Configuration orientation 1 (portrait) maps to requested orientation 1, and 2
         * (landscape) maps to 0; any other value leaves it unlocked.
         */
        public final void onPreExecute() {
            switch (activity.getResources().getConfiguration().orientation) {
                case 1:
                    activity.setRequestedOrientation(1);
                    break;

                case 2:
                    activity.setRequestedOrientation(0);
                    break;
                default:
                	break;
            }
            // Non-cancelable, so it stays on screen until onPostExecute dismisses it.
            progressDialog = new ProgressDialog(activity);
            progressDialog.setMessage(activity.getString(R.string.sync_progress));
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
        /**
		 * Sends the new email, then checks subscription and user status and runs the buy process;
		 * answers what failed, or null.
		 */
        private String runSteps() {
            // The order matters: the new email is sent first, then both status checks refresh the
            // account before runBuyProcess chooses the next purchase step. Any Throwable, runtime
            // errors included, stops the sequence, and its text becomes the result, which
            // onPostExecute turns into the failure message.
            try {
            	 outer.changeEmail(emailAddress);
                 outer.checkSubscriptionStatus();
                 outer.checkUserStatus();
                 outer.runBuyProcess();
            } catch (Throwable e) {
                e.printStackTrace();
                return e.toString();
            }
            return null;
        }

        /**
         * Runs on the background thread, so all the network calls in runSteps stay off the UI
         * thread.
         */
        protected final Object doInBackground(Object params[]) {
            return runSteps();
        }

        protected final void onProgressUpdate(Object params[]) {
        }

        /**
         * outer is the same object as SubscriptionApi.this; runSteps makes its calls through it.
         */
        SyncTask() {
            super();
            outer = SubscriptionApi.this;
        }
    }
}
