package com.altarix;

import server.StubServer;

/** Gives each test a fresh server stand-in and points the app's queue at it. */
public final class TestServer {

    private static StubServer server;

    private TestServer() {
    }

    /**
     * Starts the stand-in afresh (seed data only) on a free port and points the app at it. Also
     * drops what static fields keep of the previous test's files: SQL's database handle and
     * FileProvider's roots.
     */
    public static StubServer use() {
        AltaRix.sql.close();
        try {
            java.lang.reflect.Field roots = android.support.v4.content.FileProvider.class.getDeclaredField("sCache");
            roots.setAccessible(true);
            ((java.util.Map<?, ?>) roots.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        if (server != null)
            server.stop();
        server = StubServer.start(0);
        point();
        return server;
    }

    /** Points the app's settings and queue at the running stand-in; the test sends the queue itself. */
    public static void point() {
        String addr = "localhost:" + server.port();
        android.preference.PreferenceManager.getDefaultSharedPreferences(AltaRix.getContext()).edit().putString("settings_url", addr).commit();
        AltaRix.httpComms.setServerAddr(addr);
        AltaRix.httpComms.pause();
    }

    /** Sends the queued requests one after another, as the queue thread does. */
    public static void sendQueue() {
        HttpReq req;
        while ((req = AltaRix.httpComms.resurrectTopRequest()) != null) {
            switch (req.getTitle().toLowerCase()) {
                case "image":
                    AltaRix.httpComms.sendImage(req);
                    break;
                case "taskformsfile":
                    AltaRix.httpComms.sendTaskForms(req);
                    break;
                default:
                    AltaRix.httpComms.sendRequest(req);
            }
        }
    }
}
