package com.ralladex.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.os.Binder;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.service.notification.StatusBarNotification;
import android.telephony.SmsManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.lifecycle.Lifecycle;

import com.android.internal.telephony.ISms;
import com.getcapacitor.MessageHandler;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Array;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowVibrator;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * The start, and the host that the tests share: MainActivity launched under Robolectric as the
 * launcher would, and the web page's part played by posting bridge messages exactly as the page's
 * Capacitor JavaScript does. Each line typed on standard input is one step, and what the bridge sends
 * back to the page (window.Capacitor.fromNative(…)) is printed, one line each:
 *   Plugin.methode {json}     a plugin call from the page
 *   lanceur Entree            a tap on the launcher entry (MainActivity, LeurreHorloge…)
 *   doublon Entree            the same, started as a new MainActivity that is not the task root
 *   volume ms                 Volume+ held for ms milliseconds
 *   attendre ms               time passes
 *   accorder | refuser        the person's answer to the last permission request
 *   superposition             the person allows drawing over other apps in the settings screen
 *   appui Etiquette ms        a press on the overlay that shows that label, held ms milliseconds
 *   glisser Etiquette dx dy   a drag of that overlay by dx, dy pixels
 *   accueil | fermer          the person goes to the home screen / closes the app
 *   accel g ms                accelerometer samples of magnitude g m/s², every 20 ms for ms milliseconds
 *   reponse Titre             the person taps that action of a notification
 * After each line it also prints what Android shows: activities started, SMS sent, vibrations,
 * notifications posted or removed, and the overlay windows (labels, pictures, position) when they
 * changed. Services that the app starts run as Android would run them.
 */
@RunWith(RobolectricTestRunner.class)
public class Hote {

    /** The WebView as the page sees it: every script that the bridge evaluates is kept, in order
     *  (src/test/resources/robolectric.properties names this shadow). */
    @Implements(WebView.class)
    public static class PageWeb extends ShadowWebView {
        static final List<String> scripts = new ArrayList<>();

        @Implementation
        protected void evaluateJavascript(String script, ValueCallback<String> rappel) {
            scripts.add(script);
        }
    }

    public ActivityController<MainActivity> controleur;
    public ServiceController<OriaChute.ChuteService> service;
    private int demarrages = 0;
    private final Map<Integer, String> notifications = new HashMap<>();
    private int appels = 0;
    private int lus = 0;
    private String fenetres = "[]";

