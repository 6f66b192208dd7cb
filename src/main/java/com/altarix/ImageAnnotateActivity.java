/*
 * Lets the user draw over an image given by the "imgFile" intent extra and write the result back
 * to that file. onCreate loads the image, wires the bottom toolbar menu, and starts a one-time
 * tour of its buttons. handleDrawingIconTouched sends each menu item to undo, brush size, colour
 * or save. The brush size and colour pickers pass the user's choice to the ImageAnnotateView.
 * saveImage captures the view's rendering as a JPEG over the source file.
 */
package com.altarix;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ContextThemeWrapper;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import com.altarix.ImageAnnotate.BrushSizeChooserFragment;
import com.altarix.ImageAnnotate.OnNewBrushSizeSelectedListener;
import com.altarix.Views.ImageAnnotateView;
import com.melretix.R;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import top.defaults.colorpicker.ColorPickerPopup;

import uk.co.deanwild.materialshowcaseview.MaterialShowcaseSequence;
import uk.co.deanwild.materialshowcaseview.MaterialShowcaseView;
import uk.co.deanwild.materialshowcaseview.ShowcaseConfig;

public class ImageAnnotateActivity extends AppCompatActivity {

    ImageAnnotateView imageAnnotateView;
    ImageView ivImg;
    String filePath;
    private Toolbar mToolbar_bottom;

