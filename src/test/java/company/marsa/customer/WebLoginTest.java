package company.marsa.customer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;

import com.getcapacitor.JSObject;

import java.util.ArrayList;
import java.util.concurrent.CompletableFuture;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class WebLoginTest {
  private static final String REDIRECT = "https://marsa.company/cb";
  private App app;

  @Before
  public void start() throws Exception {
    App.startServer();
    app = new App();
  }

  @Test
  public void loginThroughTheWebDialogResolvesAnIdTokenForTheClient() throws Exception {
    CompletableFuture<JSObject> call = app.login("marsa-client", REDIRECT);
    Dialog dialog = App.dialogOtherThan(null);
    Uri auth = Uri.parse(shadowOf(App.webView(dialog)).getLastLoadedUrl());
    assertEquals("/auth", auth.getPath());
    assertEquals("S256", auth.getQueryParameter("code_challenge_method"));

    // True means the WebViewClient took the redirect itself; the code is then exchanged, so
    // /token's PKCE check passed.
    assertTrue(App.signIn(dialog));
    JSONObject claims = App.claims(call);
    assertEquals("marsa-client", claims.getString("aud"));
    assertEquals("marsa-customer", claims.getString("sub"));
    assertFalse(dialog.isShowing());
  }

  @Test
  public void closingTheDialogOrStartingAnotherLoginCancels() throws Exception {
    CompletableFuture<JSObject> closed = app.login("marsa-client", REDIRECT);
    Dialog first = App.dialogOtherThan(null);
    ArrayList<View> close = new ArrayList<>();
    // The close button is found by its content description, so this text must match the one the
    // dialog sets.
    first.getWindow().getDecorView()
      .findViewsWithText(close, "إغلاق", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
    close.get(0).performClick();
    assertEquals("rejected: cancelled", App.outcome(closed));

    CompletableFuture<JSObject> superseded = app.login("marsa-client", REDIRECT);
    // A new login must show a new dialog, so the wait skips the first one, which ShadowDialog may
    // still report as latest.
    Dialog second = App.dialogOtherThan(first);
    CompletableFuture<JSObject> latest = app.login("marsa-client", REDIRECT);
    // Starting a third login rejects the second with cancelled; the third's dialog is again other
    // than the second's.
    assertEquals("rejected: cancelled", App.outcome(superseded));
    App.signIn(App.dialogOtherThan(second));
    assertEquals("marsa-client", App.claims(latest).getString("aud"));
  }

  @Test
  public void backGoesBackInTheWebViewElseCancels() throws Exception {
    CompletableFuture<JSObject> call = app.login("marsa-client", REDIRECT);
    Dialog dialog = App.dialogOtherThan(null);
    WebView web = App.webView(dialog);
    shadowOf(web).setCanGoBack(true);
    dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    // With history, one back press calls goBack once and keeps the dialog and the call open.
    assertEquals(1, shadowOf(web).getGoBackInvocations());
    assertTrue(dialog.isShowing());

    shadowOf(web).setCanGoBack(false);
    // Without history, one ACTION_UP of back is enough to cancel.
    dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    assertEquals("rejected: cancelled", App.outcome(call));
  }

  @Test
  public void failedRedirectsReject() throws Exception {
    // Each query is appended to REDIRECT. error_description wins over error, a reply with neither
    // code nor error is refused by the plugin, and a code the server never issued makes /token
    // answer 400.
    String[][] cases = {
      {"?error=access_denied&error_description=User+declined", "User declined"},
      {"?error=access_denied", "access_denied"},
      {"?state=x", "no authorization code in the response"},
      {"?code=never-issued", "Telegram answered HTTP 400"},
    };
    Dialog previous = null;
    for (String[] redirect : cases) {
      CompletableFuture<JSObject> call = app.login("marsa-client", REDIRECT);
      // Each case waits for a dialog other than the previous case's, since the latest dialog may
      // still be the old one.
      previous = App.dialogOtherThan(previous);
      assertTrue(App.open(App.webView(previous), REDIRECT + redirect[0]));
      assertEquals("rejected: " + redirect[1], App.outcome(call));
    }
  }

  @Test
  public void onlyReturnLinksFinishTheLoginAndOtherSchemesGoToTheSystem() throws Exception {
    CompletableFuture<JSObject> call = app.login("marsa-client", REDIRECT);
    Dialog dialog = App.dialogOtherThan(null);
    WebView web = App.webView(dialog);
    for (String page : new String[] {
        "http://marsa.company/cb?code=x", "https://other.company/cb?code=x",
        "https://marsa.company/c?code=x"}) {
      // False lets the WebView load the page itself: http instead of https, another host, or path
      // /c instead of /cb do not count as the return link.
      assertFalse(page, App.open(web, page));
    }
    // A non-web scheme is taken by the client and handed to the system as a started activity,
    // while the dialog stays and the call keeps waiting.
    assertTrue(App.open(web, "tg://resolve?domain=marsa"));
    assertEquals("tg://resolve?domain=marsa",
      shadowOf(app.activity).getNextStartedActivity().getDataString());
    assertTrue(dialog.isShowing());
    assertFalse(call.isDone());

    // Host matching ignores case, and a path below /cb still counts; an error with no description
    // rejects with the error code itself.
    assertTrue(App.open(web, "https://MARSA.company/cb/x?error=denied"));
    assertEquals("rejected: denied", App.outcome(call));
  }
}
