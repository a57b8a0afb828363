/*
 * Walks the user through converting a video's audio track: pick an .mp4 file, pick a target audio
 * format from a list, pick a destination folder, then start an AndroidAudioConverter run. Three
 * flags (isInput, isFormat, isOutPut) decide which buttons show. Save appears once a file and a
 * format are chosen but no output yet, and Start appears once all three are set. The output name
 * is the input's base name plus the lowercased format label, and an existing file brings up a
 * dialog to overwrite, rename or pick another folder. Either result of a conversion resets the
 * screen after two seconds, and a denied storage permission closes the activity.
 */
package com.talteren.audtovid;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import cafe.adriel.androidaudioconverter.AndroidAudioConverter;
import cafe.adriel.androidaudioconverter.callback.IConvertCallback;
import cafe.adriel.androidaudioconverter.model.AudioFormat;

import com.talteren.audtovid.util.PermissionManager;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.folderselector.FolderChooserDialog;
import com.nbsp.materialfilepicker.MaterialFilePicker;

import java.io.File;
import java.util.regex.Pattern;

import pl.droidsonroids.gif.GifImageView;

public class MainActivity extends AppCompatActivity implements View.OnClickListener, FolderChooserDialog.FolderCallback {
    /**
     * Request code that ties the permission prompt in checkPermissions to the check in
     * onRequestPermissionsResult.
     */
    private static final int REQUEST_STORAGE_PERMISSION = 300;
    /**
     * Counts onProgress callbacks for the current conversion; convertAudio sets it back to 0
     * before each run.
     */
    private int progres = 0;
    /**
     * Step sizes returned by getUnit: 1024, 16384 and 262144 bytes.
     */
    private long mUnit_1k = 1024;
    private long mUnit_1M = 16 * 1024;
    private long mUnit_10M = 256 * 1024;
    private AudioFormat mAudioFormat;
    private int total_count = 0;
    private File inputFile;
    private File outputFile;
    private TextView tvAudioFile;
    private TextView tvFormat;
    private TextView tvSave;
    private TextView tvStart;
    private GifImageView gifImageView;
    /**
     * Flags are set by onActivityResult, the format dialog and onFolderSelection, and resetView
     * clears all three.
     */
    private boolean isInput = false;
    private boolean isOutPut = false;
    private boolean isFormat = false;

