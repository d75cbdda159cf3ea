package com.google.rtl.player.demo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Looper;

import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.rtl.player.demo.rtlapp.PlayerViewController;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

public class TestSupport {
    private static StandInServer standIn;
    private static final List<Activity> launched = new ArrayList<>();

    /** The stand-in server, started once on the port of the rtl.api setting that the app reads. */
    public static synchronized StandInServer standIn() throws IOException {
        if (standIn == null) standIn = StandInServer.start(Uri.parse(System.getProperty("rtl.api")).getPort());
        return standIn;
    }

    /** The "data" that the stand-in server answers for the path, as the app's screens hand it on. */
    public static String fetch(String path) throws Exception {
        try (InputStream in = new URL(standIn().base() + path).openStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).get("data").toString();
        }
    }

    /** The app's static state as a new process has it (Robolectric keeps it between tests), and the server. */
    public static void freshProcess() throws Exception {
        standIn();
        RTL1025.stations.clear();
        RTL1025.audioStations.clear();
        RTL1025.videoStations.clear();
        RTL1025.audioStreamService = null;
        PlayerViewController.lastMetadataFetched = "";
        // The earlier process's screens are gone with it, and so are their timers.
        for (Activity activity : launched) {
            for (Field field : activity.getClass().getDeclaredFields()) {
                if (field.getType() != Timer.class) continue;
                field.setAccessible(true);
                ((Timer) field.get(activity)).cancel();
            }
        }
        launched.clear();
    }

    /** Starts the app up to its pre-roll against the stand-in server, so its stations and settings are loaded. */
    public static void startApp() throws Exception {
        freshProcess();
        launch(launcher());
        if (!waitFor(() -> nextStarted() != null)) throw new AssertionError("the app did not start");
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
    }

    /** Opens the home screen of a started app, once it is bound to the audio service. */
    public static HomePhone openHome() throws Exception {
        HomePhone home = (HomePhone) launch(new Intent(RuntimeEnvironment.getApplication(), HomePhone.class));
        if (!waitFor(() -> RTL1025.audioStreamService != null)) throw new AssertionError("no audio service");
        return home;
    }

    /** The manifest's launcher activity, as the home screen of the device starts it. */
    public static Intent launcher() {
        Context app = RuntimeEnvironment.getApplication();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ActivityInfo info = app.getPackageManager().resolveActivity(main, 0).activityInfo;
        return main.setClassName(info.packageName, info.name);
    }

    /** Starts the activity that the intent names, as Android does for the app. */
    @SuppressWarnings("unchecked")
    public static Activity launch(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
        launched.add(activity);
        return activity;
    }

    /** The next activity the app started, or null. */
    public static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** The thread that plays the player's current stream: it ends once that stream is released. */
    public static Thread playbackThread(AudioPlayer player) throws Exception {
        Field stream = AudioPlayer.class.getDeclaredField("player");
        stream.setAccessible(true);
        return ((SimpleExoPlayer) stream.get(player)).getPlaybackLooper().getThread();
    }

    /** Runs the main looper, its clock going with the real one, until the condition holds (ten seconds at most). */
    public static boolean waitFor(BooleanSupplier condition) {
        return waitFor(condition, 10000);
    }

    public static boolean waitFor(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) return true;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        } while (System.currentTimeMillis() < end);
        return false;
    }

    /** Answers set bodies on loopback, for the error paths that the stand-in server's data never takes. */
    public static class Server implements AutoCloseable {
        private final HttpServer server;
        private final Map<String, Object[]> answers = new ConcurrentHashMap<>();
        public final List<String> requests = new CopyOnWriteArrayList<>();
        public volatile byte[] lastBody = new byte[0];

        public Server() throws IOException {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", exchange -> {
                lastBody = exchange.getRequestBody().readAllBytes();
                Object[] answer = answers.getOrDefault(exchange.getRequestURI().getPath(), new Object[]{404, ""});
                byte[] body = ((String) answer[1]).getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders((int) answer[0], body.length == 0 ? -1 : body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
                requests.add(exchange.getRequestURI().toString());
            });
            server.start();
        }

        public Server answer(String path, int status, String body) {
            answers.put("/" + path, new Object[]{status, body});
            return this;
        }

        public String url(String path) {
            return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + path;
        }

        @Override
        public void close() {
            server.stop(0);
        }
    }
}
