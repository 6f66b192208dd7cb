/*
 * Shows one day's appointments as a sectioned list of cards. newInstance turns the date into
 * yyyy-mm-dd and loads the appointments through Appointments. onCreateView then walks that list in
 * order, starting a coloured section header whenever the group key changes, and builds one
 * clickable card per appointment with a round job-code thumbnail. Tapping a card opens JobDetails
 * for a result. When it returns, onActivityResult restarts the host activity with its own intent
 * so the list is queried again. The list is saved to and restored from the instance-state bundle
 * under KEY_CONTENT.
 */
package com.altarix;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.amulyakhare.textdrawable.TextDrawable;
import com.altarix.models.Appt;
import com.melretix.R;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardArrayAdapter;
import it.gmariotti.cardslib.library.internal.CardThumbnail;
import it.gmariotti.cardslib.library.prototypes.CardSection;
import it.gmariotti.cardslib.library.prototypes.SectionedCardAdapter;
import it.gmariotti.cardslib.library.view.CardListView;

import java.util.ArrayList;
import java.util.List;

public final class ApptFragment extends Fragment {
    private static final String KEY_CONTENT = "TestFragment:Content";
    /**
     * Static, so each call to newInstance overwrites this one value for every instance of the
     * fragment.
     */
    private static String mContent = "???";
    /**
     * Raw list of Appt objects. onCreateView reads its size with no null check, so newInstance,
     * setAppts or restored state must set it before the view is created.
     */
    private ArrayList alAppts;
    /**
     * Request code passed with the JobDetails launch and matched in onActivityResult.
     */
    private static final int FILL_FORM=1;

    public static ApptFragment newInstance(String date) {
        ApptFragment fragment = new ApptFragment();
        Appointments appointments = new Appointments();

        mContent = date;
        // A slash means the parts arrive as [dd, mm, yyyy]. They are reversed and joined with
        // dashes, so the query always receives yyyy-mm-dd.
        if(date.contains("/")){
            //Date comes in dd/mm/yyyy
            String segDate[] = date.split("\\/");
            // A date with fewer than three slash-separated parts throws
            // ArrayIndexOutOfBoundsException here, before any fragment is returned.
            fragment.alAppts = appointments.getAppointments(segDate[2]+"-"+segDate[1]+"-"+segDate[0]);
        }else{
            //Date comes as yyyy-mm-dd
            fragment.alAppts = appointments.getAppointments(date);
        }
        return fragment;
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Only FILL_FORM is handled, and resultCode is not checked, so the screen reloads even
        // when JobDetails is cancelled.
        switch(requestCode) {
            case FILL_FORM :
                // Reload the activity to refresh the appointment list
                // The intent is read before finish so the same screen can be restarted with the
                // same extras, which queries the appointments again.
                Intent intentReload=getActivity().getIntent();
                getActivity().finish();
                startActivity(intentReload);
                break;

        }
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores the list only when the bundle holds the key. Otherwise the list set by
        // newInstance or setAppts is kept.
        if ((savedInstanceState != null) && savedInstanceState.containsKey(KEY_CONTENT)) {
            // Gets back the list that onSaveInstanceState stored under the same key.
            alAppts = savedInstanceState.getParcelableArrayList(KEY_CONTENT);
        }
    }
    public void setAppts(ArrayList<Appt> aList){
        alAppts = aList;
    }
    /**
     * Builds a flat card list and a parallel list of section headers. Each header records the
     * index of the first card it covers. Both are then wired into the CardListView through the
     * sectioned adapter.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        CardArrayAdapter mCardArrayAdapter;
        String groupName="";
        String lastGroupName="";
        JobStatus stat = new JobStatus(); //Provides xlation from jobstatus to jobcode
        String bgColor="";

        // Inflated with no parent, so the root LinearLayout's layout params come from the fragment
        // container when it is attached.
        LinearLayout root = (LinearLayout) inflater.inflate(R.layout.formlist_fragment, null);

        /* Card Creation */
        List<CardSection> sections = new ArrayList<CardSection>();
        ArrayList<Card> cards = new ArrayList<Card>();
        // A header is added only when the group differs from the previous card's group.
        // Appointments must arrive sorted by group, or the same group heading appears more than
        // once.
        if(alAppts.size()>0){
            for (int i = 0; i<alAppts.size(); i++) {
                Appt appt = (Appt) alAppts.get(i);

                // Appointments whose from-date equals this fixed value are grouped by required
                // completion date. All others are grouped by priority code, with pOrder "-1"
                // collected under "No Priority".
                if(appt.getFromDate().equals("1970-01-01")){
                    groupName = appt.getReqCompDate();
                }else{
                    if(appt.getpOrder().equals("-1")){groupName = "No Priority";}else{groupName = appt.getPcode();}
                }

                // Start a new section whenever the group changes
                if(!groupName.equals(lastGroupName)) {
                    // Completion-date groups and "No Priority" use the pf_content_textcolor
                    // resource, written out with toHexString. For example, an opaque colour
                    // 0xFF212121 becomes "#ff212121". Other groups prefix "#FF" to the code's
                    // colour, so getPcodecolor must supply six hex digits for Color.parseColor to
                    // accept it later.
                    if(appt.getFromDate().equals("1970-01-01")){bgColor="#"+Integer.toHexString(getResources().getColor(R.color.pf_content_textcolor));}else{bgColor=groupName.equals("No Priority") ? "#"+Integer.toHexString(getResources().getColor(R.color.pf_content_textcolor)):"#FF"+appt.getPcodecolor();}
                    // i is the index of the first card in the new section, so the header is drawn
                    // just above that card.
                    sections.add(new GplayCardSection(i, groupName, bgColor));
                    lastGroupName=groupName;
                }
                Log.v("APPT","dwelling="+appt.getDwelling());
                GooglePlaySmallCard card = new GooglePlaySmallCard(getActivity());
                // The card id is later parsed as an integer and sent to JobDetails as jobID, so
                // getApptDateID must be numeric.
                card.setId(appt.getApptDateID());
                card.setTitle(appt.getDwelling());
                card.setSecondaryTitle(appt.getContactName()+" "+appt.getContactPhone());
                card.setTertiaryTitle(appt.getNotes());
                card.setApptTime(appt.getTaskTime());
                // JobStatus maps the numeric status to a thumbnail colour and a short code. A
                // non-numeric status makes parseInt throw NumberFormatException.
                card.setBGColor(stat.getColor(Integer.parseInt(appt.getJobStatus())));
                card.setpCode(stat.getCode(Integer.parseInt(appt.getJobStatus())));
                card.count = i;

                // Must follow setBGColor and setpCode, because init reads both at once to log and
                // to build the thumbnail.
                card.init();
                cards.add(card);
            }
        }else{
            // Placeholder card with id "0". init is not called, so it has no thumbnail and no
            // click listener. It has no section header, and its empty apptTime hides the time
            // view.
            GooglePlaySmallCard card = new GooglePlaySmallCard(getActivity());
            card.setId("0");
            card.setTitle("No tasks have been allocated.");
            card.count=0;
            cards.add(card);
        }

