/*
 * Dialog that shows properties of a selection of files: name, location and modification time for a
 * single item, plus size and folder and file counts for any selection. onCreate builds the rows
 * with size and count set to "0", then starts a background thread that works out the counts and
 * total size and posts them to handler as message 1. onMessage writes the figures into sizeRow and
 * containsRow and tells the adapter to redraw, so those rows update in place without the list
 * being rebuilt.
 */
package com.belvoto.filemanager.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.belvoto.R;
import com.belvoto.transfer.TheApplication;
import com.belvoto.transfer.utils.CommonUtils;
import com.belvoto.transfer.utils.DiskScanner;
import com.belvoto.transfer.utils.SafeHandler;
import com.belvoto.transfer.utils.filemanager.FileItem;

import java.text.DateFormat;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;

public final class FileDetailsDialog extends Dialog implements View.OnClickListener, SafeHandler.MessageCallback {

    private final DetailAdapter adapter;
    private final boolean showLocation;
    private final Collection<FileItem> files;

    private TextView titleView;
    private DetailRow sizeRow;
    private DetailRow containsRow;
    /**
     * Sends messages back to onMessage through the MessageCallback interface that this dialog
     * implements.
     */
    private SafeHandler handler = new SafeHandler(this);

    public FileDetailsDialog(Context context, Collection<FileItem> files, boolean showLocation) {
        super(context);
        this.files = files;
        adapter = new DetailAdapter((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
        this.showLocation = showLocation;
    }

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.filemanager_details_dialog);

        titleView = findViewById(R.id.tvTitle);
        ListView listView = findViewById(R.id.lv);
        listView.setAdapter(adapter);

        findViewById(R.id.btnOK).setOnClickListener(this);

        int fileCount = files.size();
        // An empty selection closes the dialog at once and skips all row and window setup.
        if (fileCount == 0) {
            dismiss();
            return;
        }

        ArrayList<DetailRow> items = new ArrayList<>();
        // The first item in the collection's iteration order supplies all the single-file details,
        // or only the location for a multiple selection.
        final FileItem file = files.iterator().next();

        sizeRow = new DetailRow(R.string.dialog_filemanager_details_size, "0");
        containsRow = new DetailRow(R.string.dialog_filemanager_details_contains, "0");

        if (fileCount == 1) {
            titleView.setText(file.isDirectory() ? R.string.dialog_filemanager_details_title_folder : R.string.dialog_filemanager_details_file);
            items.add(new DetailRow(R.string.dialog_filemanager_details_name, file.getName()));
            items.add(new DetailRow(R.string.dialog_filemanager_details_location, file.getParent().path));
            items.add(new DetailRow(R.string.dialog_filemanager_details_modification_time,
                    DateFormat.getDateTimeInstance().format(new Date(file.getLastModified()))));
            items.add(sizeRow);
            items.add(containsRow);

            new Thread() {
                @Override
                public final void run() {
                    if (file.isDirectory()) {
                        long[] result = new DiskScanner().getContains(file.path);
                        handler.sendMessage(handler.obtainMessage(1, result));
                    } else {
                        // A plain file needs no scan: it counts as one file and zero folders, at
                        // its own size.
                        long[] result = new long[]{1, 0, file.getSize()};
                        handler.sendMessage(handler.obtainMessage(1, result));
                    }
                }
            }.start();

        } else {
            titleView.setText(R.string.dialog_filemanager_details_title_multiple_selection);

            if (showLocation) {
                // The location shown is the first file's parent, and it appears only when
                // showLocation is set.
                items.add(new DetailRow(R.string.dialog_filemanager_details_location, file.getParent().path));
            }
            sizeRow = new DetailRow(R.string.dialog_filemanager_details_size, "0");
            items.add(sizeRow);
            items.add(containsRow);

            new Thread() {
                @Override
                public final void run() {
                    // DiskScanner.getContains receives the whole collection and returns the same
                    // three-value array.
                    long[] result = new DiskScanner().getContains(files);
                    handler.sendMessage(handler.obtainMessage(1, result));
                }
            }.start();
        }

        adapter.items = items;
        adapter.notifyDataSetChanged();

        Window window = getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        WindowManager.LayoutParams params = window.getAttributes();
        // Width is the screen width less the horizontal dialog margin on each side.
        params.width = TheApplication.screenWidth - 2 * getContext().getResources().getDimensionPixelSize(R.dimen.dialog_margin_horizontal);
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(params);

        setCanceledOnTouchOutside(true);
        setCancelable(true);
    }

    @Override
    public final void onClick(View v) {
        dismiss();
    }

    @Override
    public final void onMessage(Message msg) {
        switch (msg.what) {
            case 1:
                // result holds {file count, folder count, total size}
                long[] result = (long[]) msg.obj;
                // Example: {3, 2, 4096} sets the size row from formatFileSize(4096) and the
                // contains row to the folder_count text with 2, then ", ", then the file_count
                // text with 3. MessageFormat groups large numbers, so 1234 files appear as 1,234
                // in an English locale.
                sizeRow.value = CommonUtils.formatFileSize(result[2]);
                StringBuilder sb = new StringBuilder();
                Resources res = getContext().getResources();
                sb.append(MessageFormat.format(res.getString(R.string.folder_count), result[1])).append(", ")
                        .append(MessageFormat.format(res.getString(R.string.file_count), result[0]));
                containsRow.value = sb.toString();
                // These row objects are the ones the adapter holds, so a single notify redraws
                // both rows.
                adapter.notifyDataSetChanged();
                break;
        }
    }

    /**
     * Row data; value is mutable so the background result can replace the "0" placeholders.
     */
    public static final class DetailRow {
        public int titleResId;
        public String value;

        public DetailRow(int titleResId, String value) {
            this.titleResId = titleResId;
            this.value = value;
        }
    }

    private final class DetailViewHolder {
        public TextView titleView;
        public TextView contentView;

        public DetailViewHolder(View view) {
            titleView = view.findViewById(R.id.tvItemTitle);
            contentView = view.findViewById(R.id.tvItemContent);
        }
    }


    private final class DetailAdapter extends BaseAdapter {
        ArrayList<DetailRow> items = new ArrayList<>();
        private LayoutInflater inflater;

        public DetailAdapter(LayoutInflater inflater) {
            this.inflater = inflater;
        }

        @Override
        public final int getCount() {
            return items.size();
        }

        @Override
        public final Object getItem(int i) {
            return items.get(i);
        }

        @Override
        public final long getItemId(int i) {
            return i;
        }

        @Override
        public final boolean isEnabled(int position) {
            // Rows are for display only and cannot be clicked or selected.
            return false;
        }

        @Override
        public final View getView(int position, View view, ViewGroup viewGroup) {
            // A recycled row view keeps its holder in the tag, so findViewById runs only when a
            // row is first inflated.
            if (view == null) {
                view = inflater.inflate(R.layout.filemanager_detail_dialog_item, viewGroup, false);
                view.setTag(new DetailViewHolder(view));
            }

            DetailViewHolder viewHolder = (DetailViewHolder) view.getTag();

            DetailRow item = items.get(position);
            viewHolder.titleView.setText(item.titleResId);
            viewHolder.contentView.setText(item.value);

            return view;
        }
    }
}
