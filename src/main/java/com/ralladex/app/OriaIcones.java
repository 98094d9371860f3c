/*
 * Manages floating overlay icons drawn over other apps through the WindowManager, and switches two
 * launcher entries on or off through the PackageManager. The siren and silence pair and the
 * deaf-mode icon are separate windows that share one WindowManager reference, and each has its own
 * LayoutParams that the drag handler edits in place. A null view field means that icon is not
 * displayed, and the state report, the show and hide methods and the destroy hook all rely on
 * this. Building and removing views happens on the UI thread. A press held for MAINTIEN
 * milliseconds sends an 'icone' event to JS, and the static declencher lets other code send that
 * same event.
 */
package com.ralladex.app;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.Settings;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Floating icons drawn over other apps (overlay): siren, silence and a
 * separate deaf-mode icon. Each icon can be dragged (position remembered)
 * and hidden.
 *
 * Anti-accident: a press must be held 3 seconds to trigger. Releasing
 * earlier or dragging does nothing. A short vibration marks the press
 * and another the release.
 *
 * JS side: adds a listener to 'icone' to receive
 * {quel: 'sirene' | 'silence' | 'sourd'}.
 */
@CapacitorPlugin(name = "OriaIcones")
public class OriaIcones extends Plugin {

    /**
     * Delay in milliseconds that ACTION_DOWN gives to postDelayed. Releasing or cancelling before
     * it ends removes the pending trigger.
     */
    private static final long MAINTIEN = 3000L;

    /**
     * The pair sets this when it is built, and construireSourd sets it only if it is still null.
     * Removal and the drag handler's updateViewLayout both go through it.
     */
    private WindowManager fenetres;
    /**
     * Non-null exactly while the pair is shown. afficher tests it to avoid adding a second pair,
     * and etat reports it as "affichees".
     */
    private LinearLayout sirene;
    private LinearLayout silence;
    /**
     * The same objects are passed to addView and changed by the drag handler, so the window moves
     * without building new params.
     */
    private WindowManager.LayoutParams pSirene;
    private WindowManager.LayoutParams pSilence;

    /**
     * Set in load and cleared in handleOnDestroy only if it still points to this plugin, so the
     * static declencher can reach the live plugin.
     */
    private static OriaIcones instance;

    // Deaf-mode overlay: a separate draggable icon, shown and hidden
    // independently of the siren/silence pair.
    private LinearLayout sourd;
    private WindowManager.LayoutParams pSourd;
    private ImageView imgSourd;
    /**
     * Kept even while the deaf icon is hidden, so that construireSourd picks the matching drawable
     * when the icon is shown again.
     */
    private boolean sourdActif = false;

    @Override
    public void load() {
        instance = this;
    }

