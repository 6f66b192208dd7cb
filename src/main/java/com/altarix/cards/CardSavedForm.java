/*
 * Shows one saved form as a card. The constructor keeps the form id, name and last-saved text, and
 * setupInnerViewElements writes the name and "Last saved: " plus that text into the layout's two
 * text views.
 */
package com.altarix.cards;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melretix.R;

import it.gmariotti.cardslib.library.internal.Card;

/**
 * List card for one saved form (a formSaves row); the card id is the row's ID.
 */
public class CardSavedForm extends Card {
    private int formID;
    private String formName;
    private String lastSaved;

    public CardSavedForm(Context context, int formID, String formName, String lastSaved) {
        super(context, R.layout.card_savedform_item);
        this.formID = formID;
        this.formName = formName;
        this.lastSaved = lastSaved;
    }

    /**
     * Returns the formID given to the constructor; nothing here changes it.
     */
    public int getFormID() {
        return formID;
    }

    @Override
    public void setupInnerViewElements(ViewGroup parent, View view) {
        ((TextView) view.findViewById(R.id.card_main_inner_simple_title)).setText(formName);
        ((TextView) view.findViewById(R.id.savedform_lastsaved)).setText("Last saved: " + lastSaved);
    }
}
