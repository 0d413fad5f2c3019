/*
 * Robolectric tests for SettingsActivity, which builds its views in code and keeps each setting as
 * a string in the CapacitorStorage SharedPreferences. Each test seeds prefs, starts the screen,
 * finds views by type and order, acts on them, and reads back prefs or the shadow
 * NotificationManager. Spinner positions map to stored keys, switches store true or false per
 * event, text views report the stored session, and the first button posts a test notification on a
 * channel named after the chosen sound and mode.
 */
package media.rtmp.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

  /**
   * The same preferences file the activity reads and writes, so tests can seed values before
   * start() and check the writes afterwards.
   */
  private final SharedPreferences prefs = RuntimeEnvironment.getApplication()
      .getSharedPreferences("CapacitorStorage", Context.MODE_PRIVATE);

  private SettingsActivity start() {
    SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
    // Idling the main looper runs work the activity posted during setup, such as spinner selection
    // callbacks, before a test reads prefs.
    shadowOf(Looper.getMainLooper()).idle();
    return activity;
  }

  /** The screen builds its views in code, without ids: its views of one type, top to bottom. */
  private static <T extends View> List<T> views(SettingsActivity activity, Class<T> type) {
    // The content frame's first child is the root. Only its direct children are scanned, and
    // classes must match exactly, so subclasses and nested views are skipped.
    ViewGroup root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    List<T> found = new ArrayList<>();
    for (int i = 0; i < root.getChildCount(); i++) {
      View child = root.getChildAt(i);
      if (child.getClass() == type) found.add(type.cast(child));
    }
    return found;
  }

  @Test
  public void spinnersStoreSoundAndMode() {
    List<Spinner> spinners = views(start(), Spinner.class);
    // Positions are zero-based: the third sound entry is stored as siren and the fourth mode entry
    // as silent.
    spinners.get(0).setSelection(2);
    spinners.get(1).setSelection(3);
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("siren", prefs.getString("setting_sound", null));
    assertEquals("silent", prefs.getString("setting_mode", null));
  }

  @Test
  public void unknownStoredValuesShowAndWriteBackTheFirstEntry() {
    // Values outside each spinner's list fall back to position 0, and that entry's key is written
    // back, so prefs then hold alarm_beep and sound_vibrate.
    prefs.edit().putString("setting_sound", "gong").putString("setting_mode", "loud").commit();
    List<Spinner> spinners = views(start(), Spinner.class);
    assertEquals("Beep", spinners.get(0).getSelectedItem());
    assertEquals("Ses + titreşim", spinners.get(1).getSelectedItem());
    assertEquals("alarm_beep", prefs.getString("setting_sound", null));
    assertEquals("sound_vibrate", prefs.getString("setting_mode", null));
  }

  @Test
  public void switchesStoreTheirEvents() {
    // Outage has no stored value yet shows checked, so a missing value counts as enabled. Each
    // click flips a switch and stores the new state as the text true or false.
    prefs.edit().putString("setting_enabled_recovery", "false").commit();
    List<Switch> switches = views(start(), Switch.class);
    assertTrue(switches.get(0).isChecked());
    assertFalse(switches.get(1).isChecked());
    switches.get(0).performClick();
    switches.get(1).performClick();
    switches.get(2).performClick();
    assertEquals("false", prefs.getString("setting_enabled_outage", null));
    assertEquals("true", prefs.getString("setting_enabled_recovery", null));
    assertEquals("false", prefs.getString("setting_enabled_viewer", null));
  }

  @Test
  public void sessionStatusShowsTheStoredSession() {
    prefs.edit().putString("monitor_token", "abc").putString("last_check_at", "12:30").commit();
    List<String> loggedIn = texts(views(start(), TextView.class));
    assertTrue(loggedIn.contains("Oturum: aktif"));
    assertTrue(loggedIn.contains("Son arka plan kontrolü: 12:30"));

    // Clearing prefs and starting a fresh activity shows the logged-out text and drops the
    // last-check line entirely.
    prefs.edit().clear().commit();
    List<String> loggedOut = texts(views(start(), TextView.class));
    assertTrue(loggedOut.contains(
        "Oturum: giriş yapılmamış (panelde giriş yapınca arka plan kontrolü aktifleşir)"));
    assertFalse(loggedOut.stream().anyMatch(t -> t.startsWith("Son arka plan kontrolü")));
  }

  private static List<String> texts(List<TextView> views) {
    List<String> texts = new ArrayList<>();
    for (TextView v : views) texts.add(v.getText().toString());
    return texts;
  }

  @Test
  public void testNotificationUsesTheChosenSoundAndMode() {
    // The channel id joins alerts_, the sound key and the mode key, so chime with sound gives
    // alerts_chime_sound, whose sound is the raw resource of the same name.
    prefs.edit().putString("setting_sound", "chime").putString("setting_mode", "sound").commit();
    SettingsActivity activity = start();
    views(activity, Button.class).get(0).performClick();

    ShadowNotificationManager nm =
        shadowOf(activity.getSystemService(NotificationManager.class));
    NotificationChannel channel = channel(nm, "alerts_chime_sound");
    assertEquals(Uri.parse("android.resource://media.rtmp.app/raw/chime"), channel.getSound());
    assertEquals(NotificationManager.IMPORTANCE_HIGH, channel.getImportance());
    Notification posted = nm.getAllNotifications().get(0);
    assertEquals("alerts_chime_sound", posted.getChannelId());
    assertEquals("Test bildirimi", posted.extras.getCharSequence(Notification.EXTRA_TITLE));
    assertEquals(R.drawable.ic_stat_notify, posted.getSmallIcon().getResId());
  }

  @Test
  public void silentModeIsLowAndVibrateModeHasNoSound() {
    SettingsActivity activity = start();
    ShadowNotificationManager nm =
        shadowOf(activity.getSystemService(NotificationManager.class));
    // Prefs change after the screen has started, so the button reads the mode at click time. With
    // no sound stored, the default alarm_beep appears in the id.
    prefs.edit().putString("setting_mode", "silent").commit();
    views(activity, Button.class).get(0).performClick();
    assertEquals(NotificationManager.IMPORTANCE_LOW,
        channel(nm, "alerts_alarm_beep_silent").getImportance());

    prefs.edit().putString("setting_mode", "vibrate").commit();
    views(activity, Button.class).get(0).performClick();
    NotificationChannel vibrate = channel(nm, "alerts_alarm_beep_vibrate");
    assertTrue(vibrate.shouldVibrate());
    assertNull(vibrate.getSound());
  }

  /**
   * Looks up a channel by id among those the shadow manager recorded, and fails the test with that
   * id if none matches.
   */
  private static NotificationChannel channel(ShadowNotificationManager nm, String id) {
    for (NotificationChannel c : nm.getNotificationChannels()) {
      if (c.getId().equals(id)) return c;
    }
    throw new AssertionError("no channel " + id);
  }

  @Test
  public void upArrowClosesTheScreen() {
    SettingsActivity activity = start();
    // The home item must be handled and must finish the activity.
    assertTrue(shadowOf(activity).clickMenuItem(android.R.id.home));
    assertTrue(activity.isFinishing());
  }
}
