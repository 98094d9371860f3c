/*
 * Drives the floating Sirène, Silence and Sourd overlay icons and their launcher entries through
 * host command lines, asserting on the printed overlay list and stored preferences. Overlays need
 * the "superposition" permission first; without it afficher returns an error. Drags move an icon
 * by the given offset, clamp at zero and persist the position in the oria_icones preferences,
 * which afficher reads back after masquer.
 */
package com.ralladex.app;

import static com.ralladex.app.MainActivityTest.contient;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OriaIconesTest {

    /**
     * Grants the overlay permission and registers the page's icone listener, so that held icons
     * report back to the page as events.
     */
    private static Hote icones() throws Exception {
        Hote h = Hote.lancer("MainActivity");
        h.ligne("superposition");
        h.ligne("OriaIcones.addListener {\"eventName\":\"icone\"}");
        return h;
    }

    @Test
    public void poserIconesAllumeOuEteintLesEntreesDuLanceur() throws Exception {
        Hote h = Hote.lancer("MainActivity");
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        // On a fresh launch the launcher entries are already enabled ("posees" true) while nothing
        // is authorised or shown.
        contient("{\"autorise\":false,\"affichees\":false,\"posees\":true,\"sourdAffichee\":false,\"sourdActif\":false}",
                h.ligne("OriaIcones.etat {}"));
        h.ligne("OriaIcones.poserIcones {\"actif\":false}");
        // Only IconeSilence is checked here, and an empty poserIcones re-enables the entries, so a
        // missing "actif" counts as true.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(
                new ComponentName("com.ralladex.app", "com.ralladex.app.IconeSilence")));
        contient("\"posees\":false", h.ligne("OriaIcones.etat {}"));
        h.ligne("OriaIcones.poserIcones {}");
        contient("\"posees\":true", h.ligne("OriaIcones.etat {}"));
    }

    @Test
    public void afficherMontreLaSireneEtLeSilenceQueMasquerRetire() throws Exception {
        Hote h = Hote.lancer("MainActivity");
        contient("\"error\":{\"message\":\"autorisation manquante\"}", h.ligne("OriaIcones.afficher {}"));
        contient("activité : android.settings.action.MANAGE_OVERLAY_PERMISSION package:com.ralladex.app",
                h.ligne("OriaIcones.demanderAutorisation {}"));
        h.ligne("superposition");
        // The default places stack vertically at x 244 with a 100-pixel gap: Sirène at y 230,
        // Silence at y 330.
        contient("superpositions : [[icone_sirene Sirène @244,230], [icone_silence Silence @244,330]]",
                h.ligne("OriaIcones.afficher {}"));
        contient("\"affichees\":true", h.ligne("OriaIcones.etat {}"));
        contient("superpositions : []", h.ligne("OriaIcones.masquer {}"));
    }

    @Test
    public void uneIconeTenueTroisSecondesEnvoieEtUnGlisserEnregistreSaPlace() throws Exception {
        Hote h = icones();
        h.ligne("OriaIcones.afficher {}");
        // A hold of 3050 ms counts as a long press and sends the silence event to the page.
        contient("\"data\":{\"quel\":\"silence\"}", h.ligne("appui Silence 3050"));
        // 2900 ms falls below the three-second threshold, so no event is forwarded.
        assertTrue(!h.ligne("appui Sirène 2900").toString().contains("fromNative"));
        // Dragging by -100,-50 from 244,230 gives 144,180.
        contient("[icone_sirene Sirène @144,180]", h.ligne("glisser Sirène -100 -50"));
        // A drag far past the edge stops at 0,0 instead of going negative.
        contient("[icone_sirene Sirène @0,0]", h.ligne("glisser Sirène -1000 -1000"));
        SharedPreferences p = RuntimeEnvironment.getApplication().getSharedPreferences("oria_icones", Context.MODE_PRIVATE);
        // The clamped y is what gets saved, so the stored value is 0 and not a negative number.
        assertEquals(0, p.getInt("sirene_y", -1));
        h.ligne("OriaIcones.masquer {}");
        // Hiding and showing again reads the saved 0,0 back from the preferences instead of
        // returning to the default place.
        contient("[icone_sirene Sirène @0,0]", h.ligne("OriaIcones.afficher {}"));
    }

    @Test
    public void confirmerFaitClignoterLIconeQuatreFois() throws Exception {
        Hote h = icones();
        h.ligne("OriaIcones.afficher {}");
        String vu = h.ligne("OriaIcones.confirmer {\"quel\":\"silence\"}").toString();
        // Steps the clock in 80 ms slices up to 1400 ms (18 waits), collecting every overlay print
        // so each dimmed frame is seen.
        for (int t = 0; t < 1400; t += 80) vu += h.ligne("attendre 80");
        // The limit -1 keeps trailing empty pieces, so the number of pieces minus one equals the
        // number of dim frames, here four blinks.
        assertEquals(4, vu.split("Silence @244,330 alpha 0.25", -1).length - 1);
        // Index 1 is Silence; after blinking it must be back at full opacity.
        assertEquals(1f, h.superpositions().get(1).getAlpha(), 0f);
    }

    @Test
    public void lIconeSourdMontreSonEtat() throws Exception {
        Hote h = icones();
        contient("superpositions : [[icone_sourd Sourd @244,430]]", h.ligne("OriaIcones.afficherSourd {}"));
        // Switching the state to active swaps the drawable to icone_sourd_actif while keeping the
        // place.
        contient("superpositions : [[icone_sourd_actif Sourd @244,430]]", h.ligne("OriaIcones.sourdEtat {\"actif\":true}"));
        h.ligne("glisser Sourd -30 -100");
        // From 244,430, a drag of -30,-100 leaves y at 330, which is stored under sourd_y.
        assertEquals(330, RuntimeEnvironment.getApplication().getSharedPreferences("oria_icones", Context.MODE_PRIVATE)
                .getInt("sourd_y", -1));
        contient("{\"autorise\":true,\"affichees\":false,\"posees\":true,\"sourdAffichee\":true,\"sourdActif\":true}",
                h.ligne("OriaIcones.etat {}"));
        contient("superpositions : []", h.ligne("OriaIcones.masquerSourd {}"));
    }
}
