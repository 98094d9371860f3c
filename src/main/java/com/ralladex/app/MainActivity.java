package com.ralladex.app;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.getcapacitor.BridgeActivity;

// Oria ORI — MainActivity
// Charge le bridge Capacitor, déclare les plugins, et garde le
// maintien de Volume+ → SOS. Aucune logique métier ici.
public class MainActivity extends BridgeActivity {

  private static final long SOS_MAINTIEN_MS = 3000;
  private final Handler sosMinuteur = new Handler(Looper.getMainLooper());
  private Runnable sosRunnable;
  private boolean sosArme = false;

  @Override
  public boolean onKeyDown(int keyCode, android.view.KeyEvent event) {
    // Maintenir Volume+ 3 s → sirène. Le relâchement annule.
    if (keyCode == android.view.KeyEvent.KEYCODE_VOLUME_UP && event.getRepeatCount() == 0 && !sosArme) {
      // A held key sends repeated down events, so only the first one arms the timer. sosArme also
      // stops a second timer while one is pending.
      sosArme = true;
      sosRunnable = () -> {
        // Disarm when the siren fires, so a later press can arm the timer again.
        sosArme = false;
        try { OriaIcones.declencher("sirene"); } catch (Exception ignored) {}
      };
      sosMinuteur.postDelayed(sosRunnable, SOS_MAINTIEN_MS);
    }
    return super.onKeyDown(keyCode, event);
  }

  @Override
  public boolean onKeyUp(int keyCode, android.view.KeyEvent event) {
    if (keyCode == android.view.KeyEvent.KEYCODE_VOLUME_UP) {
      sosArme = false;
      // Releasing before 3000 ms cancels the pending run, so the siren needs an unbroken hold.
      if (sosRunnable != null) sosMinuteur.removeCallbacks(sosRunnable);
    }
    return super.onKeyUp(keyCode, event);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Lancement depuis le lanceur alors que cette activité n'est pas la racine de
    // la tâche : on transmet l'intent puis on ferme ce doublon.
    Intent lancement = getIntent();
    if (!isTaskRoot()
        && lancement != null
        && lancement.hasCategory(Intent.CATEGORY_LAUNCHER)
        && Intent.ACTION_MAIN.equals(lancement.getAction())) {
      OriaLeurre.relance(OriaLeurre.depuisIntent(lancement));
      // This duplicate instance ends here, without registering plugins or starting the bridge:
      // Android requires super.onCreate, and load() starts no bridge once finish() is called.
      finish();
      super.onCreate(savedInstanceState);
      return;
    }

    // Plugins maison enregistrés avant super.onCreate (obligation Capacitor).
    registerPlugin(OriaSecours.class);
    registerPlugin(OriaBoutons.class);
    registerPlugin(OriaIcones.class);
    registerPlugin(OriaLeurre.class);
    registerPlugin(OriaChute.class);

    // Intent de lancement conservé pour OriaLeurre.
    OriaLeurre.lance = OriaLeurre.depuisIntent(getIntent());
    super.onCreate(savedInstanceState);
  }

  @Override
  protected void load() {
    // The finishing duplicate of onCreate starts no bridge.
    if (!isFinishing()) super.load();
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // Later getIntent() calls return this newest intent, not the first one.
    setIntent(intent);
    OriaLeurre.relance(OriaLeurre.depuisIntent(intent));
  }
}
