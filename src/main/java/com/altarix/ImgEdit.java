package com.altarix;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.melretix.R;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

/**
 * Edits one form image (formImgs row "imgID"): shows it, edits its caption and tags (comma
 * separated, kept in formImgs_tags) and opens ImageAnnotateActivity to draw on it.
 */
public class ImgEdit extends AppCompatActivity {

    private static final int ANNOTATE = 1;

    int imgID;
    String imgData = "";
    EditText etCaption;
    EditText etTags;
    ImageView ivImg;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_img_edit);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("Edit Image");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        imgID = getIntent().getIntExtra("imgID", -1);
        etCaption = findViewById(R.id.imgedit_caption);
        etTags = findViewById(R.id.imgedit_tags);
        ivImg = findViewById(R.id.imgedit_image);

        SQLiteDatabase db = AltaRix.sql.getDB();
        Cursor c = db.rawQuery("select caption, imgData from formImgs where rowid=?", new String[]{String.valueOf(imgID)});
        if (c.moveToFirst()) {
            etCaption.setText(c.getString(0));
            imgData = c.getString(1);
        }
        c.close();

        ArrayList<String> tags = new ArrayList<String>();
        c = db.rawQuery("select tag from formImgs_tags where imgID=?", new String[]{String.valueOf(imgID)});
        while (c.moveToNext()) {
            tags.add(c.getString(0));
        }
        c.close();
        if (tags.isEmpty() && getIntent().getStringArrayListExtra("tags") != null) {
            tags = getIntent().getStringArrayListExtra("tags");
        }
        etTags.setText(TextUtils.join(", ", tags));

        showImage();

        findViewById(R.id.imgedit_annotate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent annotate = new Intent(ImgEdit.this, ImageAnnotateActivity.class);
                annotate.putExtra("imgFile", imgData);
                startActivityForResult(annotate, ANNOTATE);
            }
        });
        findViewById(R.id.imgedit_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
                setResult(RESULT_OK);
                finish();
            }
        });
    }

    private void showImage() {
        if (!imgData.equals("")) {
            Picasso.with(this).load(imgData).memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE).into(ivImg);
        }
    }

    private void save() {
        SQLiteDatabase db = AltaRix.sql.getDB();
        String id = String.valueOf(imgID);
        ContentValues cv = new ContentValues();
        cv.put("caption", etCaption.getText().toString().trim());
        db.update("formImgs", cv, "rowid=?", new String[]{id});

        db.delete("formImgs_tags", "imgID=?", new String[]{id});
        for (String tag : etTags.getText().toString().split(",")) {
            if (!tag.trim().equals("")) {
                cv = new ContentValues();
                cv.put("imgID", imgID);
                cv.put("tag", tag.trim());
                db.insert("formImgs_tags", null, cv);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == ANNOTATE) {
            // the annotated image was saved over the same file
            showImage();
        }
    }
}