    /**
     * Folder from the last onFolderSelection; editDlg builds renamed outputs in this same folder.
     */
    private String folder_path = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        initView();
        // Permission is checked after the views exist, so a denial that calls finish() acts on a
        // fully built activity.
        checkPermissions();

    }

    private void initView() {
        TextView tvTopTitle = findViewById(R.id.tvTopTitle);
        tvTopTitle.setText(getResources().getString(R.string.app_name));
        tvAudioFile = findViewById(R.id.tvAudioFile);
        tvAudioFile.setOnClickListener(this);
        tvFormat = findViewById(R.id.tvFormat);
        tvFormat.setOnClickListener(this);
        tvStart = findViewById(R.id.tvStart);
        tvStart.setOnClickListener(this);
        tvSave = findViewById(R.id.tvSave);
        tvSave.setOnClickListener(this);

        gifImageView = findViewById(R.id.GifImageView);
        tvAudioFile.setVisibility(View.VISIBLE);
        tvFormat.setVisibility(View.VISIBLE);
        // Start, the animation and Save stay hidden until the flags allow them.
        tvStart.setVisibility(View.INVISIBLE);
        gifImageView.setVisibility(View.INVISIBLE);
        tvSave.setVisibility(View.INVISIBLE);


    }

    private void checkPermissions() {
        if (!PermissionManager.isAllowedPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE})) {
            PermissionManager.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    REQUEST_STORAGE_PERMISSION);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_STORAGE_PERMISSION
                && !PermissionManager.checkPermissionGrantResult(grantResults)) {
            // Closes the activity when the storage permission is refused, since saving output to a
            // chosen folder depends on it.
            finish();
        }
    }

    /**
     * Converts originalFile into convertedFile in the given format. The callbacks update the UI,
     * errors are reported by a toast, and either outcome resets the screen.
     */
    private void convertAudio(final File originalFile, File convertedFile, AudioFormat format) {

        IConvertCallback callback = new IConvertCallback() {
            @Override
            public void onSuccess(File convertedFile) {
                tvStart.setText(getResources().getString(R.string.success));
                gifImageView.setVisibility(View.INVISIBLE);
                resetView();
            }

            @Override
            public void onProgress() {
                // Only a counter for the log: onProgress carries no amount, so no percentage is
                // derived.
                progres = progres + 1;
                Log.i("++++++", "onProgress: " + progres);
            }

            @Override
            public void onStart() {
                gifImageView.setVisibility(View.VISIBLE);
                // Logs the count and the input length in bytes.
                Log.i("++++++", "onStart: " + progres + "file size " + originalFile.length());
            }

            @Override
            public void onFailure(Exception error) {
                Toast.makeText(MainActivity.this, "ERROR: " + error.getMessage(), Toast.LENGTH_LONG).show();
                gifImageView.setVisibility(View.INVISIBLE);
                resetView();
            }
        };

        // Reset here so each conversion logs its own progress count from 1.
        progres = 0;
        AndroidAudioConverter.with(MainActivity.this)
                // Your current audio file
                .setFile(originalFile)
                .setConvertedFile(convertedFile)
                // Your desired audio format

                .setFormat(format)

                // An callback to know when conversion is finished
                .setCallback(callback)

                // Start conversion
                .convert();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tvAudioFile:
                chooseAudioFile();
                break;

            case R.id.tvFormat:
                new MaterialDialog.Builder(this)
                        .title(R.string.audio_format_list)
                        .items(R.array.audio_format)
                        .itemsCallback(new MaterialDialog.ListCallback() {
                            @Override
                            public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                                // The chosen label is shown on the button and later becomes the
                                // output extension in onFolderSelection.
                                tvFormat.setText(text);
                                // Lowercased to match AudioFormat.getFormat() strings; for example
                                // "MP3" becomes "mp3" and selects AudioFormat.MP3.
                                String audioFormatString = text.toString().toLowerCase();
                                if (TextUtils.equals(audioFormatString, AudioFormat.AAC.getFormat())) {
                                    mAudioFormat = AudioFormat.AAC;
                                } else if (TextUtils.equals(audioFormatString, AudioFormat.MP3.getFormat())) {
                                    mAudioFormat = AudioFormat.MP3;
                                } else if (TextUtils.equals(audioFormatString, AudioFormat.M4A.getFormat())) {
                                    mAudioFormat = AudioFormat.M4A;
                                } else if (TextUtils.equals(audioFormatString, AudioFormat.WMA.getFormat())) {
                                    mAudioFormat = AudioFormat.WMA;
                                } else if (TextUtils.equals(audioFormatString, AudioFormat.WAV.getFormat())) {
                                    mAudioFormat = AudioFormat.WAV;
                                } else {
                                    // Any label that matches none of the five checks above falls
                                    // back to FLAC.
                                    mAudioFormat = AudioFormat.FLAC;
                                }

                                isFormat = true;
                                // Save is offered only when no output is set yet; once a folder is
                                // picked, changing the format does not show Save again.
                                if (isInput && isFormat && !isOutPut) {
                                    tvSave.setVisibility(View.VISIBLE);
                                    tvSave.setEnabled(true);
                                }
                                Log.i("++++++", "onSelection: " + which + "  " + text);
                            }
                        })
                        .show();

                break;

            case R.id.tvSave:
                saveAsDlg();
                break;
            case R.id.tvStart:
                // The output extension was fixed when the folder was picked, so switching format
                // afterwards makes the check fail and only shows a warning.
                if (!checkFormat()) {
                    showOkayDialog();
                    return;
                }
                gifImageView.setVisibility(View.VISIBLE);
                tvStart.setText(getResources().getString(R.string.converting));
                // All inputs are disabled during conversion; resetView enables them again after
                // the callback.
                tvStart.setEnabled(false);
                tvAudioFile.setEnabled(false);
                tvFormat.setEnabled(false);
                tvSave.setEnabled(false);
                convertAudio(inputFile, outputFile, mAudioFormat);
                break;
        }
    }

    private void saveAsDlg() {
        new FolderChooserDialog.Builder(this)
                .chooseButton(R.string.ok)  // changes label of the choose button
                .cancelButton(R.string.cancel)  // changes label of the cancel button
                .initialPath("/sdcard")  // changes initial path
                .tag("optional-identifier")
                .goUpLabel("Up")
                .show(this);
    }

    private void chooseAudioFile() {
        //mp4
        new MaterialFilePicker()
                .withActivity(this)
                .withRequestCode(1)
                .withFilter(Pattern.compile(".*\\.(mp4)$")) // Filtering files and directories by file name using regexp
                .withFilterDirectories(false) // Set directories filterable
                .withHiddenFiles(false) // Do not show hidden files and folders
                .start();

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled picker returns a result other than RESULT_OK and leaves the current
        // selection unchanged.
        if (resultCode == RESULT_OK) {
            if (requestCode == 1) {
                String filePath = data.getStringExtra("result_file_path");

                inputFile = new File(filePath);
                isInput = true;
                tvAudioFile.setText(inputFile.getPath());
                // The output name comes from the input, so a new input needs the folder picked again.
                isOutPut = false;
                // Start is hidden until a folder is chosen again for the new input.
                tvStart.setVisibility(View.INVISIBLE);
                tvSave.setText(getResources().getString(R.string.save_as));
                if (isInput && isFormat && !isOutPut) {
                    tvSave.setVisibility(View.VISIBLE);
                    tvSave.setEnabled(true);
                }

            }
        }
    }


    @Override
    public void onFolderSelection(@NonNull FolderChooserDialog dialog, @NonNull File folder) {
        folder_path = folder.getAbsolutePath();
        // Split the file name at its last dot: [base name, extension]
        String[] fileNameSplit = inputFile.getName().split("\\.(?=[^\\.]+$)");
        String outFormat = tvFormat.getText().toString().trim().toLowerCase();
        // For example, input "clip.mp4", format label "MP3" and folder /sdcard/Music give
        // /sdcard/Music/clip.mp3.
        outputFile = new File(folder_path, fileNameSplit[0] + "." + outFormat);
        if (outputFile.exists()) {
            // The dialog only changes the label or the name; outputFile already points at the
            // existing file, and overwrite keeps it.
            questionDialog();
        } else {
            tvSave.setText(outputFile.getPath());
        }
        // Set even when the overwrite dialog is still open, so Start becomes available at once.
        isOutPut = true;
        if (isInput && isFormat && isOutPut) {
            tvStart.setVisibility(View.VISIBLE);
            tvStart.setEnabled(true);
        }
    }

    @Override
    public void onFolderChooserDismissed(@NonNull FolderChooserDialog dialog) {

    }

    private void resetView() {
        // A Handler made without arguments posts to the calling thread's Looper.
        Handler handler = new Handler();
        // The 2000 ms delay leaves the success text or the toast visible before the screen goes
        // back to its first state.
        handler.postDelayed(new Runnable() {
            public void run() {
                tvAudioFile.setText(getResources().getString(R.string.choose_audio_file));
                tvFormat.setText(getResources().getString(R.string.choose_format));
                tvStart.setText(getResources().getString(R.string.start));
                tvSave.setText(getResources().getString(R.string.save_as));

                isInput = false;
                isFormat = false;
                isOutPut = false;
                tvStart.setVisibility(View.INVISIBLE);
                gifImageView.setVisibility(View.INVISIBLE);
                tvSave.setVisibility(View.INVISIBLE);
                tvAudioFile.setVisibility(View.VISIBLE);
                tvFormat.setVisibility(View.VISIBLE);
                tvAudioFile.setEnabled(true);
                tvFormat.setEnabled(true);
                // Start is enabled again but stays invisible until a new input, format and folder
                // are chosen.
                tvStart.setEnabled(true);
            }
        }, 2000);
    }

    private long getUnit(long file_length) {
        long unit;
        // For example, a 300 KB file (307200 bytes) is under 512000 and gets 1024. Exactly 512000
        // bytes, or a length of 0, matches neither range test and falls through to the largest
        // unit.
        if (file_length > 0 && file_length < 500 * mUnit_1k) {
            unit = mUnit_1k;
        } else if (file_length > 500 * mUnit_1k && file_length < 5 * 1024 * mUnit_1k) {
            unit = mUnit_1M;
        } else {
            unit = mUnit_10M;
        }
        return unit;
    }

    private void questionDialog() {
        // Offers three ways out when outputFile already exists: overwrite keeps it, edit asks for
        // a new base name, and browse reopens the folder chooser.
        new MaterialDialog.Builder(this)
                .title(R.string.warnning)
                .content(R.string.warnning_content)
                .neutralText(R.string.browser)
                .positiveText(R.string.overwrite)
                .negativeText(R.string.edit)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        tvSave.setText(outputFile.getPath());

                    }
                })
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        // The split is at the last dot, so "my.song.mp4" yields the base "my.song"
                        // as the suggested name.
                        String fileNameSplit[] = inputFile.getName().split("\\.(?=[^\\.]+$)");
                        editDlg(fileNameSplit[0]);
                    }
                })
                .onNeutral(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        saveAsDlg();
                    }
                }).show();
    }

    /**
     * Asks for a new base name and keeps the extension of the current outputFile.
     */
    private void editDlg(String defaultName) {
        new MaterialDialog.Builder(this)
                .title(R.string.edit_filename)
                .content(outputFile.getPath())
                .inputType(InputType.TYPE_CLASS_TEXT)
                .input("File name", defaultName, new MaterialDialog.InputCallback() {
                    @Override
                    public void onInput(MaterialDialog dialog, CharSequence input) {
                        Log.i("++++++", "onInput: " + input);
                        String[] fileNameSplit = outputFile.getName().split("\\.(?=[^\\.]+$)");
                        // Index 1 exists because outputFile was built as base + "." + format, so
                        // its name contains a dot followed by the format.
                        File editedName = new File(folder_path, input + "." + fileNameSplit[1]);
                        if (editedName.exists()) {
                            outputFile = editedName;
                            // A name that is also taken becomes outputFile and opens the overwrite
                            // dialog again, so the loop repeats until a free name is entered or
                            // overwrite is chosen.
                            questionDialog();
                        } else {
                            tvSave.setText(editedName.getPath());
                            outputFile = editedName;
                        }
                    }
                })
                .show();
    }

    private boolean checkFormat() {
        // Takes the extension after the last dot of the output name; for example, output
        // "clip.mp3" with WAV now selected gives "mp3" vs "wav", which returns false.
        String fileNameSplit[] = outputFile.getName().split("\\.(?=[^\\.]+$)");

        if (TextUtils.equals(mAudioFormat.getFormat(), fileNameSplit[1])) {
            return true;
        }
        return false;
    }

    /**
     * Shown when checkFormat fails. The empty positive handler just lets the button dismiss the
     * dialog, and no conversion is started.
     */
    public void showOkayDialog() {
        new MaterialDialog.Builder(this)
                .title("Warning")
                .content("File format does not match.")
                .positiveText("ok")
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {

                    }
                })
                .show();
    }
}
