/*
 * Exercises the OriaSecours plugin: it reports telephony and permission state, requests only the
 * missing SMS or call permissions, and then completes the pending call or SMS once the host
 * answers with "accorder" or "refuser". Numbers lose their spaces and dashes before use. The
 * courrier call stores its JSON in the oria_courrier preferences.
 */
package com.ralladex.app;

import static com.ralladex.app.MainActivityTest.contient;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OriaSecoursTest {

    @Test
    public void etatLitLaTelephonieEtChaqueAutorisation() throws Exception {
        Hote h = Hote.lancer("MainActivity");
        // Granting CALL_PHONE only lets etat show "autorise" true while sms stays false, so each
        // permission is read separately.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        contient("{\"telephonie\":true,\"autorise\":true,\"sms\":false}", h.ligne("OriaSecours.etat {}"));
    }

    @Test
    public void preparerAutorisationsNeDemandeQueCeQuiManque() throws Exception {
        Hote h = Hote.lancer("MainActivity");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        // CALL_PHONE is already granted, so only SEND_SMS appears in the request.
        contient("REQUEST_PERMISSIONS [android.permission.SEND_SMS]", h.ligne("OriaSecours.preparerAutorisations {}"));
        contient("{\"sms\":true,\"telephone\":true}", h.ligne("accorder"));
        String vu = h.ligne("OriaSecours.preparerAutorisations {}").toString();
        contient("{\"sms\":true,\"telephone\":true}", vu);
        assertTrue(vu, !vu.contains("REQUEST_PERMISSIONS"));
    }

    @Test
    public void ouvrirReglagesOuvreLaFicheDeLApplication() throws Exception {
        Hote h = Hote.lancer("MainActivity");
        contient("activité : android.settings.APPLICATION_DETAILS_SETTINGS package:com.ralladex.app",
                h.ligne("OriaSecours.ouvrirReglages {}"));
    }

    @Test
    public void appelerDemandeLAutorisationPuisAppelle() throws Exception {
        Hote h = Hote.lancer("MainActivity");
        // Without CALL_PHONE the call is held until the request is answered, and "+33 6-11" is
        // stripped of spaces and dashes to tel:+33611.
        contient("REQUEST_PERMISSIONS [android.permission.CALL_PHONE]", h.ligne("OriaSecours.appeler {\"numero\":\"+33 6-11\"}"));
        contient("activité : android.intent.action.CALL tel:+33611", h.ligne("accorder"));
        // A number made only of spaces counts as missing.
        contient("\"error\":{\"message\":\"Aucun numéro fourni.\"}", h.ligne("OriaSecours.appeler {\"numero\":\" \"}"));
    }

    @Test
    public void unRefusEstRenvoyeALaPage() throws Exception {
        Hote h = Hote.lancer("MainActivity");
        h.ligne("OriaSecours.smsDirect {\"numero\":\"0611\",\"texte\":\"Aide\"}");
        // A refusal rejects the pending SMS call with "refus", and no SMS is sent.
        String vu = h.ligne("refuser").toString();
        contient("\"error\":{\"message\":\"refus\"}", vu);
        assertTrue(vu, !vu.contains("SMS :"));
    }

    @Test
    public void smsDirectEnvoieEnArrierePlanEnPlusieursParties() throws Exception {
        Hote h = Hote.lancer("MainActivity");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.SEND_SMS);
        // 28 characters repeated eight times gives 224, too long for a single part.
        String texte = "Je suis tombée, venez vite. ".repeat(8);
        String vu = h.ligne("OriaSecours.smsDirect {\"numero\":\"06 11\",\"texte\":\"" + texte + "\"}").toString();
        contient("{\"envoye\":true}", vu);
        // The expected parts are the first 153 characters and the remaining 71, sent to the number
        // with its space removed.
        contient("SMS : 0611 [" + texte.substring(0, 153) + ", " + texte.substring(153) + "]", vu);
        contient("\"error\":{\"message\":\"Numéro ou texte manquant.\"}", h.ligne("OriaSecours.smsDirect {\"numero\":\"0611\"}"));
    }

    @Test
    public void courrierGardeLeJsonDansLesPreferences() throws Exception {
        Hote h = Hote.lancer("MainActivity");
        // The JSON travels as an escaped string inside the call's own JSON and is stored
        // unescaped.
        h.ligne("OriaSecours.courrier {\"json\":\"{\\\"numero\\\":\\\"0611\\\"}\"}");
        assertEquals("{\"numero\":\"0611\"}", RuntimeEnvironment.getApplication()
                .getSharedPreferences("oria_courrier", Context.MODE_PRIVATE).getString("json", null));
    }
}
