/*
 * Shows a list of forms as cards and hands the tapped form back to the hosting activity. The list
 * comes from newInstance, which loads it through Forms().getForms, or from setForms. It is kept
 * across recreation by saving it under KEY_CONTENT in onSaveInstanceState and reading it back in
 * onCreate. onCreateView builds one clickable card per FormHdr. A tap puts the form's id, project
 * id and title into a result intent, sets it as the activity's OK result and finishes the
 * activity.
 */
package com.altarix;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.altarix.models.FormHdr;
import com.altarix.models.FormListCard;
import com.melretix.R;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardArrayAdapter;
import it.gmariotti.cardslib.library.internal.CardHeader;
import it.gmariotti.cardslib.library.internal.CardThumbnail;
import it.gmariotti.cardslib.library.view.CardListView;

import java.util.ArrayList;

public final class FormFragment extends Fragment {

    private static final String KEY_CONTENT = "TestFragment:Content";
    private String mContent = "???";
    /**
     * Raw list whose elements are cast to FormHdr in onCreateView; it must be set before the view
     * is created, since its size() is read there.
     */
    private ArrayList alForms;

    public static FormFragment newInstance(String selectedFormID) {
        FormFragment fragment = new FormFragment();

        selectedFormID.split("\\/");
        // The list is stored straight on the new instance, not in an arguments bundle, so after
        // recreation it comes back only through the saved instance state.
        fragment.alForms = new Forms().getForms(selectedFormID);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Replaces the list only when the fragment is being recreated and the saved state holds
        // it.
        if ((savedInstanceState != null) && savedInstanceState.containsKey(KEY_CONTENT)) {
            alForms = savedInstanceState.getParcelableArrayList(KEY_CONTENT);
        }
    }

    public void setForms(ArrayList<FormHdr> forms){
        this.alForms = forms;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout rootView = (LinearLayout) inflater.inflate(R.layout.formlist_fragment, null);

        ArrayList<Card> cards = new ArrayList<Card>();
        for(int i = 0; i < alForms.size(); i++){
            FormHdr form = (FormHdr)alForms.get(i);
            // Create a Card
            FormListCard card = new FormListCard(getContext());

            //Create a CardHeader
            CardHeader header = new CardHeader(getContext());

            //Set the card title and ids
			card.setFormTitle(form.getTitle());
            // The card id is read back in the click handler through Integer.parseInt, so a form id
            // that is not numeric text makes the tap throw NumberFormatException.
            card.setId(form.getId());
            card.setProjectID(form.getProjectID());

            CardThumbnail thumbnail = new CardThumbnail(getContext());
            thumbnail.setDrawableResource(R.drawable.ic_file);
            card.addCardThumbnail(thumbnail);

            card.setOnClickListener(new Card.OnCardClickListener() {
                @Override
                public void onClick(Card card, View view) {

                    //Return the selected form to the calling activity
                    Intent formViewer = new Intent(getActivity(), FormViewer.class);

                    // card is the clicked card passed in by the listener, so its id belongs to the
                    // form that was tapped.
                    formViewer.putExtra("formID", Integer.parseInt(card.getId()));

                    FormListCard formCard = (FormListCard)card;
                    formViewer.putExtra("projectID", formCard.getProjectID());
                    formViewer.putExtra("formName", formCard.getFormTitle());
                    formViewer.putExtra("savedFormID", 0);

                    // The activity receives this intent as its OK result and then closes, so
                    // whichever activity started it for result gets the chosen form.
                    getActivity().setResult(Activity.RESULT_OK, formViewer);
                    getActivity().finish();
                }
            });

            cards.add(card);
        }

        CardArrayAdapter mCardArrayAdapter = new CardArrayAdapter(getActivity(), cards);

        CardListView listView = rootView.findViewById(R.id.myList);
        // If the layout has no myList view, the inflated layout is returned without a list.
        if (listView!=null){
            listView.setAdapter(mCardArrayAdapter);
        }

        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Pairs with onCreate: the same key restores this list when the fragment is recreated.
        outState.putParcelableArrayList(KEY_CONTENT, alForms);
    }
}
