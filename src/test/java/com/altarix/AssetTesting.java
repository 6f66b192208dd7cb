package com.altarix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.altarix.Assets.AssetLabels;
import com.altarix.Assets.AssetLocations;
import com.altarix.Assets.AssetTypes;
import com.altarix.Assets.Assets;
import com.altarix.CustomData.CustomData;
import com.altarix.CustomFields.CustomField;
import com.altarix.CustomFields.CustomFields;
import com.altarix.Customers.Customers;
import com.altarix.Customers.Sites;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.shadows.ShadowActivity;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;

import server.StubServer;
import signin.SignInService;

/** Test support for the asset screens: the signed-in app against the server stand-in, and the moves Android makes. */
final class AssetTesting {

    private AssetTesting() {
    }

    /** Signs in and points the app at the stand-in (on this test's own database). */
    static StubServer start() {
        SignInService.signIn(AltaRix.getContext());
        return TestServer.use();
    }

    /** start(), then stores the stand-in's asset data as the app's asset sync does. */
    static StubServer signInAndLoadAssets() throws Exception {
        StubServer server = start();
        JSONObject o = post("getAssets.phtml");
        new Assets().parseAssets(o.getJSONArray("assets"));
        new CustomFields().parse(o.getJSONArray("customFields"), "Asset");
        new CustomData().parse(o.getJSONArray("customData"));
        new AssetTypes().parse(o.getJSONObject("assetTypes"));
        new Customers().parse(o.getJSONArray("customers"));
        new Sites().parse(o.getJSONArray("sites"));
        new AssetLocations().parse(o.getJSONArray("locations"));
        new AssetLabels().parse(o.getJSONObject("fieldNames"));
        return server;
    }

    private static JSONObject post(String page) throws Exception {
        HttpsURLConnection c = (HttpsURLConnection) new URL(AltaRix.httpComms.getServerAddr() + page).openConnection();
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(("SESSID=" + AltaRix.httpComms.getCookie()).getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = c.getInputStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /**
     * Spinners that report their selection as Android does (on layout, nothing for position -1)
     * instead of Robolectric's default of calling the listener at once with the given position.
     */
    static org.junit.rules.TestRule realSpinners() {
        return new org.junit.rules.ExternalResource() {
            @Override
            protected void before() {
                System.setProperty("robolectric.useRealSpinnerSelection", "true");
            }

            @Override
            protected void after() {
                System.clearProperty("robolectric.useRealSpinnerSelection");
            }
        };
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The intent the activity started for a result last (another screen or program). */
    static Intent started(Activity a) {
        ShadowActivity.IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
        return r == null ? null : r.intent;
    }

    /** Hands the result of the screen or program started with request back to a, as Android does. */
    static void feed(Activity a, Intent request, int resultCode, Intent result) {
        shadowOf(a).receiveResult(request, resultCode, result);
        idle();
    }

    /** Hands a finished screen's result back to the activity that started it. */
    static void returnResult(Activity from, Activity to, Intent request) {
        feed(to, request, shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
    }

    /** Selects the spinner item whose text (toString, or the row's tvName) is text. */
    static void select(android.widget.Spinner sp, String text) {
        for (int i = 0; i < sp.getAdapter().getCount(); i++) {
            View row = sp.getAdapter().getView(i, null, sp);
            View name = row.findViewById(com.melretix.R.id.tvName);
            String t = name instanceof android.widget.TextView ? ((android.widget.TextView) name).getText().toString() : String.valueOf(sp.getAdapter().getItem(i));
            if (t.equals(text)) {
                sp.setSelection(i);
                idle();
                return;
            }
        }
        throw new AssertionError("no item " + text);
    }

    /** Clicks the card (of a card list) whose header title is title. */
    static void clickCard(android.support.v7.widget.RecyclerView rv, String title) {
        for (int i = 0; i < rv.getChildCount(); i++) {
            it.gmariotti.cardslib.library.view.CardView v = (it.gmariotti.cardslib.library.view.CardView) rv.getChildAt(i);
            if (title.equals(v.getCard().getCardHeader().getTitle())) {
                v.performClick();
                return;
            }
        }
        throw new AssertionError("no card " + title);
    }

    /** Runs the main looper until done holds, while background work (an AsyncTask) goes on. */
    static void waitFor(java.util.function.BooleanSupplier done) {
        long end = System.currentTimeMillis() + 20000;
        idle();
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out");
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            idle();
        }
    }

    /** Answers the latest dialog, whose message starts with message, with its positive button. */
    static void confirm(String message) {
        android.support.v7.app.AlertDialog d = (android.support.v7.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        String shown = ((android.widget.TextView) d.findViewById(android.R.id.message)).getText().toString();
        org.junit.Assert.assertTrue(shown, shown.startsWith(message));
        d.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    static EditText edit(Activity a, int id) {
        return (EditText) a.findViewById(id);
    }

    /** The screen's "n ... found." count. */
    static String found(Activity a) {
        return ((TextView) a.findViewById(com.melretix.R.id.tvNumFound)).getText().toString();
    }

    static Intent scan(String code) {
        return new Intent().putExtra("SCAN_RESULT", code).putExtra("SCAN_RESULT_FORMAT", "CODE_128");
    }

    /** The custom field control below root built for the field with this tag. */
    static View customControl(View root, String tag) {
        if (root.getTag() instanceof CustomField && tag.equals(((CustomField) root.getTag()).getTag()))
            return root;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View v = customControl(((ViewGroup) root).getChildAt(i), tag);
                if (v != null)
                    return v;
            }
        return null;
    }

    static String value(String sql, String... args) {
        Cursor c = AltaRix.sql.getDB().rawQuery(sql, args);
        try {
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            c.close();
        }
    }

    /** The queued requests' urls, in order. */
    static String queuedUrls() {
        Cursor c = AltaRix.sql.getDB().rawQuery("select url from requests order by id", null);
        StringBuilder sb = new StringBuilder();
        while (c.moveToNext())
            sb.append(c.getString(0)).append(' ');
        c.close();
        return sb.toString().trim();
    }

    static JSONObject find(JSONArray arr, String key, String value) throws Exception {
        for (int i = 0; i < arr.length(); i++)
            if (arr.getJSONObject(i).optString(key).equals(value))
                return arr.getJSONObject(i);
        return null;
    }
}
