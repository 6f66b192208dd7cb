/*
 * Lists the images attached to a form, one row per Img with caption, date, thumbnail and a delete
 * icon. getView reuses rows through a ViewHolder kept in the row's tag, loads the thumbnail with
 * Picasso and paints the row at selectedIndex in swapped colours. Tapping the delete icon asks for
 * confirmation, removes that image's row from the formImgs table through AltaRix.sql, and then
 * restarts the hosting activity so the list is rebuilt. The context must be an Activity, and for
 * the constructor an AppCompatActivity, because it is cast to both.
 */
package com.altarix.adapters;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.github.clans.fab.FloatingActionButton;
import com.altarix.AltaRix;
import com.altarix.models.Img;
import com.melretix.R;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class FormImageAdapter extends ArrayAdapter<Img> {
    /**
     * Holds a row's child views so a recycled row need not look them up again.
     */
    static class ViewHolder {
        public TextView tvCaption;
        public TextView tvDate;
        public ImageView iv;
        public ImageView ivDel;
        public FloatingActionButton fab;
    }

    int i = 0;
    Context context = null;
    private Activity activity;
    private ArrayList data;
    public Resources res;
    private static LayoutInflater inflater = null;
    /**
     * Position of the highlighted row; -1 means no row is highlighted.
     */
    private int selectedIndex = -1;
    private int selectedColor = 0;
    private int selectedTextColor = 0;
    private int normalTextColor = 0;
    ArrayList<Integer> selectedImgs = new ArrayList<Integer>();

    public FormImageAdapter(Context context, ArrayList<Img> objects) {
        super(context,0, objects);

        this.context = context;
        AppCompatActivity parent = (AppCompatActivity)context;
        // The selected background and the normal text share one colour, and selected text uses the
        // content background colour, so the selected row shows the normal colours swapped.
        normalTextColor = parent.getResources().getColor(R.color.pf_content_textcolor);
        selectedColor = parent.getResources().getColor(R.color.pf_content_textcolor);
        selectedTextColor = parent.getResources().getColor(R.color.pf_content_background);
    }

    public void setSelectedIndex(int ind){
        // notifyDataSetChanged rebinds every visible row, which also clears the highlight from the
        // row selected before; pass -1 to clear the selection.
        selectedIndex = ind;
        notifyDataSetChanged();
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        final Img item = getItem(position);

        ViewHolder viewHolder;
        if (convertView == null) {
            // A new row is inflated against parent without attaching it, because the list attaches
            // rows itself.
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.formimage_listitem, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.tvCaption = convertView.findViewById(R.id.formimage_caption);
            viewHolder.tvDate = convertView.findViewById(R.id.formimage_date);
            viewHolder.iv = convertView.findViewById(R.id.formimage_thumb);
            viewHolder.ivDel = convertView.findViewById(R.id.formimage_del);

            // Cache the viewHolder object inside the fresh view
            convertView.setTag(viewHolder);

        } else {
            // View is being recycled, retrieve the viewHolder object from tag
            viewHolder = (ViewHolder) convertView.getTag();
        }

        String caption = item.getCaption();
        if (caption.equals("")) {
            caption = "No Caption";
        }
        viewHolder.tvCaption.setText(caption);
        viewHolder.tvDate.setText(item.getDateTime());

        // The image id rides on the delete icon's tag and is read back at click time, so the
        // handler deletes the image the row shows when tapped, even after the row has been
        // recycled.
        viewHolder.ivDel.setTag(Integer.valueOf(item.getImgID()));
        viewHolder.ivDel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final int imgID = (int)v.getTag();
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                // setCancelable(false) means the dialog closes only through its yes and no
                // buttons.
                builder.setMessage(R.string.formimg_del_confirm).setCancelable(false)
                        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // The id is bound to the rowid placeholder rather than spliced
                                // into the SQL text.
                                AltaRix.sql.getDB().delete("formImgs", "rowid=?", new String[] { Integer.toString(imgID) });
                                Log.v("deleteImg", "delete from formImgs where rowid=" + imgID);

                                dialog.dismiss();
                                // Restarting the activity with its own intent reloads the list
                                // without the deleted image. It starts before it finishes, so a
                                // forwarded result still has the caller to go to.
                                Intent intent = ((Activity) context).getIntent();
                                ((Activity) context).startActivity(intent);
                                ((Activity) context).finish();
                            }
                        })
                        .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                AlertDialog alert = builder.create();
                // FLAG_BLUR_BEHIND asks the window manager to blur whatever lies behind the
                // dialog.
                alert.getWindow().setFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND, WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
                alert.show();
            }
        });

        // The image is loaded only when imgData is non-empty; else a recycled row drops the
        // thumbnail it showed before.
        if (!item.getImgData().equals("")) {
            Picasso.with(context).load(item.getImgData()).into(viewHolder.iv);
        } else {
            Picasso.with(context).cancelRequest(viewHolder.iv);
            viewHolder.iv.setImageDrawable(null);
        }

        // Both branches set all three colours, since a recycled row keeps whatever colours its
        // last position gave it.
        if(selectedIndex!=-1 && position == selectedIndex){
            convertView.setBackgroundColor(selectedColor);
            viewHolder.tvCaption.setTextColor(selectedTextColor);
            viewHolder.tvDate.setTextColor(selectedTextColor);
        }
        else{
            convertView.setBackgroundColor(Color.TRANSPARENT);
            viewHolder.tvCaption.setTextColor(normalTextColor);
            viewHolder.tvDate.setTextColor(normalTextColor);
        }

        return convertView;
    }

    ArrayList<Integer> getSelectedIDs()
    {
        // Returns the adapter's own list, not a copy.
        return selectedImgs;
    }
}
