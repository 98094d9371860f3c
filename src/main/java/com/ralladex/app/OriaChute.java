/*
 * Runs fall detection as a Capacitor plugin that starts, stops and queries a foreground service,
 * together with that service. The plugin passes the countdown and a test flag to the service
 * through intent extras, and reads back two static volatile service fields in etat. Accelerometer
 * samples drive a small state machine built on three timestamps. A confirmed fall goes to the web
 * page through relayer when the plugin instance is stored and the activity is resumed; otherwise a
 * question notification appears, and its two buttons broadcast back to a receiver registered in
 * onCreate. A main-looper timer sends the alert when the countdown ends unless an answer cancels
 * it first, and sending reads JSON stored in SharedPreferences and tries an SMS and an HTTP POST.
 */
package com.ralladex.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.VibrationEffect;
import android.os.Vibrator;

import androidx.core.app.NotificationCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * OriaChute — détection de chute native.
 *
 * Un service au premier plan (notification discrète de veille) lit
 * l'accéléromètre : chute libre brève → pic de choc → immobile = CHUTE.
 * Le téléphone vibre et demande « Êtes-vous tombé ? ».
 *   - « JE VAIS BIEN » → on n'envoie rien.
 *   - « J'AI BESOIN D'AIDE » ou pas de réponse dans le délai → le courrier
 *     part : SMS (OriaSecours) + relais réseau en tâche de fond.
 * Si Oria est au premier plan, la demande est relayée à la page.
 */
@CapacitorPlugin(name = "OriaChute")
public class OriaChute extends Plugin {

    /**
     * Broadcast actions fired by the two buttons of the question notification and matched by the
     * service's receiver; both sides must use these exact strings.
     */
    static final String ACTION_VA_BIEN   = "com.ralladex.app.CHUTE_VA_BIEN";
    static final String ACTION_AU_SECOURS = "com.ralladex.app.CHUTE_AU_SECOURS";
    static final String CANAL_VEILLE  = "oria_veille_chute";
    static final String CANAL_DEMANDE = "oria_chute_demande";
    /**
     * Notification ids: 4101 is the ongoing foreground notification and 4102 the question; status
     * messages use 4102 + 1, so cancelling the question never removes them.
     */
    static final int NOTIF_VEILLE  = 4101;
    static final int NOTIF_DEMANDE = 4102;

    /**
     * Set in load and cleared in handleOnDestroy; the service reaches the plugin only through
     * relayer, which treats null as not relayable.
     */
    private static OriaChute instance;
    /**
     * Volatile so that relayer, called from the service, sees the latest value written by the
     * lifecycle callbacks.
     */
    private static volatile boolean auPremierPlan = false;

    @Override
    public void load() { instance = this; }

    @Override protected void handleOnResume()  { auPremierPlan = true;  }
    @Override protected void handleOnPause()   { auPremierPlan = false; }
    @Override protected void handleOnDestroy() { auPremierPlan = false; instance = null; }

