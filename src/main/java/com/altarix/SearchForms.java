package com.altarix;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.melretix.R;

import java.util.ArrayList;

/**
 * Searches the downloaded forms by name. The tapped form's definition text goes back to the
 * caller as "formData" with RESULT_OK.
 */
public class SearchForms extends AppCompatActivity {
    Handler handler = new Handler();
    EditText et;
    ArrayList<String> alFormData = new ArrayList<String>();

    /**
     * Lists the forms whose name contains the search text.
     */
    final Runnable rScreenLoad = new Runnable() {
        public void run() {
            ArrayList<String> names = new ArrayList<String>();
            alFormData.clear();
            Cursor c = null;
            try {
                c = AltaRix.sql.getDB().rawQuery("select formName, data from forms where formName like ? order by formName",
                        new String[]{"%" + et.getText().toString() + "%"});
                for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
                    names.add(c.getString(0));
                    alFormData.add(c.getString(1));
                }
            } catch (Exception e) {
                Log.v("SearchForms", "error searching forms: " + e.getMessage());
            } finally {
                if (c != null && !c.isClosed())
                    c.close();
            }
            ((TextView) findViewById(R.id.tvNumFound)).setText("" + names.size() + " " + (names.size() == 1 ? "form" : "forms") + " found.");
            ((ListView) findViewById(R.id.itemList)).setAdapter(new ArrayAdapter<String>(SearchForms.this, android.R.layout.simple_list_item_1, names));
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_customer_search);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("Search Forms");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        ((ListView) findViewById(R.id.itemList)).setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent i = new Intent();
                i.putExtra("formData", alFormData.get(position));
                setResult(RESULT_OK, i);
                finish();
            }
        });

        et = findViewById(R.id.etFilter);
        et.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                handler.post(rScreenLoad);
            }
        });

        handler.post(rScreenLoad);
    }
}
