package com.ralladex.app;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Build;
import android.os.Bundle;
import android.os.VibrationEffect;
import android.os.Vibrator;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * OriaDeclencheur — l'activité lancée par les icônes d'alerte.
 *
 * Une vibration, puis l'envoi est confié à OriaIcones ; s'il ne le prend
 * pas en charge, l'activité envoie elle-même avec le courrier gardé en
 * SharedPreferences (SMS + relais réseau), puis se ferme aussitôt.
 */
public class OriaDeclencheur extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // Relies on the launching component's class name. Any other name gives an empty
            // string, and nothing is sent.
            String quel = quelDepuisComposant();
            // Une courte vibration confirme la tape.
            vibrer(new long[] { 0, 18 });
            // Si Oria ne prend pas l'envoi en charge, on envoie d'ici.
            if (!OriaIcones.declencher(quel)) courrierDeSecours(getApplicationContext(), quel);
        } catch (Exception ignored) {
        } finally {
            // Called in finally so the activity always closes, even if sending throws.
            finish();
            // Pas d'animation de sortie.
            overridePendingTransition(0, 0);
        }
    }

    /** Quelle icône a été tapée ? Par le nom de son composant. */
    private String quelDepuisComposant() {
        try {
            String n = getIntent().getComponent().getClassName();
            if (n.endsWith("IconeSirene"))  return "sirene";
            if (n.endsWith("IconeSilence")) return "silence";
        } catch (Exception ignored) {}
        return "";
    }

    /**
     * Filet de sauvetage quand Oria n'a pas pris l'envoi en charge : on envoie
     * avec le courrier gardé en SharedPreferences.
     */
    private void courrierDeSecours(Context ctx, String quel) {
        // With no known icon, nothing is sent and Oria is not opened.
        if (quel == null || quel.isEmpty()) return;
        JSONObject m = null;
        try {
            SharedPreferences p = ctx.getSharedPreferences("oria_courrier", Context.MODE_PRIVATE);
            // A missing or unreadable record leaves m null. Every field is then empty and Oria
            // opens instead.
            m = new JSONObject(p.getString("json", ""));
        } catch (Exception ignored) {}

        boolean sirene = "sirene".equals(quel);
        String numero = (m == null) ? "" : m.optString("numero", "");
        // The icon decides which text and post body are used, either the siren ones or the silence
        // ones.
        String texte  = (m == null) ? "" : m.optString(sirene ? "texteSirene" : "texteSilence", "");
        String corps  = (m == null) ? "" : m.optString(sirene ? "postSirene"  : "postSilence",  "");
        String url    = (m == null) ? "" : m.optString("url", "");

        boolean smsPossible = !numero.isEmpty() && !texte.isEmpty();
        boolean reseauPossible = !url.isEmpty() && !corps.isEmpty();
        // Opens Oria only when neither an SMS nor a network post can be made.
        if (!smsPossible && !reseauPossible) {
            // Rien à envoyer : on ouvre Oria.
            try {
                Intent i = new Intent(ctx, MainActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                ctx.startActivity(i);
            } catch (Exception ignored) {}
            return;
        }

        // The network post below does not depend on the SMS result.
        final boolean smsParti = smsPossible && OriaSecours.smsStatique(ctx, numero, texte);
        final String echec = "Aucune alerte n'est partie — appelez vous-même un proche.";

        if (reseauPossible) {
            Thread t = new Thread(() -> {
                HttpURLConnection h = null;
                boolean recu = false;
                try {
                    h = (HttpURLConnection) new URL(url + "/alerte/envoyer").openConnection();
                    h.setConnectTimeout(8000); h.setReadTimeout(8000);
                    h.setRequestMethod("POST");
                    h.setRequestProperty("Content-Type", "application/json");
                    h.setDoOutput(true);
                    try (OutputStream o = h.getOutputStream()) { o.write(corps.getBytes(StandardCharsets.UTF_8)); }
                    recu = h.getResponseCode() / 100 == 2;
                } catch (Exception ignored) {
                } finally { if (h != null) h.disconnect(); }
                // Siren without an SMS: the status tells what the relay answered.
                if (sirene && !smsParti) notifier(ctx, recu
                    ? "Alerte réseau envoyée — ouvrez ORIA pour l'état complet."
                    : echec);
            });
            t.setDaemon(false);
            t.start();   // non-daemon : finit son POST après la fermeture de l'activité
        }

        // Deux petites impulsions : le SMS est parti.
        if (smsParti) vibrer(new long[] { 0, 25, 60, 25 });

        // Icône sirène : son d'alarme et notification d'état.
        if (sirene) {
            // The silence icon gets no sound and no status notification.
            sirener();
            if (smsParti || !reseauPossible) notifier(ctx, smsParti
                ? "Alerte envoyée — SMS réellement parti à votre proche."
                : echec);
        }
    }

    private void vibrer(long[] motif) {
        try {
            Vibrator v = (Vibrator) getSystemService(VIBRATOR_SERVICE);
            if (v == null) return;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                v.vibrate(VibrationEffect.createWaveform(motif, -1));
            else v.vibrate(motif, -1);
        } catch (Exception ignored) {}
    }

    /**
     * Sirène : quinze tonalités sur le canal ALARME, une toutes les deux
     * secondes, dans un thread d'arrière-plan.
     */
    private void sirener() {
        Thread t = new Thread(() -> {
            try {
                ToneGenerator tg = new ToneGenerator(AudioManager.STREAM_ALARM, ToneGenerator.MAX_VOLUME);
                for (int i = 0; i < 15; i++) {
                    // Each tone lasts 1800 ms and starts every 2000 ms, so 15 of them run for
                    // about 30 s.
                    tg.startTone(ToneGenerator.TONE_CDMA_EMERGENCY_RINGBACK, 1800);
                    Thread.sleep(2000);
                }
                tg.release();
            } catch (Exception ignored) {}
        });
        t.setDaemon(false);
        t.start();
    }

    @SuppressWarnings("deprecation") // Builder sans canal avant l'API 26
    private void notifier(Context ctx, String texte) {
        try {
            NotificationManager nm =
                (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm == null) return;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel ch = new NotificationChannel(
                    "oria_alerte", "Alertes ORIA", NotificationManager.IMPORTANCE_HIGH);
                // Creating a channel that already exists does nothing harmful, so this runs on
                // every alert.
                nm.createNotificationChannel(ch);
            }
            Intent ouvre = new Intent(ctx, MainActivity.class);
            PendingIntent pi = PendingIntent.getActivity(ctx, 0, ouvre,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            Notification.Builder b = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(ctx, "oria_alerte")
                : new Notification.Builder(ctx);
            b.setSmallIcon(R.drawable.ic_stat_oria)
             .setContentTitle("ORIA")
             .setContentText(texte)
             .setAutoCancel(true)
             .setContentIntent(pi);
            // The fixed id makes a later alert replace the earlier status notification.
            nm.notify(7410, b.build());
        } catch (Exception ignored) {}
    }
}
