/*
 * Tests the Telegram-app login path and its fallback. Each test sets hostStates, then creates App,
 * which starts MainActivity. The published domain_verification service hands the app those host
 * states. The tests then check whether login opens a tg: link, which a helper plays as the
 * Telegram app, or falls back to the web dialog.
 */
package company.marsa.customer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.verify.domain.DomainVerificationUserState;
import android.content.pm.verify.domain.IDomainVerificationManager;
import android.net.Uri;
import android.os.UserHandle;

import com.getcapacitor.JSObject;

import java.lang.reflect.Proxy;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowServiceManager;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class AppLoginTest {
  /**
   * Its host marsa.company is the key that the tests put in hostStates, or leave out to force the
   * fallback.
   */
  private static final String REDIRECT = "https://marsa.company/cb";
  /**
   * Read only when the app asks the service, so it must be set before App is built.
   */
  private Map<String, Integer> hostStates;

  /** The device's part: App Links' verification state of this app's hosts. */
  @Before
  public void publishDomainVerification() throws Exception {
    App.startServer();
    // The lambda reads hostStates on every call, so a value set by a test after this method still
    // reaches the app; every other method of the service answers null.
    ShadowServiceManager.addBinderService("domain_verification", IDomainVerificationManager.class,
      (IDomainVerificationManager) Proxy.newProxyInstance(getClass().getClassLoader(),
        new Class<?>[] {IDomainVerificationManager.class},
        (proxy, method, args) -> method.getName().equals("getDomainVerificationUserState")
          ? new DomainVerificationUserState(UUID.randomUUID(), (String) args[0], UserHandle.of(0),
              true, hostStates)
          : null));
  }

  /** Robolectric keeps a published service after the test: it then verifies no host. */
  @After
  public void verifyNoHost() {
    hostStates = Map.of();
  }

  /** Waits for the Telegram app to be opened, plays it, and gives the link it returns with. */
  private static Intent telegramApp(App app) throws Exception {
    // getNextStartedActivity also removes the intent from Robolectric's queue, so a later call
    // sees only activities started after it.
    Intent opened = App.waitFor(() -> shadowOf(app.activity).getNextStartedActivity());
    assertEquals(Intent.ACTION_VIEW, opened.getAction());
    assertEquals("tg", opened.getData().getScheme());
    return new Intent(Intent.ACTION_VIEW, Uri.parse(
      App.redirectFrom("https://oauth.telegram.org/auth?" + opened.getData().getEncodedQuery())));
  }

  @Test
  public void loginThroughTheTelegramAppResolvesAnIdTokenForTheClient() throws Exception {
    hostStates = Map.of("marsa.company", DomainVerificationUserState.DOMAIN_STATE_VERIFIED);
    App app = new App();
    CompletableFuture<JSObject> call = app.login("marsa-client", REDIRECT);
    // newIntent reaches the plugin through the stub BridgeActivity's onNewIntent, which passes it
    // to every plugin.
    app.controller.newIntent(telegramApp(app));
    assertEquals("marsa-client", App.claims(call).getString("aud"));
  }

  @Test
  public void unrelatedLinksLeaveTheLoginWaiting() throws Exception {
    // A host in the SELECTED state, not only a VERIFIED one, still sends the login through the
    // Telegram app here, as telegramApp asserts.
    hostStates = Map.of("marsa.company", DomainVerificationUserState.DOMAIN_STATE_SELECTED);
    App app = new App();
    CompletableFuture<JSObject> call = app.login("marsa-client", REDIRECT);
    Intent returnLink = telegramApp(app);
    // Same host but path /shop, then an intent with no data: neither may settle the waiting call.
    app.controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://marsa.company/shop?error=x")));
    app.controller.newIntent(new Intent(Intent.ACTION_MAIN));
    assertFalse(call.isDone());

    app.controller.newIntent(returnLink);
    assertEquals("marsa-client", App.claims(call).getString("aud"));
  }

  @Test
  public void aRedirectHostAbsentFromTheVerificationStateFallsBackToTheWebDialog() throws Exception {
    hostStates = Map.of("other.company", DomainVerificationUserState.DOMAIN_STATE_VERIFIED);
    App app = new App();
    CompletableFuture<JSObject> call = app.login("marsa-client", REDIRECT);
    App.signIn(App.dialogOtherThan(null));
    assertEquals("marsa-client", App.claims(call).getString("aud"));
    // Null shows that the web path started no tg link or other activity.
    assertNull(shadowOf(app.activity).getNextStartedActivity());
  }
}
