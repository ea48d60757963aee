/*
 * Collects image files from three folders into two parallel lists: full paths in paths and bare
 * names for display. Because the lists share an order, one list position indexes both. When send
 * is tapped, the checked positions are mapped back to paths and returned as the result.
 */
package com.calnelin.peipei.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.calnelin.peipei.R;
import com.calnelin.peipei.activity.base.BaseActivity;
import com.calnelin.peipei.tools.StorageDirs;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Lists the images in the photo folders (the app's and the phone's Pictures and DCIM); send returns
 * the chosen paths as photo_paths.
 */
public class PhotoChoserActivity extends BaseActivity {
    /**
     * Kept in the same order as the adapter's names, which lets onClick turn a checked row into
     * its path.
     */
    private final List<String> paths = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.choose_photo);
        setContentView(R.layout.activity_photo_choser);
        List<String> names = new ArrayList<>();
        for (File dir : new File[]{StorageDirs.getPhotoDir(),
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM)}) {
            // listFiles returns null for a missing or unreadable folder; the next line turns that
            // into an empty array so the folder is skipped.
            File[] files = dir.listFiles();
            for (File file : files != null ? files : new File[0]) {
                // Accepts only non-empty regular files whose name ends in jpg, jpeg, png, gif or
                // webp, in any letter case. Subfolders are not searched.
                if (file.isFile() && file.length() > 0 && file.getName().matches("(?i).+\\.(jpe?g|png|gif|webp)")) {
                    paths.add(file.getAbsolutePath());
                    names.add(file.getName());
                }
            }
        }
        final ListView list = (ListView) findViewById(R.id.photo_list);
        list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_multiple_choice, names));
        findViewById(R.id.send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ArrayList<String> chosen = new ArrayList<>();
                SparseBooleanArray checked = list.getCheckedItemPositions();
                // Walks every position instead of the array's keys; get returns false for rows
                // never touched. With nothing checked, RESULT_OK is still returned, with an empty
                // list.
                for (int i = 0; i < paths.size(); i++) {
                    if (checked.get(i)) {
                        chosen.add(paths.get(i));
                    }
                }
                setResult(RESULT_OK, new Intent().putStringArrayListExtra("photo_paths", chosen));
                finish();
            }
        });
    }
}
