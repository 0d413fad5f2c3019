/*
 * Builds a settings screen entirely in code and writes each choice straight into the same
 * CapacitorStorage preferences that MainActivity fills with monitor_token. Every value is stored
 * as a string. The two spinners map the selected position to parallel value arrays, and the
 * switches store "true" or "false". The screen also shows whether a token is present and the
 * last_check_at value, if one exists. The test button reads the current sound and mode, creates a
 * notification channel named from both on API 26+, and posts one notification.
 */
package media.rtmp.app;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NotificationCompat;

public class SettingsActivity extends AppCompatActivity {

  private static final String PREFS_NAME = "CapacitorStorage";
  /**
   * SOUND_VALUES and SOUND_LABELS are parallel arrays: spinner position i shows label i and saves
   * value i, so both arrays need the same length and order. Each value is also looked up as a raw
   * resource name in sendTestNotification.
   */
  private static final String[] SOUND_VALUES = {"alarm_beep", "chime", "siren"};
  private static final String[] SOUND_LABELS = {"Beep", "Chime", "Siren"};
  /**
   * Pairs with MODE_LABELS the same way. sendTestNotification compares the stored mode against
   * these exact strings.
   */
  private static final String[] MODE_VALUES =
      {"sound_vibrate", "sound", "vibrate", "silent"};
  private static final String[] MODE_LABELS =
      {"Ses + titreşim", "Sadece ses", "Sadece titreşim", "Sessiz bildirim"};

  private SharedPreferences prefs;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

    LinearLayout root = new LinearLayout(this);
    root.setOrientation(LinearLayout.VERTICAL);
    int pad = dp(20);
    root.setPadding(pad, pad, pad, pad);

    // ── Alarm sesi ──────────────────────────────────────────────
    root.addView(label("Alarm sesi"));
    Spinner sound = new Spinner(this);
    ArrayAdapter<String> soundAdapter = new ArrayAdapter<>(this,
        android.R.layout.simple_spinner_dropdown_item, SOUND_LABELS);
    sound.setAdapter(soundAdapter);
    // A stored value that is not in the array falls back to index 0 through indexOf.
    int curSound = indexOf(SOUND_VALUES,
        prefs.getString("setting_sound", "alarm_beep"));
    sound.setSelection(curSound);
    // The spinner also calls this listener for its initial selection once laid out, so a missing
    // or unknown stored value is written back as the value at that index.
    sound.setOnItemSelectedListener(saveString("setting_sound", SOUND_VALUES));
    root.addView(sound);

    // ── Bildirim modu ───────────────────────────────────────────
    root.addView(label("Bildirim modu"));
    Spinner mode = new Spinner(this);
    ArrayAdapter<String> modeAdapter = new ArrayAdapter<>(this,
        android.R.layout.simple_spinner_dropdown_item, MODE_LABELS);
    mode.setAdapter(modeAdapter);
    int curMode = indexOf(MODE_VALUES,
        prefs.getString("setting_mode", "sound_vibrate"));
    mode.setSelection(curMode);
    mode.setOnItemSelectedListener(saveString("setting_mode", MODE_VALUES));
    root.addView(mode);

    // ── Olay anahtarları ────────────────────────────────────────
    root.addView(label("Bildirim alınacak olaylar"));
    root.addView(toggle("Kesinti", "setting_enabled_outage", true));
    root.addView(toggle("Kesinti düzelmesi", "setting_enabled_recovery", true));
    root.addView(toggle("İzleyici / yayın anomalisi", "setting_enabled_viewer", true));

    // ── Oturum durumu ───────────────────────────────────────────
    TextView session = new TextView(this);
    session.setPadding(0, dp(16), 0, dp(8));
    // persistToken removes empty tokens, so a non-null value means a non-empty token was synced.
    // The text reflects only the state when the screen was built.
    boolean loggedIn = prefs.getString("monitor_token", null) != null;
    session.setText(loggedIn
        ? "Oturum: aktif"
        : "Oturum: giriş yapılmamış (panelde giriş yapınca arka plan kontrolü aktifleşir)");
    root.addView(session);

    // Son arka plan kontrol zamanı (kayıtlıysa gösterilir).
    String last = prefs.getString("last_check_at", null);
    if (last != null) {
      TextView lc = new TextView(this);
      lc.setText("Son arka plan kontrolü: " + last);
      root.addView(lc);
    }

    Button test = new Button(this);
    test.setText("Test bildirimi gönder");
    test.setOnClickListener(v -> sendTestNotification());
    root.addView(test);

