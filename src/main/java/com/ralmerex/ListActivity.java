/*
 * Scans external storage on a background task for folders that directly contain JPEG or PNG files,
 * judged by content, and shows each folder as a row with its image count. The results live in two
 * static parallel lists that FolderActivity reads by row position, which a row click passes in an
 * intent. A local broadcast sent after deletions triggers a redraw from the edited lists.
 */
package com.ralmerex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.steam.mastercleaner.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

public class ListActivity extends AppCompatActivity {
    // Parallel lists, one entry per folder holding images; FolderActivity reads them by position.
    public static ArrayList<ArrayList<String>> folderImagePaths = new ArrayList<>();
    public static ArrayList<String> folderNames = new ArrayList<>();

    private ArrayAdapter<String> adapter;

    // FolderActivity has already removed the deleted paths from folderImagePaths, so the rows
    // only need to be shown again.
    private final BroadcastReceiver deletedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            showRows();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.list_activity);
        // The lists are cleared first so a recreated activity does not append a second copy of
        // every folder.
        folderImagePaths.clear();
        folderNames.clear();
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        ListView listView = (ListView) findViewById(R.id.folder_list);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(ListActivity.this, FolderActivity.class);
                // The position indexes both static lists, which holds because rows are built in
                // the same order as folderNames.
                intent.putExtra("position", position);
                startActivity(intent);
            }
        });
        // The action must match the one FolderActivity sends, and onDestroy unregisters the
        // receiver so it does not outlive the activity.
        LocalBroadcastManager.getInstance(this).registerReceiver(deletedReceiver, new IntentFilter("Deleted Paths"));
        new ScanTask().execute();
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(deletedReceiver);
        super.onDestroy();
    }

    private void showRows() {
        // Rows are rebuilt from scratch, so counts reflect removed paths, and a folder emptied to
        // zero keeps its row, shown for example as "Other (0)".
        adapter.clear();
        for (int i = 0; i < folderNames.size(); i++)
            adapter.add(getString(R.string.folder_row, folderNames.get(i), folderImagePaths.get(i).size()));
    }

    private class ScanTask extends AsyncTask<Void, Void, Void> {
        private final ArrayList<ArrayList<String>> paths = new ArrayList<>();
        private final ArrayList<String> names = new ArrayList<>();

        // Every folder holding JPEG or PNG files, whatever their names, becomes one entry.
        private void scan(File dir) {
            // listFiles returns null for an unreadable folder or a non-directory, which ends that
            // branch.
            File[] files = dir.listFiles();
            if (files == null)
                return;
            // Sorting by path fixes the order of images and subfolders, for example a.jpg, b, c,
            // d.
            Arrays.sort(files);
            ArrayList<String> images = new ArrayList<>();
            for (File file : files) {
                // Subfolders are scanned before this folder's entry is added, so a nested image
                // folder comes ahead of its parent, and each entry holds only direct children.
                if (file.isDirectory())
                    scan(file);
                else if (FileTypeDetector.isJpeg(file) || FileTypeDetector.isPng(file))
                    images.add(file.getAbsolutePath());
            }
            // A folder without images gets no entry.
            if (!images.isEmpty()) {
                paths.add(images);
                names.add(dir.getName());
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Runs on a worker thread, so the static lists are filled only in onPostExecute.
            scan(Environment.getExternalStorageDirectory());
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            folderImagePaths.addAll(paths);
            folderNames.addAll(names);
            showRows();
        }
    }
}
