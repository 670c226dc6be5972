/*
 * Starts the Capacitor bridge activity and registers the Telegram login plugin so the bridge
 * exposes it to web code.
 */
package company.marsa.customer;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
  @Override
  public void onCreate(Bundle savedInstanceState) {
    // سجّل الإضافة المحلية قبل استدعاء onCreate الأصلي
    registerPlugin(TelegramLoginPlugin.class);
    super.onCreate(savedInstanceState);
  }
}
