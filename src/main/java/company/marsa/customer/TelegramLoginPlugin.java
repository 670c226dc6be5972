/*
 * Runs a PKCE authorization-code login against Telegram's OAuth server and returns the resulting
 * id_token to web code through a saved Capacitor call. login records one Pending attempt in a
 * field guarded by the plugin's monitor. On a single background thread it may ask /crossapp for an
 * app link, then on the UI thread it opens either the Telegram app or a WebView dialog. Whichever
 * path first sees the redirect (handleOnNewIntent or the WebView client) clears pending under the
 * lock and calls deliver, which exchanges the code at /token. A call is finished only by the path
 * that swapped its Pending out of the field, so each call settles once.
 */
package company.marsa.customer;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.verify.domain.DomainVerificationManager;
import android.content.pm.verify.domain.DomainVerificationUserState;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.Uri;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * تسجيل الدخول عبر Telegram (OIDC) داخل تطبيق أندرويد.
 *
 * المسار:
 * 1) إن كان رابط الإعادة متحقَّقاً عبر App Links، تُعيد بوّابة crossapp رابطاً يفتح تطبيق تيليجرام.
 * 2) وإلا (أو إن تعذّر فتح التطبيق) تُعرض صفحة تسجيل الدخول داخل حوار.
 * 3) عند العودة إلى رابط الإعادة يُقايَض الرمز (PKCE) عند /token للحصول على id_token.
 */
@CapacitorPlugin(name = "TelegramLogin")
public class TelegramLoginPlugin extends Plugin {

  /**
   * Shared origin for the /auth, /crossapp and /token endpoints used below.
   */
  private static final String BASE_URL = "https://oauth.telegram.org";
  private static final String SCOPES = "openid profile";

  /**
   * One login attempt; callbacks compare it by identity against pending to tell whether they still
   * belong to the active attempt.
   */
  private static final class Pending {
    final PluginCall call;
    final String clientId;
    final Uri redirect;
    final String verifier;

    Pending(PluginCall call, String clientId, Uri redirect, String verifier) {
      this.call = call;
      this.clientId = clientId;
      this.redirect = redirect;
      this.verifier = verifier;
    }
  }

  /**
   * Runs network work off the main thread, one task at a time in submission order, so a token
   * exchange never overlaps the crossapp lookup.
   */
  private final ExecutorService io = Executors.newSingleThreadExecutor();
  /**
   * Guarded by synchronized(this) and null when no login is in flight; whichever code moves it
   * from an attempt to null owns finishing that attempt's call.
   */
  private Pending pending;

  @PluginMethod
  public void login(PluginCall call) {
    final String clientId = call.getString("clientId");
    final String redirectRaw = call.getString("redirectUri");
    final Activity activity = getActivity();
    // Validation happens before any state changes, so a malformed call never cancels a login that
    // is already running.
    if (clientId == null || clientId.isEmpty() || redirectRaw == null || redirectRaw.isEmpty()) {
      call.reject("clientId and redirectUri are required");
      return;
    }
    if (activity == null) {
      call.reject("no activity");
      return;
    }

    final String verifier;
    final String challenge;
    final Pending current;
    // The verifier is kept in Pending for the /token exchange, while only its challenge travels in
    // the authorization URLs.
    try {
      verifier = randomVerifier();
      challenge = challengeFor(verifier);
      current = new Pending(call, clientId, Uri.parse(redirectRaw), verifier);
    } catch (Exception e) {
      call.reject("could not start the login");
      return;
    }

    final Pending previous;
    // The swap is atomic, so a concurrent redirect or dismiss sees either the old attempt or the
    // new one, never a mix.
    synchronized (this) {
      previous = pending;
      pending = current;
    }
    bridge.saveCall(call); // يحفظ الاستدعاء حيّاً وراء شاشة تيليجرام
    // A second login supersedes the first, whose call is rejected with "cancelled" after it has
    // been unhooked from pending.
    if (previous != null) {
      finish(previous.call, null, "cancelled");
    }

    io.execute(() -> {
      String appUrl = null;
      // The app path is tried only for a verified redirect host; any failure, or a null result,
      // leaves appUrl null and falls through to the web dialog.
      if (linksVerified(activity, current.redirect)) {
        try {
          appUrl = fetchTelegramAppUrl(clientId, redirectRaw, challenge);
        } catch (Exception ignored) {
          // نسقط إلى مسار الويب
        }
      }
      final String finalAppUrl = appUrl;
      activity.runOnUiThread(() -> {
        synchronized (this) {
          if (pending != current) return; // حلّ محلّه طلب آخر أو انتهى
        }
        // If no activity can handle the app link, the web dialog is used instead.
        if (finalAppUrl != null && openTelegramApp(activity, finalAppUrl)) {
          return;
        }
        try {
          openWebLogin(activity, current, challenge);
        } catch (Exception e) {
          // Clears the field only if it still holds this attempt, so a newer login started
          // meanwhile is not wiped.
          synchronized (this) {
            if (pending == current) pending = null;
          }
          finish(call, null, "could not open Telegram");
        }
      });
    });
  }

