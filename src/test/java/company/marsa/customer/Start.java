/*
 * The start command (README), not a test that surefire runs by itself: starts MainActivity as
 * Android does, with the stand-in OAuth server; plays web code calling TelegramLogin.login with
 * -DclientId and -DredirectUri, and the user signing in; prints what the call settled with.
 */
package company.marsa.customer;

import com.getcapacitor.JSObject;

import java.util.concurrent.CompletableFuture;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class Start {
  @Test
  public void start() throws Exception {
    App.startServer();
    CompletableFuture<JSObject> call =
      new App().login(System.getProperty("clientId"), System.getProperty("redirectUri"));
    if (!call.isDone()) App.signIn(App.dialogOtherThan(null));
    System.out.println(App.outcome(call));
  }
}
