/*
 * Dialog shown for a name clash that offers three outcomes: cancel, overwrite the existing file,
 * or rename it. The text field starts with the file's paste name, and afterTextChanged enables OK
 * only for a non-blank name that differs from that name and from every name in the existing
 * listing. Each button dismisses the dialog first and then reports the choice to RenameListener.
 */
package com.belvoto.filemanager.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.belvoto.R;
import com.belvoto.transfer.TheApplication;
import com.belvoto.transfer.utils.filemanager.FileItem;

import java.util.ArrayList;
import java.util.HashSet;

public final class RenameDialog extends Dialog implements TextWatcher, View.OnClickListener {

    private EditText nameInput;
    private TextView okButton;
    private RenameListener listener;
    private final String originalName;
    private final FileItem file;
    private final HashSet<String> existingNames;

    public RenameDialog(Context context, FileItem file, ArrayList<FileItem> existingFiles, RenameListener listener) {
        super(context);
        this.file = file;
        this.originalName = file.getPasteName();
        // The names are collected once here, so later changes to the listing are not seen.
        this.existingNames = new HashSet<>();
        for (FileItem existingFile : existingFiles) {
            existingNames.add(existingFile.getName());
        }
        this.listener = listener;
    }

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.filemanager_duplciate_files_dialog);

        nameInput = findViewById(android.R.id.edit);
        // The watcher is added before setText, so afterTextChanged fires for the initial text
        // while okButton is still null; its null check covers that case, and OK is disabled
        // explicitly below.
        nameInput.addTextChangedListener(this);
        nameInput.setText(originalName);

        findViewById(R.id.btnCancel).setOnClickListener(this);
        okButton = findViewById(R.id.btnOK);
        okButton.setOnClickListener(this);
        okButton.setEnabled(false);

        findViewById(R.id.btnOverwrite).setOnClickListener(this);

        Window window = getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        params.width = TheApplication.screenWidth - 2 * getContext().getResources().getDimensionPixelSize(R.dimen.dialog_margin_horizontal);
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(params);

        setCanceledOnTouchOutside(true);
        setCancelable(true);
    }

    @Override
    public final void onClick(View v) {
        dismiss();

        // With no listener, every button only closes the dialog.
        if (listener == null) {
            return;
        }
        switch (v.getId()) {
            case R.id.btnCancel:
                listener.onCancel();
                break;
            case R.id.btnOverwrite:
                // Overwrite passes the original paste name, not the typed text.
                listener.onOverwrite(file, originalName);
                break;
            case R.id.btnOK:
                listener.onRename(file, nameInput.getText().toString().trim());
                break;
        }
    }

    public interface RenameListener {
        void onCancel();

        void onOverwrite(FileItem duplicateFile, String newName);

        void onRename(FileItem duplicateFile, String newName);
    }

    @Override
    public final void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
    }

    @Override
    public final void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
    }

    @Override
    public final void afterTextChanged(Editable editable) {
        String newName = editable.toString().trim();
        if (okButton != null) {
            // Example: with the original name "copy.txt" and existing names {"a.txt", "b.txt"},
            // typing " b.txt " trims to "b.txt" and disables OK, while "c.txt" enables it. The
            // input is trimmed here and again in onClick, so both checks see the same name.
            okButton.setEnabled(newName.length() > 0 && !TextUtils.equals(newName, originalName) && !existingNames.contains(newName));
        }
    }
}
