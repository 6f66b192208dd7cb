package com.altarix;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;

import com.altarix.adapters.SendLogDetailAdaptor;
import com.altarix.cards.CardSendLogItem;
import com.melretix.R;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.view.CardListView;

import java.util.ArrayList;

/**
 * Lists the sent forms (formsendlog) with their send state. Opening it queues a SendLogCheck
 * (sendLogCheck.phtml) with the forms still pending; HttpComms stores the received dates of the
 * reply, and the list, reloaded every 5 seconds, shows them.
 */
public class SendLog extends AppCompatActivity {
    Handler handler = new Handler();
    SendLogDetailAdaptor adapter;

    final Runnable rScreenLoad = new Runnable() {
        public void run() {
            showLog();
            handler.postDelayed(this, 5000);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_send_log);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("Send Log");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        adapter = new SendLogDetailAdaptor(this, new ArrayList<Card>());
        ((CardListView) findViewById(R.id.sendLogList)).setAdapter(adapter);

        checkSendLog();
    }

    @Override
    protected void onResume() {
        super.onResume();
        handler.post(rScreenLoad);
    }

    @Override
    protected void onPause() {
        super.onPause();
        handler.removeCallbacks(rScreenLoad);
    }

    /**
     * One card per sent form, newest first, with how many of its images the server has.
     */
    private void showLog() {
        ArrayList<Card> cards = new ArrayList<Card>();
        Cursor c = null;
        try {
            SQLiteDatabase db = AltaRix.sql.getDB();
            c = db.rawQuery("select fsl.formID, formName, dateadded, datereceived, summary, count(fi.formID) from formsendlog as fsl left join formImgs as fi on fsl.formID=fi.formID group by fsl.formID order by dateadded desc", null);
            for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
                int imgsReceived = 0;
                Cursor cImgs = db.rawQuery("select count(formID) from formImgs where formID=? and receivedDate is not null and receivedDate<>''", new String[]{c.getString(0)});
                if (cImgs.moveToFirst())
                    imgsReceived = cImgs.getInt(0);
                cImgs.close();
                cards.add(new CardSendLogItem(this, c.getString(1), c.getString(2), c.getString(3), c.getString(4), c.getInt(5), imgsReceived));
            }
        } catch (Exception e) {
            Log.v("SendLog", "error listing the send log: " + e.getMessage());
        } finally {
            if (c != null && !c.isClosed())
                c.close();
        }
        adapter.clear();
        adapter.addAll(cards);
        findViewById(R.id.tvSendLogEmpty).setVisibility(cards.isEmpty() ? View.VISIBLE : View.GONE);
    }

    /**
     * Queues a SendLogCheck with the ids of the forms the server has not acknowledged yet.
     */
    private void checkSendLog() {
        StringBuilder ids = new StringBuilder();
        Cursor c = null;
        try {
            c = AltaRix.sql.getDB().rawQuery("select distinct formID from formsendlog where datereceived is null or datereceived=''", null);
            for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext())
                ids.append(c.getString(0)).append(";");
        } catch (Exception e) {
            Log.v("SendLog", "error reading pending forms: " + e.getMessage());
        } finally {
            if (c != null && !c.isClosed())
                c.close();
        }
        if (ids.length() > 0)
            AltaRix.httpComms.addRequest(new HttpReq("sendLogCheck.phtml", ("forms=" + ids).getBytes(), "POST", "SendLogCheck",
                    true, null, AltaRix.httpComms.getBoundary(), AltaRix.httpComms.getCookie()));
    }
}