    setContentView(root);
    // The up arrow is handled by onSupportNavigateUp, which just finishes the activity.
    if (getSupportActionBar() != null) getSupportActionBar().setDisplayHomeAsUpEnabled(true);
  }

  @Override
  public boolean onSupportNavigateUp() { finish(); return true; }

  private TextView label(String text) {
    TextView t = new TextView(this);
    t.setText(text);
    t.setTextSize(14);
    t.setTextColor(Color.GRAY);
    t.setPadding(0, dp(16), 0, dp(4));
    return t;
  }

  private Switch toggle(String text, String key, boolean defOn) {
    Switch s = new Switch(this);
    s.setText(text);
    s.setTextSize(16);
    // Any stored text other than exactly "false" counts as on (a stored "0" shows as on). A
    // missing key uses defOn.
    boolean on = !"false".equals(prefs.getString(key, defOn ? "true" : "false"));
    s.setChecked(on);
    s.setOnCheckedChangeListener((b, checked) ->
        prefs.edit().putString(key, checked ? "true" : "false").apply());
    return s;
  }

  private AdapterView.OnItemSelectedListener saveString(String key, String[] values) {
    return new AdapterView.OnItemSelectedListener() {
      @Override public void onItemSelected(AdapterView<?> p, View v, int pos, long id) {
        // pos indexes values directly, so the adapter order must match the values array.
        prefs.edit().putString(key, values[pos]).apply();
      }
      @Override public void onNothingSelected(AdapterView<?> p) {}
    };
  }

  private void sendTestNotification() {
    String sound = prefs.getString("setting_sound", "alarm_beep");
    String mode = prefs.getString("setting_mode", "sound_vibrate");
    // Mode mapping: sound_vibrate gives sound and vibration, sound gives sound only, vibrate gives
    // vibration only, and silent gives neither with low importance. An unrecognised mode also
    // gives neither but keeps high importance.
    boolean withSound = "sound_vibrate".equals(mode) || "sound".equals(mode);
    boolean withVib = "sound_vibrate".equals(mode) || "vibrate".equals(mode);
    boolean silent = "silent".equals(mode);

    // A channel's sound, vibration and importance cannot be changed by the app once the channel
    // exists, so each sound/mode pair gets its own id. For example, chime with vibrate gives
    // alerts_chime_vibrate.
    String channelId = "alerts_" + sound + "_" + mode;
    NotificationManager nm =
        (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    if (nm == null) return;

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationChannel ch = new NotificationChannel(channelId,
          "streamwatch.example alarmları (" + sound + ")",
          silent ? NotificationManager.IMPORTANCE_LOW
                 : NotificationManager.IMPORTANCE_HIGH);
      ch.enableVibration(withVib);
      if (withSound) {
        // getIdentifier returns 0 when no raw resource has that name. In that case setSound is
        // skipped and the channel keeps the default sound.
        int resId = getResources().getIdentifier(sound, "raw", getPackageName());
        Uri uri = Uri.parse("android.resource://" + getPackageName() + "/raw/" + sound);
        AudioAttributes aa = new AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_ALARM).build();
        if (resId != 0) ch.setSound(uri, aa);
      } else {
        // A channel plays the default notification sound unless told otherwise.
        ch.setSound(null, null);
      }
      ch.enableLights(true);
      ch.setLightColor(Color.parseColor("#00218e"));
      // Creating a channel whose id already exists leaves its sound, vibration and importance as
      // they were.
      nm.createNotificationChannel(ch);
    }

    NotificationCompat.Builder b = new NotificationCompat.Builder(this, channelId)
        .setSmallIcon(R.drawable.ic_stat_notify)
        .setContentTitle("Test bildirimi")
        .setContentText("streamwatch.example alarm ayarları bu bildirimle çalışıyor.")
        .setAutoCancel(true)
        .setPriority(silent ? NotificationCompat.PRIORITY_LOW
                            : NotificationCompat.PRIORITY_HIGH);
    // Below API 26 there are no channels, so sound and vibration go on the notification itself.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O && withSound) {
      b.setSound(Uri.parse("android.resource://" + getPackageName() + "/raw/" + sound));
    }
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O && withVib) {
      // Pattern in milliseconds: start at once, vibrate 300, pause 200, vibrate 300.
      b.setVibrate(new long[]{0, 300, 200, 300});
    }
    // The id is the current millis modulo 100000 (123456789 gives 23456), in the range 0–99999.
    // Separate taps usually post separate notifications instead of replacing one.
    nm.notify((int) (System.currentTimeMillis() % 100000), b.build());
  }

  private int indexOf(String[] arr, String val) {
    for (int i = 0; i < arr.length; i++) if (arr[i].equals(val)) return i;
    // Returning 0 for no match selects the first entry, which is also each spinner's stored
    // default.
    return 0;
  }

  private int dp(int v) {
    // Converts dp to pixels, truncating the result. For example, 20 dp at density 2.75 gives 55
    // px.
    return (int) (v * getResources().getDisplayMetrics().density);
  }
}
