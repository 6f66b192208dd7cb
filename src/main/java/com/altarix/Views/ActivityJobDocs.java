/*
 * Builds a card list of the documents attached to one task and opens a document when its card is
 * tapped. onCreate reads the task's appt_docs rows into JobDocument objects and wraps each one in
 * a JobDocCard that has a file thumbnail and a click listener. When there are no rows it shows a
 * single placeholder card instead. openDocument chooses between an https address on the server and
 * a local file shared through a FileProvider, and shows a toast when no installed app can handle
 * the view intent.
 */
package com.altarix.Views;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import com.altarix.AltaRix;
import com.altarix.JobDocument;
import com.altarix.cards.JobDocCard;
import com.altarix.models.Appt;
import com.melretix.R;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardArrayAdapter;
import it.gmariotti.cardslib.library.internal.CardThumbnail;
import it.gmariotti.cardslib.library.view.CardListView;

import java.io.File;
import java.util.ArrayList;

/**
 * Lists the documents of the task in the "appt" extra (appt_docs of its apptID, by title) as
 * cards. A tap opens a downloaded document from its file, else from the server.
 */
public class ActivityJobDocs extends AppCompatActivity {
    /**
     * Set once in onCreate from the "appt" extra. The extra must be present, because its
     * getApptID() result is bound into the query straight away.
     */
    private Appt appt;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_job_notes);
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("Documents");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        appt = (Appt) getIntent().getSerializableExtra("appt");

        ArrayList<Card> cards = new ArrayList<Card>();
        // The column order is fixed: the loop below reads the values by index 0 to 5, so any
        // change to the select list must be matched there.
        Cursor c = AltaRix.sql.getDB().rawQuery("select documentNo, title, filename, jobNo, read, downloaded from appt_docs where jobNo=? order by title",
                new String[]{appt.getApptID()});
        try {
            while (c.moveToNext()) {
                JobDocument jd = new JobDocument();
                jd.setId(c.getInt(0));
                jd.setTitle(c.getString(1));
                jd.setFilename(c.getString(2));
                jd.setJobID(c.getString(3));
                jd.setRead(c.getInt(4));
                // A downloaded value of 0 makes openDocument use the server address; any other
                // value makes it look for a local copy.
                jd.setDownloaded(c.getInt(5));

                JobDocCard card = new JobDocCard(this);
                card.setFormTitle(c.getString(1));
                card.setJobDocument(jd);
                CardThumbnail thumb = new CardThumbnail(this);
                thumb.setDrawableResource(R.drawable.ic_file);
                card.addCardThumbnail(thumb);
                // The cast holds because only cards built in this loop get a listener. The
                // placeholder card below has none, so tapping it does nothing.
                card.setOnClickListener(new Card.OnCardClickListener() {
                    @Override
                    public void onClick(Card card, View view) {
                        openDocument(((JobDocCard) card).getJobDocument());
                    }
                });
                cards.add(card);
            }
        } finally {
            // Closed in finally so the cursor is released even if building a card throws.
            c.close();
        }
        if (cards.isEmpty()) {
            JobDocCard card = new JobDocCard(this);
            card.setFormTitle("No documents have been added");
            cards.add(card);
        }
        ((CardListView) findViewById(R.id.myList)).setAdapter(new CardArrayAdapter(this, cards));
    }

    /** Shows the document's file in a viewer for its MIME type, or its address on the server. */
    void openDocument(JobDocument jd) {
        Intent viewer = new Intent(Intent.ACTION_VIEW);
        if (jd.getDownloaded() == 0) {
            viewer.setData(Uri.parse("https://" + AltaRix.httpComms.getHost() + "/data/jobs/" + jd.getJobID() + "/" + jd.getFilename()));
        } else {
            File file = new File(Environment.getExternalStorageDirectory() + "/altaRix/jobs/" + jd.getJobID(), jd.getFilename());
            String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(file.getName().substring(file.getName().lastIndexOf('.') + 1));
            // The authority is the package name plus ".provider", which must match the provider
            // the app declares. The file must also lie under one of that provider's paths for
            // getUriForFile to succeed.
            viewer.setDataAndType(FileProvider.getUriForFile(this, getPackageName() + ".provider", file), type == null ? "*/*" : type);
            // Without this read grant, the receiving app could not open the content URI.
            viewer.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        try {
            startActivity(viewer);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, "No application can open this document.", Toast.LENGTH_LONG).show();
        }
    }
}