    /** Launches MainActivity through the launcher entry of that component (MainActivity, LeurreHorloge…). */
    public static Hote lancer(String entree) {
        PackageInfo webview = new PackageInfo();
        webview.packageName = "com.google.android.webview";
        webview.versionName = "120.0.6099.230";
        ShadowWebView.setCurrentWebViewPackage(webview);
        // The device is a phone: telephony, and the SMS service that Robolectric lacks.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        Binder liaison = new Binder();
        ShadowServiceManager.addBinderService("isms", ISms.class, (ISms) Proxy.newProxyInstance(
                ISms.class.getClassLoader(), new Class<?>[] {ISms.class}, (o, m, a) ->
                        m.getName().equals("asBinder") ? liaison
                        : m.getName().equals("getPreferredSmsSubscription") ? 1
                        : m.getReturnType().isPrimitive() && m.getReturnType() != void.class
                                ? Array.get(Array.newInstance(m.getReturnType(), 1), 0) : null));
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(SensorManager.class))
                .addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        PageWeb.scripts.clear();
        Hote h = new Hote();
        h.controleur = Robolectric.buildActivity(MainActivity.class, lanceur(entree)).setup();
        h.attendre();
        return h;
    }

    public static Intent lanceur(String entree) {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setComponent(new ComponentName("com.ralladex.app", "com.ralladex.app." + entree))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    public MainActivity activite() {
        return controleur.get();
    }

    /** Posts a call as the page's Capacitor JavaScript does, and returns what the bridge sent back. */
    public List<String> appeler(String plugin, String methode, String options) throws Exception {
        JSONObject message = new JSONObject()
                .put("type", "message")
                .put("callbackId", String.valueOf(++appels))
                .put("pluginId", plugin)
                .put("methodName", methode)
                .put("options", new JSONObject(options));
        WebView vue = activite().getBridge().getWebView();
        ((MessageHandler) shadowOf(vue).getJavascriptInterface("androidBridge")).postMessage(message.toString());
        return attendre();
    }

    /** Runs every looper until nothing is left to do, and returns the scripts evaluated since last time. */
    public List<String> attendre() {
        for (int tour = 0; tour < 5; tour++) {
            for (Looper l : ShadowLooper.getAllLoopers()) {
                if (l != Looper.getMainLooper() && l.getThread().isAlive()) shadowOf(l).idle();
            }
            shadowOf(Looper.getMainLooper()).idle();
            services();
        }
        List<String> nouveaux = new ArrayList<>(PageWeb.scripts.subList(lus, PageWeb.scripts.size()));
        lus = PageWeb.scripts.size();
        return nouveaux;
    }

    /**
     * A launcher tap. OriaDeclencheur's entries start it; MainActivity's start it when it is closed,
     * else (singleTask) hand the intent to onNewIntent and bring it back to the front.
     */
    public List<String> lanceurTape(String nom) throws Exception {
        Intent i = lanceur(nom);
        ActivityInfo entree = RuntimeEnvironment.getApplication().getPackageManager()
                .getActivityInfo(i.getComponent(), PackageManager.MATCH_DISABLED_COMPONENTS);
        if (OriaDeclencheur.class.getName().equals(entree.targetActivity)) {
            ActivityController<OriaDeclencheur> c = Robolectric.buildActivity(OriaDeclencheur.class, i).create();
            if (c.get().isFinishing()) c.destroy();
        } else if (activite().isDestroyed()) {
            controleur = Robolectric.buildActivity(MainActivity.class, i).setup();
        } else {
            controleur.newIntent(i);
            if (!activite().getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) controleur.restart().resume();
        }
        return attendre();
    }

    /** A launcher start that Android gives a new MainActivity, not the task root; it is destroyed once finished. */
    public ActivityController<MainActivity> doublon(String entree) {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, lanceur(entree));
        shadowOf(c.get()).setIsTaskRoot(false);
        c.create();
        if (c.get().isFinishing()) c.destroy();
        return c;
    }

    /** Volume+ held: a down event, its repeats every 100 ms as the key stays down, then the release. */
    public List<String> volume(long ms) {
        long debut = SystemClock.uptimeMillis();
        KeyEvent bas = new KeyEvent(debut, debut, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP, 0);
        activite().dispatchKeyEvent(bas);
        for (int repete = 1; repete * 100L <= ms; repete++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            activite().dispatchKeyEvent(KeyEvent.changeTimeRepeat(bas, SystemClock.uptimeMillis(), repete));
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms % 100));
        activite().dispatchKeyEvent(KeyEvent.changeAction(bas, KeyEvent.ACTION_UP));
        return attendre();
    }

    /** Accelerometer samples of magnitude g, every 20 ms for ms milliseconds. */
    public List<String> accelerometre(float g, long ms) {
        SensorManager capteurs = RuntimeEnvironment.getApplication().getSystemService(SensorManager.class);
        Sensor accel = capteurs.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        for (long t = 0; t < ms; t += 20) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            shadowOf(capteurs).sendSensorEventToListeners(new SensorEvent(accel, SensorManager.SENSOR_STATUS_ACCURACY_HIGH,
                    SystemClock.elapsedRealtimeNanos(), new float[] {0, 0, g}));
        }
        return attendre();
    }

    /** The person taps the action of that title on a notification. */
    public List<String> repondreNotification(String titre) throws Exception {
        for (StatusBarNotification n : RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class)
                .getActiveNotifications()) {
            for (int i = 0; n.getNotification().actions != null && i < n.getNotification().actions.length; i++) {
                if (titre.contentEquals(n.getNotification().actions[i].title)) {
                    n.getNotification().actions[i].actionIntent.send();
                    return attendre();
                }
            }
        }
        throw new IllegalArgumentException("aucune notification n'offre « " + titre + " »");
    }

    /** The services that the app started or stopped, run as Android would. */
    private void services() {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        for (Intent i; (i = app.getNextStartedService()) != null; ) {
            if (service == null) service = Robolectric.buildService(OriaChute.ChuteService.class, i).create();
            service.withIntent(i).startCommand(0, ++demarrages);
        }
        for (Intent i; (i = app.getNextStoppedService()) != null; ) {
            if (service != null) service.destroy();
            service = null;
        }
    }

    /** Time passes on Robolectric's clock, which drives the Handler timers. */
    public List<String> avancer(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        return attendre();
    }

    /** The person answers the last permission request: everything asked is granted, or denied. */
    public List<String> repondre(boolean accorde) {
        ShadowActivity.PermissionsRequest demande = shadowOf(activite()).getLastRequestedPermission();
        if (accorde) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(demande.requestedPermissions);
        else shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(demande.requestedPermissions);
        int[] reponses = new int[demande.requestedPermissions.length];
        Arrays.fill(reponses, accorde ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        // As Android delivers it: this also ends the pending request, so that a later one is asked.
        ReflectionHelpers.callInstanceMethod(activite(), "dispatchRequestPermissionsResult",
                ClassParameter.from(int.class, demande.requestCode), ClassParameter.from(Intent.class, new Intent()
                        .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", demande.requestedPermissions)
                        .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", reponses)));
        return attendre();
    }

    private static Vibrator vibreur() {
        return RuntimeEnvironment.getApplication().getSystemService(Vibrator.class);
    }

    /** The windows drawn over other apps. */
    public List<View> superpositions() {
        List<View> vues = new ArrayList<>();
        if (activite().isDestroyed()) return vues;
        for (View v : ((ShadowWindowManagerImpl) Shadow.extract(activite().getSystemService(Context.WINDOW_SERVICE))).getViews())
            if (((WindowManager.LayoutParams) v.getLayoutParams()).type == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY) vues.add(v);
        return vues;
    }

    /** An overlay as the person sees it: its labels and pictures, its position, its alpha when faded. */
    public static String decrire(View v) {
        if (v instanceof TextView) return ((TextView) v).getText().toString();
        if (v instanceof ImageView) return v.getResources().getResourceEntryName(
                shadowOf(((ImageView) v).getDrawable()).getCreatedFromResId());
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
            b.append(i > 0 ? " " : "").append(decrire(((ViewGroup) v).getChildAt(i)));
        if (v.getParent() instanceof ViewGroup) return b.toString();
        WindowManager.LayoutParams p = (WindowManager.LayoutParams) v.getLayoutParams();
        return "[" + b + " @" + p.x + "," + p.y + (v.getAlpha() < 1 ? " alpha " + v.getAlpha() : "") + "]";
    }

    /** A touch on the overlay showing that label: down on the label, moves by dx, dy, up ms later. */
    public List<String> toucher(String etiquette, float dx, float dy, long ms) {
        for (View racine : superpositions()) {
            View v = chercher(racine, etiquette);
            if (v == null) continue;
            float x = v.getWidth() / 2f, y = v.getHeight() / 2f;
            for (View p = v; p != racine; p = (View) p.getParent()) { x += p.getLeft(); y += p.getTop(); }
            long debut = SystemClock.uptimeMillis();
            racine.dispatchTouchEvent(MotionEvent.obtain(debut, debut, MotionEvent.ACTION_DOWN, x, y, 0));
            for (int pas = 1; pas <= 5; pas++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms / 5));
                if (dx != 0 || dy != 0) racine.dispatchTouchEvent(MotionEvent.obtain(debut, SystemClock.uptimeMillis(),
                        MotionEvent.ACTION_MOVE, x + dx * pas / 5, y + dy * pas / 5, 0));
            }
            racine.dispatchTouchEvent(MotionEvent.obtain(debut, SystemClock.uptimeMillis(),
                    MotionEvent.ACTION_UP, x + dx, y + dy, 0));
            return attendre();
        }
        throw new IllegalArgumentException("aucune superposition « " + etiquette + " »");
    }

    private static View chercher(View v, String etiquette) {
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(etiquette)) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View trouve = chercher(((ViewGroup) v).getChildAt(i), etiquette);
            if (trouve != null) return trouve;
        }
        return null;
    }

    /** What Android shows since the last look: activities started, SMS sent, overlays. */
    public List<String> vu() {
        List<String> vu = new ArrayList<>();
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            // Android starts MainActivity again when the app opens it while it is closed.
            if (i.getComponent() != null && i.getComponent().getClassName().equals(MainActivity.class.getName())
                    && activite().isDestroyed()) controleur = Robolectric.buildActivity(MainActivity.class, i).setup();
            vu.add("activité : " + i.getAction() + " " + (i.getData() != null ? i.getData()
                    : i.getComponent() != null ? i.getComponent().getShortClassName()
                    : Arrays.toString(i.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES"))));
        }
        ShadowSmsManager sms = shadowOf(activite().getSystemService(SmsManager.class));
        if (sms.getLastSentMultipartTextMessageParams() != null) {
            ShadowSmsManager.TextMultipartParams p = sms.getLastSentMultipartTextMessageParams();
            vu.add("SMS : " + p.getDestinationAddress() + " " + p.getParts());
            sms.clearLastSentMultipartTextMessageParams();
        }
        if (shadowOf(vibreur()).getPattern() != null) vu.add("vibration : " + Arrays.toString(shadowOf(vibreur()).getPattern()));
        ShadowVibrator.reset();
        Map<Integer, String> avant = new HashMap<>(notifications);
        notifications.clear();
        for (StatusBarNotification n : RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class)
                .getActiveNotifications()) {
            StringBuilder b = new StringBuilder().append(n.getNotification().extras.getCharSequence(Notification.EXTRA_TITLE))
                    .append(" — ").append(n.getNotification().extras.getCharSequence(Notification.EXTRA_TEXT));
            for (int i = 0; n.getNotification().actions != null && i < n.getNotification().actions.length; i++)
                b.append(" [").append(n.getNotification().actions[i].title).append("]");
            // Posted again, even unchanged, is shown again.
            notifications.put(n.getId(), b + "@" + n.getPostTime());
            if (!notifications.get(n.getId()).equals(avant.remove(n.getId()))) vu.add("notification " + n.getId() + " : " + b);
        }
        for (int id : avant.keySet()) vu.add("notification " + id + " retirée");
        List<String> fenetres = new ArrayList<>();
        for (View v : superpositions()) fenetres.add(decrire(v));
        if (!fenetres.toString().equals(this.fenetres)) vu.add("superpositions : " + (this.fenetres = fenetres.toString()));
        return vu;
    }

    /** Carries out one typed line and returns what it gave, then what Android shows. */
    public List<String> ligne(String l) throws Exception {
        List<String> vu = etape(l);
        vu.addAll(vu());
        return vu;
    }

    private List<String> etape(String l) throws Exception {
        String[] m = l.trim().split("\\s+", 2);
        String arg = m.length > 1 ? m[1] : "";
        switch (m[0]) {
            case "lanceur": return lanceurTape(arg);
            case "doublon": doublon(arg); return attendre();
            case "volume": return volume(Long.parseLong(arg));
            case "attendre": return avancer(Long.parseLong(arg));
            case "accorder": return repondre(true);
            case "refuser": return repondre(false);
            case "accueil": controleur.pause().stop(); return attendre();
            case "fermer": controleur.pause().stop().destroy(); return attendre();
            case "accel": return accelerometre(Float.parseFloat(arg.split(" ")[0]), Long.parseLong(arg.split(" ")[1]));
            case "reponse": return repondreNotification(arg);
            case "superposition": ShadowSettings.setCanDrawOverlays(true); return attendre();
            case "appui": return toucher(arg.split(" ")[0], 0, 0, Long.parseLong(arg.split(" ")[1]));
            case "glisser": return toucher(arg.split(" ")[0], Float.parseFloat(arg.split(" ")[1]),
                    Float.parseFloat(arg.split(" ")[2]), 500);
            default:
        }
        String[] appel = m[0].split("\\.", 2);
        if (appel.length == 2) return appeler(appel[0], appel[1], arg.isEmpty() ? "{}" : arg);
        throw new IllegalArgumentException("ligne inconnue : " + l);
    }

    @Test
    public void demarrer() throws Exception {
        Hote h = lancer(System.getProperty("entree", "MainActivity"));
        BufferedReader entree = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String l; (l = entree.readLine()) != null; ) {
            if (l.isBlank() || l.startsWith("#")) continue;
            System.out.println("> " + l);
            try {
                for (String s : h.ligne(l)) System.out.println(s);
            } catch (Exception e) {
                System.out.println("! " + e.getMessage());
            }
        }
    }

    /** Argument: the launcher entry that starts the app (MainActivity unless given, e.g. LeurreHorloge). */
    public static void main(String[] args) {
        if (args.length > 0) System.setProperty("entree", args[0]);
        List<Failure> echecs = JUnitCore.runClasses(Hote.class).getFailures();
        for (Failure f : echecs) System.err.println(f.getTrace());
        System.exit(echecs.isEmpty() ? 0 : 1);
    }
}
