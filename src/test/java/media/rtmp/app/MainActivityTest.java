/*
 * Robolectric tests that launch MainActivity the way the launcher does, then check what it does on
 * start. They cover the page loaded into the Capacitor bridge's WebView, the notification
 * permission request, the repeated script that copies the panel's token into SharedPreferences,
 * and the menu item that opens SettingsActivity. Each test runs after start() has driven the
 * activity through create, start and resume.
 */
package media.rtmp.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.view.Menu;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

  /**
   * The exact script the activity is expected to evaluate. Tests compare it by string equality, so
   * a change to the activity's script must be copied here.
   */
  private static final String SYNC_SCRIPT =
      "(function(){try{return localStorage.getItem('monitor_token')||''}catch(e){return ''}})()";

  private Intent launch;
  private ActivityController<MainActivity> controller;
  private WebView webView;

  @Before
  public void start() {
    // Robolectric has no WebView package; Capacitor's bridge asks for one.
    PackageInfo webViewPackage = new PackageInfo();
    webViewPackage.packageName = "com.android.webview";
    webViewPackage.versionName = "120.0.6099.43";
    ShadowWebView.setCurrentWebViewPackage(webViewPackage);
    // As the launcher does: the package's MAIN/LAUNCHER activity.
    launch = RuntimeEnvironment.getApplication().getPackageManager()
        .getLaunchIntentForPackage("media.rtmp.app");
    // setup() runs create, start and resume, so the first token sync has already been evaluated
    // before any test body runs.
    controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
    webView = controller.get().getBridge().getWebView();
  }

  @Test
  public void startLoadsTheAppAndAsksForNotifications() {
    assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
    assertEquals("https://localhost", shadowOf(webView).getLastLoadedUrl());
    assertArrayEquals(new String[] {Manifest.permission.POST_NOTIFICATIONS},
        shadowOf(controller.get()).getLastRequestedPermission().requestedPermissions);
  }

  @Test
  public void tokenSyncStoresThePanelsToken() {
    // onResume has asked the panel already.
    assertEquals(SYNC_SCRIPT, shadowOf(webView).getLastEvaluatedJavascript());
    ValueCallback<String> panel = shadowOf(webView).getLastEvaluatedJavascriptCallback();
    SharedPreferences prefs =
        controller.get().getSharedPreferences("CapacitorStorage", Context.MODE_PRIVATE);

    // The callback gets the script result as a JSON value. A quoted string is unquoted and
    // unescaped before it is stored, so the escaped quote in the next value is stored as a plain
    // quote.
    panel.onReceiveValue("\"abc\"");
    assertEquals("abc", prefs.getString("monitor_token", null));
    panel.onReceiveValue("\"a\\\"b\"");
    assertEquals("a\"b", prefs.getString("monitor_token", null));
    // A JSON null, and below it an empty string, remove the key rather than store a value, even
    // right after a token was stored.
    panel.onReceiveValue("null");
    assertNull(prefs.getString("monitor_token", null));
    panel.onReceiveValue("\"abc\"");
    panel.onReceiveValue("\"\"");
    assertNull(prefs.getString("monitor_token", null));
  }

  @Test
  public void tokenSyncRepeatsUntilDestroyed() {
    // The windows run one after another on the same clock: a sync within the first 3 s, none in
    // the next 14 s, one in the second after that, and none in 30 s once the activity is
    // destroyed.
    assertSyncAfter(3, true);
    assertSyncAfter(14, false);
    assertSyncAfter(1, true);
    controller.pause().stop().destroy();
    assertSyncAfter(30, false);
  }

  private void assertSyncAfter(long seconds, boolean synced) {
    // Overwrites the last evaluated script with a marker, so the check below passes only if the
    // sync script ran again during the idle time.
    webView.evaluateJavascript("/* no sync since */", null);
    ShadowLooper.idleMainLooper(seconds, TimeUnit.SECONDS);
    assertEquals(synced, SYNC_SCRIPT.equals(shadowOf(webView).getLastEvaluatedJavascript()));
  }

  @Test
  public void menuOpensSettings() {
    MainActivity activity = controller.get();
    assertNotNull(activity.getSupportActionBar());
    Menu menu = new RoboMenu(activity);
    activity.onCreateOptionsMenu(menu);
    assertEquals(1, menu.size());
    assertEquals("Bildirim Ayarları", menu.getItem(0).getTitle().toString());
    // clickMenuItem dispatches to onOptionsItemSelected, and the item must start SettingsActivity.
    assertTrue(shadowOf(activity).clickMenuItem(menu.getItem(0).getItemId()));
    assertEquals(SettingsActivity.class.getName(),
        shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
  }
}
