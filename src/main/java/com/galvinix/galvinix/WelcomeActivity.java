/*
 * Shows a splash image and then moves on to MainActivity. If the stored MD5 matches a file named
 * welcome in external storage, that file's image replaces the layout's image. Tapping the image
 * opens MainActivity and also a browser. The browser gets the stored welcomeUrl when the file
 * matched, otherwise the strWebSiteVal resource. With no tap, a 3-second timer opens MainActivity
 * instead. The click handler, the timer task, the update branch and onDestroy all share timer,
 * task and timerEnable.
 */
package com.galvinix.galvinix;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

public class WelcomeActivity extends Activity
{
    private static final String TAG = "WelcomeActivity";

    Timer timer;
    TimerTask task;
    /**
     * Cleared by the click handler, the timer task and the update branch; onDestroy cancels the
     * task only while this is still true.
     */
    boolean timerEnable = true;
    /**
     * Set only when the welcome file's digest equals the stored hash, and it decides which URL the
     * click opens.
     */
    boolean welcomeFromNet = false;
    String url = null;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_welcome);
        ImageButton img = (ImageButton)findViewById(R.id.idImgWelcome);

        String strPath = Environment.getExternalStorageDirectory().getAbsolutePath();
        Log.w(TAG, strPath);

        // 查找本地的配置文件
        SharedPreferences sp = getSharedPreferences("settingConfig", Context.MODE_PRIVATE);
        String stringMd5 = sp.getString("welcomeMd5", "");
        url = sp.getString("welcomeUrl", "");
        // The default "" means no hash was saved, so the layout's own image stays.
        if (stringMd5.length() != 0)
        {
            Log.w(TAG, stringMd5);
            // The stored hex text becomes bytes so it can be compared with the digest of the
            // file's contents.
            byte[] md5 = CryptoUtils.hexStrToBytes(stringMd5);
            String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/welcome";
            byte[] buf = null;
            try
            {
                Log.w(TAG, "welcome:" + path);
                File fil = new File(Environment.getExternalStorageDirectory(), "welcome");
                try (FileInputStream fis = new FileInputStream(fil))
                {
                    // The buffer is sized from available(), and one read call fills it.
                    buf = new byte[fis.available()];
                    fis.read(buf);
                }
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }

            // If opening or reading the file threw IOException, buf is still null when it reaches
            // here.
            byte []md5_2 = CryptoUtils.getMD5(buf);
            Log.w(TAG, CryptoUtils.bytes2String(md5_2));
            // The file is decoded and shown only on an exact byte-for-byte digest match.
            if (Arrays.equals(md5, md5_2))
            {
                welcomeFromNet = true;
                Bitmap bm = BitmapFactory.decodeFile(path);
                img.setImageBitmap(bm);
            }
        }

        img.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The timer is cancelled first so the pending task cannot start MainActivity a
                // second time.
                timer.cancel();
                task.cancel();
                timerEnable = false;
                Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                startActivity(intent);
                
                Uri uri;
                if (welcomeFromNet)
                {
                    Log.w(TAG, "net url: " + url);
                    // The decoded text is written back into url, so a second decode would work on
                    // the already decoded value.
                    url = Uri.decode(url);
                    Log.w(TAG, "decode url:" + url);
                    uri = Uri.parse(url);
                }
                else
                {
                    uri = Uri.parse(getResources().getString(R.string.strWebSiteVal));
                }
                
                Intent it = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(it);
                // Finishing removes the splash, so Back from the browser or MainActivity does not
                // return to it.
                finish();
            }
        });

        try
        {
            timer = new Timer();
            task = new TimerTask()
            {

                @Override
                public void run()
                {
                    Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                    startActivity(intent);
                    timerEnable = false;
                    finish();
                }
            };
            // The task runs once after 3 * 1000 = 3000 ms on the Timer's own thread, then starts
            // MainActivity and finishes.
            timer.schedule(task, 3 * 1000);
        }
        catch(IllegalStateException itx)
        {
            // Activity销毁时, 就会被cancel掉
        }

        Log.w(TAG, "New " + SatFinderApp.app.NewVersion + " old " + SatFinderApp.app.appVersion);
        // A mismatch means a newer version is known, so the splash stops its timer and goes to the
        // update flow instead.
        if (!SatFinderApp.app.NewVersion.equals(SatFinderApp.app.appVersion))
        {
            timer.cancel();
            task.cancel();
            timerEnable = false;

            // The update package is looked for in the app's internal files directory, not in
            // external storage.
            File file = new File(getFilesDir(),"GalvinixUpdate.apk");
            if(file.exists())
            {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.fromFile(file),"application/vnd.android.package-archive");
                startActivity(intent);
                finish();
            }
            else
            {
                Toast.makeText(this, "check update", Toast.LENGTH_LONG).show();
                // With no package present, an update check starts and the activity closes without
                // opening MainActivity.
                SatFinderApp.app.CheckNewVersion2();
                finish();
            }
        }
    }  

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // This line cancels the Timer itself; the task is cancelled only if no path has already
        // cleared timerEnable.
        timer.cancel();
        if (timerEnable)
        {
            task.cancel();
        }
    }
}
