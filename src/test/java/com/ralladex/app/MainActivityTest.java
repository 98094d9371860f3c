/*
 * Checks MainActivity through Hote, which launches it under Robolectric and posts bridge messages
 * as the page would. The tests cover the plugins it registers, the quel value handed over by a
 * duplicate launcher start, and a held Volume+. Each test builds its own Hote, so call ids restart
 * at 1.
 */
package com.ralladex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Substring check whose failure message is the whole text seen. The other test classes import
     * it statically.
     */
    static void contient(String attendu, Object vu) {
        assertTrue(vu.toString(), vu.toString().contains(attendu));
    }

    @Test
    public void leLancementDemarreLeBridgeAvecLesCinqPlugins() throws Exception {
        Hote h = Hote.lancer("MainActivity");
        for (String p : new String[] {"OriaSecours", "OriaBoutons", "OriaIcones", "OriaLeurre", "OriaChute"})
            assertNotNull(p, h.activite().getBridge().getPlugin(p));
        // The first call gets callbackId 1. After a launch through the MainActivity entry, quel is
        // empty.
        assertEquals("[window.Capacitor.fromNative({\"save\":false,\"callbackId\":\"1\",\"pluginId\":\"OriaLeurre\","
                + "\"methodName\":\"quel\",\"success\":true,\"data\":{\"quel\":\"\"}})]",
                h.appeler("OriaLeurre", "quel", "{}").toString());
    }

    @Test
    public void unDoublonDuLanceurTransmetLeLeurreUneFoisEtSeFerme() throws Exception {
        Hote h = Hote.lancer("MainActivity");
        h.appeler("OriaLeurre", "addListener", "{\"eventName\":\"leurre\"}");
        ActivityController<MainActivity> doublon = h.doublon("LeurreHorloge");
        // appeler already consumed the listener's own reply. The one script expected is the event
        // the duplicate sent before Hote destroyed it.
        List<String> page = h.attendre();
        assertTrue(doublon.get().isDestroyed());
        assertNull(doublon.get().getBridge());
        assertEquals(1, page.size());
        assertTrue(page.get(0), page.get(0).contains("\"data\":{\"quel\":\"horloge\"}"));
        assertTrue(h.appeler("OriaLeurre", "quel", "{}").toString().contains("{\"quel\":\"horloge\"}"));
    }

    @Test
    public void volumeHautTenuTroisSecondesDeclencheLaSirene() throws Exception {
        Hote h = Hote.lancer("MainActivity");
        h.volume(1000);
        h.avancer(4000);
        // Released at 1 s, nothing is kept for a listener added later. Held for 3 s, the sirene
        // event is handed over when the listener is added. With the listener present, a 3.1 s hold
        // delivers it directly.
        assertEquals("relâché à 1 s : rien", 0, h.appeler("OriaIcones", "addListener", "{\"eventName\":\"icone\"}").size());
        h.appeler("OriaIcones", "removeAllListeners", "{}");
        h.volume(3000);
        List<String> retenu = h.appeler("OriaIcones", "addListener", "{\"eventName\":\"icone\"}");
        assertTrue(retenu.toString(), retenu.toString().contains("\"data\":{\"quel\":\"sirene\"}"));
        assertTrue(h.volume(3100).toString().contains("\"data\":{\"quel\":\"sirene\"}"));
    }
}
