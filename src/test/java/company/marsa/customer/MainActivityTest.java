/*
 * Checks that the launcher intent starts MainActivity with a bridge that exposes TelegramLogin. It
 * also checks that a login missing clientId or redirectUri is rejected at once and leaves a login
 * already in progress pending with its dialog still shown.
 */
package company.marsa.customer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;

import com.getcapacitor.JSObject;

import java.util.concurrent.CompletableFuture;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class MainActivityTest {

  @Test
  public void launcherStartsMainActivityWhoseBridgeExposesTelegramLogin() throws Exception {
    App app = new App();
    assertEquals("company.marsa.customer", app.activity.getPackageName());
    assertTrue(app.activity.getIntent().hasCategory(Intent.CATEGORY_LAUNCHER));
    // Getting the plugin's own rejection proves that the bridge found TelegramLogin.login; the
    // stub bridge throws for an unknown plugin or method.
    assertEquals("rejected: clientId and redirectUri are required", App.outcome(app.login(null, null)));
  }

  @Test
  public void loginWithoutClientIdOrRedirectUriIsRefusedAndLeavesARunningLoginAlone() throws Exception {
    App app = new App();
    CompletableFuture<JSObject> running = app.login("marsa", "https://marsa.company/cb");
    Dialog dialog = App.dialogOtherThan(null);

    String refused = "rejected: clientId and redirectUri are required";
    // App.login leaves out only null values, so this "" does reach the plugin and is refused like
    // a missing value.
    assertEquals(refused, App.outcome(app.login("", "https://marsa.company/cb")));
    assertEquals(refused, App.outcome(app.login("marsa", null)));
    assertFalse(running.isDone());
    assertTrue(dialog.isShowing());
  }
}
