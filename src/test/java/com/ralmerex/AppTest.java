/*
 * Drives the image screens end to end under Robolectric. It seeds external storage with files that
 * carry image signatures, follows MainActivity to ListActivity and a FolderActivity, then checks
 * rows, selection, deletion, restoring and FileTypeDetector. start waits for the background scan,
 * and open clicks a row and builds the activity from the captured intent. tap and click act on
 * views before idling the main looper. Assertions read both the widgets and ListActivity's static
 * lists, which FolderActivity edits in place.
 */
package com.ralmerex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;

import com.daimajia.numberprogressbar.NumberProgressBar;
import com.steam.mastercleaner.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    /**
     * Begins with the detector's three JPEG signature bytes and continues past them, so the file
     * is longer than the signature.
     */
    private static final byte[] JPEG = {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xE0, 0, 0x10};
    /**
     * Begins with the eight bytes the detector's PNG check expects, followed by two padding bytes.
     */
    private static final byte[] PNG = {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n', 0, 0};
    /**
     * Matches neither signature; it is used for non-image files and to overwrite an image in
     * place.
     */
    private static final byte[] TEXT = "just some notes".getBytes();

    private File camera;

    /**
     * Runs before every test. Camera gets four images, only one with an extension, and Other gets
     * one image plus a text file, so the scan must give exactly two rows.
     */
    @Before
    public void makeFiles() throws IOException {
        camera = new File(Environment.getExternalStorageDirectory(), "Camera");
        write(new File(camera, "a.jpg"), JPEG);
        write(new File(camera, "b"), PNG);
        write(new File(camera, "c"), JPEG);
        write(new File(camera, "d"), JPEG);
        File other = new File(Environment.getExternalStorageDirectory(), "Other");
        write(new File(other, "e"), PNG);
        write(new File(other, "notes.txt"), TEXT);
    }

    private static void write(File file, byte[] data) throws IOException {
        // Missing parent folders are created so nested paths such as Tree/sub/deeper can be
        // written.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
    }

    /**
     * Runs main-looper tasks that fall due within the next 100 ms of the looper's clock.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    // Idles the main looper until the AsyncTask's result shows, for five seconds at most.
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // The scan runs on a real worker thread, so each round sleeps in real time, then idles the
        // looper so onPostExecute can be delivered.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
        // Fails the test instead of returning quietly when the condition never came true.
        assertTrue(done.getAsBoolean());
    }

    /**
     * Reads the ListView's rows as text, for example "Camera (4)" for the seeded Camera folder.
     */
    private static List<String> rows(ListActivity list) {
        ListView view = (ListView) list.findViewById(R.id.folder_list);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < view.getCount(); i++)
            rows.add((String) view.getItemAtPosition(i));
        return rows;
    }

    private static ListActivity start() throws InterruptedException {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Robolectric records MainActivity's intent instead of launching it, so the ListActivity
        // is built from that recorded intent.
        Intent next = shadowOf(main).getNextStartedActivity();
        final ListActivity list = Robolectric.buildActivity(ListActivity.class, next).setup().get();
        // Two rows mean the scan is done, since onPostExecute adds every folder at once.
        waitFor(() -> rows(list).size() == 2);
        return list;
    }

    private static FolderActivity open(ListActivity list, int row) {
        ListView view = (ListView) list.findViewById(R.id.folder_list);
        // Clicking goes through ListActivity's listener, so the recorded intent carries the row
        // position extra.
        view.performItemClick(null, row, row);
        Intent next = shadowOf(list).getNextStartedActivity();
        FolderActivity folder = Robolectric.buildActivity(FolderActivity.class, next).setup().get();
        // Lets work posted during FolderActivity's setup run before the test inspects it.
        idle();
        return folder;
    }

    private static FolderActivity.ImageAdapter.ImageHolder holder(FolderActivity folder, int position) {
        RecyclerView grid = (RecyclerView) folder.findViewById(R.id.recyclerview);
        // Gives null for a position that is not laid out, so only the four seeded Camera positions
        // are used.
        return (FolderActivity.ImageAdapter.ImageHolder) grid.findViewHolderForAdapterPosition(position);
    }

    /**
     * Taps in the given order, and each tap toggles that image's selection.
     */
    private static void tap(FolderActivity folder, int... positions) {
        for (int position : positions)
            holder(folder, position).image.performClick();
    }

    /**
     * Idles after the click so effects posted to the main thread are visible.
     */
    private static void click(FolderActivity folder, int id) {
        folder.findViewById(id).performClick();
        idle();
    }

    private static int visibility(FolderActivity folder, int id) {
        return folder.findViewById(id).getVisibility();
    }

    /**
     * Reads file names from ListActivity's shared list for that folder index, which shows what
     * FolderActivity has removed.
     */
    private List<String> names(int folder) {
        List<String> names = new ArrayList<>();
        for (String path : ListActivity.folderImagePaths.get(folder))
            names.add(new File(path).getName());
        return names;
    }

    @Test
    public void startListsImageFoldersAndARowOpensItsImages() throws InterruptedException {
        ListActivity list = start();
        // Row order and image order both come from the sorted scan, and Other's text file is not
        // counted.
        assertEquals(Arrays.asList("Camera (4)", "Other (1)"), rows(list));
        FolderActivity folder = open(list, 0);
        assertEquals(Arrays.asList("a.jpg", "b", "c", "d"), names(0));
        assertEquals(4, ((RecyclerView) folder.findViewById(R.id.recyclerview)).getAdapter().getItemCount());
        // With nothing selected yet, both the loading panel and the button bar are hidden.
        assertEquals(View.GONE, visibility(folder, R.id.loadingPanel));
        assertEquals(View.GONE, visibility(folder, R.id.btn_layout));
    }

    @Test
    public void tapSelectsAndUnselectsAndTheActionBarFollows() throws InterruptedException {
        FolderActivity folder = open(start(), 0);
        tap(folder, 0, 2);
        FolderActivity.ImageAdapter.ImageHolder first = holder(folder, 0);
        assertEquals(View.VISIBLE, first.checkImage.getVisibility());
        // A selected image shows its check mark and carries exactly this tint filter, while an
        // unselected one shows no check mark.
        assertEquals(new PorterDuffColorFilter(Color.argb(65, 64, 66, 1), PorterDuff.Mode.SRC_ATOP), first.image.getColorFilter());
        assertEquals(View.GONE, holder(folder, 1).checkImage.getVisibility());
        assertEquals(View.VISIBLE, visibility(folder, R.id.btn_layout));
        tap(folder, 0);
        assertEquals(View.GONE, first.checkImage.getVisibility());
        // The bar stays while position 2 is still selected and hides only once the selection is
        // empty.
        assertEquals(View.VISIBLE, visibility(folder, R.id.btn_layout));
        tap(folder, 2);
        assertEquals(View.GONE, visibility(folder, R.id.btn_layout));
    }

    @Test
    public void selectAllThenDeselectAll() throws InterruptedException {
        FolderActivity folder = open(start(), 0);
        // Select all marks every image and shows the bar; deselect all clears every mark and hides
        // the bar again.
        click(folder, R.id.select_all_btn);
        for (int i = 0; i < 4; i++)
            assertEquals(View.VISIBLE, holder(folder, i).checkImage.getVisibility());
        assertEquals(View.VISIBLE, visibility(folder, R.id.btn_layout));
        click(folder, R.id.deselect_all_btn);
        for (int i = 0; i < 4; i++)
            assertEquals(View.GONE, holder(folder, i).checkImage.getVisibility());
        assertEquals(View.GONE, visibility(folder, R.id.btn_layout));
    }

    @Test
    public void deleteRemovesTheSelectedFilesFromDiskAndGrid() throws InterruptedException {
        FolderActivity folder = open(start(), 0);
        // Positions are tapped out of order, yet both b and d go while a.jpg and c stay, on disk
        // and in the shared list.
        tap(folder, 3, 1);
        click(folder, R.id.delete_btn);
        assertFalse(new File(camera, "b").exists());
        assertFalse(new File(camera, "d").exists());
        assertTrue(new File(camera, "c").exists());
        assertEquals(Arrays.asList("a.jpg", "c"), names(0));
        assertEquals(2, ((RecyclerView) folder.findViewById(R.id.recyclerview)).getAdapter().getItemCount());
        // The toast counts the deleted files, and the bar hides because nothing is selected.
        assertEquals("2 images deleted", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, visibility(folder, R.id.btn_layout));
    }

    private static void restore(final FolderActivity folder) throws InterruptedException {
        click(folder, R.id.restore_btn);
        // The loading layout must show right after the click; restoring counts as finished only
        // once the back button shows.
        assertEquals(View.VISIBLE, visibility(folder, R.id.loading_layout));
        waitFor(() -> visibility(folder, R.id.back_btn) == View.VISIBLE);
    }

    @Test
    public void restoreCopiesTheSelectionNamedByContentAndReportsIt() throws InterruptedException, IOException {
        FolderActivity folder = open(start(), 0);
        // d is overwritten with text after the grid has loaded, so it stays selectable but no
        // longer starts with an image signature.
        write(new File(camera, "d"), TEXT);
        click(folder, R.id.select_all_btn);
        restore(folder);
        File restored = new File(MainActivity.restorePath);
        // Copies are named by content: b gains .png and c gains .jpg, a.jpg keeps its single
        // extension, and d, now text, keeps its bare name.
        for (String name : new String[]{"a.jpg", "b.png", "c.jpg", "d"})
            assertTrue(name, new File(restored, name).exists());
        // The copy must hold exactly the source's bytes.
        assertTrue(Arrays.equals(PNG, Files.readAllBytes(new File(restored, "b.png").toPath())));
        NumberProgressBar bar = (NumberProgressBar) folder.findViewById(R.id.loading_view);
        // All four files done leave the bar at 100, and the toast reports 4 restored and 0 not
        // restored.
        assertEquals(100, bar.getProgress());
        assertEquals("4 images restored to " + MainActivity.restorePath + "\n    0 images not restored",
                ShadowToast.getTextOfLatestToast());
        // Counts media-scanner broadcasts, expecting one per restored file.
        int scans = 0;
        for (Intent intent : shadowOf(folder.getApplication()).getBroadcastIntents())
            if (Intent.ACTION_MEDIA_SCANNER_SCAN_FILE.equals(intent.getAction()))
                scans++;
        assertEquals(4, scans);
        assertEquals(View.GONE, visibility(folder, R.id.btn_layout));
        // Back hides the loading layout and resets the bar to 0.
        click(folder, R.id.back_btn);
        assertEquals(View.GONE, visibility(folder, R.id.loading_layout));
        assertEquals(0, bar.getProgress());
    }

    @Test
    public void afterARestoreDeleteRemovesTheNewSelection() throws InterruptedException {
        FolderActivity folder = open(start(), 0);
        tap(folder, 0);
        restore(folder);
        // The restore also clears the selection, so the next tap selects only c and the delete
        // removes c alone.
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith("\n    0 images not restored"));
        tap(folder, 2);
        click(folder, R.id.delete_btn);
        assertFalse(new File(camera, "c").exists());
        assertTrue(new File(camera, "a.jpg").exists());
        assertEquals(Arrays.asList("a.jpg", "b", "d"), names(0));
        // The grid must hold the same images as the folder: deleting them all empties the disk.
        click(folder, R.id.select_all_btn);
        click(folder, R.id.delete_btn);
        assertEquals(0, camera.list().length);
    }

    @Test
    public void leavingByHomeReportsDeletionsAndTheListCountsAgain() throws InterruptedException {
        ListActivity list = start();
        FolderActivity folder = open(list, 0);
        final List<Intent> received = new ArrayList<>();
        // A second receiver on the same local action captures what FolderActivity sends when it
        // closes.
        LocalBroadcastManager.getInstance(folder).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, new IntentFilter("Deleted Paths"));
        tap(folder, 1);
        click(folder, R.id.delete_btn);
        // The toolbar's home item must finish the activity and send exactly one broadcast.
        shadowOf(folder).clickMenuItem(android.R.id.home);
        idle();
        assertTrue(folder.isFinishing());
        assertEquals(1, received.size());
        // The broadcast carries the absolute paths deleted while the folder was open, plus the
        // folder's name.
        assertEquals(Arrays.asList(new File(camera, "b").getAbsolutePath()), received.get(0).getSerializableExtra("Deleted List"));
        assertEquals("Camera", received.get(0).getStringExtra("folder_name"));
        // ListActivity's own receiver redraws the rows, so Camera now counts 3.
        assertEquals(Arrays.asList("Camera (3)", "Other (1)"), rows(list));
    }

    @Test
    public void anEmptiedFolderShowsTheNoImageToastAndNoSpinner() throws InterruptedException {
        ListActivity list = start();
        FolderActivity folder = open(list, 1);
        // e is Other's only listed image, so select all and delete leave the folder with no
        // images.
        click(folder, R.id.select_all_btn);
        click(folder, R.id.delete_btn);
        folder.onBackPressed();
        idle();
        // The emptied folder keeps its row with a count of 0.
        assertEquals(Arrays.asList("Camera (4)", "Other (0)"), rows(list));
        folder = open(list, 1);
        // Reopening it shows the no-image toast, and the loading panel stays hidden.
        assertEquals("No images in this folder", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, visibility(folder, R.id.loadingPanel));
    }

    @Test
    public void copyRecursiveCopiesAFolderTree() throws IOException {
        File tree = new File(camera.getParentFile(), "Tree");
        write(new File(tree, "sub/deeper/x"), PNG);
        write(new File(tree, "y.txt"), TEXT);
        File copy = new File(camera.getParentFile(), "Copy");
        // The activity is made with new and never set up, so copyRecursive needs no lifecycle;
        // nested folders and non-image files are copied byte for byte.
        new FolderActivity().copyRecursive(tree, copy);
        assertTrue(Arrays.equals(PNG, Files.readAllBytes(new File(copy, "sub/deeper/x").toPath())));
        assertTrue(Arrays.equals(TEXT, Files.readAllBytes(new File(copy, "y.txt").toPath())));
    }

    @Test
    public void fileTypeDetectorReadsLeadingSignatures() throws IOException {
        File shortJpeg = new File(camera, "short");
        // Only two of the three JPEG signature bytes are written, so the read hits end of file and
        // the check gives false.
        write(shortJpeg, Arrays.copyOf(JPEG, 2));
        assertTrue(FileTypeDetector.isJpeg(new File(camera, "c")));
        assertFalse(FileTypeDetector.isPng(new File(camera, "c")));
        assertTrue(FileTypeDetector.isPng(new File(camera, "b")));
        assertFalse(FileTypeDetector.isJpeg(new File(camera, "b")));
        File text = new File(camera.getParentFile(), "Other/notes.txt");
        assertFalse(FileTypeDetector.isJpeg(text) || FileTypeDetector.isPng(text));
        assertFalse(FileTypeDetector.isJpeg(shortJpeg));
        // A missing file cannot be opened and counts as neither type.
        assertFalse(FileTypeDetector.isJpeg(new File(camera, "missing")));
    }
}
