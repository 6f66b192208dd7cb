package com.altarix;

import server.StubServer;

/** Starts the server stand-in once per test class loader and points the app's queue at it. */
public final class TestServer {

    private static StubServer server;

    private TestServer() {
    }

    /**
     * Starts the stand-in on a free port (fresh seed data) unless it runs, and sets the app's server
     * address. Also drops SQL's static handle, which still points at the previous test's database.
     */
    public static StubServer use() {
        AltaRix.sql.close();
        if (server == null)
            server = StubServer.start(0);
        String addr = "localhost:" + server.port();
        android.preference.PreferenceManager.getDefaultSharedPreferences(AltaRix.getContext()).edit().putString("settings_url", addr).commit();
        AltaRix.httpComms.setServerAddr(addr);
        AltaRix.httpComms.pause();
        return server;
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