        // Create the array adapter for the list view
        mCardArrayAdapter = new CardArrayAdapter(getActivity(), cards);

        // Sized to match the section list, so toArray fills this same array rather than allocating
        // a new one.
        GplayCardSection[] dummy = new GplayCardSection[sections.size()];

        // Set the adapter to the sectioned cards
        GPlaySectionedAdapter mSectionedAdapter = new GPlaySectionedAdapter(getActivity(), mCardArrayAdapter);

        mSectionedAdapter.setCardSections(sections.toArray(dummy));
        Log.v("APPTS", "Secion length=" + sections.toArray(dummy).length);

        // Set the adapter to the listView
        CardListView listView = root.findViewById(R.id.myList);
        // If the layout has no myList view, the adapters are built but never shown.
        if (listView != null) {
            listView.setExternalAdapter(mSectionedAdapter, mCardArrayAdapter);
        }
        return root;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Pairs with onCreate, which reads this list back under the same key.
        outState.putParcelableArrayList(KEY_CONTENT, alAppts);
    }

    /**
     *
     * This class extends from CardSection class in prototypes
     */
    public class GplayCardSection extends CardSection {
        //Section values
        public CharSequence mtextColor;

        /**
         * textColor must be a string Color.parseColor accepts, such as "#ff212121", because
         * getSectionView parses it for the header text colour.
         */
        public GplayCardSection(int classDivider, CharSequence text, CharSequence textColor) {
            super(classDivider,text);
            mtextColor = textColor;
        }
    }
    /**
     * Custom section title implamentation using card sections
    */
    public class GPlaySectionedAdapter extends SectionedCardAdapter {
        /**
         * Headers are inflated from appt_list_group_section; the cards themselves come from the
         * wrapped CardArrayAdapter.
         */
        public GPlaySectionedAdapter(Context context, CardArrayAdapter mCardArrayAdapter){
            super(context, R.layout.appt_list_group_section, mCardArrayAdapter);
        }

        @Override
        protected View getSectionView(int sectionPosition, View viewToUse, ViewGroup parent){
            // The cast holds because onCreateView only adds GplayCardSection objects.
            GplayCardSection cardSection = (GplayCardSection) getCardSections().get(sectionPosition);
            if (cardSection != null){
                TextView title = viewToUse.findViewById(R.id.carddemo_section_gplay_title);
                if (title != null) {
                    title.setText(cardSection.getTitle());
                    Log.v("APPT","color="+cardSection.mtextColor.toString());
                    // A malformed colour string makes Color.parseColor throw
                    // IllegalArgumentException while the header is bound.
                    title.setTextColor(Color.parseColor(cardSection.mtextColor.toString()));
                }
            }
            return viewToUse;
        }
    }

    /**
     * Holds one appointment's display values. init attaches a text thumbnail and a click handler,
     * and setupInnerViewElements copies the values into the appt_card_item views when the card is
     * bound.
     */
    public class GooglePlaySmallCard extends Card {
        private int count;
        private CharSequence bgColor;
        private String title;
        /**
         * An empty string hides the time view. "00:00:00" is shown as "Any Time"; any other value
         * is shown as is.
         */
        private String apptTime=""; //HH:mm:ss
        private String secondaryTitle;
        private String tertiaryTitle;
        private int resourceIdThumbnail;
        private String pCode;
        private TextView mTitle;
        private TextView mSecondaryTitle;
        private TextView mTertiaryTitle;
        private TextView mApptTime;

        //Constructor
        public GooglePlaySmallCard(Context context) {
            super(context, R.layout.appt_card_item);
        }
        private void init() {
            //Create a round text thumbnail from the job code
            Log.v("APPT","title="+pCode.charAt(0)+", color="+Color.parseColor(bgColor.toString()));
            CardThumbnail thumb = new CardThumbnail(getContext());
            thumb.setCustomSource(new CardThumbnail.CustomSource() {
                @Override
                public String getTag() {
                    // The tag is the job code, so cards that share a code return the same tag.
                    return pCode;
                }

                @Override
                public Bitmap getBitmap() {
                    Log.v("THUMB", "drawing thumbnail for " + pCode);
                    // Draws a circle filled with bgColor, with pCode as its text, then turns it
                    // into a Bitmap for the thumbnail.
                    return drawableToBitmap(TextDrawable.builder().buildRound(pCode, Color.parseColor(bgColor.toString())));
                }
                private Bitmap drawableToBitmap(Drawable drawable) {
                    // A BitmapDrawable already has a bitmap, so it is returned without drawing.
                    if (drawable instanceof BitmapDrawable) {
                        return ((BitmapDrawable)drawable).getBitmap();
                    }
                    // getDimension returns pixels as a float; the int cast truncates, so 47.9px
                    // becomes a 47-pixel width.
                    Bitmap bitmap = Bitmap.createBitmap((int)getResources().getDimension(R.dimen.card_thumbnail_width), (int)getResources().getDimension(R.dimen.card_thumbnail_height), Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(bitmap);
                    // Stretches the drawable to fill the whole bitmap before drawing it.
                    drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                    drawable.draw(canvas);
                    return bitmap;
                }
            });

            //Attach thumbnail to the card
            addCardThumbnail(thumb);

            //Set the card as clickable
            setOnClickListener(new OnCardClickListener() {
                @Override
                public void onClick(Card card, View view) {
                    Intent intent = new Intent(getActivity(), JobDetails.class);

                    //Send jobid to form list
                    intent.putExtra("jobID", Integer.parseInt(card.getId()));
                    // Called on the fragment, not the activity, so the result comes back to this
                    // fragment's onActivityResult under FILL_FORM.
                    startActivityForResult(intent, FILL_FORM);

                }
            });

        }
        /**
         * This method overrides the super class to load content into view elements
         * @param group
         * @param view
         */
        @Override
        public void setupInnerViewElements(ViewGroup group, View view) {
            // Views are looked up on each bind, and each one is null-checked, so a layout without
            // one of these ids just skips that field.
            mTitle = group.findViewById(R.id.card_main_inner_simple_title);
            mSecondaryTitle = group.findViewById(R.id.card_main_inner_secondary_title);
            mTertiaryTitle = group.findViewById(R.id.card_main_inner_name_to_call);
            mApptTime = group.findViewById(R.id.card_main_inner_appt_time);

            if (mTitle != null)
                mTitle.setText(title);
            if(mSecondaryTitle!=null)
                mSecondaryTitle.setText(secondaryTitle);
            if(mTertiaryTitle!=null)
                mTertiaryTitle.setText(tertiaryTitle);
            if(mApptTime!=null){
                // Visibility is set explicitly both ways, so a recycled view that was hidden for
                // an earlier card is shown again.
                if(apptTime.equals("")){mApptTime.setVisibility(View.GONE);}else{mApptTime.setVisibility(View.VISIBLE);}
                if(apptTime.equals("00:00:00")){
                    mApptTime.setText("Any Time");
                }else{
                    mApptTime.setText(apptTime);
                }
            }
        }

        public CharSequence getBGColor() {
            return this.bgColor;
        }

        public void setBGColor(CharSequence bgColor) {
            this.bgColor = bgColor;
        }
        public String getTitle() {
            return this.title;
        }

        public void setTitle(String title) {
            this.title = title;
        }
        public String getApptTime() {
            return this.apptTime;
        }

        public void setApptTime(String apptTime) {
            this.apptTime = apptTime;
        }
        public String getSecondaryTitle() {
            return secondaryTitle;
        }

        public void setSecondaryTitle(String secondaryTitle) {
            this.secondaryTitle = secondaryTitle;
        }

        public String getTertiaryTitle() {
            return tertiaryTitle;
        }

        public void setTertiaryTitle(String tertiaryTitle) {
            this.tertiaryTitle = tertiaryTitle;
        }

        public int getResourceIdThumbnail() {
            return resourceIdThumbnail;
        }

        public void setResourceIdThumbnail(int resourceIdThumbnail) {
            this.resourceIdThumbnail = resourceIdThumbnail;
        }
        public String getpCode() {
            return this.pCode;
        }

        public void setpCode(String pCode) {
            this.pCode = pCode;
        }
    }
}
