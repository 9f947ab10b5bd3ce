/*
 * Shows the images of one folder in a two-column grid, lets the user select them by tapping, and
 * either deletes the selected files from disk or copies them to MainActivity.restorePath. The
 * folder is picked from ListActivity's static folderImagePaths and folderNames lists by the
 * "position" extra. The activity fields paths, items, selectedPaths and selectedPositions are
 * shared by the button listeners, the adapter's tap handler and the background CopyTask; paths and
 * items are kept index-aligned. Leaving through the home arrow or the back key sends a local
 * "Deleted Paths" broadcast carrying every path removed during the visit and the folder name.
 */
package com.ralmerex;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.daimajia.numberprogressbar.NumberProgressBar;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.gpaddy.PaddyApplication;
import com.steam.mastercleaner.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FolderActivity extends AppCompatActivity {
    private LinearLayout deleteButton;
    private LinearLayout restoreButton;
    private LinearLayout selectAllButton;
    private LinearLayout deselectAllButton;
    private LinearLayout actionLayout;
    private LinearLayout loadingLayout;
    private LinearLayout backButton;
    private RecyclerView recyclerView;
    private Toolbar toolbar;
    private ImageAdapter adapter;
    private NumberProgressBar progressBar;
    private Tracker tracker;

    /**
     * Image paths of the folder, index-aligned with items: a deletion removes the same index from
     * both lists.
     */
    private ArrayList<String> paths = new ArrayList<>();
    /**
     * Paths the user has selected; restore copies them in this list's order, and delete rebuilds
     * it from the sorted positions first.
     */
    private ArrayList<String> selectedPaths = new ArrayList<>();
    /**
     * Grows with each successful delete for the whole visit and is sent in the exit broadcast.
     */
    private ArrayList<String> deletedPaths = new ArrayList<>();
    /**
     * Grid indexes of the selection, kept beside selectedPaths; remove(int) on this list removes
     * by index, remove(Integer) by value.
     */
    private ArrayList<Integer> selectedPositions = new ArrayList<>();
    private ArrayList<ImageItem> items = new ArrayList<>();
    private String folderName;
    /**
     * Set after a delete and reset by any image tap; when false on exit, the selection is cleared
     * before finishing.
     */
    private boolean hasDeleted = false;

    /**
     * Written on the background thread by CopyTask and read on the UI thread; onCopyFinished sets
     * all three back to zero for the next restore.
     */
    private int successCount = 0;
    private int failCount = 0;
    private int progress = 0;


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Same exit path as onBackPressed, so the home arrow and the back key both report
                // deletions.
                if (!hasDeleted)
                    selectedPaths.clear();
                // LocalBroadcastManager delivers this only inside the app's own process.
                Intent i = new Intent("Deleted Paths");
                i.putExtra("Deleted List", deletedPaths);
                i.putExtra("folder_name", folderName);
                LocalBroadcastManager.getInstance(this).sendBroadcast(i);
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @SuppressLint("ResourceType")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.folder_activity);
        tracker = ((PaddyApplication) getApplication()).getTracker();
        deleteButton = (LinearLayout) findViewById(R.id.delete_btn);
        restoreButton = (LinearLayout) findViewById(R.id.restore_btn);
        actionLayout = (LinearLayout) findViewById(R.id.btn_layout);
        actionLayout.setVisibility(View.GONE);
        progressBar = (NumberProgressBar) findViewById(R.id.loading_view);
        loadingLayout = (LinearLayout) findViewById(R.id.loading_layout);
        backButton = (LinearLayout) findViewById(R.id.back_btn);
        selectAllButton = (LinearLayout) findViewById(R.id.select_all_btn);
        deselectAllButton = (LinearLayout) findViewById(R.id.deselect_all_btn);
        recyclerView = (RecyclerView) findViewById(R.id.recyclerview);
        // Two columns, scrolling vertically.
        StaggeredGridLayoutManager staggeredGridLayoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(staggeredGridLayoutManager);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(R.string.inside_folder_title);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        // Falls back to the first folder when the extra is absent.
        int position = getIntent().getIntExtra("position", 0);
        paths = ListActivity.folderImagePaths.get(position);
        for (String path : paths) {
            items.add(new ImageItem(path, false));
        }
        folderName = ListActivity.folderNames.get(position);
        adapter = new ImageAdapter(this, items);

        // With no rows onBindViewHolder never runs, and that is where the loading panel is
        // normally hidden, so it is hidden here instead.
        if (items.size() == 0) {
            findViewById(R.id.loadingPanel).setVisibility(View.GONE);
            Toast.makeText(this, R.string.no_image, Toast.LENGTH_LONG).show();
        }
        recyclerView.setAdapter(adapter);
        selectAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing first means repeated taps on select-all never add duplicate paths or
                // positions; the positions come out in ascending order.
                selectedPaths.clear();
                selectedPositions.clear();
                for (int i = 0; i < items.size(); i++) {
                    // adapter.items is the same list object as items, passed in the constructor,
                    // so this flags the rows the grid draws.
                    adapter.items.get(i).setSelected(true);
                    selectedPaths.add(items.get(i).getPath());
                    selectedPositions.add(i);
                }
                adapter.notifyDataSetChanged();
                actionLayout.setVisibility(View.VISIBLE);
            }
        });

        deselectAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedPaths.clear();
                selectedPositions.clear();
                for (int i = 0; i < items.size(); i++) {
                    adapter.items.get(i).setSelected(false);
                }
                adapter.notifyDataSetChanged();
                actionLayout.setVisibility(View.GONE);
            }
        });

        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps add positions in tap order; ascending order is what makes "position - i"
                // correct below, because every earlier removal shifts the later rows down by one.
                Collections.sort(selectedPositions);
                // Paths follow the sorted positions, so the i-th path is the i-th position.
                selectedPaths.clear();
                for (int position : selectedPositions)
                    selectedPaths.add(paths.get(position));
                // Counts successful deletions; it is both the shift applied to later positions and
                // the number shown in the toast.
                int i = 0;
                for (String path : selectedPaths) {
                    File file = new File(path);
                    // A file that stays on disk stays in the grid and is not counted.
                    if (!file.delete() && file.exists()) {
                        // remove(i) drops this failed entry by index, so the next path lines up
                        // with index i again; the row sits at its position minus i. For selected
                        // [1,3,5] where 3 fails: 1 is deleted (i=1), then position 3 is removed
                        // and row 2 unselected, and 5 is later found at row 4.
                        items.get(selectedPositions.remove(i) - i).setSelected(false);
                        continue;
                    }
                    // Removes the first equal string, keeping paths aligned with items.
                    paths.remove(path);
                    int adapterPosition = selectedPositions.get(i);
                    // For selected [1,3] both deleted: row 1 is removed with i=0, then position 3
                    // maps to row 2 with i=1.
                    items.remove(adapterPosition - i);
                    deletedPaths.add(path);
                    i++;
                }
                hasDeleted = true;
                // Rebinding every row also refreshes the positions captured by each row's click
                // listener after rows have shifted.
                adapter.notifyDataSetChanged();
                Toast.makeText(FolderActivity.this, i + " " + getResources().getString(R.string.delete_toast), Toast.LENGTH_LONG).show();
                selectedPositions.clear();
                selectedPaths.clear();
                actionLayout.setVisibility(View.GONE);
            }
        });

        restoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The overlay holds the progress bar; the back button is hidden and disabled until
                // the copy ends.
                loadingLayout.setVisibility(View.VISIBLE);
                backButton.setVisibility(View.INVISIBLE);
                backButton.setEnabled(false);
                new CopyTask().execute();
                // Analytics failures are swallowed so they cannot disturb the restore that has
                // already started.
                try {
                    tracker.send(new HitBuilders.EventBuilder()
                            .setCategory("Action")
                            .setAction("Button restore junk pickture")
                            .build());
                } catch (Exception ignored) {
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        if (!hasDeleted)
            selectedPaths.clear();
        Intent i = new Intent("Deleted Paths");
        i.putExtra("Deleted List", deletedPaths);
        i.putExtra("folder_name", folderName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
        finish();
        super.onBackPressed();

    }

    /**
     * Copies the selected files off the UI thread; the three overrides at the bottom only forward
     * to copyFiles, showProgress and onCopyFinished.
     */
    private class CopyTask extends AsyncTask<Void, Void, Void> {

        /**
         * Runs on the background thread and copies each selected file into the restore folder
         * under its own name; a failure on one file is counted and the loop moves on to the next.
         */
        protected Void copyFiles(Void... args) {
            // One intent is reused; its data is replaced with each new file's URI before every
            // broadcast, asking the media scanner to index the copy.
            Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            try {
                for (String currentFilePath : selectedPaths) {
                    // The last segment after "/" is the file name.
                    String[] pathParts = currentFilePath.split("/");
                    File file = new File(currentFilePath);
                    String fileNameEx = "";
                    // A name without a dot gets ".jpg" or ".png" by sniffing the file content;
                    // other types keep no extension.
                    if (!pathParts[pathParts.length - 1].contains(".")) {
                        if (FileTypeDetector.isJpeg(file)) {
                            fileNameEx = ".jpg";
                        } else if (FileTypeDetector.isPng(file)) {
                            fileNameEx = ".png";
                        }
                    }
                    // The name is appended straight to restorePath with no separator added.
                    File outFile = new File(MainActivity.restorePath + pathParts[pathParts.length - 1] + fileNameEx);
                    try {
                        copyRecursive(file, outFile);
                        intent.setData(Uri.fromFile(outFile));
                        sendBroadcast(intent);
                        successCount++;
                        // Integer percent of the whole selection: 3 of 4 copied gives 75.
                        progress = successCount * 100 / selectedPaths.size();
                        // Triggers onProgressUpdate on the UI thread, which pushes the shared
                        // progress field into the bar.
                        publishProgress();
                    } catch (Exception e) {
                        failCount++;
                        e.printStackTrace();
                    }
                }
            } catch (Exception ignored) {
            }
            return null;
        }

        /**
         * Runs on the UI thread after the copy: shows the result, then resets the selection,
         * counters and grid for the next round.
         */
        protected void onCopyFinished(Void aVoid) {
            super.onPostExecute(aVoid);
            // Recomputed from the totals, so it counts every file that was not copied, including
            // any left unvisited if the outer catch ended the loop early.
            failCount = selectedPaths.size() - successCount;
            backButton.setVisibility(View.VISIBLE);
            backButton.setEnabled(true);
            // The second format argument is one concatenated string: the restore path, a line
            // break and the fail count.
            Toast.makeText(FolderActivity.this, String.format(getResources().getString(R.string.restore_toast), successCount, MainActivity.restorePath + "\n    " + failCount), Toast.LENGTH_LONG).show();
            selectedPaths.clear();
            selectedPositions.clear();
            progress = 0;
            successCount = 0;
            failCount = 0;
            actionLayout.setVisibility(View.GONE);
            for (int i = 0; i < items.size(); i++) {
                adapter.items.get(i).setSelected(false);
            }
            adapter.notifyDataSetChanged();
            // The overlay stays visible until the back button is tapped; this listener hides it
            // and zeroes the bar.
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    loadingLayout.setVisibility(View.GONE);
                    progressBar.setProgress(0);
                }
            });
        }

        /**
         * Runs on the UI thread; progress was set on the background thread before publishProgress.
         */
        protected void showProgress(Void... values) {
            super.onProgressUpdate(values);
            progressBar.setProgress(progress);
        }

        @Override
        protected Void doInBackground(Void... params) {
            return copyFiles(params);
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            onCopyFinished(aVoid);
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            showProgress(values);
        }
    }

    /**
     * Binds each ImageItem to a tile whose tint and check mark follow its selected flag; tapping a
     * tile toggles that flag and updates the activity's selection lists.
     */
    public class ImageAdapter extends RecyclerView.Adapter<ImageAdapter.ImageHolder> {
        private List<ImageItem> items;
        private int backgroundResId;
        /**
         * Filled once in the constructor with the theme's selectableItemBackground so each tile
         * gets the touch feedback drawable.
         */
        private final TypedValue selectableBackground = new TypedValue();

        public class ImageHolder extends RecyclerView.ViewHolder {
            public final View rootView;
            public final ImageView image;
            public final LinearLayout desLayout;
            public final ImageView checkImage;

            public ImageHolder(View view) {
                super(view);
                this.rootView = view;
                this.image = (ImageView) view.findViewById(com.alertdialogpro.R.id.image);
                desLayout = (LinearLayout) view.findViewById(R.id.des_layout);
                // Description and check mark start hidden; onBindViewHolder shows the check mark
                // for selected items.
                desLayout.setVisibility(View.GONE);
                checkImage = (ImageView) view.findViewById(R.id.check_img);
                checkImage.setVisibility(View.GONE);
            }

            @Override
            public String toString() {
                return super.toString();
            }
        }

        private final Context context;

        public ImageAdapter(Context context, List<ImageItem> items) {
            // Passing true resolves attribute references down to a final resource id.
            context.getTheme().resolveAttribute(com.alertdialogpro.R.attr.selectableItemBackground, selectableBackground, true);
            backgroundResId = selectableBackground.resourceId;
            this.items = items;
            this.context = context;
        }

        @Override
        public ImageHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_image, parent, false);
            view.setBackgroundResource(backgroundResId);

            return new ImageHolder(view);
        }

        @Override
        public void onBindViewHolder(final ImageHolder holder, final int position) {
            // Reads the activity's items, the same list object this adapter holds.
            if (FolderActivity.this.items.get(position).isSelected()) {
                holder.checkImage.setVisibility(View.VISIBLE);
                // Alpha 65 gives a light translucent tint over selected images; alpha 0 below
                // removes it.
                holder.image.setColorFilter(Color.argb(65, 64, 66, 1));
            } else {
                holder.checkImage.setVisibility(View.GONE);
                holder.image.setColorFilter(Color.argb(0, 0, 0, 0));
            }
            // The listener keeps the position from this bind; it stays valid because every change
            // to the list is followed by notifyDataSetChanged.
            holder.image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!items.get(position).isSelected()) {
                        items.get(position).setSelected(true);
                        holder.checkImage.setVisibility(View.VISIBLE);
                        holder.image.setColorFilter(Color.argb(65, 64, 66, 1));
                        // The path and position are appended, so after single taps both lists hold
                        // the selection in tap order.
                        selectedPaths.add(paths.get(position));
                        selectedPositions.add(position);
                        if (selectedPaths.size() != 0)
                            actionLayout.setVisibility(View.VISIBLE);
                        else
                            actionLayout.setVisibility(View.GONE);
                    } else {
                        items.get(position).setSelected(false);
                        holder.checkImage.setVisibility(View.GONE);
                        holder.image.setColorFilter(Color.argb(0, 0, 0, 0));
                        selectedPaths.remove(paths.get(position));
                        // Boxing forces removal by value rather than by index.
                        selectedPositions.remove(new Integer(position));
                        if (selectedPaths.size() != 0)
                            actionLayout.setVisibility(View.VISIBLE);
                        else
                            actionLayout.setVisibility(View.GONE);
                    }
                    // Any tap cancels the after-delete state used on exit.
                    hasDeleted = false;
                }
            });

            // Glide loads from the file path and shows the item background colour until the image
            // arrives.
            Glide.with(holder.image.getContext()).load(items.get(position).getPath())
                    .placeholder(R.color.item_background)
                    .fitCenter().into(holder.image);
            // The first bound row hides the initial loading spinner; later calls leave it hidden.
            findViewById(R.id.loadingPanel).setVisibility(View.GONE);
        }

        @Override
        public int getItemCount() {
            // Returns 0 instead of throwing if the list is null.
            int result = 0;
            try {
                result = items.size();
            } catch (NullPointerException e) {
            }
            return result;
        }
    }

    /**
     * Copies a file, or a directory tree by recursing into each child name, creating missing
     * destination folders and throwing IOException when one cannot be made.
     */
    public void copyRecursive(File src, File dst) throws IOException {

        if (src.isDirectory()) {
            if (!dst.exists()) {
                if (!dst.mkdirs()) {
                    throw new IOException("Cannot create dir " + dst.getAbsolutePath());
                }
            }

            // For a directory, list() returns the child names, each copied to the same name under
            // dst.
            String[] children = src.list();
            for (int i = 0; i < children.length; i++) {
                copyRecursive(new File(src, children[i]), new File(dst, children[i]));
            }
        } else {
            // A single file needs its destination folder; mkdirs creates any missing parents.
            File dirDst = dst.getParentFile();
            if (dirDst != null && !dirDst.exists() && !dirDst.mkdirs()) {
                throw new IOException("Cannot create dir " + dirDst.getAbsolutePath());
            }

            try (InputStream in = new FileInputStream(src);
                 OutputStream out = new FileOutputStream(dst)) {

                // Copy the bits from input stream to output stream
                byte[] buf = new byte[1024];
                int len;
                // read returns -1 at end of stream, ending the loop; try-with-resources closes
                // both streams even when a read or write fails.
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
            }
        }
    }
}
