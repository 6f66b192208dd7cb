/*
 * Shows a past appointment (Appt) as a card with its customer, dwelling as the site, notes and
 * operative. It also lists the appointment's completed forms. setAppt must be called before
 * binding. Binding fills the text views, then rebuilds the form list with one inflated row per
 * CompletedForm. Each row is a blue link whose click asks the hosting PreviousJobListActivity to
 * download that form by its id. The completed-forms label is visible only when at least one row
 * was added.
 */
package com.altarix.cards;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.altarix.PreviousJobListActivity;
import com.altarix.models.Appt;
import com.altarix.models.Assets.AssetStatus;
import com.altarix.models.CompletedForm;
import com.melretix.R;

import it.gmariotti.cardslib.library.internal.Card;

public class CardPreviousJobsListitem extends Card {
    protected TextView mDateTime;
    protected TextView mCustomer;
    protected TextView mJobNotes;
    protected TextView mSite;
    protected TextView mOperative;
    
	
	private Appt appt;
	public Appt getAppt() {
		return appt;
	}
	public void setAppt(Appt appt) {
		this.appt = appt;
	}


    private String sName;
    private String sSerial;
    private String sLocation;
    private String sSite;
    private String sCustomer;    
    private AssetStatus assetStatus;
    
	protected Context context;

	public CardPreviousJobsListitem(Context context) {
		this(context, R.layout.card_previousjob_list_item);
		this.context = context;
	}

	public CardPreviousJobsListitem(Context context, int innerLayout) {
		super(context, innerLayout);
		this.context = context;

		init();
	}

	private void init() {
		
	}

	@Override
	public void setupInnerViewElements(ViewGroup parent, View view)
	{
        //Job Notes
		mJobNotes = parent.findViewById(R.id.card_main_inner_jobnotes);

        //Operative
        mOperative = parent.findViewById(R.id.card_main_inner_operative);
        
        //Customer
        mCustomer = parent.findViewById(R.id.card_main_inner_customer);

        //Site
        mSite = parent.findViewById(R.id.card_main_inner_site);

       	//Customer
		mCustomer.setText(appt.getCustomer());
        
        //Site
        mSite.setText( appt.getDwelling());

        // Notes are written only when present, so a null leaves whatever text the view already
        // holds.
        if (appt.getNotes() != null)
        {
        	mJobNotes.setText(appt.getNotes());
        }
        
        //Operative
        mOperative.setText(appt.getOperativeString());

        //-------------------COMPLETED FORMS----------------------//
        LinearLayout	ll = parent.findViewById(R.id.llForms);
        LinearLayout 	llForm;
        // Clearing first keeps rows from an earlier bind from piling up when the card's views are
        // bound again.
        ll.removeAllViews();
        
        // getCompletedForms must not return null; an empty list simply adds no rows.
        for (CompletedForm cf : appt.getCompletedForms())
        {
        	TextView	tvProg;
        	ProgressBar	pb;
        	
        	// The row is inflated without a parent, so it takes default layout parameters when it
        	// is added below.
        	llForm = (LinearLayout)LayoutInflater.from(context).inflate(R.layout.taskformsubmission_entry, null, false);
        	pb = llForm.findViewById(R.id.formsub_formprog);
        	// The row layout's progress bar is not used for completed forms and is hidden.
        	pb.setVisibility(View.GONE);
        	tvProg = llForm.findViewById(R.id.textView1);
        	// The form is stored as the view's tag, so the click listener can tell which form was
        	// clicked.
        	tvProg.setTag(cf);

        	// Change the text colour
			tvProg.setTextColor(Color.BLUE);
			tvProg.setText(cf.getForm().getTitle());        	
			
			tvProg.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					CompletedForm	cf;
					
					// The form is read back from the tag. The context must be a
					// PreviousJobListActivity for the cast to succeed.
					cf = (CompletedForm)v.getTag();
					if (cf != null)
					{
						((PreviousJobListActivity)context).downloadFile(cf.getId());      
					}
				}				
			});
			
        	ll.addView(llForm);
        }

        TextView	tvForms = parent.findViewById(R.id.tvCompletedFormsLbl);
        // INVISIBLE rather than GONE keeps the label's space in the layout even when there are no
        // forms.
        if (ll.getChildCount() <= 0)
        {
        	tvForms.setVisibility(View.INVISIBLE);
        }
        else
        {
        	tvForms.setVisibility(View.VISIBLE);
        }
        //-------------------END of COMPLETED FORMS----------------------//

     }
}
