// Stand-in for the MaterialFilePicker library's picker screen: a folder list from external storage.
package com.nbsp.materialfilepicker.ui;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

public class FilePickerActivity extends ListActivity {
    public static final String FILTER = "filter";
    public static final String FILTER_DIRECTORIES = "filter_directories";
    public static final String HIDDEN_FILES = "hidden_files";
    public static final String RESULT_FILE_PATH = "result_file_path";
    private static final String UP = "..";

    private final List<File> entries = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This stub always opens at external storage, unlike the library's picker, which can start
        // at a path passed in its intent.
        open(Environment.getExternalStorageDirectory());
    }

    private void open(File folder) {
        Pattern filter = (Pattern) getIntent().getSerializableExtra(FILTER);
        boolean filterDirectories = getIntent().getBooleanExtra(FILTER_DIRECTORIES, false);
        boolean hidden = getIntent().getBooleanExtra(HIDDEN_FILES, false);
        entries.clear();
        List<String> names = new ArrayList<>();
        if (folder.getParentFile() != null) {
            entries.add(folder.getParentFile());
            names.add(UP);
        }
        File[] files = folder.listFiles();
        if (files != null) {
            Arrays.sort(files);
            for (File file : files) {
                boolean matches = filter == null || filter.matcher(file.getName()).matches();
                if ((hidden || !file.isHidden()) && (matches || (file.isDirectory() && !filterDirectories))) {
                    entries.add(file);
                    names.add(file.getName());
                }
            }
        }
        setTitle(folder.getPath());
        setListAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
    }

    @Override
    protected void onListItemClick(ListView list, View view, int position, long id) {
        File file = entries.get(position);
        if (file.isDirectory()) {
            open(file);
        } else {
            setResult(RESULT_OK, new Intent().putExtra(RESULT_FILE_PATH, file.getAbsolutePath()));
            finish();
        }
    }
}
