package com.ralladex.app;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.telephony.SmsManager;

import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.util.ArrayList;
import java.util.List;

/**
 * Contact de secours : appel direct (ACTION_CALL, sans passer par
 * l'application Telephone) et SMS envoye en arriere-plan. Les
 * autorisations manquantes sont demandees a la premiere utilisation ;
 * un refus est renvoye au JS.
 */
@CapacitorPlugin(
        name = "OriaSecours",
        permissions = {
                @Permission(alias = "telephone",
                        strings = {Manifest.permission.CALL_PHONE}),
                @Permission(alias = "sms",
                        strings = {Manifest.permission.SEND_SMS})
        }
)
public class OriaSecours extends Plugin {

    @PluginMethod
    public void etat(PluginCall call) {
        JSObject r = new JSObject();
        // False on devices without telephony. The call and SMS permissions can still read as
        // granted there.
        r.put("telephonie",
                getContext().getPackageManager().hasSystemFeature(
                        PackageManager.FEATURE_TELEPHONY));
        r.put("autorise",
                ContextCompat.checkSelfPermission(getContext(),
                        Manifest.permission.CALL_PHONE)
                        == PackageManager.PERMISSION_GRANTED);
        // Each permission is checked independently.
        r.put("sms",
                ContextCompat.checkSelfPermission(getContext(),
                        Manifest.permission.SEND_SMS)
                        == PackageManager.PERMISSION_GRANTED);
        call.resolve(r);
    }

    /**
     * Demande d'un coup les autorisations manquantes (SMS, téléphone),
     * sans attendre l'urgence. Retourne l'état réel.
     */
    @PluginMethod
    public void preparerAutorisations(PluginCall call) {
        boolean sms = ContextCompat.checkSelfPermission(getContext(),
                Manifest.permission.SEND_SMS)
                == PackageManager.PERMISSION_GRANTED;
        boolean tel = ContextCompat.checkSelfPermission(getContext(),
                Manifest.permission.CALL_PHONE)
                == PackageManager.PERMISSION_GRANTED;
        // Only the missing permissions are asked. When everything is in
        // place, just report the real state.
        if (sms && tel) {
            // Nothing is missing, so the permission request is skipped and the current state is
            // returned.
            call.resolve(etatPerms());
            return;
        }
        // These strings must match the aliases declared in @CapacitorPlugin.
        List<String> manquants = new ArrayList<>();
        if (!sms) manquants.add("sms");
        if (!tel) manquants.add("telephone");
        // The callback is found by name, so renaming apresPreparation breaks it. It resolves with
        // whatever the user chose.
        requestPermissionForAliases(manquants.toArray(new String[0]),
                call, "apresPreparation");
    }

    @PermissionCallback
    private void apresPreparation(PluginCall call) {
        call.resolve(etatPerms());
    }

    private JSObject etatPerms() {
        JSObject r = new JSObject();
        r.put("sms",
                ContextCompat.checkSelfPermission(getContext(),
                        Manifest.permission.SEND_SMS)
                        == PackageManager.PERMISSION_GRANTED);
        r.put("telephone",
                ContextCompat.checkSelfPermission(getContext(),
                        Manifest.permission.CALL_PHONE)
                        == PackageManager.PERMISSION_GRANTED);
        return r;
    }

    /**
     * Ouvre l'écran Android « Informations sur l'application »
     * (Autorisations, etc.), pour accorder une permission à la main.
     * On ouvre directement notre fiche.
     */
    @PluginMethod
    public void ouvrirReglages(PluginCall call) {
        try {
            Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:" + getContext().getPackageName()));
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(i);
            call.resolve();
        } catch (Exception e) {
            call.reject(e.getMessage());
        }
    }

    @PluginMethod
    public void appeler(PluginCall call) {
        String numero = call.getString("numero", "");
        // getString can still return null when the key is present with a null value, hence the
        // extra check.
        if (numero == null || numero.trim().isEmpty()) {
            call.reject("Aucun numéro fourni.");
            return;
        }
        // When permission is missing, the same call is kept and replayed in apresAutorisation()
        // after the dialog.
        if (ContextCompat.checkSelfPermission(getContext(),
                Manifest.permission.CALL_PHONE)
                != PackageManager.PERMISSION_GRANTED) {
            // First use: ask the authorization, replay the call after.
            requestPermissionForAlias("telephone", call, "apresAutorisation");
            return;
        }
        composer(call, numero);
    }

