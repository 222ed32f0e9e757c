/*
 * Shows the tips page from a fixed web address in a WebView with JavaScript enabled.
 */
package com.galvinix.galvinix;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

public class TipsActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_tips);

        WebView web = (WebView) findViewById(R.id.webTips);
        web.getSettings().setJavaScriptEnabled(true);
        String url = "https://tips.example/GalviNix/README.md";
        web.loadUrl(url);
    }
}
