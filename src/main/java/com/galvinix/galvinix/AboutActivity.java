package com.galvinix.galvinix;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

/**
 * About Activity.
 */
public class AboutActivity extends Activity {

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_about);

        TextView txt = (TextView)findViewById(R.id.aboutVersion);

        /* Display the version of the app */
        txt.setText(SatFinderApp.app.appVersion);

        // The same TextView variable is reused for the receiver's version field.
        txt = (TextView)findViewById(R.id.idStbVersion);
        /* Display the version of the STB */
        txt.setText(SatFinderApp.app.stbVersion);

        /* Add a listener for the link to the WebSite */
        Button btn = (Button)findViewById(R.id.idAboutWebSiteVal);

        // The address comes from a string resource, so changing the link needs no code change.
        btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                /* Open the web site */
                Uri uri = Uri.parse(getResources().getString(R.string.strWebSiteVal));
                // ACTION_VIEW lets the system choose the app that opens the address; with no such
                // app, startActivity throws.
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            }
        });
    }
}
