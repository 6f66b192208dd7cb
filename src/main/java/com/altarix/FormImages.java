/*
 * Lists the images attached to one form, taken from the formID intent extra, where each image is a
 * row in the SQLite table formImgs holding the image's URI in imgData. The runnable posted from
 * onCreate queries those rows and builds one swipeable card per image, with a thumbnail decoded at
 * reduced size. Tapping a card opens ImgEdit for that row, and swiping calls deleteImg, which
 * removes the row and the image file. The add button starts ImagePicker; its result is stored as a
 * new row with the current GPS position and then opened in ImgEdit. Whenever ImgEdit returns, the
 * activity restarts itself with the same intent, so the list is rebuilt from the database.
 */
package com.altarix;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.github.clans.fab.FloatingActionButton;
import com.altarix.models.FormImgListCard;
import com.altarix.models.Img;
import com.melretix.R;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardArrayAdapter;
import it.gmariotti.cardslib.library.internal.CardHeader;
import it.gmariotti.cardslib.library.internal.CardThumbnail;
import it.gmariotti.cardslib.library.view.CardListView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

public class FormImages extends AppCompatActivity {
    private FloatingActionButton fabAdd;
    ListView lvPreviousJobs;
    /**
     * Created while the activity is constructed on the main thread, so work posted to it runs on
     * the main looper.
     */
    Handler handler = new Handler();
    String formID;
    Intent intent = null;
    ArrayList<Img> alImgs = new ArrayList<Img>();
    Img selectedImg = null;
    /**
     * Request codes that onActivityResult uses to tell the picker result apart from the editor
     * result.
     */
    private static final int GET_IMAGE = 1;
    Button bSubmit;
    Context context;

    private static final int EDIT_IMG = 2;

    // Removes an image row from the database and deletes its file.
    // imgID - is the rowid of the image to delete.
    public static void deleteImg(String imgID) {
        Cursor c = null;
        try {
            SQLiteDatabase db = AltaRix.sql.getDB();
            c = db.rawQuery("select imgData from formImgs where rowid=?",
                    new String[]{imgID});
            // When no row has this rowid, nothing is deleted and no file is touched.
            if (c.getCount() > 0) {
                c.moveToPosition(0);

                // Delete image...

                // Remove the DB row

                int rowUpdated = db.delete("formImgs",
                        "rowid=?",
                        new String[]{imgID});

                System.out.println("Rows updated=" + rowUpdated);

                // The cursor window was filled by getCount, so imgData is still readable after the
                // row is deleted. It holds the image's URI, resolved here to its file.
                String fileURI = c.getString(0);
                // FileUtils.getPath turns the stored URI into a file path before the file is
                // removed.
                File f = new File(FileUtils.getPath(AltaRix.getContext(), Uri.parse(fileURI)));
                if (f.exists()) {
                    f.delete();
                }
            }

        } catch (Exception e) {
            // Any failure, such as a path that cannot be resolved, is only printed, and the caller
            // gets no signal.
            e.printStackTrace();
        } finally {
            // Runs on every path, so the cursor is closed whether or not the delete succeeded.
            if (c != null) {
                if (!c.isClosed()) {
                    c.close();
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_form_images);

        context = this;

        intent = getIntent();

        // Single FormID
        formID = intent.getStringExtra("formID");


        fabAdd = findViewById(R.id.formimages_menuadd);
        fabAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent chooseImageIntent = ImagePicker.getPickImageIntent(FormImages.this);
                // The picked image arrives in onActivityResult under GET_IMAGE.
                startActivityForResult(chooseImageIntent, GET_IMAGE);
            }
        });

        Toolbar tbToolbar = findViewById(R.id.toolbar);
        tbToolbar.setTitle("Form Images");
        setSupportActionBar(tbToolbar);

