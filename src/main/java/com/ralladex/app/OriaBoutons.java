/*
 * Shows four round buttons (SOS, D, C, GPS) in a vertical bar that floats in an overlay window
 * above other apps, once the user has allowed drawing over other apps. construire sets up the
 * shared fenetres, params and barre, and each button's touch handler uses them to move the window
 * when dragged. A button sends a "bouton" event carrying its key, either on a short release or
 * after being held for a delay. A null barre means the bar is not shown: etat reports it, afficher
 * builds only then, and masquer or handleOnDestroy take it down.
 */
package com.ralladex.app;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

// OriaBoutons — plugin Capacitor (Java).
// Affiche une barre de pastilles en surcouche (au-dessus des autres apps, via
// SYSTEM_ALERT_WINDOW) : SOS, D, C et GPS. La barre se déplace en glissant.
// Ce plugin notifie l'appui ("bouton" {quel:"sos"|"d"|"c"|"gps"}).
@CapacitorPlugin(name = "OriaBoutons")
public class OriaBoutons extends Plugin {

  /**
   * Set by construire and reused by every touch handler to move the bar; params.x and params.y
   * hold the current window offset.
   */
  private WindowManager fenetres;
  private WindowManager.LayoutParams params;
  private LinearLayout barre;

  // État de l'autorisation (afficher sur les autres applis).
  @PluginMethod
  public void etat(PluginCall call) {
    JSObject r = new JSObject();
    r.put("autorise", peut());
    r.put("affichee", barre != null);
    call.resolve(r);
  }

  private boolean peut() {
    return android.provider.Settings.canDrawOverlays(getContext());
  }

  // Ouvre l'écran système de l'autorisation de surcouche.
  @PluginMethod
  public void demanderAutorisation(PluginCall call) {
    // Resolves right away, not after the user leaves the settings screen, so the caller must check
    // etat again to learn the result.
    if (peut()) { call.resolve(); return; }
    Intent i = new Intent(
        android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
        Uri.parse("package:" + getContext().getPackageName()));
    // Lets the settings screen start even when the context is not an activity.
    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    getContext().startActivity(i);
    call.resolve();
  }

  // Affiche la barre de boutons en surcouche.
  @PluginMethod
  public void afficher(PluginCall call) {
    if (!peut()) { call.reject("autorisation manquante"); return; }
    // Window views are added on the UI thread. The null check means a second call resolves without
    // adding a second bar.
    getActivity().runOnUiThread(() -> {
      try {
        if (barre == null) { construire(); }
        call.resolve();
      } catch (Exception e) {
        call.reject(e.getMessage());
      }
    });
  }

  @PluginMethod
  public void masquer(PluginCall call) {
    getActivity().runOnUiThread(() -> {
      retirer();
      call.resolve();
    });
  }

  /**
   * Clears barre even if removeView throws, so etat reports it hidden and afficher can build it
   * again.
   */
  private void retirer() {
    try {
      if (barre != null && fenetres != null) fenetres.removeView(barre);
    } catch (Exception ignored) {}
    barre = null;
  }

  private void construire() {
    // Density turns dp into pixels: at 2.75, a 54 dp button is (int)148.5 = 148 px.
    final float d = getContext().getResources().getDisplayMetrics().density;
    fenetres = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);

    barre = new LinearLayout(getContext());
    barre.setOrientation(LinearLayout.VERTICAL);
    int m = (int) (7 * d); barre.setPadding(m, m, m, m);
    GradientDrawable fond = new GradientDrawable();
    fond.setCornerRadius(26 * d);
    // Eight-digit hex colors put alpha first, so the background is partly see-through.
    fond.setColor(Color.parseColor("#D9070A11"));
    fond.setStroke((int) (1 * d), Color.parseColor("#4DE8B64C"));
    barre.setBackground(fond);

    // SOS fires after a 1200 ms hold and D after a 5000 ms hold. C and GPS pass 0, so they fire on
    // release. Only D is muet, which gives it the shorter vibration.
    barre.addView(pastille("SOS", "#ff2d3f", "#ff8a94", Color.WHITE, 15, 54, d, "sos", MAINTIEN_SOS, false));
    barre.addView(pastille("D", "#e8b64c", "#f7dc9a", Color.parseColor("#1a1206"), 24, 54, d, "d", MAINTIEN_D, true));
    barre.addView(pastille("C", "#2a3140", "#4a5468", Color.parseColor("#dfe4ee"), 21, 48, d, "c", 0, false));
    // GPS : appui simple, sans maintien.
    barre.addView(pastille("GPS", "#1f3a5f", "#3d6fa5", Color.parseColor("#bcd6f5"), 12, 48, d, "gps", 0, false));

