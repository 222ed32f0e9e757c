/*
 * Stand-in for the libzxing QR scanner, which no registry here serves. In place of the camera (a
 * device) it reads the picture file qr.png in external storage (Environment.getExternalStorageDirectory())
 * and decodes the QR code in it with zxing: RESULT_OK with the text in the extra "result", or
 * RESULT_CANCELED when there is no picture or no code in it.
 */
package com.xys.libzxing.zxing.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.File;

public class CaptureActivity extends Activity {
    private static final String TAG = "CaptureActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        File picture = new File(Environment.getExternalStorageDirectory(), "qr.png");
        Bitmap bm = BitmapFactory.decodeFile(picture.getAbsolutePath());
        setResult(RESULT_CANCELED);
        if (bm != null) {
            int w = bm.getWidth(), h = bm.getHeight();
            int[] pixels = new int[w * h];
            bm.getPixels(pixels, 0, w, 0, 0, w, h);
            try {
                String text = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, pixels)))).getText();
                setResult(RESULT_OK, new Intent().putExtra("result", text));
            } catch (ReaderException e) {
                Log.w(TAG, "no QR code in " + picture);
            }
        }
        finish();
    }
}