    /** Sends an 'icone' event to the JS side, kept until consumed. */
    static boolean declencher(String quel) {
        // The static field is read once into a local, so the null check and the call use the same
        // reference.
        OriaIcones i = instance;
        if (i == null || quel == null || quel.isEmpty()) {
            return false;
        }
        try {
            // The third argument true asks Capacitor to hold the event until a listener receives
            // it. envoyer does not pass it.
            i.notifyListeners("icone", new JSObject().put("quel", quel),
                    true);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Enables or disables the launcher entries IconeSirene and
     * IconeSilence, as chosen by the user.
     */
    @PluginMethod
    public void poserIcones(PluginCall call) {
        // A missing "actif" defaults to true, so a call with no arguments enables both entries.
        boolean on = Boolean.TRUE.equals(call.getBoolean("actif",
                Boolean.TRUE));
        try {
            PackageManager pm = getContext().getPackageManager();
            String[] composants = new String[]{"IconeSirene", "IconeSilence"};
            for (String n : composants) {
                // DONT_KILL_APP keeps the running app alive while the component state changes.
                pm.setComponentEnabledSetting(
                        new ComponentName(getContext(),
                                "com.ralladex.app." + n),
                        on ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                                : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                        PackageManager.DONT_KILL_APP);
            }
            call.resolve();
        } catch (Exception e) {
            call.reject(e.getMessage());
        }
    }

    /** Are the launcher entries currently enabled? */
    private boolean posees() {
        try {
            // Only IconeSirene is read, on the assumption that both entries share a state. Any
            // state other than DISABLED, including the default, counts as placed.
            return getContext().getPackageManager()
                    .getComponentEnabledSetting(new ComponentName(
                            getContext(),
                            "com.ralladex.app.IconeSirene"))
                    != PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
        } catch (Exception e) {
            return false;
        }
    }

    /** State: has overlay permission, are the icons displayed? */
    @PluginMethod
    public void etat(PluginCall call) {
        JSObject r = new JSObject();
        r.put("autorise", peut());
        r.put("affichees", sirene != null);
        r.put("posees", posees());
        r.put("sourdAffichee", sourd != null);
        r.put("sourdActif", sourdActif);
        call.resolve(r);
    }

    private boolean peut() {
        // This result controls whether afficher and afficherSourd proceed or reject with
        // "autorisation manquante".
        return Settings.canDrawOverlays(getContext());
    }

    /** Opens the "display over other apps" screen. */
    @PluginMethod
    public void demanderAutorisation(PluginCall call) {
        // If the permission is already granted, the call resolves without opening the settings
        // screen.
        if (peut()) {
            call.resolve();
            return;
        }
        Intent i = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:" + getContext().getPackageName()));
        // NEW_TASK allows startActivity to be launched from a context that may not be an Activity.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getContext().startActivity(i);
        // Resolves as soon as the screen opens, not when the user decides. JS must call etat
        // afterwards to learn the result.
        call.resolve();
    }

    /** Displays the siren and silence icons. */
    @PluginMethod
    public void afficher(PluginCall call) {
        // The permission is checked before work is posted to the UI thread. Otherwise addView
        // would fail without the overlay right.
        if (!peut()) {
            call.reject("autorisation manquante");
            return;
        }
        getActivity().runOnUiThread(() -> {
            try {
                if (sirene == null) {
                    construire();
                }
                call.resolve();
            } catch (Exception e) {
                call.reject(e.getMessage());
            }
        });
    }

    /** Hides the siren and silence icons. */
    @PluginMethod
    public void masquer(PluginCall call) {
        getActivity().runOnUiThread(() -> {
            retirer();
            call.resolve();
        });
    }

    /** Visual confirmation: the chosen icon blinks. */
    @PluginMethod
    public void confirmer(PluginCall call) {
        String quel = call.getString("quel", "silence");
        getActivity().runOnUiThread(() -> {
            // Any value other than "sirene" or "sourd", including the "silence" default, selects
            // the silence icon.
            View v = "sirene".equals(quel) ? sirene
                    : "sourd".equals(quel) ? sourd : silence;
            if (v == null) {
                call.resolve();
                return;
            }
            // 4 quick flashes.
            for (int i = 0; i < 4; i++) {
                // Each flash lasts 320 ms: the icon dims at dep and returns at dep + 160. For i
                // from 0 to 3 the dims fall at 0, 320, 640 and 960 ms, and full opacity returns at
                // 1120 ms.
                long dep = i * 320L;
                v.postDelayed(() -> v.setAlpha(0.25f), dep);
                v.postDelayed(() -> v.setAlpha(1f), dep + 160L);
            }
            call.resolve();
        });
    }

    /* =======================================================
       Deaf-mode overlay — separate draggable icon
       ======================================================= */

    /** Shows the deaf-mode overlay icon. */
    @PluginMethod
    public void afficherSourd(PluginCall call) {
        if (!peut()) {
            call.reject("autorisation manquante");
            return;
        }
        getActivity().runOnUiThread(() -> {
            try {
                // The null guard makes repeated calls harmless, because no second deaf icon is
                // added.
                if (sourd == null) {
                    construireSourd();
                }
                call.resolve();
            } catch (Exception e) {
                call.reject(e.getMessage());
            }
        });
    }

    /** Hides the deaf-mode overlay icon. */
    @PluginMethod
    public void masquerSourd(PluginCall call) {
        getActivity().runOnUiThread(() -> {
            try {
                // removeView runs inside a try block, so a view that is already detached does not
                // stop the fields from being cleared below.
                if (sourd != null && fenetres != null) {
                    fenetres.removeView(sourd);
                }
            } catch (Exception e) {
                // already gone
            }
            sourd = null;
            imgSourd = null;
            call.resolve();
        });
    }

    /**
     * Updates the deaf-mode icon state: active=true shows the ON icon,
     * false the OFF one.
     */
    @PluginMethod
    public void sourdEtat(PluginCall call) {
        // A missing or null "actif" means off.
        boolean actif = Boolean.TRUE.equals(
                call.getBoolean("actif", Boolean.FALSE));
        // The field is stored before posting so that a later construireSourd sees the new state
        // even if no icon exists yet.
        sourdActif = actif;
        getActivity().runOnUiThread(() -> {
            // When the icon is hidden, only the stored flag changes. The call still resolves.
            if (imgSourd != null) {
                imgSourd.setImageResource(actif ? R.drawable.icone_sourd_actif
                        : R.drawable.icone_sourd);
            }
            call.resolve();
        });
    }

    /** Builds the deaf-mode overlay icon. */
    private void construireSourd() {
        final float d = getContext().getResources().getDisplayMetrics().density;
        final int largeurEcran = getContext().getResources()
                .getDisplayMetrics().widthPixels;

        // The deaf icon can be built before the pair, so it fetches the WindowManager itself when
        // the pair has not set it.
        if (fenetres == null) {
            fenetres = (WindowManager) getContext()
                    .getSystemService(Context.WINDOW_SERVICE);
        }

        // Default position: right edge, below the siren/silence pair.
        final int xDefaut = largeurEcran - (int) (76 * d);   // right edge
        final int yDefaut = (int) (430 * d);                 // below the pair
        SharedPreferences p = prefs();
        // A saved position under sourd_x and sourd_y, written after an earlier drag, takes
        // priority over the default position.
        pSourd = fenetre(p.getInt("sourd_x", xDefaut),
                p.getInt("sourd_y", yDefaut));
        sourd = icone(sourdActif ? R.drawable.icone_sourd_actif
                : R.drawable.icone_sourd, "Sourd", "sourd", pSourd, 15, d);
        // Child 0 is the ImageView, because icone adds the image before the label. sourdEtat
        // changes its drawable through this reference.
        imgSourd = (ImageView) sourd.getChildAt(0);
        fenetres.addView(sourd, pSourd);
    }

    /** Removes the siren and silence icons. */
    private void retirer() {
        try {
            // Each removal has its own try block, so a failure on the siren still lets the silence
            // icon be removed.
            if (sirene != null && fenetres != null) {
                fenetres.removeView(sirene);
            }
        } catch (Exception e) {
            // already gone
        }
        try {
            if (silence != null && fenetres != null) {
                fenetres.removeView(silence);
            }
        } catch (Exception e) {
            // already gone
        }
        // Setting these to null marks the pair as hidden for etat and lets afficher build it
        // again.
        sirene = null;
        silence = null;
    }

    /**
     * One private preferences file holds the saved positions of all three icons, with keys named
     * after each icon's key.
     */
    private SharedPreferences prefs() {
        return getContext().getSharedPreferences("oria_icones",
                Context.MODE_PRIVATE);
    }

    private void construire() {
        final float d = getContext().getResources().getDisplayMetrics().density;
        final int largeurEcran = getContext().getResources()
                .getDisplayMetrics().widthPixels;

        // The WindowManager is fetched again on each build, which replaces any reference
        // construireSourd set earlier.
        fenetres = (WindowManager) getContext().getSystemService(
                Context.WINDOW_SERVICE);

        // Default positions: right edge, one above the other.
        final int xDefaut = largeurEcran - (int) (76 * d);   // right edge
        final int yHaut = (int) (230 * d);                   // siren
        final int yBas = (int) (330 * d);                    // silence
        SharedPreferences p = prefs();
        // Example: on a screen 1080 px wide with density 2.75, the default x is 1080 − 209 = 871
        // and the siren's default y is 632.
        pSirene = fenetre(p.getInt("sirene_x", xDefaut),
                p.getInt("sirene_y", yHaut));
        pSilence = fenetre(p.getInt("silence_x", xDefaut),
                p.getInt("silence_y", yBas));

        // The last two arguments are the vibration length in milliseconds at press time and the
        // density used to size the icon. The siren vibrates 25 ms, the silence icon 12 ms and the
        // deaf icon 15 ms.
        sirene = icone(R.drawable.icone_sirene, "Sirène",
                "sirene", pSirene, 25, d);
        silence = icone(R.drawable.icone_silence, "Silence",
                "silence", pSilence, 12, d);

        fenetres.addView(sirene, pSirene);
        fenetres.addView(silence, pSilence);
    }

    private WindowManager.LayoutParams fenetre(int x, int y) {
        // TYPE_APPLICATION_OVERLAY is used from Android O onward and TYPE_PHONE on older versions.
        // Both draw over other apps.
        int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                : WindowManager.LayoutParams.TYPE_PHONE;
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                type,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);
        // TOP|START makes x and y offsets from the top-left corner, which matches the 0-based
        // bounds used when dragging.
        lp.gravity = Gravity.TOP | Gravity.START;
        lp.x = x;
        lp.y = y;
        return lp;
    }

    /**
     * Builds a draggable icon: drag to move it inside the screen
     * (position saved under `cle`_x/`cle`_y in our own prefs), press
     * held 3s without moving = trigger. Dragging cancels the trigger.
     */
    private LinearLayout icone(final int dessin, String etiquette,
            final String cle, final WindowManager.LayoutParams params,
            final int vibDown, final float d) {

        final LinearLayout bloc = new LinearLayout(getContext());
        bloc.setOrientation(LinearLayout.VERTICAL);
        bloc.setGravity(Gravity.CENTER_HORIZONTAL);
        int marge = (int) (5 * d);
        bloc.setPadding(marge, marge, marge, marge);

        ImageView img = new ImageView(getContext());
        img.setImageResource(dessin);
        // Sizes are in dp multiplied by density. A 58 dp image with 5 dp padding gives the window
        // its size.
        int taille = (int) (58 * d);
        img.setLayoutParams(new LinearLayout.LayoutParams(taille, taille));

        TextView txt = new TextView(getContext());
        txt.setText(etiquette);
        txt.setTextColor(Color.parseColor("#F2F4F8"));
        txt.setTextSize(11);
        txt.setGravity(Gravity.CENTER);
        txt.setShadowLayer(4, 0, 1, Color.parseColor("#CC000000"));
        LinearLayout.LayoutParams lpTxt = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        lpTxt.topMargin = (int) (3 * d);
        txt.setLayoutParams(lpTxt);

        bloc.addView(img);
        bloc.addView(txt);

        // Screen size is read once when the icon is built, so the drag bounds stay the same if the
        // screen later rotates.
        final int largeurEcran = getContext().getResources()
                .getDisplayMetrics().widthPixels;
        final int hauteurEcran = getContext().getResources()
                .getDisplayMetrics().heightPixels;

        bloc.setOnTouchListener(new View.OnTouchListener() {
            // Per-icon gesture state: the raw touch start, the window position at press time, and
            // whether the gesture became a drag.
            float xDep, yDep;
            int px, py;
            boolean bouge;
            // Anti-accidental-press: 3s hold to trigger.
            final Runnable declencher = () -> {
                if (!bouge) {
                    envoyer(cle);
                }
            };

            @Override
            public boolean onTouch(View vue, MotionEvent e) {
                switch (e.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        xDep = e.getRawX();
                        yDep = e.getRawY();
                        // The current window position is saved here, and moves are applied as
                        // offsets from it rather than from each previous move.
                        px = params.x;
                        py = params.y;
                        bouge = false;
                        // Press started: short feedback + 3s countdown.
                        vibrer(vibDown);
                        vue.postDelayed(declencher, MAINTIEN);
                        return true;

                    case MotionEvent.ACTION_MOVE:
                        float dx = e.getRawX() - xDep;
                        float dy = e.getRawY() - yDep;
                        // Movement under 22 raw pixels on both axes is ignored, so a small tremble
                        // keeps the press valid. Once bouge is set, every later move drags.
                        if (bouge || Math.abs(dx) > 22 || Math.abs(dy) > 22) {
                            // The move cancels the trigger: this is a
                            // drag, not a press.
                            bouge = true;
                            // Free move in both axes, kept inside the
                            // screen.
                            params.x = Math.max(0, Math.min(
                                    largeurEcran - vue.getWidth(),
                                    px + (int) dx));
                            // Example: width 1080, view width 187, px 871 and dx 300 give min(893,
                            // 1171) = 893, so the icon stops at the right edge.
                            params.y = Math.max(0, Math.min(
                                    hauteurEcran - vue.getHeight(),
                                    py + (int) dy));
                            try {
                                // An icon removed while a drag is still in progress makes this
                                // throw, and the exception is ignored.
                                fenetres.updateViewLayout(vue, params);
                            } catch (Exception ignore) {
                                // Icon already removed.
                            }
                        }
                        return true;

                    case MotionEvent.ACTION_UP:
                        // Removing the callback before the 3 s delay ends cancels the trigger.
                        // After 3 s the event has already been sent.
                        vue.removeCallbacks(declencher);
                        // Short vibration on release.
                        vibrer(18);
                        // Only a drag saves a position. A plain press keeps whatever was saved
                        // before.
                        if (bouge) {
                            prefs().edit()
                                    .putInt(cle + "_x", params.x)
                                    .putInt(cle + "_y", params.y)
                                    .apply();
                        }
                        return true;

                    case MotionEvent.ACTION_CANCEL:
                        // A cancelled gesture removes the trigger but does not vibrate and does
                        // not save a position.
                        vue.removeCallbacks(declencher);
                        return true;

                    default:
                        // Returning false for other actions leaves them unconsumed.
                        return false;
                }
            }
        });

        return bloc;
    }

    private void envoyer(String cle) {
        // Unlike declencher, this event is not retained, so it is lost if no JS listener is
        // registered.
        notifyListeners("icone", new JSObject().put("quel", cle));
    }

    private void vibrer(int ms) {
        try {
            Vibrator vb = (Vibrator) getContext()
                    .getSystemService(Context.VIBRATOR_SERVICE);
            if (vb == null) {
                return;
            }
            // VibrationEffect is used from Android O onward. Older versions use the deprecated
            // duration call.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                vb.vibrate(VibrationEffect.createOneShot(ms,
                        VibrationEffect.DEFAULT_AMPLITUDE));
            } else {
                vb.vibrate(ms);
            }
        } catch (Exception e) {
            // no vibration: not critical
        }
    }

    @Override
    protected void handleOnDestroy() {
        // The static reference is cleared only if it still points to this plugin, so a newer
        // instance stays registered.
        if (instance == this) {
            instance = null;
        }
        // Both overlay sets are removed here so that no floating windows stay on screen after the
        // plugin is destroyed.
        retirer();
        try {
            if (sourd != null && fenetres != null) {
                fenetres.removeView(sourd);
            }
        } catch (Exception e) {
            // already gone
        }
        sourd = null;
        imgSourd = null;
    }
}
