/*
 * Dialog that lets the user browse folders on external storage volumes and confirm one. onStart
 * fills the list either with the single volume's contents or with one entry per volume. Tapping an
 * entry calls navigateTo, which sets currentDir and lists its subfolders, sorted by name, in a
 * background task. The up button moves to the parent but stops at any path in rootPaths, and OK
 * dismisses the dialog and then hands currentDir to the listener.
 */
package com.belvoto.filemanager.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.TextView;

import com.belvoto.R;
import com.belvoto.filemanager.comparator.NameComparator;
import com.belvoto.filemanager.pager.FileResultAdapter;
import com.belvoto.transfer.TheApplication;
import com.belvoto.transfer.utils.CommonUtils;
import com.belvoto.transfer.utils.filemanager.FileFilter;
import com.belvoto.transfer.utils.filemanager.FileItem;
import com.belvoto.transfer.utils.filemanager.FileTarget;
import com.belvoto.transfer.widget.EmptyListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;

/**
 * Directory chooser dialog for path selection.
 */
public final class DirectoryChooserDialog extends Dialog implements View.OnClickListener, AdapterView.OnItemClickListener {
    public interface DirectorySelectionListener {
        void onDirectorySelected(FileItem dir);
    }

    private final FileResultAdapter adapter;
    private EmptyListView listView;
    private TextView pathView;
    /**
     * Holds the path of every volume seen in onStart and sets the upper limit for the up button;
     * because it is a set, repeated onStart calls add no duplicates.
     */
    HashSet<String> rootPaths = new HashSet<>();
    /**
     * Stays null until a folder has been opened, so OK and up do nothing while only the volume
     * list is shown.
     */
    private FileItem currentDir;
    private DirectorySelectionListener listener;

    public DirectoryChooserDialog(Context context, DirectorySelectionListener l) {
        super(context);
        adapter = new FileResultAdapter((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
        listener = l;
    }

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.filemanager_directory_chooser_dialog);

        pathView = findViewById(R.id.tvPath);
        findViewById(R.id.ivUp).setOnClickListener(this);

        listView = findViewById(R.id.filelist);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);

        findViewById(R.id.btnCancel).setOnClickListener(this);
        findViewById(R.id.btnOK).setOnClickListener(this);

        Window window = getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        WindowManager.LayoutParams params = window.getAttributes();
        // Width is the screen width less the horizontal dialog margin on each side; height wraps
        // the content.
        params.width = TheApplication.screenWidth - 2 * getContext().getResources().getDimensionPixelSize(R.dimen.dialog_margin_horizontal);
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(params);

        setCanceledOnTouchOutside(true);
        setCancelable(true);
    }

    @Override
    protected final void onStart() {
        super.onStart();
        SparseArray<String> volumes = CommonUtils.getExternalStorageVolumes();
        // A single volume is opened straight away; several volumes are listed as entries so the
        // user picks one first.
        if (volumes.size() == 1) {
            String path = volumes.get(0);
            rootPaths.add(path);
            navigateTo(new FileTarget(null, path));
        } else {
            ArrayList<FileItem> items = new ArrayList<>();
            for (int i = 0, size = volumes.size(); i < size; i++) {
                int key = volumes.keyAt(i);
                String path = volumes.get(key);

                rootPaths.add(path);
                items.add(new FileTarget(null, path));
            }
            adapter.setItems(items);
        }
    }

    /**
     * Null is ignored, so a null parent leaves the dialog where it is. The path label changes at
     * once, while the folder list changes only when the task finishes.
     */
    private void navigateTo(FileItem dir) {
        if (dir == null) {
            return;
        }

        currentDir = dir;
        pathView.setText(dir.path);

        new AsyncTask<FileItem, Void, ArrayList<FileItem>>() {
            @Override
            protected ArrayList<FileItem> doInBackground(FileItem... dirs) {
                ArrayList<FileItem> result = new ArrayList<>();
                try {
                    // Only directories are kept, since the dialog selects folders rather than
                    // files.
                    result.addAll(dirs[0].listFiles(false, new FileFilter() {
                        @Override
                        public final boolean accept(FileItem item) {
                            return item.isDirectory();
                        }
                    }));
                    Collections.sort(result, new NameComparator());
                } catch (Exception e) {
                }

                return result;
            }

            @Override
            protected final void onPreExecute() {
                super.onPreExecute();
                // Empty-view type 0 is set while loading and type 1 once the results arrive.
                listView.setEmptyType(0);
            }

            @Override
            protected final void onPostExecute(ArrayList<FileItem> result) {
                super.onPostExecute(result);
                adapter.setItems(result);
                listView.setEmptyType(1);
            }
        }.execute(dir);
    }

    @Override
    public final void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnCancel:
                dismiss();
                break;

            case R.id.btnOK:
                if (currentDir == null) {
                    return;
                }

                dismiss();
                if (listener != null) {
                    listener.onDirectorySelected(currentDir);
                }
                break;

            case R.id.ivUp:
                if (currentDir == null) {
                    return;
                }

                // At a volume root nothing happens, so the volume list built in onStart cannot be
                // reached again from here.
                if (!rootPaths.contains(currentDir.path)) {
                    navigateTo(currentDir.getParent());
                }
                break;
        }
    }

    @Override
    public final void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // Entries are volume roots or subfolders, and navigateTo can open either.
        navigateTo((FileItem) adapter.getItem(i));
    }
}
