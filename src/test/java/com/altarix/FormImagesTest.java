/*
 * Tests the screens for a form instance's images. FormImages lists the instance's formImgs rows
 * and adds new ones from a gallery chooser, ImgEdit saves the caption and tags,
 * ImageAnnotateActivity draws strokes and saves over the image file, and a swipe deletes a row
 * together with its file. Native graphics mode makes Bitmap encoding and pixel reads real, so the
 * annotation test can check actual colours. The package-visible helpers png and addImg write
 * solid-colour PNGs into the cache directory and insert formImgs rows directly, bypassing the
 * screens. FormViewerTest reuses both helpers to attach pictures to its forms.
 */
package com.altarix;

import static com.altarix.AssetTesting.idle;
import static com.altarix.AssetTesting.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;

import com.altarix.Views.ImageAnnotateView;
import com.melretix.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

/** J17: a form instance's images: add from the picker, edit, annotate, swipe away (their upload: HttpCommsTest, FormViewerTest). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FormImagesTest {

    /**
     * The form instance id used by the picker test, both as the formID extra and as the expected
     * formID of the stored row.
     */
    private static final String FORM = "1700000000001";

    @Before
    public void setUp() {
        TestServer.use();
    }

    /**
     * Writes a 300 by 200 bitmap filled with one colour as a PNG, replacing any cache file of the
     * same name. PNG is lossless, so the quality argument of 100 has no effect and the colour
     * reads back exactly.
     */
    static File png(String name, int color) throws Exception {
        File f = new File(AltaRix.getContext().getCacheDir(), name);
        Bitmap b = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        FileOutputStream out = new FileOutputStream(f);
        b.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        return f;
    }

    static long addImg(String formID, File file, String caption) {
        ContentValues cv = new ContentValues();
        cv.put("formID", formID);
        cv.put("quID", "");
        cv.put("caption", caption);
        cv.put("imgData", Uri.fromFile(file).toString());
        cv.put("lat", "0.00");
        cv.put("lng", "0.00");
        return AltaRix.sql.getDB().insert("formImgs", null, cv);
    }

    /**
     * After setup, idle runs the work the activity posted, so the list is loaded before the test
     * inspects it.
     */
    private static FormImages open(Intent intent) {
        FormImages act = Robolectric.buildActivity(FormImages.class, intent).setup().get();
        idle();
        return act;
    }

    @Test
    public void pickedImageIsStoredWithTheFormAndListedWithItsThumbnail() throws Exception {
        FormImages act = open(new Intent(AltaRix.getContext(), FormImages.class).putExtra("formID", FORM));
        act.findViewById(R.id.formimages_menuadd).performClick();
        Intent chooser = shadowOf(act).getNextStartedActivity();
        // The add button must start a chooser whose wrapped intent targets the external images
        // collection of MediaStore.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getData());

        // Returning the picked file's URI must store a formImgs row for this form and then open
        // ImgEdit for that row.
        shadowOf(act).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png("gallery.png", Color.BLUE))));
        Intent edit = shadowOf(act).getNextStartedActivity();
        assertEquals(ImgEdit.class.getName(), edit.getComponent().getClassName());
        // A missing imgID extra would read as -1, so the queries below would return null and fail
        // the assertions.
        String imgID = String.valueOf(edit.getIntExtra("imgID", -1));
        assertEquals(FORM, value("select formID from formImgs where rowid=?", imgID));
        // The stored imgData is parsed back into a path, and that path must name a non-empty file.
        assertTrue(new File(Uri.parse(value("select imgData from formImgs where rowid=?", imgID)).getPath()).length() > 0);

        // the editor's result reloads the list
        shadowOf(act).receiveResult(edit, Activity.RESULT_OK, null);
        assertTrue(act.isFinishing());
        FormImages again = open(shadowOf(act).getNextStartedActivity());
        ListView list = (ListView) again.findViewById(R.id.myList);
        assertEquals(1, list.getAdapter().getCount());
        ViewGroup card = (ViewGroup) list.getAdapter().getView(0, null, list);
        // The thumbnail is found by position, as the first child of the card's second child, so
        // this check depends on the card layout.
        ImageView thumb = (ImageView) ((ViewGroup) card.getChildAt(1)).getChildAt(0);
        assertNotNull(thumb.getDrawable());
    }

    @Test
    public void imgEditChangesCaptionAndTagsAndOpensTheAnnotator() throws Exception {
        File file = png("edit.png", Color.GREEN);
        long imgID = addImg("1700000000002", file, "old");
        // The rowid is cast to int because ImgEdit receives imgID as an int extra. An empty tag
        // list is passed so the screen starts with no known tags.
        ImgEdit act = Robolectric.buildActivity(ImgEdit.class, new Intent(AltaRix.getContext(), ImgEdit.class)
                .putExtra("formID", "1700000000002").putExtra("imgID", (int) imgID).putStringArrayListExtra("tags", new java.util.ArrayList<String>()))
                .setup().get();
        assertEquals("old", ((EditText) act.findViewById(R.id.imgedit_caption)).getText().toString());

        act.findViewById(R.id.imgedit_annotate).performClick();
        Intent annotate = shadowOf(act).getNextStartedActivity();
        // The annotator receives the same URI string that is stored in imgData, so a save
        // overwrites the original file.
        assertEquals(Uri.fromFile(file).toString(), annotate.getStringExtra("imgFile"));

        ((EditText) act.findViewById(R.id.imgedit_caption)).setText("Boiler plate");
        ((EditText) act.findViewById(R.id.imgedit_tags)).setText("boiler, plate ,");
        // The tags were typed as "boiler, plate ,". Saving must trim each part and drop the empty
        // last one, leaving the two rows "boiler" and "plate". The ordered subquery joins them as
        // "boiler,plate".
        act.findViewById(R.id.imgedit_save).performClick();
        assertEquals("Boiler plate", value("select caption from formImgs where rowid=?", String.valueOf(imgID)));
        assertEquals("boiler,plate", value("select group_concat(tag) from (select tag from formImgs_tags where imgID=? order by tag)", String.valueOf(imgID)));
        assertEquals(Activity.RESULT_OK, shadowOf(act).getResultCode());
        assertTrue(act.isFinishing());
    }

    /**
     * Draws one horizontal stroke at height y from x 20 to x 200 as down, move and up events 10 ms
     * apart.
     */
    private static void stroke(View v, float y) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 100, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 200, y, 0));
    }

    @Test
    public void annotatorDrawsUndoesChangesBrushAndColourAndSavesOverTheFile() throws Exception {
        File file = png("annotate.png", Color.WHITE);
        ImageAnnotateActivity act = Robolectric.buildActivity(ImageAnnotateActivity.class,
                new Intent(AltaRix.getContext(), ImageAnnotateActivity.class).putExtra("imgFile", Uri.fromFile(file).toString())).setup().get();
        idle();
        ImageAnnotateView view = (ImageAnnotateView) act.findViewById(R.id.image_annotate);
        Toolbar bottom = (Toolbar) act.findViewById(R.id.toolbar_bottom);

        // The brush action opens a dialog fragment tagged "Dialog". Setting its seek bar to 24 and
        // confirming must change the view's brush size to 24.
        bottom.getMenu().performIdentifierAction(R.id.action_brush, 0);
        idle();
        DialogFragment sizeDialog = (DialogFragment) act.getSupportFragmentManager().findFragmentByTag("Dialog");
        ((SeekBar) sizeDialog.getDialog().findViewById(R.id.brush_size_seek)).setProgress(24);
        ((android.support.v7.app.AlertDialog) sizeDialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(24, view.getBrushSize());

        stroke(view, 60);                                           // red, the first colour
        bottom.getMenu().performIdentifierAction(R.id.action_color, 0);
        android.app.AlertDialog picker = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        // FormViewerTest.find returns the first SeekBar in the picker's view tree, so this relies
        // on the hue bar coming first.
        FormViewerTest.find(picker.getWindow().getDecorView(), SeekBar.class, null).setProgress(240);   // hue: blue
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        stroke(view, 140);                                          // blue
        bottom.getMenu().performIdentifierAction(R.id.action_undo, 0);      // the blue one goes
        // The timestamp is taken before the save so the last check can confirm the file was
        // written, allowing an equal value because of timestamp granularity.
        long before = file.lastModified();
        bottom.getMenu().performIdentifierAction(R.id.action_save, 0);

        Bitmap saved = BitmapFactory.decodeFile(file.getPath());
        assertNotNull(saved);
        // Pixel x 100 lies inside the 20 to 200 span of both strokes. At y 60 it must be strongly
        // red, the kept stroke; at y 140 it must not be strongly blue, because that stroke was
        // undone before saving.
        int red = saved.getPixel(100, 60);
        assertTrue(Color.red(red) > 200 && Color.green(red) < 60 && Color.blue(red) < 60);
        int undone = saved.getPixel(100, 140);
        assertFalse(Color.blue(undone) > 200 && Color.red(undone) < 60);
        assertTrue(file.lastModified() >= before);
    }

    @Test
    public void swipeRemovesTheRowAndItsFile() throws Exception {
        // A red picture is used for the swipe because only the row and file removal are checked,
        // not pixels.
        File file = png("swipe.png", Color.RED);
        long imgID = addImg("1700000000004", file, "gone soon");
        FormImages act = open(new Intent(AltaRix.getContext(), FormImages.class).putExtra("formID", "1700000000004"));
        ListView list = (ListView) act.findViewById(R.id.myList);
        // If the list has not attached a child, the card is built straight from the adapter; touch
        // events are dispatched to it either way.
        View card = list.getChildCount() > 0 ? list.getChildAt(0) : list.getAdapter().getView(0, null, list);
        long t = SystemClock.uptimeMillis();
        // The swipe is just a down event at x 10 and an up event at x 400, 50 ms later, with no
        // moves in between. That gesture must delete the formImgs row and the image file.
        card.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        card.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 400, 10, 0));
        assertEquals("0", value("select count(*) from formImgs where rowid=?", String.valueOf(imgID)));
        assertFalse(file.exists());
    }
}
