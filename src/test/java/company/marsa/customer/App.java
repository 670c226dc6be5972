/*
 * Plays Android, web code and the user around MainActivity, for the tests and the start command:
 * starts the activity, calls TelegramLogin through the bridge, and acts for the WebView, which
 * loads nothing under Robolectric, by asking the stand-in OAuth server itself.
 */
package company.marsa.customer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;
import com.sun.net.httpserver.HttpsServer;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import telegram.OAuthServer;

final class App {
  private static HttpsServer server;

  /** The app, started as the launcher starts it, by the manifest's MAIN/LAUNCHER activity. */
  final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
    RuntimeEnvironment.getApplication().getPackageManager()
      .getLaunchIntentForPackage("company.marsa.customer")).setup();
  final MainActivity activity = controller.get();

  static synchronized void startServer() throws Exception {
    if (server == null) server = OAuthServer.start("marsa-customer");
  }

  /** Web code's TelegramLogin.login({clientId, redirectUri}); a null value is left out. */
  CompletableFuture<JSObject> login(String clientId, String redirectUri) {
    JSObject data = new JSObject();
    if (clientId != null) data.put("clientId", clientId);
    if (redirectUri != null) data.put("redirectUri", redirectUri);
    CompletableFuture<JSObject> settled = new CompletableFuture<>();
    activity.getBridge().callPluginMethod("TelegramLogin", "login", new PluginCall(data,
      (result, error) -> {
        if (error != null) settled.completeExceptionally(new Exception(error));
        else settled.complete(result);
      }));
    return settled;
  }

  /** Runs the main looper until probe gives a value. */
  static <T> T waitFor(Supplier<T> probe) throws InterruptedException {
    for (long deadline = System.currentTimeMillis() + 10000; System.currentTimeMillis() < deadline; ) {
      ShadowLooper.idleMainLooper();
      T value = probe.get();
      if (value != null) return value;
      Thread.sleep(10);
    }
    fail("timed out");
    return null;
  }

  /** Waits for the call to settle; gives "resolved " and its result, or "rejected: " and why. */
  static String outcome(CompletableFuture<JSObject> call) throws InterruptedException {
    return settled(call)
      .handle((result, error) -> error == null ? "resolved " + result : "rejected: " + error.getMessage())
      .join();
  }

  /** Waits for the call to resolve; gives the claims of its id_token. */
  static JSONObject claims(CompletableFuture<JSObject> call) throws Exception {
    String idToken = settled(call).join().getString("idToken");
    return new JSONObject(new String(Base64.getUrlDecoder().decode(idToken.split("\\.")[1]),
      StandardCharsets.UTF_8));
  }

  private static CompletableFuture<JSObject> settled(CompletableFuture<JSObject> call)
      throws InterruptedException {
    return waitFor(() -> call.isDone() ? call : null);
  }

  /** The login dialog showing now, once it is another than previous. */
  static Dialog dialogOtherThan(Dialog previous) throws InterruptedException {
    return waitFor(() -> {
      Dialog dialog = ShadowDialog.getLatestDialog();
      return dialog != null && dialog != previous && dialog.isShowing() ? dialog : null;
    });
  }

  static WebView webView(Dialog dialog) {
    return find(dialog.getWindow().getDecorView());
  }

  private static WebView find(View view) {
    if (view instanceof WebView) return (WebView) view;
    for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
      WebView web = find(((ViewGroup) view).getChildAt(i));
      if (web != null) return web;
    }
    return null;
  }

  /** The user signs in on the page that the dialog loads; gives what the WebViewClient did. */
  static boolean signIn(Dialog dialog) throws Exception {
    WebView web = webView(dialog);
    return open(web, redirectFrom(shadowOf(web).getLastLoadedUrl()));
  }

  /** The Location that the stand-in OAuth server answers url with. */
  static String redirectFrom(String url) throws Exception {
    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
    connection.setInstanceFollowRedirects(false);
    try {
      return connection.getHeaderField("Location");
    } finally {
      connection.disconnect();
    }
  }

  /** The WebView is sent to url: hands it to the plugin's WebViewClient. */
  static boolean open(WebView web, String url) {
    return web.getWebViewClient().shouldOverrideUrlLoading(web, new WebResourceRequest() {
      @Override public Uri getUrl() { return Uri.parse(url); }
      @Override public boolean isForMainFrame() { return true; }
      @Override public boolean isRedirect() { return true; }
      @Override public boolean hasGesture() { return false; }
      @Override public String getMethod() { return "GET"; }
      @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
    });
  }
}
