/*
 * Drives MainActivity under Robolectric through its flow: the storage prompt at launch, picking an
 * input file, choosing a format from a list dialog, choosing an output folder, settling a name
 * clash and running the conversion. Helpers click the real views and idle the main looper so that
 * posted dialogs and callbacks run. Results are fed back with receiveResult instead of running the
 * other activities. Tests reuse pickInput, pickFormat and pickFolder in that order, because the
 * save row stays hidden until an input is picked and the start row shows after the folder is
 * picked.
 */
package com.talteren.audtovid;

import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.folderselector.FolderChooserDialog;
import com.nbsp.materialfilepicker.ui.FilePickerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import ws.schild.jave.MultimediaObject;
import ws.schild.jave.process.ProcessWrapper;
import ws.schild.jave.process.ffmpeg.DefaultFFMPEGLocator;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String WRITE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    private final File storage = Environment.getExternalStorageDirectory();
    private final File out = new File(storage, "out");
    private MainActivity activity;

    /**
     * Each pass of the loop builds a fresh activity. A grant leaves it running, and then the
     * second answer must make it finish, whether that answer is a denial or an empty array as from
     * a cancelled prompt. The last launch pre-grants storage, so no request is expected.
     */
    @Test
    public void launchShowsTheFirstPicksAndAsksForStorage() {
        for (int[] refusal : new int[][]{{PERMISSION_DENIED}, {}}) {
            activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            assertSame(RuntimeEnvironment.getApplication(), MyGlobal.getInstance());
            assertEquals(activity.getString(R.string.app_name), text(R.id.tvTopTitle));
            assertVisible(true, R.id.tvAudioFile, R.id.tvFormat);
            assertVisible(false, R.id.tvSave, R.id.tvStart, R.id.GifImageView);
            ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
            assertArrayEquals(new String[]{WRITE}, request.requestedPermissions);
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PERMISSION_GRANTED});
            assertFalse(activity.isFinishing());
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, refusal);
            assertTrue(activity.isFinishing());
        }
        launch();
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void pickerListsMp4FilesAndFoldersAndReturnsThePath() throws Exception {
        File clip = file(storage, "clip.mp4");
        file(storage, "notes.txt");
        file(storage, ".hidden.mp4");
        file(new File(storage, "sub"), "inner.mp4");
        launch();
        activity.findViewById(R.id.tvAudioFile).performClick();
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(1, started.requestCode);
        FilePickerActivity picker = Robolectric.buildActivity(FilePickerActivity.class, started.intent).setup().get();
        assertEquals(Arrays.asList("..", "clip.mp4", "sub"), names(picker.getListAdapter()));
        // Position 2 is "sub", after ".." and "clip.mp4". notes.txt fails the mp4 filter and
        // .hidden.mp4 is hidden, so neither is listed.
        picker.getListView().performItemClick(null, 2, 0);
        assertEquals(Arrays.asList("..", "inner.mp4"), names(picker.getListAdapter()));
        // Position 0 ("..") climbs back to storage, where position 1 is clip.mp4. That is a file,
        // so the picker finishes with its path.
        picker.getListView().performItemClick(null, 0, 0);
        picker.getListView().performItemClick(null, 1, 0);
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        // The picker's result intent is passed back by hand, because under Robolectric the started
        // activity does not report to MainActivity on its own.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        assertEquals(clip.getPath(), text(R.id.tvAudioFile));
    }

    /**
     * The format list offers six formats in order, and choosing position 1 writes "MP3" into the
     * format row. The save row stays invisible until an input file is picked as well.
     */
    @Test
    public void formatListSetsTheLabelAndSaveWaitsForTheInput() throws Exception {
        launch();
        activity.findViewById(R.id.tvFormat).performClick();
        MaterialDialog dialog = dialog();
        assertEquals(activity.getString(R.string.audio_format_list), dialog.getTitleView().getText().toString());
        assertEquals("[AAC, MP3, M4A, WMA, WAV, FLAC]", dialog.getItems().toString());
        dialog.getRecyclerView().findViewHolderForAdapterPosition(1).itemView.performClick();
        assertEquals("MP3", text(R.id.tvFormat));
        assertVisible(false, R.id.tvSave);
        pickInput(file(storage, "clip.mp4"));
        assertVisible(true, R.id.tvSave);
    }

    /**
     * With clip.mp4 picked and MP3 chosen, picking folder out must give out/clip.mp3 as the output
     * path.
     */
    @Test
    public void folderChooserMakesTheOutputPath() throws Exception {
        launch();
        pickInput(file(storage, "clip.mp4"));
        pickFormat(1);
        assertVisible(true, R.id.tvSave);
        out.mkdirs();
        pickFolder(out);
        assertEquals(new File(out, "clip.mp3").getPath(), text(R.id.tvSave));
        assertVisible(true, R.id.tvStart);
    }

    /**
     * A clip.mp3 already in the folder makes the app ask first. The positive button keeps the
     * path, the negative one opens a name editor prefilled with the base name, and the neutral one
     * reopens the folder chooser.
     */
    @Test
    public void existingOutputAsksToOverwriteEditOrBrowse() throws Exception {
        file(out, "clip.mp3");
        file(out, "taken.mp3");
        launch();
        pickInput(file(storage, "clip.mp4"));
        pickFormat(1);
        pickFolder(out);
        MaterialDialog question = dialog();
        assertEquals(activity.getString(R.string.warnning_content), question.getContentView().getText().toString());
        question.getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals(new File(out, "clip.mp3").getPath(), text(R.id.tvSave));

        pickFolder(out);
        dialog().getActionButton(DialogAction.NEGATIVE).performClick();
        MaterialDialog edit = dialog();
        assertEquals(activity.getString(R.string.edit_filename), edit.getTitleView().getText().toString());
        assertEquals("clip", edit.getInputEditText().getText().toString());
        edit.getInputEditText().setText("taken");
        edit.getActionButton(DialogAction.POSITIVE).performClick();
        // "taken" also clashes with the existing taken.mp3, so the warning comes back, and
        // declining it again opens a new editor.
        dialog().getActionButton(DialogAction.NEGATIVE).performClick();
        edit = dialog();
        edit.getInputEditText().setText("fresh");
        edit.getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals(new File(out, "fresh.mp3").getPath(), text(R.id.tvSave));

        pickFolder(out);
        dialog().getActionButton(DialogAction.NEUTRAL).performClick();
        // The chooser is a fragment, so the looper must run before the fragment manager can find
        // it.
        idle();
        assertNotNull(chooser());
    }

    /**
     * Makes a real one-second sine clip with JAVE's ffmpeg, whose lavfi input generates the tone
     * and whose output container follows the .mp4 extension. The test then converts the clip to
     * MP3 and checks that the result is an mp3 file.
     */
    @Test
    public void startConvertsTheAudioAndResetsTheScreen() throws Exception {
        File clip = new File(storage, "clip.mp4");
        ProcessWrapper ffmpeg = new DefaultFFMPEGLocator().createExecutor();
        for (String argument : new String[]{"-f", "lavfi", "-i", "sine=duration=1", clip.getPath()}) {
            ffmpeg.addArgument(argument);
        }
        ffmpeg.execute();
        assertEquals(0, ffmpeg.getProcessExitCode());
        out.mkdirs();
        launch();
        pickInput(clip);
        pickFormat(1);
        pickFolder(out);
        activity.findViewById(R.id.tvStart).performClick();
        // The label changes at once but the conversion finishes later, so waitFor idles the looper
        // until the success text is posted.
        assertEquals(activity.getString(R.string.converting), text(R.id.tvStart));
        assertVisible(true, R.id.GifImageView);
        waitFor(() -> activity.getString(R.string.success).equals(text(R.id.tvStart)));
        assertEquals("mp3", new MultimediaObject(new File(out, "clip.mp3")).getInfo().getFormat());
        // Moves the main looper's clock two seconds ahead so that delayed posts run. After that
        // the screen must be back in its first state.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(activity.getString(R.string.choose_audio_file), text(R.id.tvAudioFile));
        assertEquals(activity.getString(R.string.start), text(R.id.tvStart));
        assertVisible(false, R.id.tvSave, R.id.tvStart, R.id.GifImageView);
    }

    /**
     * Position 4 is WAV, which no longer matches the .mp3 output chosen under MP3. Start therefore
     * shows a mismatch dialog and leaves the label as it was.
     */
    @Test
    public void startRefusesAChangedFormatAndReportsAFailedConversion() throws Exception {
        out.mkdirs();
        launch();
        pickInput(file(storage, "clip.mp4"));
        pickFormat(1);
        pickFolder(out);
        pickFormat(4);
        activity.findViewById(R.id.tvStart).performClick();
        assertEquals("File format does not match.", dialog().getContentView().getText().toString());
        assertEquals(activity.getString(R.string.start), text(R.id.tvStart));

        // Back on MP3 the check passes, but clip.mp4 holds only text. The conversion fails, a
        // toast starting with "ERROR: " reports it, and no output file is left.
        pickFormat(1);
        activity.findViewById(R.id.tvStart).performClick();
        waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("ERROR: "));
        assertFalse(new File(out, "clip.mp3").exists());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(activity.findViewById(R.id.tvAudioFile).isEnabled());
        assertVisible(false, R.id.tvStart, R.id.GifImageView);
    }

    /**
     * Grants both storage permissions before creating the activity, so launch makes no permission
     * request.
     */
    private void launch() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(WRITE, Manifest.permission.READ_EXTERNAL_STORAGE);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Creates the folder if needed and writes short text, not media. Tests that only need a path
     * use it, and the failing conversion relies on that content.
     */
    private static File file(File folder, String name) throws Exception {
        folder.mkdirs();
        return Files.write(new File(folder, name).toPath(), "not media".getBytes()).toFile();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void assertVisible(boolean visible, int... ids) {
        for (int id : ids) {
            assertEquals(visible ? View.VISIBLE : View.INVISIBLE, activity.findViewById(id).getVisibility());
        }
    }

    private static List<String> names(ListAdapter adapter) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            names.add((String) adapter.getItem(i));
        }
        return names;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Idles first so that a dialog shown by posted work exists, then returns the newest dialog.
     * That dialog must be a MaterialDialog or the cast throws.
     */
    private static MaterialDialog dialog() {
        idle();
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    private FolderChooserDialog chooser() {
        return (FolderChooserDialog) activity.getSupportFragmentManager().findFragmentByTag("optional-identifier");
    }

    /**
     * Polls up to 600 times with 100 ms sleeps, about a minute, idling the main looper between
     * checks so that results posted from worker threads are delivered. The final assert fails if
     * the condition never held.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 600 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
            idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    private void pickInput(File input) {
        activity.findViewById(R.id.tvAudioFile).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        // Skips the picker screen. Handing back a result intent with the path is enough for the
        // activity to take it as its input.
        shadowOf(activity).receiveResult(started, Activity.RESULT_OK, new Intent().putExtra("result_file_path", input.getPath()));
    }

    private void pickFormat(int position) {
        activity.findViewById(R.id.tvFormat).performClick();
        // Positions follow the list order AAC, MP3, M4A, WMA, WAV, FLAC, so 1 is MP3 and 4 is WAV.
        dialog().getRecyclerView().findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    /** Opens the chooser, which starts at /sdcard, goes up to / and down to the folder through its list. */
    private void pickFolder(File folder) {
        activity.findViewById(R.id.tvSave).performClick();
        idle();
        FolderChooserDialog chooser = chooser();
        MaterialDialog dialog = (MaterialDialog) chooser.getDialog();
        assertEquals("/sdcard", dialog.getTitleView().getText().toString());
        dialog.getRecyclerView().findViewHolderForAdapterPosition(0).itemView.performClick();
        // The path without its leading slash is split into names, so /a/b/out gives a, b, out.
        // Each name is found by its index in the current list and selected in turn, moving one
        // level down.
        for (String name : folder.getAbsolutePath().substring(1).split("/")) {
            chooser.onSelection(dialog, null, dialog.getItems().indexOf(name), name);
        }
        assertEquals(folder.getAbsolutePath(), dialog.getTitleView().getText().toString());
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        idle();
    }
}