  @Override
  protected void handleOnNewIntent(Intent intent) {
    super.handleOnNewIntent(intent);
    final Uri data = intent == null ? null : intent.getData();
    if (data == null) return;
    final Pending completed;
    synchronized (this) {
      Pending current = pending;
      // Unrelated deep links return early and leave pending untouched, so the login keeps waiting.
      if (current == null || !isReturnLink(data, current.redirect)) return;
      completed = pending;
      pending = null;
    }
    deliver(completed, data);
  }

  /**
   * Precondition: the caller has already taken current out of pending. An error parameter wins
   * over a code; for example ?error=access_denied with no description rejects with
   * "access_denied".
   */
  private void deliver(Pending current, Uri data) {
    final String error = data.getQueryParameter("error");
    if (error != null) {
      String description = data.getQueryParameter("error_description");
      finish(current.call, null, description != null ? description : error);
      return;
    }
    final String code = data.getQueryParameter("code");
    if (code == null || code.isEmpty()) {
      finish(current.call, null, "no authorization code in the response");
      return;
    }
    // The exchange is network I/O, so it runs on the io executor; its failure message becomes the
    // rejection reason.
    io.execute(() -> {
      try {
        String idToken = exchangeCode(code, current);
        finish(current.call, idToken, null);
      } catch (Exception e) {
        finish(current.call, null, e.getMessage() != null ? e.getMessage() : "network error");
      }
    });
  }

