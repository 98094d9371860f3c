/*
 * Checks the overlay button bar through Hote. The bar is refused until the person allows drawing
 * over other apps, and afficher never puts up more than one bar. The tests also check which press
 * lengths and drags send a button to the page.
 */
package com.ralladex.app;

import static com.ralladex.app.MainActivityTest.contient;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OriaBoutonsTest {

    @Test
    public void sansAutorisationLaBarreEstRefuseeEtLEcranDAutorisationSOuvre() throws Exception {
        Hote h = Hote.lancer("MainActivity");
        // The overlay setting starts false here, so etat, afficher and demanderAutorisation all
        // see the permission missing.
        contient("{\"autorise\":false,\"affichee\":false}", h.ligne("OriaBoutons.etat {}"));
        contient("\"error\":{\"message\":\"autorisation manquante\"}", h.ligne("OriaBoutons.afficher {}"));
        contient("activité : android.settings.action.MANAGE_OVERLAY_PERMISSION package:com.ralladex.app",
                h.ligne("OriaBoutons.demanderAutorisation {}"));
        assertEquals(0, h.superpositions().size());
    }

    @Test
    public void afficherPoseUneSeuleBarreQueMasquerRetire() throws Exception {
        Hote h = Hote.lancer("MainActivity");
        h.ligne("superposition");
        contient("superpositions : [[SOS D C GPS @8,170]]", h.ligne("OriaBoutons.afficher {}"));
        // A second afficher must not stack a second window.
        h.ligne("OriaBoutons.afficher {}");
        assertEquals(1, h.superpositions().size());
        contient("{\"autorise\":true,\"affichee\":true}", h.ligne("OriaBoutons.etat {}"));
        contient("superpositions : []", h.ligne("OriaBoutons.masquer {}"));
    }

    @Test
    public void lesAppuisEnvoientLeBoutonEtLeGlisserNEnvoieRien() throws Exception {
        Hote h = Hote.lancer("MainActivity");
        h.ligne("superposition");
        h.ligne("OriaBoutons.afficher {}");
        h.ligne("OriaBoutons.addListener {\"eventName\":\"bouton\"}");
        // Press lengths traced: SOS sends at 1250 ms but not at 1000. D sends only at 5100, not at
        // 4800. C and GPS both send on a 50 ms press.
        contient("\"data\":{\"quel\":\"sos\"}", h.ligne("appui SOS 1250"));
        assertFalse(h.ligne("appui SOS 1000").toString().contains("fromNative"));
        assertFalse(h.ligne("appui D 4800").toString().contains("fromNative"));
        contient("\"data\":{\"quel\":\"d\"}", h.ligne("appui D 5100"));
        contient("\"data\":{\"quel\":\"c\"}", h.ligne("appui C 50"));
        contient("\"data\":{\"quel\":\"gps\"}", h.ligne("appui GPS 50"));
        // The drag holds 500 ms and moves the window from 8,170 to 68,210. x grows by 60 for a dx
        // of -60, and y grows by 40. No button is sent.
        String vu = h.ligne("glisser GPS -60 40").toString();
        contient("superpositions : [[SOS D C GPS @68,210]]", vu);
        assertFalse(vu, vu.contains("fromNative"));
    }
}
