package com.ralladex.app;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.Locale;

/**
 * Les deux leurres discrets.
 *
 * LeurreHorloge et LeurreBoussole sont des entrées du lanceur, activées ou
 * désactivées selon les choix de l'utilisateur. La page lit via quel() le
 * leurre qui a lancé l'application ; cette lecture n'exécute aucune action
 * sensible.
 */
@CapacitorPlugin(name = "OriaLeurre")
public class OriaLeurre extends Plugin {

    /**
     * Set in load(). relance() skips notification while it is null but still records the decoy.
     */
    private static OriaLeurre instance;
    /** Quel leurre a lancé l'application : 'horloge', 'boussole' ou « » (aucun). */
    static String lance = "";

    private static final String[] NOMS = { "horloge", "boussole" };

    @Override
    public void load() {
        instance = this;
    }

    /** Déduit le leurre depuis le composant de l'intent. */
    static String depuisIntent(Intent i) {
        if (i == null) return "";
        try {
            ComponentName c = i.getComponent();
            if (c == null) return "";
            String n = c.getClassName();
            // Suffix match on the launching component's class name. Any other component gives "".
            if (n.endsWith("LeurreHorloge")) return "horloge";
            if (n.endsWith("LeurreBoussole")) return "boussole";
        } catch (Exception e) { }
        return "";
    }

    /** Mémorise le leurre de la relance et prévient la page. */
    static void relance(String quel) {
        // Stored before notifying, so a page that loads later still reads it through quel().
        lance = quel;
        if (instance != null) {
            instance.notifyListeners("leurre", new JSObject().put("quel", quel));
        }
    }

    /** Quel leurre a lancé l'application (lecture au démarrage de la page). */
    @PluginMethod
    public void quel(PluginCall call) {
        call.resolve(new JSObject().put("quel", lance));
    }

    @PluginMethod
    public void etat(PluginCall call) {
        JSObject r = new JSObject();
        for (String n : NOMS) r.put(n, actif(n));
        call.resolve(r);
    }

    @PluginMethod
    public void activer(PluginCall call) {
        String nom = call.getString("nom", "");
        boolean on = Boolean.TRUE.equals(call.getBoolean("actif", Boolean.FALSE));
        ComponentName c = composant(nom);
        if (c == null) { call.reject("leurre inconnu"); return; }
        try {
            getContext().getPackageManager().setComponentEnabledSetting(
                    c,
                    on ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                       : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                    PackageManager.DONT_KILL_APP);
            call.resolve();
        } catch (Exception e) {
            call.reject(e.getMessage());
        }
    }

    private ComponentName composant(String nom) {
        if (nom == null) return null;
        // The name is lowercased with Locale.ROOT and checked against NOMS. For example,
        // "Boussole" rebuilds as com.ralladex.app.LeurreBoussole.
        String n = nom.toLowerCase(Locale.ROOT);
        boolean connu = false;
        for (String x : NOMS) if (x.equals(n)) connu = true;
        if (!connu) return null;
        String cls = "com.ralladex.app.Leurre" + n.substring(0,1).toUpperCase(Locale.ROOT) + n.substring(1);
        return new ComponentName(getContext(), cls);
    }

    private boolean actif(String nom) {
        try {
            ComponentName c = composant(nom);
            if (c == null) return false;
            // Only an explicit ENABLED counts. The manifest default reports false here, unlike
            // OriaIcones.posees().
            return getContext().getPackageManager().getComponentEnabledSetting(c)
                    == PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
        } catch (Exception e) { return false; }
    }
}
