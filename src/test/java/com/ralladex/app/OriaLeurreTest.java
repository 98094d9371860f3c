/*
 * Covers the decoy launcher entries (horloge, boussole): which decoy started the app, notifying
 * the page when a decoy relaunches it, and enabling or disabling each entry through the OriaLeurre
 * plugin calls.
 */
package com.ralladex.app;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OriaLeurreTest {

    @Test
    public void quelDitLeLeurreQuiALanceLApplication() throws Exception {
        Hote h = Hote.lancer("LeurreHorloge");
        assertTrue(h.appeler("OriaLeurre", "quel", "{}").toString().contains("\"data\":{\"quel\":\"horloge\"}"));
    }

    @Test
    public void uneRelanceParUnLeurrePrevientLaPage() throws Exception {
        Hote h = Hote.lancer("MainActivity");
        h.appeler("OriaLeurre", "addListener", "{\"eventName\":\"leurre\"}");
        // Tapping the boussole entry while the page is listening fires a leurre event and also
        // updates what quel reports.
        assertTrue(h.lanceurTape("LeurreBoussole").toString().contains("\"data\":{\"quel\":\"boussole\"}"));
        assertTrue(h.appeler("OriaLeurre", "quel", "{}").toString().contains("\"data\":{\"quel\":\"boussole\"}"));
    }

    @Test
    public void activerAllumeEtEteintLesEntreesDuLanceur() throws Exception {
        Hote h = Hote.lancer("MainActivity");
        assertTrue(h.appeler("OriaLeurre", "etat", "{}").toString().contains("{\"horloge\":false,\"boussole\":false}"));
        h.appeler("OriaLeurre", "activer", "{\"nom\":\"Boussole\",\"actif\":true}");
        assertTrue(h.appeler("OriaLeurre", "etat", "{}").toString().contains("{\"horloge\":false,\"boussole\":true}"));
        // The decoy name matches regardless of case: "Boussole" enables the entry and "boussole"
        // disables it.
        h.appeler("OriaLeurre", "activer", "{\"nom\":\"boussole\",\"actif\":false}");
        assertTrue(h.appeler("OriaLeurre", "etat", "{}").toString().contains("{\"horloge\":false,\"boussole\":false}"));
        // Unknown names and a missing name are both rejected with the same "leurre inconnu" error.
        assertTrue(h.appeler("OriaLeurre", "activer", "{\"nom\":\"radio\",\"actif\":true}").toString().contains("leurre inconnu"));
        assertTrue(h.appeler("OriaLeurre", "activer", "{}").toString().contains("leurre inconnu"));
    }
}
