/*
 * Shows the text notes stored for one appointment as a scrolling list of cards. onCreate sets up
 * the toolbar, reads the appointment from the launching intent and then posts the loader runnable.
 * The runnable queries the local database for that appointment's notes and builds one card per
 * note. It then attaches the cards to the list view.
 */
package com.altarix;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteException;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;

import com.altarix.models.Appt;
import com.altarix.models.JobNotesCard;
import com.melretix.R;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardArrayAdapter;
import it.gmariotti.cardslib.library.internal.CardThumbnail;
import it.gmariotti.cardslib.library.view.CardListView;

import java.util.ArrayList;

public class JobNotes extends AppCompatActivity
{
    /**
     * Set from the intent's "appt" extra in onCreate. While it is null, the loader builds nothing
     * and the list stays without an adapter.
     */
    private Appt appt;

    /**
     * Created on the activity's main thread, so runnables posted to it run on that thread after
     * onCreate returns, once the layout and appt are in place.
     */
    Handler handler = new Handler();
    Runnable runnable = new Runnable() {
        public void run() {
            try
            {
                try
                {
                    ArrayList<Card> cards = new ArrayList<Card>();

                    if(appt != null) {

                        // The appointment id is passed as a bind argument in string form. Every
                        // returned row holds one note in column 0.
                        Cursor cur = AltaRix.sql.getDB().rawQuery("select notes from appt_notes where apptID=?", new String[] { String.valueOf(appt.getApptID()) });
                        // Logs the whole result set, one block per row, before any card is built.
                        Log.v("build structure", DatabaseUtils.dumpCursorToString(cur));

                        if (cur.getCount() > 0)
                        {
                            // Moves to the first row and walks forward until isAfterLast is true.
                            // This visits every row exactly once, e.g. three rows give three
                            // cards.
                            cur.moveToPosition(0);

                            while (cur.isAfterLast() == false)
                            {
                                JobNotesCard card = new JobNotesCard(JobNotes.this);
                                card.setFormTitle(cur.getString(0));

                                CardThumbnail thumb = new CardThumbnail(JobNotes.this);
                                thumb.setDrawableResource(R.drawable.ic_file);
                                card.addCardThumbnail(thumb);

                                cards.add(card);

                                cur.moveToNext();
                            }
                        }
                        else
                        {
                            // With zero rows, a single placeholder card with no thumbnail keeps
                            // the list from being empty.
                            JobNotesCard card = new JobNotesCard(JobNotes.this);

                            card.setFormTitle("No notes have been added");

                            cards.add(card);
                        }


                        CardArrayAdapter mCardArrayAdapter = new CardArrayAdapter(JobNotes.this, cards);

                        // The adapter is attached only when the layout contains the list view.
                        CardListView listView = JobNotes.this.findViewById(R.id.myList);
                        if (listView != null) {
                            listView.setAdapter(mCardArrayAdapter);
                        }

                        // The cursor is closed only after every row has been read into a card.
                        if(!cur.isClosed())
                            cur.close();
                    }
                } catch (SQLiteException sqle) {

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            finally
            {
            }
        }};


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_job_notes);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // Must be read before the runnable is posted, because the loader reads this field when it
        // runs.
        appt = (Appt)this.getIntent().getSerializableExtra("appt");

        handler.post(runnable);
    }

}
