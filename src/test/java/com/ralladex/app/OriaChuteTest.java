/*
 * Tests the fall watch end to end. Each test resets the static detection time, launches the app
 * and starts the watch with a delai of 5, then types Hote lines and reads its report. relais
 * stands a loopback HTTP listener in for the relay and stores the contact JSON, with that
 * listener's url, where the app reads it. chute feeds an accelerometer fall. Notification 4101 is
 * the watch's foreground notification, 4102 the question and 4103 the outcome.
 */
package com.ralladex.app;

import static com.ralladex.app.MainActivityTest.contient;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OriaChuteTest {

    /** A loopback listener in the relay's place: each POST as "path body". */
    static BlockingQueue<String> relais(JSONObject courrier) throws Exception {
        BlockingQueue<String> recus = new LinkedBlockingQueue<>();
        // Port 0 lets the system pick a free port, which is read back for the url.
        HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        s.createContext("/", e -> {
            // The server handles requests on its own thread, so they go through a queue that the
            // test polls with a timeout.
            recus.add(e.getRequestURI().getPath() + " " + new String(e.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // A length of -1 answers 200 with no body.
            e.sendResponseHeaders(200, -1);
            e.close();
        });
        s.start();
        courrier.put("url", "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + s.getAddress().getPort());
        // commit writes synchronously, so the app sees the contact before the next step.
        RuntimeEnvironment.getApplication().getSharedPreferences("oria_courrier", Context.MODE_PRIVATE)
                .edit().putString("json", courrier.toString()).commit();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.SEND_SMS);
        return recus;
    }

    static JSONObject courrier() throws Exception {
        // Each alert kind has its own SMS text and POST body, so the outcome shows which one was
        // sent.
        return new JSONObject().put("numero", "0611").put("texteSirene", "Sirène").put("texteSilence", "Silence")
                .put("texteChute", "Chute").put("postSirene", "{sirene}").put("postSilence", "{silence}").put("postChute", "{chute}");
    }

    private Hote h;

    @Before
    public void veille() throws Exception {
        // The field is static. Resetting it keeps an earlier detection from counting, since the
        // no-fall test expects 0.
        OriaChute.ChuteService.derniereDetection = 0;
        h = Hote.lancer("MainActivity");
        // A delai of 5 is under the bound, and the app raises it to 10 s.
        h.ligne("OriaChute.demarrer {\"delai\":5}");
    }

    private String chute() throws Exception {
        // 300 ms at 1 m/s², far under gravity, then a 40 ms spike at 30, then 2.1 s still at 9.81.
        // The empty string turns the first list into text so the rest concatenates.
        return h.ligne("accel 1 300") + "" + h.ligne("accel 30 40") + h.ligne("accel 9.81 2100");
    }

    @Test
    public void demarrerLanceLaVeilleQuArreterCoupe() throws Exception {
        contient("\"actif\":true,\"exempte\":false,\"derniere\":0", h.ligne("OriaChute.etat {}"));
        // Hote started and ran the service, which is in the foreground with notification 4101.
        assertEquals(4101, shadowOf(h.service.get()).getLastForegroundNotificationId());
        // arreter stops the service. Hote destroys it and sets its controller to null, and the
        // foreground notification goes away.
        contient("notification 4101 retirée", h.ligne("OriaChute.arreter {}"));
        assertNull(h.service);
        contient("\"actif\":false", h.ligne("OriaChute.etat {}"));
    }

    @Test
    public void leDelaiEstBorneEntreDixEtCentVingtSecondes() throws Exception {
        // Sent home first, so the trial posts a notification whose text shows the delay. A delai
        // of 5 becomes 10, 500 becomes 120, and no delai gives 30.
        h.ligne("accueil");
        contient("dans 10 secondes", h.ligne("OriaChute.essai {}"));
        h.ligne("OriaChute.demarrer {\"delai\":500}");
        contient("dans 120 secondes", h.ligne("OriaChute.essai {}"));
        h.ligne("OriaChute.demarrer {}");
        contient("dans 30 secondes", h.ligne("OriaChute.essai {}"));
    }

    @Test
    public void demanderExemptionOuvreLeReglageDeLaBatterie() throws Exception {
        contient("activité : android.settings.IGNORE_BATTERY_OPTIMIZATION_SETTINGS", h.ligne("OriaChute.demanderExemption {}"));
    }

    @Test
    public void lEssaiAuPremierPlanVaALaPage() throws Exception {
        // With the app in front, the trial posts no question. It goes to the page as a chute
        // event, kept until a listener is added.
        assertFalse(h.ligne("OriaChute.essai {}").toString().contains("notification 4102"));
        contient("\"data\":{\"essai\":true}", h.ligne("OriaChute.addListener {\"eventName\":\"chute\"}"));
    }

    @Test
    public void sansReponseLAlerteParAuBoutDuDelai() throws Exception {
        BlockingQueue<String> relais = relais(courrier());
        h.ligne("accueil");
        contient("notification 4102 : Essai — êtes-vous tombé ? — Sans réponse, ORIA prévient vos proches dans 10 secondes."
                + " [JE VAIS BIEN] [J'AI BESOIN D'AIDE]", h.ligne("OriaChute.essai {}"));
        // 9900 ms gives nothing, and 100 ms more reach the 10 s delay. The SMS then carries
        // texteChute, 4103 reports it, 4102 is removed and the relay gets postChute.
        assertFalse(h.ligne("attendre 9900").toString().contains("SMS"));
        String vu = h.ligne("attendre 100").toString();
        contient("SMS : 0611 [Chute]", vu);
        contient("notification 4103 : ORIA — Chute détectée — SMS réellement parti à votre proche.", vu);
        contient("notification 4102 retirée", vu);
        assertEquals("/alerte/envoyer {chute}", relais.poll(5, TimeUnit.SECONDS));
    }

    @Test
    public void uneChuteDetecteePoseLaQuestionPuisLeReposCommence() throws Exception {
        h.ligne("accueil");
        contient("notification 4102 : Êtes-vous tombé ?", chute());
        assertTrue(OriaChute.ChuteService.derniereDetection > 0);
        // After this answer, a fall 30 s later gets no question and one 15 s after that does, so
        // the rest ends in between.
        h.ligne("reponse JE VAIS BIEN");
        h.ligne("attendre 30000");
        assertFalse(chute().contains("notification 4102"));
        h.ligne("attendre 15000");
        contient("notification 4102 : Êtes-vous tombé ?", chute());
    }

    @Test
    public void uneBaisseTropCourteOuUneChuteSansChocNeDonnentRien() throws Exception {
        h.ligne("accueil");
        // First only 60 ms of low readings come before the spike. Then a full low phase is
        // followed by 1.3 s at 15 before the spike.
        String vu = h.ligne("accel 1 60") + "" + h.ligne("accel 30 40") + h.ligne("accel 9.81 2100");
        vu += h.ligne("accel 1 300") + "" + h.ligne("accel 15 1300") + h.ligne("accel 30 40") + h.ligne("accel 9.81 2100");
        assertFalse(vu, vu.contains("notification 4102"));
        assertEquals(0, OriaChute.ChuteService.derniereDetection);
    }

    @Test
    public void jeVaisBienAnnuleEtBesoinDAideEnvoieTout() throws Exception {
        // With the chute text and post empty, the help answer here sends the sirène ones at once.
        // Neither answer leaves a later SMS.
        BlockingQueue<String> relais = relais(courrier().put("texteChute", "").put("postChute", ""));
        h.ligne("accueil");
        h.ligne("OriaChute.essai {}");
        contient("notification 4102 retirée", h.ligne("reponse JE VAIS BIEN"));
        assertFalse(h.ligne("attendre 20000").toString().contains("SMS"));
        h.ligne("OriaChute.essai {}");
        String vu = h.ligne("reponse J'AI BESOIN D'AIDE").toString();
        contient("SMS : 0611 [Sirène]", vu);
        contient("notification 4102 retirée", vu);
        assertEquals("/alerte/envoyer {sirene}", relais.poll(5, TimeUnit.SECONDS));
        assertFalse(h.ligne("attendre 20000").toString().contains("SMS"));
    }

    @Test
    public void sansCourrierLaNotificationDitQuAucunProcheNEstEnregistre() throws Exception {
        h.ligne("accueil");
        h.ligne("OriaChute.essai {}");
        contient("notification 4103 : ORIA — Chute détectée — ouvrez ORIA : aucun proche n'est encore enregistré.",
                h.ligne("reponse J'AI BESOIN D'AIDE"));
    }

    @Test
    public void sansSmsLaNotificationDitCeQueLeRelaisARepondu() throws Exception {
        h.ligne("accueil");
        JSONObject m = courrier();
        relais(m);
        HttpServer erreur = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        erreur.createContext("/", e -> { e.sendResponseHeaders(500, -1); e.close(); });
        erreur.start();
        // Binding and then closing leaves a local port that nothing listens on.
        ServerSocket ferme = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        ferme.close();
        String local = "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":";
        // The relay answers, answers an error, does not answer, has no address.
        String[][] cas = {{m.getString("url"), "alerte réseau envoyée"}, {local + erreur.getAddress().getPort(), "aucune alerte n'est partie"},
                {local + ferme.getLocalPort(), "aucune alerte n'est partie"}, {"", "aucune alerte n'est partie"}};
        for (String[] c : cas) {
            // numero is empty, so no SMS goes out and the outcome text depends on the relay alone.
            RuntimeEnvironment.getApplication().getSharedPreferences("oria_courrier", Context.MODE_PRIVATE)
                    .edit().putString("json", courrier().put("numero", "").put("url", c[0]).toString()).commit();
            h.ligne("attendre 1000");
            h.ligne("OriaChute.essai {}");
            String vu = h.ligne("reponse J'AI BESOIN D'AIDE").toString();
            // The request runs off the test thread. Up to 100 rounds of 50 ms real sleep, each
            // with 1 s of Robolectric time, are given for 4103 to appear.
            for (int i = 0; i < 100 && !vu.contains("notification 4103"); i++) { Thread.sleep(50); vu += h.ligne("attendre 1000"); }
            contient("notification 4103 : ORIA — Chute détectée — " + c[1], vu);
        }
    }
}