    // Surcouche non focalisable, ancrée en haut à droite.
    final int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
        ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
        : WindowManager.LayoutParams.TYPE_PHONE;
    params = new WindowManager.LayoutParams(
        WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, type,
        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
    // With END gravity, x is measured from the right edge, which is why dragging subtracts dx.
    params.gravity = Gravity.TOP | Gravity.END;
    params.x = (int) (8 * d); params.y = (int) (170 * d);
    fenetres.addView(barre, params);
  }

  private TextView pastille(String texte, String fond, String bord, int encre,
                            int taillePolice, int diametreDp, float d,
                            final String cle, final long maintien, final boolean muet) {
    TextView v = new TextView(getContext());
    v.setText(texte); v.setTypeface(Typeface.DEFAULT_BOLD); v.setTextColor(encre);
    v.setTextSize(taillePolice); v.setGravity(Gravity.CENTER);
    GradientDrawable rond = new GradientDrawable(); rond.setShape(GradientDrawable.OVAL);
    rond.setColor(Color.parseColor(fond)); rond.setStroke((int) (1.5 * d), Color.parseColor(bord));
    v.setBackground(rond);
    int t = (int) (diametreDp * d);
    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(t, t);
    lp.bottomMargin = (int) (7 * d); v.setLayoutParams(lp);

    v.setOnTouchListener(new View.OnTouchListener() {
      // Start point and window offset are recorded at each ACTION_DOWN, and bouge resets there.
      float xDep, yDep; int px, py; boolean bouge;
      // bouge is read when the timer fires, so a drag during the hold sends nothing.
      final Runnable declencher = () -> { if (!bouge) envoyer(cle); };
      @Override public boolean onTouch(View vue, MotionEvent e) {
        switch (e.getAction()) {
          case MotionEvent.ACTION_DOWN:
            xDep = e.getRawX(); yDep = e.getRawY(); px = params.x; py = params.y; bouge = false;
            vibrer(muet ? 12 : 25);  // d doux, les autres un peu plus fort
            if (maintien > 0) vue.postDelayed(declencher, maintien);
            return true;
          case MotionEvent.ACTION_MOVE:
            float dx = e.getRawX() - xDep, dy = e.getRawY() - yDep;
            // Moves of up to 22 px on each axis still count as a press. Example: x starts at 22 px
            // and the finger moves 50 px right, so x = max(0, 22 - 50) = 0, clamped to the edge.
            if (Math.abs(dx) > 22 || Math.abs(dy) > 22) {
              bouge = true;
              params.x = Math.max(0, px - (int) dx); params.y = Math.max(0, py + (int) dy);
              try { fenetres.updateViewLayout(barre, params); } catch (Exception ignored) {}
            }
            return true;
          case MotionEvent.ACTION_UP:
            vue.removeCallbacks(declencher);
            // For held buttons, releasing before the delay has removed the timer, so a short tap
            // on SOS or D sends nothing.
            if (maintien == 0 && !bouge) envoyer(cle);  // appui court (c, gps)
            return true;
          case MotionEvent.ACTION_CANCEL:
            vue.removeCallbacks(declencher);
            return true;
        }
        // Other actions are left unconsumed.
        return false;
      }
    });
    return v;
  }

  private void envoyer(String cle) {
    notifyListeners("bouton", new JSObject().put("quel", cle));
  }

  /**
   * A missing vibrator or any failure skips the vibration silently. Before API 26 the
   * duration-only call is used.
   */
  private void vibrer(int ms) {
    try {
      Vibrator vb = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
      if (vb == null) return;
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        vb.vibrate(VibrationEffect.createOneShot(ms, VibrationEffect.DEFAULT_AMPLITUDE));
      else vb.vibrate(ms);
    } catch (Exception ignored) {}
  }

  /**
   * Removes the overlay so the window does not outlive the plugin.
   */
  @Override
  protected void handleOnDestroy() { retirer(); }

  /**
   * Hold delays in milliseconds, passed to pastille as maintien.
   */
  private static final long MAINTIEN_D = 5000, MAINTIEN_SOS = 1200;
}