    @PermissionCallback
    private void apresAutorisation(PluginCall call) {
        if (getPermissionState("telephone") != PermissionState.GRANTED) {
            call.reject("refus");
            return;
        }
        // The number is read again from the saved call, since the permission dialog interrupted
        // the original method.
        composer(call, call.getString("numero", ""));
    }

    @PluginMethod
    public void smsDirect(PluginCall call) {
        String numero = call.getString("numero", "");
        String texte = call.getString("texte", "");
        if (numero == null || numero.trim().isEmpty()
                || texte == null || texte.trim().isEmpty()) {
            call.reject("Numéro ou texte manquant.");
            return;
        }
        if (ContextCompat.checkSelfPermission(getContext(),
                Manifest.permission.SEND_SMS)
                != PackageManager.PERMISSION_GRANTED) {
            // First use: ask the authorization, replay the sending.
            requestPermissionForAlias("sms", call, "apresAutorisationSms");
            return;
        }
        expedier(call, numero, texte);
    }

    @PermissionCallback
    private void apresAutorisationSms(PluginCall call) {
        if (getPermissionState("sms") != PermissionState.GRANTED) {
            call.reject("refus");
            return;
        }
        expedier(call, call.getString("numero", ""),
                call.getString("texte", ""));
    }

    /** Sends the SMS in background via SmsManager. */
    private void expedier(PluginCall call, String numero, String texte) {
        // Resolves only if SmsManager accepted the message. This says nothing about delivery.
        if (smsStatique(getContext(), numero, texte)) {
            JSObject r = new JSObject();
            r.put("envoye", true);
            call.resolve(r);
        } else {
            call.reject("SMS impossible.");
        }
    }

    /**
     * Background send without a PluginCall. The permission is checked
     * but never requested. Returns false if the number or text is empty,
     * SMS is not allowed or the sending fails.
     */
    static boolean smsStatique(Context ctx, String numero, String texte) {
        try {
            if (numero == null || numero.trim().isEmpty()
                    || texte == null || texte.trim().isEmpty()) return false;
            // The permission is only checked, never requested, so this method needs no Activity or
            // dialog.
            if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.SEND_SMS)
                    != PackageManager.PERMISSION_GRANTED) return false;
            SmsManager sm;
            // From API 31 the SmsManager comes from the system service; getDefault() is used
            // before that.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                sm = ctx.getSystemService(SmsManager.class);
            } else {
                sm = SmsManager.getDefault();
            }
            // Cleans up the number (digits and '+' only) and splits long
            // messages so they do not get truncated.
            String nettoye = numero.replaceAll("[^0-9+]", "");
            // divideMessage cuts text longer than one SMS into parts, sent as a single multipart
            // message.
            ArrayList<String> parts = sm.divideMessage(texte);
            // The sent and delivery intents are null, so success here means handed off, not
            // delivered.
            sm.sendMultipartTextMessage(nettoye, null, parts, null, null);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Enregistre le JSON du courrier d'urgence dans les préférences
     * « oria_courrier ».
     */
    @PluginMethod
    public void courrier(PluginCall call) {
        try {
            String json = call.getString("json", "");
            // Each call overwrites the previous JSON. A null value is stored as an empty string.
            getContext().getSharedPreferences("oria_courrier", Context.MODE_PRIVATE)
                    .edit().putString("json", json != null ? json : "").apply();
            call.resolve();
        } catch (Exception e) {
            call.reject(e.getMessage());
        }
    }

    private void composer(PluginCall call, String numero) {
        try {
            Intent i = new Intent(Intent.ACTION_CALL,
                    Uri.parse("tel:" + numero.replaceAll("[^0-9+]", "")));
            // NEW_TASK is required when the context used to start the activity is not an Activity.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(i);
            JSObject r = new JSObject();
            r.put("appele", true);
            call.resolve(r);
        } catch (Exception e) {
            call.reject("Appel impossible : " + e.getMessage());
        }
    }
}