        // Adds the back button.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        tbToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Posting, rather than running it inline, builds the list on the main thread after
        // onCreate has returned.
        handler.post(runnable);
    }

    Runnable runnable = new Runnable() {
        public void run() {
            try{
                // A missing extra leaves formID null; the equals check below then throws, and the
                // generic catch prints it, so no list is set.
                formID = intent.getStringExtra("formID");
                ArrayList<Card> cards = new ArrayList<Card>();

                // An empty form id skips the query, and no adapter is set.
                if(!formID.equals(""))
                {
                    // Create a Card
                    FormImgListCard card;
                    CardHeader header;
                    CardThumbnail thumbnail;

                    int position = 0;
                    SQLiteDatabase database = AltaRix.sql.getDB();
                    // Column order used below: 0 caption, 1 imgData URI, 2 dateTaken formatted as
                    // day/month/year hours:minutes:seconds, 3 rowid.
                    Cursor c = database.rawQuery("select caption,imgData,strftime('%d/%m/%Y %H:%M:%S', dateTaken), rowid from formImgs where formID=?", new String[]{formID});
                    Log.v("build structure", DatabaseUtils.dumpCursorToString(c));

                    // With zero rows, the else branch shows a single placeholder card instead.
                    if(c.getCount()>0)
                    {
                        alImgs = new ArrayList<Img>();
                        c.moveToPosition(position);
                        while(!c.isAfterLast())
                        {
                            Img img = new Img();
                            img.setImgID(c.getInt(3));
                            img.setCaption(c.getString(0));
                            img.setImgData(c.getString(1));
                            img.setDateTime(c.getString(2));

                            // Create a Card
                            card = new FormImgListCard(FormImages.this);

                            //Create a CardHeader
                            header = new CardHeader(FormImages.this);

                            //Set the caption and id
                            card.setCaption(c.getString(0));
                            // The rowid is stored as text; the click handler parses it back to an
                            // int for ImgEdit, and the swipe handler passes it to deleteImg.
                            card.setId(c.getString(3));

                            thumbnail = new CardThumbnail(FormImages.this);
                            // Copied into a final local so the anonymous thumbnail source can read
                            // this row's URI later.
                            final String imgTag = c.getString(1);
                            thumbnail.setCustomSource(new CardThumbnail.CustomSource() {
                                @Override
                                public String getTag() {
                                    // The tag is the image URI followed by the current Unix time
                                    // in seconds, so tags produced in different seconds differ
                                    // even for the same image.
                                    return imgTag + Long.valueOf(System.currentTimeMillis()/1000).toString();
                                }

                                @Override
                                public Bitmap getBitmap() {
                                    // The stored URI is resolved to a file path, and the file is
                                    // decoded at reduced size.
                                    String realPath = FileUtils.getPath(FormImages.this, Uri.parse(imgTag));

                                    // BitmapFactory options to downsize the image
                                    return decodeFile(new File(realPath));
                                }

                                //go through the file and find one suitable for conversion, to opt memory use
                                private Bitmap decodeFile(File f){
                                    try {
                                        //decode image size
                                        BitmapFactory.Options o = new BitmapFactory.Options();
                                        // A bounds-only decode fills outWidth and outHeight
                                        // without loading pixels, so the scale can be chosen
                                        // before the real decode.
                                        o.inJustDecodeBounds = true;
                                        FileInputStream in = new FileInputStream(f);
                                        BitmapFactory.decodeStream(in,null,o);
                                        in.close();

                                        // The new size that we want
                                        int REQUIRED_SIZE = 120;

                                        //find the correct scale value, the power of 2
                                        int scale = 1;
                                        // Doubles the scale while both halved sides stay at least
                                        // 120. For 1000x800: scale 1 gives 500 and 400, so scale
                                        // becomes 2. That gives 250 and 200, so scale becomes 4.
                                        // That gives 125 and 100, and the loop stops, so the image
                                        // decodes at about 250x200. An image under 240 on either
                                        // side keeps scale 1.
                                        while (
                                                o.outWidth / scale / 2 >= REQUIRED_SIZE &&
                                                        o.outHeight / scale / 2 >= REQUIRED_SIZE
                                                )
                                        {scale *= 2;}

                                        BitmapFactory.Options o2 = new BitmapFactory.Options();
                                        // inSampleSize makes the decoder keep one pixel in every
                                        // scale along each side.
                                        o2.inSampleSize = scale;

                                        in = new FileInputStream(f);
                                        // A fresh stream is opened because the bounds pass
                                        // consumed the first one.
                                        Bitmap bitmap = BitmapFactory.decodeStream(in, null, o2);
                                        in.close();
                                        return bitmap;

                                    } catch (IOException e) {
                                        // An I/O failure, including a missing file, returns a null
                                        // thumbnail instead of throwing.
                                        e.printStackTrace();
                                    }

                                    return null;
                                }
                            });
                            card.addCardThumbnail(thumbnail);

                            card.setOnClickListener(new Card.OnCardClickListener() {
                                @Override
                                public void onClick(Card card, View view) {
                                    //Open the image editor for the selected image
                                    Intent imgEditIntent = new Intent(FormImages.this, ImgEdit.class);
                                    imgEditIntent.putExtra("formID", formID);
                                    // The editor gets the form id as text, the image rowid as an
                                    // int and an empty tag list.
                                    imgEditIntent.putExtra("imgID", Integer.parseInt(card.getId()));
                                    imgEditIntent.putStringArrayListExtra("tags", new ArrayList<String>());

                                    // Returning from the editor restarts this activity through the
                                    // EDIT_IMG case.
                                    startActivityForResult(imgEditIntent, EDIT_IMG);
                                }
                            });

                            card.setSwipeable(true);
                            card.setOnSwipeListener(new Card.OnSwipeListener() {
                                @Override
                                public void onSwipe(Card card) {
                                    Log.v("Card", "card SWIPED=" + card.getId());
                                    // Swiping deletes the database row and the image file for this
                                    // card at once.
                                    deleteImg(card.getId());
                                }
                            });

                            cards.add(card);


                            c.moveToNext();
                        }
                    }
                    else
                    {
                        // The placeholder has no id or listeners, so tapping it does nothing and
                        // it cannot be swiped.
                        card = new FormImgListCard(FormImages.this);

                        //Create a CardHeader
                        header = new CardHeader(FormImages.this);

                        //Set the caption
                        card.setCaption("No images have been added");
                        cards.add(card);
                    }


                    CardArrayAdapter mCardArrayAdapter = new CardArrayAdapter(FormImages.this, cards);

                    CardListView listView = findViewById(R.id.myList);
                    // Without a myList view, the cards are built but never shown.
                    if (listView!=null){
                        listView.setAdapter(mCardArrayAdapter);
                    }

                    if(c.isClosed() == false)
                        c.close();
                }
            }
            catch(SQLiteException ex)
            {}
            catch(Exception e)
            {
                // Other errors are printed and leave the screen without a list.
                e.printStackTrace();
            }
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case GET_IMAGE:
                // A cancelled or failed pick adds nothing.
                if (resultCode == AppCompatActivity.RESULT_OK) {
                    try {
                        HashMap<String, String> locationData = ImagePicker.getImageLocationFromResult(FormImages.this, resultCode, data);

                        // The position defaults to "0.00" when no GPS object exists or reading it
                        // fails.
                        String lat = "0.00";
                        String lng = "0.00";
                        // Without location data, nothing is saved and the editor is not opened.
                        if (locationData != null) {
                            try {
                                // GPS is optional; any exception while reading it is swallowed and
                                // the defaults are kept.
                                if (AltaRix.gps != null) {
                                    Location loc = AltaRix.gps.getCoords();

                                    lat = String.valueOf(loc.getLatitude());
                                    lng = String.valueOf(loc.getLongitude());
                                }
                            } catch (Exception expErrGPS) {

                            }

                            // Save the image to the database.
                            SQLiteDatabase database = AltaRix.sql.getDB();
                            ContentValues contentValues = new ContentValues();
                            contentValues.put("formID", formID);
                            contentValues.put("quID", "");
                            contentValues.put("caption", "");
                            contentValues.put("imgData", locationData.get("fileuri"));
                            contentValues.put("lat", lat);
                            contentValues.put("lng", lng);

                            // insert returns the new row's rowid, or -1 if the insert fails, and
                            // that value is handed to the editor.
                            long imgID = database.insert("formImgs", null, contentValues);

                            Intent imgEditIntent = new Intent(FormImages.this, ImgEdit.class);
                            imgEditIntent.putExtra("formID", formID);
                            imgEditIntent.putExtra("imgID", (int)imgID);
                            imgEditIntent.putStringArrayListExtra("tags", new ArrayList<String>());

                            // Opens the editor on the row just inserted, so the user can caption
                            // it right away.
                            startActivityForResult(imgEditIntent, EDIT_IMG);
                        }
                    } catch (NullPointerException exp) {
                        exp.printStackTrace();

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(getApplicationContext(), "Get Image Error: Unable to attach image.  If this problem persists please close the app and log back in.", Toast.LENGTH_LONG).show();
                            }
                        });
                    } catch (Exception epAttImg) {
                        epAttImg.printStackTrace();

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(getApplicationContext(), "Get Image Error: Unable to attach image.  If this problem persists please close the app and log back in.", Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
                break;
            case EDIT_IMG:
                // Whatever the editor's result, the activity finishes and starts again with its
                // own intent, so onCreate reruns and the list is rebuilt from the database.
                Intent formImagesIntent = getIntent();
                finish();
                startActivity(formImagesIntent);
                break;
        }
    }
}