    /** Relaie la demande à la page seulement si Oria est au premier plan. */
    static boolean relayer(boolean essai) {
        // Copied to a local so the null check and the call use the same reference even if
        // handleOnDestroy clears the field in between.
        OriaChute p = instance;
        if (p == null || !auPremierPlan) return false;
        try {
            // The last argument asks Capacitor to retain the event until a listener consumes it;
            // returning true makes the service skip its own vibration, notification and countdown.
            p.notifyListeners("chute", new JSObject().put("essai", essai), true);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    @PluginMethod
    public void demarrer(PluginCall call) {
        int delai = call.getInt("delai", 30);
        String mode = call.getString("mode", "marche");
        try {
            Intent i = new Intent(getContext(), ChuteService.class);
            // The countdown is clamped to 10–120 seconds: 5 becomes 10, 300 becomes 120, and the
            // default 30 passes unchanged.
            i.putExtra("delai", Math.max(10, Math.min(120, delai)));
            i.putExtra("mode", mode);
            // From Android O on, the service must be started as a foreground service; it meets
            // that by calling startForeground in onCreate.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) getContext().startForegroundService(i);
            else getContext().startService(i);
            call.resolve(new JSObject().put("ok", true));
        } catch (Exception e) { call.reject(e.getMessage()); }
    }

    @PluginMethod
    public void arreter(PluginCall call) {
        try {
            getContext().stopService(new Intent(getContext(), ChuteService.class));
            call.resolve(new JSObject().put("ok", true));
        } catch (Exception e) { call.reject(e.getMessage()); }
    }

    @PluginMethod
    public void etat(PluginCall call) {
        JSObject r = new JSObject();
        // actif and derniere come from the service's static fields, since the plugin holds no
        // reference to the service; derniere is 0 until a real fall has been detected.
        r.put("actif", ChuteService.enMarche);
        boolean exempte = false;
        try {
            PowerManager pm =
                (PowerManager) getContext().getSystemService(Context.POWER_SERVICE);
            // exempte stays false when the power service is missing or the check throws.
            if (pm != null)
                exempte = pm.isIgnoringBatteryOptimizations(getContext().getPackageName());
        } catch (Exception ignored) {}
        r.put("exempte", exempte);
        r.put("derniere", ChuteService.derniereDetection);
        call.resolve(r);
    }

    /** Ouvre le réglage d'allègement de la batterie. */
    @PluginMethod
    public void demanderExemption(PluginCall call) {
        try {
            // Opens the system list of battery optimization settings, where the user picks the
            // app; the call resolves without knowing the outcome, which etat reports later.
            Intent i = new Intent(
                android.provider.Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(i);
            call.resolve();
        } catch (Exception e) { call.reject(e.getMessage()); }
    }

    /** Essai : la vraie demande « êtes-vous tombé ? » tout de suite. */
    @PluginMethod
    public void essai(PluginCall call) {
        try {
            Intent i = new Intent(getContext(), ChuteService.class);
            // The test intent carries no delai extra, so the service keeps the countdown it
            // already has, or 30 if it is newly created.
            i.putExtra("essai", true);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) getContext().startForegroundService(i);
            else getContext().startService(i);
            call.resolve(new JSObject().put("ok", true));
        } catch (Exception e) { call.reject(e.getMessage()); }
    }

    // ======================================================================
    //  LE SERVICE — ouïe de l'accéléromètre + décompte + envoi.
    // ======================================================================
    public static class ChuteService extends Service implements SensorEventListener {

        /**
         * Thresholds apply to the magnitude of the three-axis vector; at rest it is near 9.81, so
         * free fall drops it toward 0 and a blow pushes it far above.
         */
        private static final float SEUIL_CHUTE_LIBRE = 3.5f;  // m/s² — quasi apesanteur
        private static final float SEUIL_IMPACT      = 25f;   // m/s² — coup net
        private static final long  FENETRE_IMPACT_MS = 1200;  // choc dans la foulée
        private static final float SEUIL_CALME       = 2f;    // m/s² d'écart à 9.81 = immobile
        /**
         * Calm must last this long without a break after an impact before the question is asked.
         */
        private static final long  DUREE_IMMOBILE_MS = 2000;
        /**
         * Cooldown after a detection, during which onSensorChanged ignores every sample.
         */
        private static final long  REPOS_MS          = 45000; // entre deux alertes
        /**
         * Written by the service and read by the plugin's etat; derniereDetection holds a
         * System.currentTimeMillis value, and 0 means no detection yet.
         */
        static volatile boolean enMarche = false;
        static volatile long derniereDetection = 0;

        /**
         * Main-looper handler, so the delayed send runs on the main thread.
         */
        private final Handler minuteur = new Handler(Looper.getMainLooper());
        private SensorManager capteurs;
        private Sensor accel;
        /**
         * Detector state: start of the current low-g stretch, time of the accepted impact, and
         * start of the current calm stretch; 0 means unset for each.
         */
        private long chuteLibreDepuis = 0, impactA = 0, calmeDepuis = 0;
        private int delaiSecondes = 30;
        /**
         * The single pending delayed send, or null; annulerMinuteur needs this exact reference to
         * remove it.
         */
        private Runnable envoiDiffere;
        private BroadcastReceiver reponses;

        @Override public IBinder onBind(Intent i) { return null; }

        @Override
        public void onCreate() {
            super.onCreate();
            creerCanaux();
            // Called before the sensor lookup, so the foreground requirement is met even without
            // an accelerometer; in that case the service keeps running but never detects.
            startForeground(NOTIF_VEILLE, notificationVeille());
            capteurs = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
            if (capteurs != null) accel = capteurs.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            if (accel != null)
                capteurs.registerListener(this, accel, SensorManager.SENSOR_DELAY_GAME);
            enMarche = true;

            reponses = new BroadcastReceiver() {
                @Override public void onReceive(Context c, Intent i) {
                    if (i == null || i.getAction() == null) return;
                    if (ACTION_VA_BIEN.equals(i.getAction())) {
                        annuler();
                    } else if (ACTION_AU_SECOURS.equals(i.getAction())) {
                        // The timer is cancelled first so the delayed runnable cannot send a
                        // second alert, and the question is removed as on the timer path.
                        annulerMinuteur();
                        retirerDemande();
                        envoyerAlerte();
                    }
                }
            };
            IntentFilter f = new IntentFilter();
            f.addAction(ACTION_VA_BIEN);
            f.addAction(ACTION_AU_SECOURS);
            // From Tiramisu on, the receiver is registered as not exported; the buttons still
            // reach it because their intents are limited to this package.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                registerReceiver(reponses, f, Context.RECEIVER_NOT_EXPORTED);
            else registerReceiver(reponses, f);
        }

        @Override
        public int onStartCommand(Intent intent, int flags, int startId) {
            if (intent != null) {
                // Each start may change the countdown; a null intent, as on a sticky restart,
                // keeps the current value.
                delaiSecondes = intent.getIntExtra("delai", delaiSecondes);
                // A test asks the question at once, with no sensor event, and leaves
                // derniereDetection untouched, so it starts no cooldown.
                if (intent.getBooleanExtra("essai", false)) demanderEtesVousTombe(true);
            }
            return START_STICKY; // relancé par le système s'il est tué
        }

        @Override
        public void onDestroy() {
            enMarche = false;
            // Each release is guarded separately, so a failure in one still lets the others run;
            // cancelling the timer keeps an alert from leaving after the service stops.
            try { if (capteurs != null) capteurs.unregisterListener(this); } catch (Exception ignored) {}
            try { if (reponses != null) unregisterReceiver(reponses); } catch (Exception ignored) {}
            annulerMinuteur();
            super.onDestroy();
        }

        @Override public void onAccuracyChanged(Sensor s, int a) {}

        @Override
        public void onSensorChanged(SensorEvent e) {
            if (e == null || e.values == null || e.values.length < 3) return;
            long t = System.currentTimeMillis();
            // Cooldown check: after a detection at t = 100000, samples are dropped until t =
            // 145000.
            if (t - derniereDetection < REPOS_MS && derniereDetection != 0) return;
            // Magnitude including gravity, so the result does not depend on how the phone is
            // oriented.
            double g = Math.sqrt(e.values[0] * e.values[0]
                                + e.values[1] * e.values[1]
                                + e.values[2] * e.values[2]);

            // A low-g sample only records when free fall began; consecutive low samples keep the
            // first timestamp.
            if (g < SEUIL_CHUTE_LIBRE) {
                if (chuteLibreDepuis == 0) chuteLibreDepuis = t;
                return;
            }
            // Free fall counts only if the low-g stretch lasted at least 100 ms before the first
            // higher sample; a shorter dip is discarded as a bounce.
            boolean chuteLibreValide = chuteLibreDepuis != 0 && t - chuteLibreDepuis >= 100;
            if (chuteLibreDepuis != 0 && !chuteLibreValide) chuteLibreDepuis = 0; // rebond, oubli

            // Only the first strong blow after a valid free fall is taken; while an impact is
            // pending, later blows do not restart it.
            if (chuteLibreValide && impactA == 0 && g > SEUIL_IMPACT) {
                impactA = t; chuteLibreDepuis = 0; calmeDepuis = 0;
                return; // on attend de voir si ça reste immobile
            }
            // A valid free fall stays armed through moderate samples: free fall from 1000 to 1170,
            // then 30 m/s² at 1300, is an impact; with no blow, it is dropped at the first sample
            // after 2200.
            if (chuteLibreDepuis != 0 && t - chuteLibreDepuis > FENETRE_IMPACT_MS)
                chuteLibreDepuis = 0; // chute sans choc, on ignore

            if (impactA != 0) {
                // An impact not followed by 2 s of calm within 6000 ms is abandoned.
                if (t - impactA > 6000) { impactA = 0; calmeDepuis = 0; return; }
                // Calm means a magnitude between about 7.81 and 11.81 m/s²; any sample outside
                // that range restarts the calm stretch.
                boolean calme = Math.abs(g - SensorManager.GRAVITY_EARTH) < SEUIL_CALME;
                if (calme) {
                    if (calmeDepuis == 0) calmeDepuis = t;
                    else if (t - calmeDepuis >= DUREE_IMMOBILE_MS) {
                        impactA = 0; calmeDepuis = 0;
                        // Recording the time before asking starts the 45 s cooldown, so one fall
                        // raises one question.
                        derniereDetection = t;
                        demanderEtesVousTombe(false);
                    }
                } else calmeDepuis = 0;
            }
        }

        // ---- La demande « êtes-vous tombé ? » ----

        private void demanderEtesVousTombe(boolean essai) {
            // Si Oria est au premier plan, sa demande s'affiche à l'écran ;
            // sinon c'est cette notification, avec vibration longue.
            if (OriaChute.relayer(essai)) return;
            // Delay, then on/off durations in ms: 600 on, 300 off, 600 on, 300 off, 900 on.
            vibrer(new long[] { 0, 600, 300, 600, 300, 900 });
            NotificationManager nm =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null) nm.notify(NOTIF_DEMANDE, notificationDemande(essai));
            // Any earlier countdown is removed first, so a repeated question restarts the delay
            // and leaves a single pending send.
            annulerMinuteur();
            // On expiry the question is removed and the alert is sent, the same steps as the help
            // button.
            envoiDiffere = () -> { retirerDemande(); envoyerAlerte(); };
            // Multiplied as a long: 30 s gives 30000 ms.
            minuteur.postDelayed(envoiDiffere, delaiSecondes * 1000L);
        }

        private void annuler() {
            annulerMinuteur();
            retirerDemande();
            vibrer(new long[] { 0, 40 });
        }

        private void annulerMinuteur() {
            // Nulling the reference makes a second call do nothing.
            if (envoiDiffere != null) { minuteur.removeCallbacks(envoiDiffere); envoiDiffere = null; }
        }

        private void retirerDemande() {
            try {
                NotificationManager nm =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                if (nm != null) nm.cancel(NOTIF_DEMANDE);
            } catch (Exception ignored) {}
        }

        // ---- L'envoi — SMS natif d'abord, relais réseau en fond ----

        private void envoyerAlerte() {
            JSONObject m = null;
            try {
                SharedPreferences p = getSharedPreferences("oria_courrier", MODE_PRIVATE);
                // A missing key yields an empty string, which JSONObject rejects, so m stays null
                // and the user is told no contact is registered.
                m = new JSONObject(p.getString("json", ""));
            } catch (Exception ignored) {}

            if (m == null) {
                notifierEtat("Chute détectée — ouvrez ORIA : aucun proche n'est encore enregistré.");
                return;
            }
            String numero = m.optString("numero", "");
            String texte  = m.optString("texteChute", "");
            if (texte.isEmpty()) texte = m.optString("texteSirene", ""); // repli sur le texte de la sirène
            String corps  = m.optString("postChute", "");
            // The network body falls back to the siren body in the same way.
            if (corps.isEmpty()) corps = m.optString("postSirene", "");
            String url    = m.optString("url", "");

            // The SMS is tried only when both a number and a text exist; the boolean from
            // OriaSecours.smsStatique is taken to mean the SMS left.
            final boolean smsParti = !numero.isEmpty() && !texte.isEmpty()
                && OriaSecours.smsStatique(this, numero, texte);
            // The relay needs both a base URL and a body; the body is written as is, declared as
            // JSON.
            final boolean reseau = !url.isEmpty() && !corps.isEmpty();
            final String echec = "Chute détectée — aucune alerte n'est partie : appelez vous-même un proche.";

            if (reseau) {
                final String c = corps;
                // The POST runs on its own thread, so the main thread never waits on its two 8 s
                // timeouts.
                Thread t = new Thread(() -> {
                    HttpURLConnection h = null;
                    boolean recu = false;
                    try {
                        h = (HttpURLConnection) new URL(url + "/alerte/envoyer").openConnection();
                        h.setConnectTimeout(8000);
                        h.setReadTimeout(8000);
                        h.setRequestMethod("POST");
                        h.setRequestProperty("Content-Type", "application/json");
                        h.setDoOutput(true);
                        try (OutputStream o = h.getOutputStream()) { o.write(c.getBytes(StandardCharsets.UTF_8)); }
                        // Only a 2xx status counts as received: 201 / 100 == 2 and 404 / 100 == 4;
                        // any exception leaves recu false.
                        recu = h.getResponseCode() / 100 == 2;
                    } catch (Exception ignored) {
                    } finally { if (h != null) h.disconnect(); }
                    // Without an SMS, the status tells what the relay answered.
                    if (!smsParti) notifierEtat(recu
                        ? "Chute détectée — alerte réseau envoyée. Ouvrez ORIA pour l'état complet."
                        : echec);
                });
                t.setDaemon(false);
                t.start();
            }

            // Without an SMS, a network alert is told by its thread once the relay has answered.
            if (smsParti || !reseau) notifierEtat(smsParti
                ? "Chute détectée — SMS réellement parti à votre proche."
                : echec);
            // These two short pulses follow any send attempt, whatever its outcome.
            vibrer(new long[] { 0, 25, 60, 25 });
        }

        // ---- Notifications ----

        private void creerCanaux() {
            // Channels exist only from Android O; earlier versions rely on the builders' priority
            // instead.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
            NotificationManager nm =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm == null) return;
            // Creating an existing channel again does not override settings the user has changed,
            // so repeated service creation leaves them alone.
            NotificationChannel veille = new NotificationChannel(
                CANAL_VEILLE, "Veille — détection de chute", NotificationManager.IMPORTANCE_LOW);
            veille.setDescription("La ligne discrète qui montre qu'ORIA surveille les chutes, écran éteint.");
            veille.setShowBadge(false);
            nm.createNotificationChannel(veille);

            NotificationChannel demande = new NotificationChannel(
                CANAL_DEMANDE, "Chute détectée — êtes-vous tombé ?",
                NotificationManager.IMPORTANCE_HIGH);
            demande.setDescription("La question posée après une chute, avant de prévenir vos proches.");
            demande.enableVibration(true);
            demande.setBypassDnd(true);
            nm.createNotificationChannel(demande);
        }

        private Notification notificationVeille() {
            Intent ouvrir = new Intent(this, MainActivity.class);
            ouvrir.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The ongoing, low-priority notification the foreground service shows; tapping it
            // opens MainActivity.
            return new NotificationCompat.Builder(this, CANAL_VEILLE)
                .setContentTitle("ORIA veille")
                .setContentText("Détection de chute active, même écran éteint.")
                .setSmallIcon(getApplicationInfo().icon)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setOngoing(true)
                .setShowWhen(false)
                .setContentIntent(PendingIntent.getActivity(this, 0, ouvrir, pendingFlags()))
                .build();
        }

        private Notification notificationDemande(boolean essai) {
            // Both button intents are limited to this package, which lets the unexported receiver
            // from onCreate get them.
            Intent va = new Intent(ACTION_VA_BIEN).setPackage(getPackageName());
            Intent au = new Intent(ACTION_AU_SECOURS).setPackage(getPackageName());
            PendingIntent paVa = PendingIntent.getBroadcast(this, 1, va, pendingFlags());
            PendingIntent paAu = PendingIntent.getBroadcast(this, 2, au, pendingFlags());
            return new NotificationCompat.Builder(this, CANAL_DEMANDE)
                .setContentTitle(essai ? "Essai — êtes-vous tombé ?" : "Êtes-vous tombé ?")
                .setContentText("Sans réponse, ORIA prévient vos proches dans "
                    + delaiSecondes + " secondes.")
                .setSmallIcon(getApplicationInfo().icon)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setCategory(NotificationCompat.CATEGORY_ALARM)
                .setOngoing(true)
                .setVibrate(new long[] { 0, 600, 300, 600 })
                .addAction(0, "JE VAIS BIEN", paVa)
                .addAction(0, "J'AI BESOIN D'AIDE", paAu)
                .build();
        }

        private void notifierEtat(String texte) {
            try {
                NotificationManager nm =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                if (nm == null) return;
                // Every status message shares this one id, so each new status replaces the
                // previous one.
                nm.notify(NOTIF_DEMANDE + 1, new NotificationCompat.Builder(this, CANAL_DEMANDE)
                    .setContentTitle("ORIA")
                    .setContentText(texte)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(texte))
                    .setSmallIcon(getApplicationInfo().icon)
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setAutoCancel(true)
                    .build());
            } catch (Exception ignored) {}
        }

        private int pendingFlags() {
            // A mutability flag is required from Android 12 on; UPDATE_CURRENT refreshes the
            // extras of a matching existing PendingIntent.
            return PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        }

        private void vibrer(long[] motif) {
            try {
                Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                if (v == null) return;
                // -1 plays the pattern once without repeating; before Android O the older Vibrator
                // call takes the same array.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                    v.vibrate(VibrationEffect.createWaveform(motif, -1));
                else v.vibrate(motif, -1);
            } catch (Exception ignored) {}
        }
    }
}