    //showcase
    View vUndo;
    View vSize;
    View vColour;
    View vSave;
    /**
     * Declared but not read by the code here. The tour's first-run state is stored under
     * "RanBefore" instead.
     */
    private static final String SHOWCASE_ID = "sequence example1";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_annotate);

        Toolbar mToolbar = findViewById(R.id.toolbar);
        mToolbar.setTitle("Annotate Image");
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });


        imageAnnotateView = findViewById(R.id.image_annotate);
        // The same view is held twice: once for its drawing calls and once as the ImageView that
        // Picasso loads into.
        ivImg = findViewById(R.id.image_annotate);
        filePath = getIntent().getStringExtra("imgFile");
        // A null extra would throw here; an empty path skips loading and leaves nothing to draw
        // on.
        if(!filePath.equals("")){
            // Skipping the memory cache on both read and write means an image opened again after
            // saving is loaded from the file, not from a stale cached bitmap.
            Picasso.with(this).load(filePath).memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE).into(ivImg);

        }

        mToolbar_bottom = findViewById(R.id.toolbar_bottom);
        mToolbar_bottom.inflateMenu(R.menu.image_annotate_menu);
        mToolbar_bottom.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                handleDrawingIconTouched(menuItem.getItemId());
                // Returning false reports the click as not consumed, after the action has already
                // run.
                return false;
            }
        });

        // These menu item views are the targets the tour points at, in this order.
        vUndo= mToolbar_bottom.findViewById(R.id.action_undo);
        vSize= mToolbar_bottom.findViewById(R.id.action_brush);
        vColour = mToolbar_bottom.findViewById(R.id.action_color);
        vSave = mToolbar_bottom.findViewById(R.id.action_save);
        //first time showcase
        if (isFirstTime()){
            showFirstTime();
        }
    }


    private void showFirstTime() {
        ShowcaseConfig config = new ShowcaseConfig();
        config.setDelay(500); // half second between each showcase view

        // The sequence shows its items in the order they are added, each one after the previous is
        // dismissed.
        MaterialShowcaseSequence sequence = new MaterialShowcaseSequence(this);
        sequence.setConfig(config);

        sequence.addSequenceItem(
                vUndo,
                "This will undo amendments made", "GOT IT");

        sequence.addSequenceItem(new MaterialShowcaseView.Builder(this)
                .setTarget(vSize)
                .setDismissText("GOT IT")
                .setContentText("Change the size of the lines here")
                .build()
        );

        sequence.addSequenceItem(new MaterialShowcaseView.Builder(this)
                .setTarget(vColour)
                .setDismissText("GOT IT")
                .setContentText("Click here to change the drawing colour.")
                .build()
        );

        sequence.addSequenceItem(new MaterialShowcaseView.Builder(this)
                .setTarget(vSave)
                .setDismissText("GOT IT")
                .setContentText("Click here to save your changes.")
                .build()
        );

        sequence.start();
    }

    /**
     * Reads and sets the flag in one step, so this returns true only on the first call for this
     * activity's private preferences. A tour left early is not shown again. commit writes
     * synchronously.
     */
    private boolean isFirstTime() {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        boolean ranBefore = preferences.getBoolean("RanBefore", false);
        if (!ranBefore) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean("RanBefore", true);
            editor.commit();
        }
        return !ranBefore;
    }

    private void handleDrawingIconTouched(int itemId) {
        switch (itemId) {
            case R.id.action_brush:
                brushSizePicker();
                break;
            case R.id.action_undo:
                imageAnnotateView.undo();
                break;
            case R.id.action_color:
                // The picker always opens at red, not at the colour currently in use.
                new ColorPickerPopup.Builder(this)
                        .initialColor(Color.RED) // Set initial color
                        .enableBrightness(true) // Enable brightness slider or not
                        .enableAlpha(true) // Enable alpha slider or not
                        .okTitle("Choose")
                        .cancelTitle("Cancel")
                        .showIndicator(true)
                        .showValue(true)
                        .build()
                        .show(null, new ColorPickerPopup.ColorPickerObserver() {
                            @Override
                            public void onColorPicked(int color) {
                                // Runs only when the user confirms with "Choose"; changes made
                                // while dragging in onColor below are not applied.
                                if(imageAnnotateView!=null) imageAnnotateView.setColor(color);
                            }

                            @Override
                            public void onColor(int color, boolean fromUser) {

                            }
                        });
                break;
            case R.id.action_save:
                saveImage();
                break;

        }
    }

    private void brushSizePicker() {
        // Opens at the current size. The float chosen is cut to an int, so 12.7 becomes 12.
        BrushSizeChooserFragment brushSize = BrushSizeChooserFragment.NewInstance(imageAnnotateView.getBrushSize());
        brushSize.setOnNewBrushSizeSelectedListener(new OnNewBrushSizeSelectedListener() {
            public void OnNewBrushSizeSelected(float newSize) {
                imageAnnotateView.setBrushSize((int)newSize);
            }
        });
        brushSize.show(getSupportFragmentManager(), "Dialog");
    }


    public void saveImage (){
        try {
            // The drawing cache gives a Bitmap of what the view shows, both the image and the
            // strokes.
            imageAnnotateView.setDrawingCacheEnabled(true);

            Uri uri = Uri.parse(filePath.trim());

            // The content URI is turned into a file path. Writing to that path replaces the source
            // image at quality 100.
            String path = FileUtils.getPath(this, uri);

            File mFileImage = new File(path);
            FileOutputStream fos = new FileOutputStream(mFileImage);
            imageAnnotateView.getDrawingCache()
                    .compress(Bitmap.CompressFormat.JPEG, 100, fos);

            fos.flush();
            fos.close();
            // Called only after the stream has been flushed and closed, so it works on the
            // complete new file.
            ImagePicker.resize(uri, path);

            AlertDialog.Builder dlgAlert  = new AlertDialog.Builder(new ContextThemeWrapper(this,R.style.AppCompatAlertDialogStyle));
            dlgAlert.setTitle("Success");
            dlgAlert.setMessage("Image Saved");
            dlgAlert.setPositiveButton("OK", null);
            dlgAlert.show();

        } catch (FileNotFoundException e) {
            e.printStackTrace();
            AlertDialog.Builder dlgAlert  = new AlertDialog.Builder(new ContextThemeWrapper(this,R.style.AppCompatAlertDialogStyle));
            dlgAlert.setTitle("Uh Oh!");
            dlgAlert.setMessage("Oops! Image could not be saved. Cannot find original image?");
            dlgAlert.setPositiveButton("OK", null);
            dlgAlert.show();

        } catch (IOException e) {
            e.printStackTrace();
        }
        // Runs after success or after either caught exception, freeing the cached bitmap.
        imageAnnotateView.destroyDrawingCache();
    }
}
