/*
 * Hosts the Capacitor web app and copies the page's localStorage 'monitor_token' into the
 * CapacitorStorage shared preferences, where SettingsActivity reads it. A main-thread Handler runs
 * tokenSync 3 seconds after creation and then every 15 seconds. onResume triggers one extra sync,
 * and onDestroy cancels the pending run. Each sync evaluates a JavaScript snippet in the bridge
 * WebView and passes the JSON-encoded result to persistToken, which stores the key or removes it.
 * The activity also asks for the notification permission on API 33+ and adds an overflow menu item
 * that opens SettingsActivity.
 */
package media.rtmp.app;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

  // WebView'daki localStorage 'monitor_token' değeri bu prefs dosyasına
  // "monitor_token" anahtarıyla kopyalanır.
  private static final String PREFS_NAME = "CapacitorStorage";

  /**
   * Only tags the permission request; this class does not override onRequestPermissionsResult.
   */
  private static final int RC_POST_NOTIFICATIONS = 1002;
  private static final long TOKEN_SYNC_INTERVAL_MS = 15000;
  private final Handler handler = new Handler(Looper.getMainLooper());
  /**
   * The runnable reschedules itself after each run, so one post keeps the loop going until
   * onDestroy removes it. Posting it a second time would start a second, interleaved loop.
   */
  private final Runnable tokenSync = new Runnable() {
    @Override public void run() {
      syncTokenFromWebView();
      handler.postDelayed(this, TOKEN_SYNC_INTERVAL_MS);
    }
  };

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Android 13+ (API 33) uygulama bildirimleri için POST_NOTIFICATIONS gerekli.
    requestNotificationPermission();
    // WebView açılınca giriş yapılmış olabilir — token'ı gecikmeli de olsa yakala.
    handler.postDelayed(tokenSync, 3000);
  }

  @Override
  public void onResume() {
    super.onResume();
    // Uygulamaya geri dönüldüğünde (örn. web panelde giriş/çıkış sonrası) taze al.
    syncTokenFromWebView();
  }

  @Override
  public void onDestroy() {
    // Removing the callback before super stops the self-rescheduling loop from running after the
    // activity is gone.
    handler.removeCallbacks(tokenSync);
    super.onDestroy();
  }

  private void syncTokenFromWebView() {
    try {
      // If the bridge or its WebView is not available yet, this run is skipped and the next
      // scheduled run tries again.
      if (getBridge() == null) return;
      final WebView wv = getBridge().getWebView();
      if (wv == null) return;
      // The snippet returns '' when the key is missing or localStorage throws. The callback then
      // normally receives the JSON text "" rather than null, and it runs later, not inside this
      // call.
      wv.evaluateJavascript(
          "(function(){try{return localStorage.getItem('monitor_token')||''}" +
          "catch(e){return ''}})()",
          this::persistToken);
    } catch (Throwable ignored) { /* sessiz */ }
  }

  // evaluateJavascript sonucu JSON kodlu string döner; çevreleyen tırnaklar soyulur.
  private void persistToken(String jsValue) {
    try {
      String t = jsValue == null ? "" : jsValue;
      if (t.equals("null")) t = "";
      // Example: a stored value abc arrives as "abc" and becomes abc. A value a"b arrives as
      // "a\"b" and the replace turns it back into a"b. Other JSON escapes are left as they arrive.
      if (t.length() >= 2 && t.startsWith("\"") && t.endsWith("\"")) {
        t = t.substring(1, t.length() - 1).replace("\\\"", "\"");
      }
      SharedPreferences prefs =
          getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
      SharedPreferences.Editor ed = prefs.edit();
      // An empty token removes the key, so SettingsActivity shows the session as not logged in.
      if (t.isEmpty()) ed.remove("monitor_token");
      else ed.putString("monitor_token", t);
      ed.apply();
    } catch (Throwable ignored) { /* sessiz */ }
  }

  // Android 13+ için bildirim izni (yoksa ne ses ne bildirim gösterilebilir).
  private void requestNotificationPermission() {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return;
    if (ContextCompat.checkSelfPermission(this,
        Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
      ActivityCompat.requestPermissions(this,
          new String[]{Manifest.permission.POST_NOTIFICATIONS}, RC_POST_NOTIFICATIONS);
    }
  }

  // Üç nokta menüsüne "Bildirim Ayarları".
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // The item id 1 must match the check in onOptionsItemSelected.
    menu.add(Menu.NONE, 1, Menu.NONE, "Bildirim Ayarları")
        .setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    if (item.getItemId() == 1) {
      startActivity(new Intent(this, SettingsActivity.class));
      return true;
    }
    return super.onOptionsItemSelected(item);
  }
}