  /** هل أثبت أندرويد ملكية رابط الإعادة عبر App Links (assetlinks.json)؟ */
  private static boolean linksVerified(Activity activity, Uri redirect) {
    // DomainVerificationManager exists only from API 31; older devices always report unverified
    // and use the web path.
    if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.S) return false;
    try {
      DomainVerificationManager manager =
        activity.getSystemService(DomainVerificationManager.class);
      DomainVerificationUserState state =
        manager.getDomainVerificationUserState(activity.getPackageName());
      if (state == null) return false;
      // Looks up the exact redirect host; a host the app does not declare yields null and counts
      // as unverified, while a user-selected host counts like a verified one.
      Integer verdict = state.getHostToStateMap().get(redirect.getHost());
      return verdict != null && (
        verdict == DomainVerificationUserState.DOMAIN_STATE_VERIFIED
          || verdict == DomainVerificationUserState.DOMAIN_STATE_SELECTED
      );
    } catch (Exception e) {
      return false;
    }
  }

  /** هل يطابق الرابط مكوّنات رابط إعادتنا (مخطط/مضيف/بادئة مسار)؟ */
  private static boolean isReturnLink(Uri url, Uri redirect) {
    // Scheme must match exactly, host case-insensitively, and the path only by prefix, with the
    // query ignored. With a redirect path of /cb, the paths /cb and /cb/x match but /c does not,
    // and an https redirect never matches an http link.
    String prefix = redirect.getPath() == null ? "" : redirect.getPath();
    return redirect.getScheme() != null
      && redirect.getScheme().equals(url.getScheme())
      && redirect.getHost() != null
      && redirect.getHost().equalsIgnoreCase(url.getHost())
      && url.getPath() != null
      && url.getPath().startsWith(prefix);
  }

  /**
   * A non-null errorMessage rejects; otherwise the call resolves with {idToken}. releaseCall pairs
   * with the saveCall made in login.
   */
  private void finish(PluginCall call, String idToken, String errorMessage) {
    if (errorMessage != null) {
      call.reject(errorMessage);
    } else {
      JSObject result = new JSObject();
      result.put("idToken", idToken);
      call.resolve(result);
    }
    bridge.releaseCall(call);
  }

  // ---- تطبيق تيليجرام ----

  private boolean openTelegramApp(Activity activity, String urlString) {
    // Returning true only means an activity started; pending stays set until a return link arrives
    // through handleOnNewIntent.
    try {
      activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(urlString)));
      return true;
    } catch (ActivityNotFoundException e) {
      return false;
    }
  }

  // ---- تسجيل الدخول عبر الويب (مضمّن في حوار) ----

  private void openWebLogin(Activity activity, Pending current, String challenge) {
    // Same parameters as the crossapp request except android_sdk; redirect_uri comes from the
    // parsed Uri.
    Uri loginUrl = Uri.parse(BASE_URL + "/auth").buildUpon()
      .appendQueryParameter("client_id", current.clientId)
      .appendQueryParameter("response_type", "code")
      .appendQueryParameter("scope", SCOPES)
      .appendQueryParameter("redirect_uri", current.redirect.toString())
      .appendQueryParameter("code_challenge", challenge)
      .appendQueryParameter("code_challenge_method", "S256")
      .build();

    // A full-screen theme; the window layout is also set to MATCH_PARENT below, so the dialog
    // covers the activity.
    Dialog dialog = new Dialog(activity, android.R.style.Theme_DeviceDefault_Light_NoActionBar);
    float density = activity.getResources().getDisplayMetrics().density;

    LinearLayout root = new LinearLayout(activity);
    root.setOrientation(LinearLayout.VERTICAL);
    root.setBackgroundColor(Color.WHITE);
    root.setFitsSystemWindows(true);

    int accent = Color.parseColor("#0a4f8f");
    FrameLayout header = new FrameLayout(activity);
    // With RTL direction, Gravity.START puts the close button on the right edge while the title
    // stays centred.
    header.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
    TextView title = new TextView(activity);
    title.setText("تسجيل الدخول عبر Telegram");
    title.setTextSize(16);
    title.setTypeface(Typeface.DEFAULT_BOLD);
    title.setTextColor(accent);
    title.setGravity(Gravity.CENTER);
    header.addView(title, new FrameLayout.LayoutParams(
      FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.MATCH_PARENT,
      Gravity.CENTER));
    CloseButton close = new CloseButton(activity, accent, density);
    close.setContentDescription("إغلاق");
    close.setOnClickListener(view -> dialog.dismiss());
    // Sizes are dp converted to pixels through density; at density 2.75, for example, the 40dp
    // button is 110px.
    int size = (int) (40 * density);
    FrameLayout.LayoutParams closeLp =
      new FrameLayout.LayoutParams(size, size, Gravity.START | Gravity.CENTER_VERTICAL);
    closeLp.setMarginStart((int) (12 * density));
    header.addView(close, closeLp);
    root.addView(header, new LinearLayout.LayoutParams(
      ViewGroup.LayoutParams.MATCH_PARENT, (int) (56 * density)));

    // A 2dp horizontal bar under the header that shows page-load progress.
    ProgressBar progress = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
    progress.setMax(100);
    progress.setProgressTintList(android.content.res.ColorStateList.valueOf(accent));
    progress.setProgressBackgroundTintList(
      android.content.res.ColorStateList.valueOf(Color.parseColor("#d3dee8")));
    root.addView(progress, new LinearLayout.LayoutParams(
      ViewGroup.LayoutParams.MATCH_PARENT, (int) (2 * density)));

    WebView web = new WebView(activity);
    web.getSettings().setJavaScriptEnabled(true);
    web.getSettings().setDomStorageEnabled(true);
    web.setWebViewClient(new WebViewClient() {
      @Override
      public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        Uri url = request.getUrl();
        // Claims the attempt under the lock just as handleOnNewIntent does; because pending is
        // cleared before dismiss, the dismiss listener will not report a cancellation.
        if (isReturnLink(url, current.redirect)) {
          final boolean completed;
          synchronized (TelegramLoginPlugin.this) {
            completed = pending == current;
            if (completed) pending = null;
          }
          dialog.dismiss();
          if (completed) deliver(current, url);
          return true;
        }
        // المخططات غير http/https تُسلَّم للنظام
        String scheme = url.getScheme();
        // Returning true stops the WebView from loading non-web schemes; if no app handles one,
        // the exception is swallowed and the dialog stays open.
        if (scheme != null && !scheme.equals("http") && !scheme.equals("https")) {
          try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, url));
          } catch (Exception ignored) {}
          return true; // مخططات مثل tg:// أو mailto:
        }
        // False lets the WebView load http and https pages itself.
        return false;
      }
    });
    web.setWebChromeClient(new WebChromeClient() {
      @Override
      public void onProgressChanged(WebView view, int newProgress) {
        // A finished load resets the bar to 0, so it shows nothing once the page is done.
        progress.setProgress(newProgress >= 100 ? 0 : newProgress);
      }
    });
    // Zero height with weight 1 makes the WebView fill whatever space the header and bar leave.
    root.addView(web, new LinearLayout.LayoutParams(
      ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

    dialog.setContentView(root);
    Window window = dialog.getWindow();
    window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    // The web area shrinks when the keyboard opens, so login fields stay visible.
    window.setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    dialog.setOnKeyListener((d, keyCode, event) -> {
      // Only ACTION_UP is handled, so one back press navigates or closes once rather than on both
      // key events.
      if (keyCode == android.view.KeyEvent.KEYCODE_BACK && event.getAction() == android.view.KeyEvent.ACTION_UP) {
        if (web.canGoBack()) web.goBack();
        else dialog.dismiss();
        return true;
      }
      return false;
    });
    // Every way of closing the dialog (close button, back key, or the redirect) lands here, but
    // only an attempt still pending is rejected as cancelled. The WebView is destroyed in a later
    // main-thread message, after this callback has returned.
    dialog.setOnDismissListener(d -> {
      final boolean cancelled;
      synchronized (this) {
        cancelled = pending == current;
        if (cancelled) pending = null;
      }
      if (cancelled) finish(current.call, null, "cancelled");
      web.stopLoading();
      new android.os.Handler(android.os.Looper.getMainLooper()).post(web::destroy);
    });
    dialog.show();
    // The URL is loaded after show, once the WebView is attached to the dialog's window.
    web.loadUrl(loginUrl.toString());
  }

  /** زر إغلاق مرسوم بالكامل (دائرة خافتة + صليب). */
  private static final class CloseButton extends View {
    private final Paint circle = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint cross = new Paint(Paint.ANTI_ALIAS_FLAG);

    CloseButton(Activity activity, int accent, float density) {
      super(activity);
      circle.setColor(Color.parseColor("#ebf1f6"));
      cross.setColor(accent);
      cross.setStyle(Paint.Style.STROKE);
      cross.setStrokeCap(Paint.Cap.ROUND);
      cross.setStrokeWidth(2 * density);
      setClickable(true);
    }

    @Override
    protected void onDraw(Canvas canvas) {
      // For an 80px square the circle radius is 40 and d is 16, so each diagonal of the cross
      // spans 32px in each direction.
      float w = getWidth(), h = getHeight();
      float cx = w / 2f, cy = h / 2f;
      canvas.drawCircle(cx, cy, Math.min(w, h) / 2f, circle);
      float d = Math.min(w, h) * 0.2f;
      canvas.drawLine(cx - d, cy - d, cx + d, cy + d, cross);
      canvas.drawLine(cx + d, cy - d, cx - d, cy + d, cross);
    }

    @Override
    public void setPressed(boolean pressed) {
      super.setPressed(pressed);
      // Pressed feedback comes from alpha, since the view has no background drawable to change
      // state.
      setAlpha(pressed ? 0.6f : 1f);
    }
  }

  /**
   * يطلب من بوّابة /crossapp رابط فتح تطبيق تيليجرام؛ يعيد null إن لم يتوفّر.
   */
  private String fetchTelegramAppUrl(String clientId, String redirectRaw,
                                     String challenge) throws Exception {
    // The android_sdk flag is the only parameter that differs from the web /auth request.
    Uri url = Uri.parse(BASE_URL + "/crossapp").buildUpon()
      .appendQueryParameter("client_id", clientId)
      .appendQueryParameter("response_type", "code")
      .appendQueryParameter("scope", SCOPES)
      .appendQueryParameter("redirect_uri", redirectRaw)
      .appendQueryParameter("android_sdk", "1")
      .appendQueryParameter("code_challenge", challenge)
      .appendQueryParameter("code_challenge_method", "S256")
      .build();
    HttpURLConnection connection = (HttpURLConnection) new URL(url.toString()).openConnection();
    try {
      connection.setRequestMethod("GET");
      connection.setConnectTimeout(15000);
      connection.setReadTimeout(15000);
      connection.setRequestProperty("Accept", "application/json");
      // A non-200 answer returns null, which sends login to the web path. The link is read from a
      // top-level "url" or from "result.url"; optString yields "" when a key is missing.
      if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) return null;
      JSONObject json = new JSONObject(read(connection.getInputStream()));
      String top = json.optString("url");
      if (!top.isEmpty()) return top;
      JSONObject inner = json.optJSONObject("result");
      String result = inner == null ? "" : inner.optString("url");
      return result.isEmpty() ? null : result;
    } finally {
      connection.disconnect();
    }
  }

  /** يُقايض رمز التفويض بـ id_token عند /token (العميل عام + PKCE). */
  private String exchangeCode(String code, Pending current) throws Exception {
    HttpURLConnection connection = (HttpURLConnection) new URL(BASE_URL + "/token").openConnection();
    try {
      connection.setRequestMethod("POST");
      connection.setDoOutput(true);
      connection.setConnectTimeout(15000);
      connection.setReadTimeout(15000);
      connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
      connection.setRequestProperty("Accept", "application/json");
      // A form body with every value URL-encoded; the redirect_uri and client_id must equal those
      // of the authorization request, and code_verifier is the value whose hash went out as the
      // challenge.
      String body = "grant_type=authorization_code"
        + "&client_id=" + URLEncoder.encode(current.clientId, "UTF-8")
        + "&code=" + URLEncoder.encode(code, "UTF-8")
        + "&redirect_uri=" + URLEncoder.encode(current.redirect.toString(), "UTF-8")
        + "&code_verifier=" + URLEncoder.encode(current.verifier, "UTF-8");
      try (OutputStreamWriter writer =
             new OutputStreamWriter(connection.getOutputStream(), StandardCharsets.UTF_8)) {
        writer.write(body);
      }
      // A non-200 status is thrown, and deliver turns its message into the rejection reason.
      int status = connection.getResponseCode();
      if (status != HttpURLConnection.HTTP_OK) {
        throw new Exception("Telegram answered HTTP " + status);
      }
      JSONObject json = new JSONObject(read(connection.getInputStream()));
      // Accepts either an id_token field or a plain result field; if both are empty, the exchange
      // fails.
      String token = json.optString("id_token");
      if (token.isEmpty()) token = json.optString("result");
      if (token.isEmpty()) throw new Exception("no id_token in Telegram's answer");
      return token;
    } finally {
      connection.disconnect();
    }
  }

  private static String read(InputStream stream) throws Exception {
    try (BufferedReader reader =
           new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))) {
      StringBuilder out = new StringBuilder();
      String line;
      while ((line = reader.readLine()) != null) out.append(line);
      return out.toString();
    }
  }

  private static String randomVerifier() {
    // 32 random bytes encode to 43 unpadded base64url characters, the minimum length PKCE allows
    // for a verifier.
    byte[] bytes = new byte[32];
    new SecureRandom().nextBytes(bytes);
    return Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
  }

  private static String challengeFor(String verifier) throws Exception {
    // S256 challenge: the base64url of the SHA-256 of the ASCII verifier, always 43 characters for
    // the 32-byte digest.
    byte[] digest = MessageDigest.getInstance("SHA-256")
      .digest(verifier.getBytes(StandardCharsets.US_ASCII));
    return Base64.encodeToString(digest,
      Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
  }
}
