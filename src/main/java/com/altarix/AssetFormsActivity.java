/*
 * Lists the forms that apply to an asset's type as clickable cards. onCreate reads the asset from
 * the "asset" extra and posts rScreenLoad, which fetches forms by the asset's type, shows how many
 * were found and fills the card list. Tapping a card opens FormViewer for that form and the same
 * asset, started for a result under ACTION_SEARCH_FORMS.
 */
package com.altarix;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.altarix.Assets.Form;
import com.altarix.Assets.Forms;
import com.altarix.cards.CardAssetFormListitem;
import com.altarix.models.Assets.Asset;
import com.melretix.R;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardArrayAdapter;
import it.gmariotti.cardslib.library.internal.CardHeader;
import it.gmariotti.cardslib.library.view.CardListView;

import java.util.ArrayList;
import java.util.HashMap;

public class AssetFormsActivity extends AppCompatActivity {

    private static final int ACTION_SEARCH_FORMS = 3;

    private Asset asset;

    Handler handler = new Handler();
    HashMap<String, String> tagMap = new HashMap<>();

    final Runnable rScreenLoad = new Runnable() {

        public void run() {
            // The inner try handles failures while building the list, for example a null asset
            // when the extra is missing, which leaves the list unfilled; the outer one only logs.
            try {

                Forms forms = new Forms();
                ArrayList<Card> cards = new ArrayList<>();
                try {
                    TextView tvNumFound = findViewById(R.id.tvNumFound);
                    ArrayList<Form> arrForms = forms.getForms(asset.getAssetType());

                    // Pluralises by count: 1 gives "1 form found.", 0 or 3 give "0 forms found."
                    // and "3 forms found.".
                    tvNumFound.setText(arrForms.size() + " " + ((arrForms.size() == 1) ? "form" : "forms") + " found.");

                    for (int i = 0;i < arrForms.size(); i++) {
                        final Form form = arrForms.get(i);

                        //Create a Card
                        CardAssetFormListitem card = new CardAssetFormListitem(AssetFormsActivity.this);

                        card.setForm(form);
                        // Card id is the list position as text.
                        card.setId(Integer.toString(i));

                        card.setOnClickListener(new Card.OnCardClickListener() {
                            @Override
                            public void onClick(Card card, View view) {
                                // The form is read back from the clicked card, since one listener
                                // per card is built here and the card carries its form.
                                CardAssetFormListitem cardListitem = (CardAssetFormListitem)card;
                                Form form = cardListitem.getForm();


                                Intent intent = new Intent(AssetFormsActivity.this, FormViewer.class);
                                // Form ids are strings here but go to FormViewer as an int, so
                                // they must be numeric text or parseInt throws inside this click
                                // handler.
                                intent.putExtra("formID", Integer.parseInt(form.getId()));
                                intent.putExtra("asset", asset);
                                // Every card passes the same fixed values, an empty string and 0,
                                // for these two extras.
                                intent.putExtra("remoteFormData", "");
                                intent.putExtra("savedFormID", 0);
                                startActivityForResult(intent, ACTION_SEARCH_FORMS);
                            }
                        });

                        //Create a CardHeader
                        CardHeader header = new CardHeader(AssetFormsActivity.this);
                        //Add Header to card
                        header.setTitle(form.getName());
                        card.addCardHeader(header);

                        cards.add(card);
                    }
                    CardArrayAdapter adapter = new CardArrayAdapter(AssetFormsActivity.this, cards);

                    CardListView listView = findViewById(R.id.formList);
                    // Without the list view the cards are built but not shown, while the count
                    // text is still set.
                    if (listView!=null){
                        listView.setAdapter(adapter);
                    }

                } catch (Exception ex) {
                    ex.printStackTrace();
                }


            } catch (Exception e) {
                Log.v("mainmenu", "error calculating sendlog items: " + e.getMessage());
                e.printStackTrace();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_asset_forms);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("Asset Forms");
        setSupportActionBar(toolbar);


        final ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setDisplayShowHomeEnabled(true);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        Intent intent = getIntent();
        asset = (Asset) intent.getSerializableExtra("asset");

        // Posting defers the load until after onCreate returns, with the layout already set.
        handler.post(rScreenLoad);
    }

}
