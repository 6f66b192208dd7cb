/*
 * Shows an HTML string, passed in the launching intent's "html" extra, inside a WebView under a
 * toolbar whose back arrow closes the screen. The markup is encoded as UTF-8 bytes and then as
 * Base64 before loading. The WebView therefore receives a base64 payload with an explicit utf-8
 * charset.
 */
package com.altarix;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.melretix.R;

import java.io.UnsupportedEncodingException;

public class FormPreviewActivity extends AppCompatActivity{

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.previewcontent);
        // Read before any view setup but used only at the end, where it is logged and then
        // encoded.
        String html = getIntent().getStringExtra("html");

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("Form Preview");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // The navigation icon just finishes this activity, returning to whichever screen launched
        // it, instead of doing parent navigation.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });



        WebView web=findViewById(R.id.previewContent);

        web.getSettings().setJavaScriptEnabled(true);
        web.getSettings().setBuiltInZoomControls(true);
        web.getSettings().setSupportZoom(true);
        web.setWebChromeClient(new WebChromeClient() {

            @Override
            public void onProgressChanged(WebView view, int newProgress)
            {

            }


        });

        web.getSettings().setJavaScriptEnabled(true);
        WebView.setWebContentsDebuggingEnabled(true);

        Log.v("PREVIEW", html);

        String encodedHtml=null;
        try {
            // Base64 keeps characters such as '#' and '%' in the markup from being taken as URL
            // syntax by loadData.
            encodedHtml = Base64.encodeToString(html.getBytes("UTF-8"), Base64.DEFAULT);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // The mime type names the charset, so the decoded bytes are read as UTF-8 to match the
        // getBytes call above.
        web.loadData(encodedHtml, "text/html; charset=utf-8", "base64");
    }

}
