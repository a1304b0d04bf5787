package com.pririrex.libs.embedded_apk_installer.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.pririrex.libs.commons.utils.Files;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies an APK from the app's raw resources to its cache, showing a text meanwhile, then hands the file to the
 * system package installer through the FileProvider declared in the manifest.
 */
public class ActivityEmbeddedApkInstaller extends Activity {

    private static final String EXTRA_RAW_RES_ID = ActivityEmbeddedApkInstaller.class.getName() + ".RAW_RES_ID";
    private static final String EXTRA_INSTALLING_TEXT = ActivityEmbeddedApkInstaller.class.getName() + ".INSTALLING_TEXT";

    public static void startToExtractAndInstallApkFile(Activity activity, int rawResId, String installingText) {
        activity.startActivity(new Intent(activity, ActivityEmbeddedApkInstaller.class)
                .putExtra(EXTRA_RAW_RES_ID, rawResId)
                .putExtra(EXTRA_INSTALLING_TEXT, installingText));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        text.setText(getIntent().getStringExtra(EXTRA_INSTALLING_TEXT));
        setContentView(text);

        final int rawResId = getIntent().getIntExtra(EXTRA_RAW_RES_ID, 0);
        final File apk = new File(new File(getCacheDir(), "apk"), "embedded.apk");
        new Thread(new Runnable() {
            @Override
            public void run() {
                final boolean copied = copy(rawResId, apk);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (copied) {
                            Uri uri = FileProvider.getUriForFile(ActivityEmbeddedApkInstaller.this,
                                    getPackageName() + ".embedded_apk_installer", apk);
                            startActivity(new Intent(Intent.ACTION_INSTALL_PACKAGE, uri)
                                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
                        }
                        finish();
                    }
                });
            }
        }).start();
    }

    private boolean copy(int rawResId, File apk) {
        Files.getCacheDir(this, apk.getParentFile().getName());
        try (InputStream in = getResources().openRawResource(rawResId);
             OutputStream out = new FileOutputStream(apk)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; )
                out.write(buffer, 0, n);
            return true;
        } catch (IOException | Resources.NotFoundException e) {
            e.printStackTrace();
            return false;
        }
    }
}
