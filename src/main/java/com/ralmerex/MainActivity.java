/*
 * Forwards straight to the folder list on start and holds the folder for restored copies, built
 * once from the external storage directory.
 */
package com.ralmerex;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;

public class MainActivity extends AppCompatActivity {
    // Restored copies go into this folder, set when the class loads so FolderActivity always has it.
    public static String restorePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/RestoredPhotos/";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // No layout is set and the activity is not finished.
        startActivity(new Intent(this, ListActivity.class));
    }
}
