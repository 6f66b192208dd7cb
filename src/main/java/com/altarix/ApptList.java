package com.altarix;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.melretix.R;
import com.viewpagerindicator.TitlePageIndicator;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

/**
 * The task list: ApptFragment pages for "Open Jobs", each task date and "Suspended", opened on
 * today's page. It is built from its intent and the database alone, since ApptFragment restarts it
 * from its own intent when a task screen returns. The caller gets newFormsVersion back.
 */
public class ApptList extends AppCompatActivity {
    /** Page names: "Open Jobs", the task dates (yyyy-MM-dd) in order, "Suspended". */
    private String[] pages = new String[0];
    FragmentPagerAdapter adapter;
    ViewPager pager;
    TitlePageIndicator indicator;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.form_tabs);
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("Tasks");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // MainMenu reads newFormsVersion from the result whenever this screen closes
        Intent result = new Intent();
        result.putExtra("newFormsVersion", getIntent().getStringExtra("newFormsVersion"));
        setResult(RESULT_OK, result);

        getPages();
        adapter = new ApptAdapter(getSupportFragmentManager());
        pager = findViewById(R.id.pager);
        pager.setAdapter(adapter);
        indicator = findViewById(R.id.indicator);
        indicator.setViewPager(pager);

        int today = Arrays.asList(pages).indexOf(new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date()));
        if (today >= 0) {
            indicator.setCurrentItem(today);
        }
    }

    /** The dates are those of the tasks a dated page lists (Appointments.getAppointments). */
    private void getPages() {
        ArrayList<String> names = new ArrayList<String>();
        names.add("Open Jobs");
        Cursor c = null;
        try {
            c = AltaRix.sql.getDB().rawQuery("select distinct fromDate from appointments where fromDate<>? and jobStatus not in (?,?,?) order by fromDate",
                    new String[]{"1970-01-01", "5", "6", "10"});
            while (c.moveToNext()) {
                names.add(c.getString(0));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
        }
        names.add("Suspended");
        pages = names.toArray(new String[0]);
    }

    class ApptAdapter extends FragmentPagerAdapter {
        public ApptAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return ApptFragment.newInstance(pages[position]);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return pages[position].toUpperCase();
        }

        @Override
        public int getCount() {
            return pages.length;
        }
    }
}
