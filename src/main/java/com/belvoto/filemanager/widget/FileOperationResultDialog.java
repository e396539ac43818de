/*
 * Dialog listing the files an operation produced, with an optional title and message above the
 * list and an OK button that closes it. The title and message are stored as resource ids and read
 * only in onCreate, so setTitle and messageResId must be set before the dialog is first shown.
 * When the dialog is dismissed, it passes itself to DialogHelper.clearDialogListeners.
 */
package com.belvoto.filemanager.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.TextView;

import com.belvoto.R;
import com.belvoto.filemanager.pager.FileResultAdapter;
import com.belvoto.transfer.TheApplication;
import com.belvoto.transfer.utils.DialogHelper;
import com.belvoto.transfer.utils.filemanager.FileItem;

import java.util.ArrayList;

public final class FileOperationResultDialog extends Dialog implements View.OnClickListener {

    private final FileResultAdapter adapter;
    private int titleResId;
    public int messageResId;

    public FileOperationResultDialog(Context context, ArrayList<FileItem> items) {
        super(context);
        // The adapter receives the item list here and is attached to the list view in onCreate.
        adapter = new FileResultAdapter((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE), items);
    }

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.filemanager_file_operation_result_list_dialog);

        findViewById(R.id.btnOK).setOnClickListener(this);

        TextView titleView = findViewById(R.id.tvTitle);
        // An id of 0 means not set, which leaves the layout's own text in place.
        if (titleResId != 0)
            titleView.setText(titleResId);

        TextView contentView = findViewById(R.id.tvContent);
        if (messageResId != 0)
            contentView.setText(messageResId);

        ListView listView = findViewById(R.id.lv);
        listView.setAdapter(adapter);

        Window window = getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        params.width = TheApplication.screenWidth - 2 * getContext().getResources().getDimensionPixelSize(R.dimen.dialog_margin_horizontal);
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(params);

        setCanceledOnTouchOutside(true);
        setCancelable(true);

        setOnDismissListener(new OnDismissListener() {
            @Override
            public final void onDismiss(DialogInterface dialogInterface) {
                DialogHelper.clearDialogListeners(FileOperationResultDialog.this);
            }
        });
    }

    @Override
    public final void setTitle(int titleId) {
        super.setTitle(titleId);
        this.titleResId = titleId;
    }

    @Override
    public final void onClick(View v) {
        dismiss();
    }

}
