package com.renvafen.d2;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import com.sun.net.httpserver.HttpServer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

/** Plays the system's part for the app's services, and serves audio over HTTP on loopback. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /**
     * Served as the track's body; tests compare downloaded files and reported totals against it.
     */
    static final byte[] AUDIO = new byte[100_000];
    final Application app = RuntimeEnvironment.getApplication();
    final List<Intent> broadcasts = new ArrayList<>();
    ServiceController<AudioCacheService> cacheController;
    HttpServer server;

    @Before
    public void resetProcessState() {
        // State that lives in statics outlives a test unless it is cleared.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
        Audio439210_PlaylistManager.setCurrentPlaylist(null);
    }

    @After
    public void stopServer() {
        if (server != null) server.stop(0);
    }

    /** Serves /track.mp3 as audio, /page as text/html and 404 for anything else; returns the base URL. */
    String serve() throws Exception {
        // Port 0 lets the system pick a free port, so runs never clash over a fixed one.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            boolean audio = path.equals("/track.mp3");
            byte[] body = audio ? AUDIO : "<html></html>".getBytes();
            exchange.getResponseHeaders().set("Content-Type", audio ? "audio/mpeg" : "text/html");
            boolean head = exchange.getRequestMethod().equals("HEAD");
            // HEAD gets length -1, which tells the server no body follows.
            exchange.sendResponseHeaders(audio || path.equals("/page") ? 200 : 404, head ? -1 : body.length);
            if (!head) exchange.getResponseBody().write(body);
            // Closing ends the exchange so the client sees a complete response.
            exchange.close();
        });
        server.start();
        return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort();
    }

    AudioCacheService startCacheService() {
        cacheController = Robolectric.buildService(AudioCacheService.class).create();
        // Robolectric answers bindService with this binder, so bound clients reach the same
        // instance the test drives.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioCacheService.class), cacheController.get().onBind(null));
        return cacheController.get();
    }

    /** Records the local broadcasts with these actions. */
    void record(String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) filter.addAction(action);
        // The broadcasts carry CATEGORY_DEFAULT, and a filter matches only if it lists every
        // category the intent has.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    /** The recorded broadcasts' actions, each without its prefix. */
    List<String> events() {
        List<String> events = new ArrayList<>();
        // The greedy pattern strips up to the last dot, e.g. "...broadcast.SAVED" becomes "SAVED".
        for (Intent intent : broadcasts) events.add(intent.getAction().replaceAll(".*\\.", ""));
        return events;
    }

    /** Runs each started service, in order, the way the system would, until none is left. */
    @SuppressWarnings("unchecked")
    void runStartedServices() throws Exception {
        idle();
        // Idling after each service lets its posted work and broadcasts run before the next is
        // taken.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; idle()) {
            Class<?> type = Class.forName(intent.getComponent().getClassName());
            // Robolectric records bindService's intent here too; a bind starts no command.
            if (type == AudioCacheService.class) {
                // Every command goes to the one controller, so each reaches the same service
                // instance.
                if (intent.getAction() != null) cacheController.withIntent(intent).startCommand(0, 1);
            }
            else Robolectric.buildIntentService((Class<IntentService>) type, intent).create().handleIntent();
        }
    }

    /** The last recorded broadcast of this event. */
    Intent last(String event) {
        // Searches from the end so the latest broadcast wins.
        for (int i = broadcasts.size() - 1; i >= 0; i--)
            if (broadcasts.get(i).getAction().endsWith("." + event)) return broadcasts.get(i);
        throw new AssertionError("no " + event);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets background work and the main looper run until the condition holds. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        // Background threads post results to the main looper, which runs only when idled here;
        // gives up after ten seconds.
        for (long end = System.currentTimeMillis() + 10_000; !condition.getAsBoolean(); Thread.sleep(10)) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            idle();
        }
    }
}
