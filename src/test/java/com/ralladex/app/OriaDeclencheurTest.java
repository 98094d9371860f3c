/*
 * Checks what tapping the Sirène and Silence launcher icons does, depending on whether the page is
 * still listening. While the page is open, the tap only vibrates and forwards the choice to the
 * page's icone listener. After "fermer", the app sends the SMS and the relay post itself. With
 * nothing prepared to send, the tap just reopens MainActivity.
 */
package com.ralladex.app;

import static com.ralladex.app.MainActivityTest.contient;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OriaDeclencheurTest {

    @Test
    public void avecOriaChargeeLIconeVaALaPage() throws Exception {
        Hote h = Hote.lancer("MainActivity");
        OriaChuteTest.relais(OriaChuteTest.courrier());
        String vu = h.ligne("lanceur IconeSirene").toString();
        // With the page listening, the only launcher-side effect expected is the vibration;
        // nothing is sent from native code.
        assertEquals("[vibration : [0, 18]]", vu);
        contient("\"data\":{\"quel\":\"sirene\"}", h.ligne("OriaIcones.addListener {\"eventName\":\"icone\"}"));
    }

    @Test
    public void sansOriaLIconeEnvoieElleMemeLeCourrier() throws Exception {
        Hote h = Hote.lancer("MainActivity");
        BlockingQueue<String> relais = OriaChuteTest.relais(OriaChuteTest.courrier());
        h.ligne("fermer");
        String vu = h.ligne("lanceur IconeSirene").toString();
        contient("SMS : 0611 [Sirène]", vu);
        contient("notification 7410 : ORIA — Alerte envoyée — SMS réellement parti à votre proche.", vu);
        // poll waits up to five seconds because the relay receives the post off the test thread. A
        // null result, meaning nothing arrived in time, fails the comparison.
        assertEquals("/alerte/envoyer {sirene}", relais.poll(5, TimeUnit.SECONDS));
        vu = h.ligne("lanceur IconeSilence").toString();
        contient("SMS : 0611 [Silence]", vu);
        // Silence must send its SMS without the user-visible notification that Sirène produces.
        assertFalse(vu, vu.contains("notification"));
        assertEquals("/alerte/envoyer {silence}", relais.poll(5, TimeUnit.SECONDS));
    }

    @Test
    public void sansRienAEnvoyerLIconeOuvreOria() throws Exception {
        Hote h = Hote.lancer("MainActivity");
        h.ligne("fermer");
        // No relay mail is armed here, so the tap falls back to opening the app and keeps that
        // activity alive.
        contient("activité : null .MainActivity", h.ligne("lanceur IconeSilence"));
        assertFalse(h.activite().isDestroyed());
    }
}
