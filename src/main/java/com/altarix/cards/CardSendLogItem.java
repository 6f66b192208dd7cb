/*
 * Shows one sent form and its delivery status as a card. The constructor turns a null dateReceived
 * or summary into an empty string, so getType and the views never handle null. getType derives the
 * status from whether dateReceived is empty and from the two image counts. setupInnerViewElements
 * uses that status to choose the received text and the status icon.
 */
package com.altarix.cards;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.melretix.R;

import it.gmariotti.cardslib.library.internal.Card;

/**
 * Send log card for one sent form. Its type is PENDING until the server has the form, then
 * RECEIVED, or RECEIVED_IMGS_PENDING while some of the form's images are not yet received.
 */
public class CardSendLogItem extends Card {
    public static final int PENDING = 0;
    public static final int RECEIVED = 1;
    public static final int RECEIVED_IMGS_PENDING = 2;

    private String formName;
    private String dateAdded;
    private String dateReceived;
    private String summary;
    private int imgCount;
    private int imgsReceived;

    public CardSendLogItem(Context context, String formName, String dateAdded, String dateReceived, String summary, int imgCount, int imgsReceived) {
        super(context, R.layout.card_sendlog_item);
        this.formName = formName;
        this.dateAdded = dateAdded;
        // An empty dateReceived is what getType reads as not yet received.
        this.dateReceived = dateReceived == null ? "" : dateReceived;
        this.summary = summary == null ? "" : summary;
        this.imgCount = imgCount;
        this.imgsReceived = imgsReceived;
    }

    @Override
    public int getType() {
        if (dateReceived.equals(""))
            return PENDING;
        // For example, 3 images with 2 received gives RECEIVED_IMGS_PENDING and 3 of 3 gives
        // RECEIVED. A form with no images is RECEIVED as soon as it has a date.
        return imgCount > imgsReceived ? RECEIVED_IMGS_PENDING : RECEIVED;
    }

    @Override
    public void setupInnerViewElements(ViewGroup parent, View view) {
        int type = getType();
        ((TextView) view.findViewById(R.id.sendlog_formname)).setText(formName);
        ((TextView) view.findViewById(R.id.sendlog_dateadded)).setText("Sent: " + dateAdded);
        ((TextView) view.findViewById(R.id.sendlog_datereceived)).setText(type == PENDING ? "Pending" : "Received: " + dateReceived);
        ((TextView) view.findViewById(R.id.sendlog_summary)).setText(summary);
        TextView imgs = view.findViewById(R.id.sendlog_images);
        // The image line is hidden for a form with no images. The formsent icon is shown only for
        // RECEIVED, so a form whose images are still pending keeps the formnotsent icon.
        imgs.setVisibility(imgCount > 0 ? View.VISIBLE : View.GONE);
        imgs.setText("Images received: " + imgsReceived + " of " + imgCount);
        ((ImageView) view.findViewById(R.id.sendlog_status)).setImageResource(type == RECEIVED ? R.drawable.formsent : R.drawable.formnotsent);
    }
}
