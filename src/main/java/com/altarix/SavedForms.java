package com.altarix;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.altarix.cards.CardSavedForm;
import com.melretix.R;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardArrayAdapter;
import it.gmariotti.cardslib.library.view.CardListView;

import java.util.ArrayList;

/**
 * The forms home: lists the saved forms (formSaves). Picking one opens it in FormViewer or, when
 * FormList asked for a saved form, returns its row ID as "savedFormID". "New form" opens FormList,
 * whose result is the FormViewer Intent of the chosen form. Closing hands "newFormsVersion" back.
 */
public class SavedForms extends AppCompatActivity {
    private static final int NEW_FORM = 1;
    String newFormsVersion = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_saved_forms);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("Saved Forms");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                close();
            }
        });

        newFormsVersion = getIntent().getStringExtra("newFormsVersion");
    }

    @Override
    protected void onResume() {
        super.onResume();
        showSaves();
    }

    private boolean pickingForFormList() {
        return getCallingActivity() != null && getCallingActivity().getClassName().equals(FormList.class.getName());
    }

    /**
     * One card per saved form, the last saved first.
     */
    private void showSaves() {
        ArrayList<Card> cards = new ArrayList<Card>();
        Cursor c = null;
        try {
            c = AltaRix.sql.getDB().rawQuery("select ID, formID, formName, lastSaved from formSaves order by lastSaved desc", null);
            for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
                CardSavedForm card = new CardSavedForm(this, c.getInt(1), c.getString(2), c.getString(3));
                card.setId(c.getString(0));
                card.setOnClickListener(new Card.OnCardClickListener() {
                    @Override
                    public void onClick(Card card, View view) {
                        int savedFormID = Integer.parseInt(card.getId());
                        if (pickingForFormList()) {
                            setResult(RESULT_OK, new Intent().putExtra("savedFormID", savedFormID));
                            finish();
                        } else {
                            Intent intent = new Intent(SavedForms.this, FormViewer.class);
                            intent.putExtra("formID", ((CardSavedForm) card).getFormID());
                            intent.putExtra("savedFormID", savedFormID);
                            startActivity(intent);
                        }
                    }
                });
                cards.add(card);
            }
        } catch (Exception e) {
            Log.v("SavedForms", "error listing saved forms: " + e.getMessage());
        } finally {
            if (c != null && !c.isClosed())
                c.close();
        }
        ((CardListView) findViewById(R.id.savedFormsList)).setAdapter(new CardArrayAdapter(this, cards));
        findViewById(R.id.tvNoSavedForms).setVisibility(cards.isEmpty() ? View.VISIBLE : View.GONE);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.savedforms_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.savedForms_new) {
            startActivityForResult(new Intent(this, FormList.class), NEW_FORM);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * FormList hands back the FormViewer Intent of the form picked in the library.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == NEW_FORM && resultCode == RESULT_OK && data != null)
            startActivity(data);
    }

    @Override
    public void onBackPressed() {
        close();
    }

    private void close() {
        if (!pickingForFormList())
            setResult(RESULT_OK, new Intent().putExtra("newFormsVersion", newFormsVersion));
        finish();
    }
}
