// Stand-in for the alert relay, an outside server that is not part of the app: it listens on this
// machine's loopback only, answers each POST with {"ok":true} and prints its path and body.
// Run: java stubs/Relais.java [port]   (8787 unless given)

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class Relais {
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8787;
        HttpServer serveur = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        serveur.createContext("/", echange -> {
            String corps = new String(echange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            boolean post = "POST".equals(echange.getRequestMethod());
            if (post) System.out.println("relais : POST " + echange.getRequestURI().getPath() + " " + corps);
            byte[] reponse = (post ? "{\"ok\":true}" : "").getBytes(StandardCharsets.UTF_8);
            echange.sendResponseHeaders(post ? 200 : 405, post ? reponse.length : -1);
            echange.getResponseBody().write(reponse);
            echange.close();
        });
        serveur.start();
        System.out.println("relais : à l'écoute sur http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + port);
    }
}
