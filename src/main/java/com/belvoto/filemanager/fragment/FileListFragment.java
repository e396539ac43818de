/*
 * Shows one folder's contents in a list, or name-filtered search results, or just the phone and
 * external storage roots. It also carries out rename, delete, details and paste for the hosting
 * FileExplorerActivity. onCreate reads the fragment arguments and adopts the activity's
 * selected-path set. onResume registers actionCallback and either loads the list or prunes entries
 * whose files have vanished. loadData lists files off the UI thread, sorts them by sortMode and
 * fills FileAdapter through runOnUi. Selection lives in the activity and is changed here only
 * through setItemChecked. startPaste checks the clipboard, possibly re-entering itself from
 * dialogs, then pastes on a worker thread while pendingCount counts down to completion.
 */
package com.belvoto.filemanager.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.belvoto.R;
import com.belvoto.filemanager.FileExplorerActivity;
import com.belvoto.filemanager.comparator.FolderFirstNameComparator;
import com.belvoto.filemanager.comparator.FolderFirstNameIgnoreCaseComparator;
import com.belvoto.filemanager.comparator.FolderFirstReverseTimeComparator;
import com.belvoto.filemanager.comparator.FolderLastTimeComparator;
import com.belvoto.filemanager.comparator.NameComparator;
import com.belvoto.filemanager.comparator.ReverseTimeComparator;
import com.belvoto.filemanager.widget.FileDetailsDialog;
import com.belvoto.filemanager.widget.FileOperationResultDialog;
import com.belvoto.filemanager.widget.PasteProgressDialog;
import com.belvoto.filemanager.widget.RenameDialog;
import com.belvoto.filemanager.widget.RenameDialog2;
import com.belvoto.filemanager.widget.SimpleListDialog;
import com.belvoto.transfer.holder.ItemHolder;
import com.belvoto.transfer.model.DiskSpaceInfo;
import com.belvoto.transfer.utils.DiskScanner;
import com.belvoto.transfer.utils.FileUtils;
import com.belvoto.transfer.utils.ToastUtil;
import com.belvoto.transfer.utils.filemanager.FileFilter;
import com.belvoto.transfer.utils.filemanager.FileItem;
import com.belvoto.transfer.utils.filemanager.FileTarget;
import com.belvoto.transfer.widget.EmptyListView;
import com.belvoto.transfer.widget.MessageDialog;
import com.belvoto.transfer.widget.PaddingCheckBox;

import common.util.Throttle;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * List page of the explorer: taps open folders or files, or toggle selection while anything is
 * selected, and the activity's menu actions arrive through actionCallback.
 */
public class FileListFragment extends BaseExplorerFragment implements AdapterView.OnItemClickListener {

    private static final String TAG = FileListFragment.class.getSimpleName();
    /**
     * Set only when the arguments carry an "extra" bundle. The list then holds just the two
     * storage roots, checkboxes are hidden and isNavigable returns false.
     */
    private boolean hasStorageExtra;
    /**
     * Read from the "extra" bundle; only its path is used, to build the first root entry.
     */
    private DiskSpaceInfo phoneStorage;
    private DiskSpaceInfo externalStorage;

    @Override
    public final boolean isSelectable() {
        return true;
    }

    /**
     * When nested inside another explorer fragment, the parent's title is shown, so the toolbar
     * names the container rather than this inner list.
     */
    @Override
    public final String getTitle() {
        Fragment parent = getParentFragment();
        if (parent instanceof BaseExplorerFragment) {
            return ((BaseExplorerFragment) parent).getTitle();
        }
        return super.getTitle();
    }
    /**
     * Passed to every listing call here; nothing in this class sets it, so it keeps the default
     * false.
     */
    boolean showHidden;
    /**
     * Selects the comparator in loadData: 1 name, 2 folders first by name, 3 folders last by time,
     * 4 folders first by reverse time, 5 reverse time. 0 and any other value give folders first by
     * name ignoring case.
     */
    public int sortMode;
    /**
     * When non-null, loadData keeps only entries whose names contain this text instead of listing
     * the folder plainly.
     */
    String searchQuery;
    /**
     * loaded lets the first onResume do a full load while later resumes only drop deleted entries.
     */
    private boolean searchEnabled, loaded;
    FileAdapter adapter;
    EmptyListView listView;
    /**
     * Folder being shown, and also the destination folder for paste.
     */
    FileItem currentPath;


    /**
     * 选中文件列表
     */
    private HashSet<String> selectedPaths = new HashSet<>();

    /**
     * Expects arguments holding "query", "path" and optionally "showSearch" and "extra". The host
     * is cast to FileExplorerActivity.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The adapter is created here so it already exists when onCreateView binds it to the list.
        adapter = new FileAdapter((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
        Bundle args = getArguments();
        searchQuery = args.getString("query");
        currentPath = (FileItem) args.getSerializable("path");
        // Defaults to true when the key is absent; canGoBack returns this value.
        searchEnabled = args.getBoolean("showSearch", true);

        Bundle bundle = args.getBundle("extra");
        if (bundle != null) {
            phoneStorage = (DiskSpaceInfo) bundle.getSerializable("phoneStorage");
            externalStorage = (DiskSpaceInfo) bundle.getSerializable("externalStorage");
            hasStorageExtra = true;
        }

        FileExplorerActivity activity = (FileExplorerActivity) getActivity();
        // Replacing the local set with the activity's set means getView and onItemClick read the
        // same set that setItemChecked changes.
        selectedPaths = activity.selectedPaths;
    }

    @Override
    public final boolean canGoBack() {
        return searchEnabled;
    }

    /**
     * Inflates the list and adds a footer row below the items.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup root, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.filemanager_file_list_fragment, root, false);

        listView = (EmptyListView) view.findViewById(R.id.filelist);
        ListView internal = listView.getInternalListView();
        View footer = inflater.inflate(R.layout.lv_foot, internal, false);
        // The footer sits after all adapter rows, so its click position equals items.size(), which
        // onItemClick then ignores.
        internal.addFooterView(footer);

        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        // Empty type 0 is the normal empty view; the search branch of loadData switches to type 1
        // when nothing matches.
        listView.setEmptyType(0);

        return view;
    }

    /**
     * Registering actionCallback on each resume routes the activity's rename, delete, paste and
     * other actions to the list now in front.
     */
    @Override
    public void onResume() {
        super.onResume();

        activity.actionListener = actionCallback;

        Fragment fragment = getParentFragment();
        if (fragment instanceof PathFragment) {
            activity.onFragmentChanged((BaseExplorerFragment) fragment);
        }

        // The pass runs over a copy because removeItem changes adapter.items. For example, if
        // photo.jpg was deleted in another app while this page was paused, its row disappears here
        // without a full reload.
        if (loaded) {
            ArrayList<FileItem> deletedFiles = new ArrayList<>();
            deletedFiles.addAll(adapter.items);
            for (FileItem file : deletedFiles)
                if (!file.getFile().exists())
                    adapter.removeItem(file);
        } else {
            // loaded is set before the deferred load, so resuming again before it finishes does
            // not start a second load.
            loaded = true;
            loadDataDeferred();
        }
    }

    /**
     * load file data
     */
    @Override
    public final void loadData() {
        // Does nothing when the fragment has no view or is detached, since results could not be
        // shown.
        final View view = this.getView();
        final Activity activity = this.getActivity();
        if (activity == null || view == null) {
            return;
        }

        // Search branch: listing and filtering run on loadThread. Matching is a case-insensitive
        // substring test in the default locale, so the query "Rep" matches "report.pdf" and
        // "MyReport".
        if (searchQuery != null) {
            loadThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        final List<FileItem> files = currentPath.listFiles(showHidden, new FileFilter() {
                            @Override
                            public boolean accept(FileItem file) {
                                return file.getName().toLowerCase(Locale.getDefault())
                                        .contains(searchQuery.toLowerCase(Locale.getDefault()));
                            }
                        });
                        runOnUi(new Runnable() {
                            @Override
                            public void run() {
                                // A load whose thread has been interrupted drops its results, so
                                // stale search output does not replace the list.
                                if (loadThread.isInterrupted()) {
                                    return;
                                }
                                Comparator<FileItem> comparator;
                                switch (sortMode) {
                                    case 1:
                                        comparator = new NameComparator();
                                        break;
                                    case 2:
                                        comparator = new FolderFirstNameComparator();
                                        break;
                                    case 3:
                                        comparator = new FolderLastTimeComparator();
                                        break;
                                    case 5:
                                        comparator = new ReverseTimeComparator();
                                        break;
                                    case 4:
                                        comparator = new FolderFirstReverseTimeComparator();
                                        break;
                                    case 0:
                                    default:
                                        comparator = new FolderFirstNameIgnoreCaseComparator();
                                        break;
                                }
                                // The results list is sorted in place, then it replaces the
                                // adapter's items in one step.
                                Collections.sort(files, comparator);
                                adapter.items.clear();
                                adapter.items.addAll(files);
                                // An empty result switches the list to the second empty style.
                                if (files.size() == 0) {
                                    listView.setEmptyType(1);
                                }
                                adapter.notifyDataSetChanged();
                            }
                        });
                    } catch (Exception e) {
                    }
                }
            });
            loadThread.start();
        } else {
            // Gives the folder item a Context before listing it.
            currentPath.context = getActivity();

            //显示手机存储与外部存储两个根目录
            if (hasStorageExtra) {
                adapter.clear();
                adapter.addItem(new FileTarget(activity, phoneStorage.path));
                adapter.addItem(new FileTarget(activity, externalStorage.path));
                adapter.notifyDataSetChanged();
                return;
            }

            //单独扫描指定目录下文件
            currentPath.listFilesAsync(showHidden, new FileItem.ListCallback() {
                @Override
                public void onListed(final FileItem[] files) {
                    runOnUi(new Runnable() {
                        @Override
                        public void run() {
                            adapter.clear();
                            if (files != null && files.length > 0) {
                                Comparator<FileItem> comparator;
                                switch (sortMode) {
                                    case 1:
                                        comparator = new NameComparator();
                                        break;
                                    case 2:
                                        comparator = new FolderFirstNameComparator();
                                        break;
                                    case 3:
                                        comparator = new FolderLastTimeComparator();
                                        break;
                                    case 5:
                                        comparator = new ReverseTimeComparator();
                                        break;
                                    case 4:
                                        comparator = new FolderFirstReverseTimeComparator();
                                        break;
                                    case 0:
                                    default:
                                        comparator = new FolderFirstNameIgnoreCaseComparator();
                                        break;
                                }
                                // Sorts the returned array in place before it is added row by row.
                                Arrays.sort(files, comparator);
                                for (FileItem file : files) {
                                    adapter.addItem(file);
                                }
                            }
                            adapter.notifyDataSetChanged();
                        }
                    });
                }
            });
        }

    }

    /**
     * Results that arrive after the fragment is detached are dropped rather than run.
     */
    @Override
    protected final void runOnUi(Runnable r) {
        Activity activity = this.getActivity();
        if (activity != null) {
            activity.runOnUiThread(r);
        }
    }

    /**
     * The position check keeps footer taps, whose position is items.size(), from reaching the
     * list.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        FileItem file;
        if (position >= 0 && position < adapter.items.size()) {
            file = adapter.items.get(position);
        } else {
            file = null;
        }
        if (file == null) {
            return;
        }

        // While any path is selected, a tap toggles that row's selection instead of opening it.
        if (selectedPaths.size() > 0) {
            setItemChecked(file, !selectedPaths.contains(file.path));
            return;
        }

        // Throttle.allow suppresses rapid repeat taps, so one double tap does not open two things.
        if (!Throttle.allow()) {
            return;
        }

        // Folders open through the parent, which is cast to PathFragment. Files go to FileUtils,
        // and markNavigationShown runs only if the file actually opened.
        if (file.isDirectory()) {
            ((PathFragment) this.getParentFragment()).openPath(file);
        } else {
            boolean success = FileUtils.openFileByPath(activity, file.path);
            if (success) {
                markNavigationShown();
            }
        }
    }

    /**
     * Receives the activity's menu actions while this fragment is resumed. Each action works on
     * the activity's selectedFiles map or its clipboard.
     */
    private FileExplorerActivity.FileActionListener actionCallback = new FileExplorerActivity.FileActionListener() {
        @Override
        public void onRename() {
            if (activity == null) {
                return;
            }
            Iterator<FileItem> iterator = activity.selectedFiles.values().iterator();
            FileItem file = iterator.next();
            new RenameDialog2(activity, file, adapter.items, new RenameDialog2.OnRenameListener() {
                @Override
                public void onRename(FileItem oldItem, String filename) {
                    oldItem.renameTo(new FileTarget(activity, oldItem.getParent(), filename), new FileItem.OperationCallback() {
                        @Override
                        public void onSuccess() {
                            adapter.notifyDataSetChanged();
                            activity.exitSelectionMode();
                            markNavigationShown();
                        }

                        @Override
                        public void onFailure() {
                        }
                    });
                }
            }).show();
        }

        @Override
        public void onDelete() {
            if (activity == null) {
                return;
            }
            final Collection<FileItem> selected = activity.selectedFiles.values();
            int count = selected.size();
            String content = count == 1 ?
                    getString(R.string.dialog_filemanager_delete_content_1_file) :
                    getString(R.string.dialog_filemanager_delete_content_x_files, count);

            new MessageDialog(activity)
                    .setTitleText(R.string.dialog_filemanager_delete_title)
                    .setMessage(content)
                    .setLeftButton(R.string.cancel, null)
                    .setRightButton(R.string.ok, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Both success and failure decrement the count, so the completion
                            // toast and drawer open happen once, after the last callback. For
                            // example, with three files where one fails: one failure toast, then
                            // "complete" when the count reaches 0.
                            pendingCount = selected.size();
                            for (final FileItem item : selected) {
                                item.delete(new FileItem.OperationCallback() {
                                    @Override
                                    public void onSuccess() {
                                        // Only files deleted successfully leave the list.
                                        adapter.removeItem(item);
                                        onItemDone();
                                    }

                                    @Override
                                    public void onFailure() {
                                        onItemDone();
                                        ToastUtil.showToast(context, R.string.filemanager_deletion_failed);
                                    }

                                    private void onItemDone() {
                                        pendingCount--;
                                        if (pendingCount == 0) {
                                            ToastUtil.showToast(context, R.string.filemanager_deletion_complete);
                                            openDrawer();
                                        }
                                    }
                                });
                            }
                            // Selection mode ends as soon as the deletions are started, without
                            // waiting for their callbacks.
                            activity.exitSelectionMode();
                        }
                    })
                    .show();
        }

        @Override
        public void onShowDetails() {
            Collection<FileItem> files = activity.selectedFiles.values();
            new FileDetailsDialog(activity, files, true).show();
        }

        @Override
        public void onCutOrCopy() {
            adapter.notifyDataSetChanged();
        }

        @Override
        public void onPaste() {
            startPaste();
        }

        @Override
        public void onSelectionCleared() {
            adapter.notifyDataSetChanged();
        }
    };

    /**
     * Created only for large pastes and null otherwise, which is why every use checks it for null
     * and isShowing.
     */
    PasteProgressDialog progressDialog;
    /**
     * Countdown shared by the delete and paste flows; each flow sets it before starting work.
     */
    int pendingCount;

    /**
     * 开始复制操作
     */
    private void startPaste() {
        final ArrayList<FileItem> clipboardFiles = activity.clipboardFiles;
        final boolean isCut = activity.isCut;

        // Clears any earlier cancel so it cannot stop this new paste.
        cancelled = false; //取消粘贴标志位false
        int size = clipboardFiles.size();

        //检查粘贴选中的文件项
        for (int i = 0; i < size; i++) {
            final FileItem file = clipboardFiles.get(i);
            // The target name comes from getPasteName, which a rename choice below changes through
            // pasteName.
            final FileItem dstPath = new FileTarget(activity, currentPath, file.getPasteName());
            // Moving a folder into itself or into one of its subfolders is refused. Adding "/" to
            // both paths keeps "/a/b" from counting as a prefix of "/a/bc". For example, cutting
            // /sdcard/Music while viewing /sdcard/Music/Rock gives
            // "/sdcard/Music/Rock/".startsWith("/sdcard/Music/"), which shows this dialog.
            try {
                //源文件与目标文件路径重复
                if (isCut && file.isDirectory()
                        && (currentPath.path + "/").startsWith(file.path + "/")) {
                    ArrayList<FileItem> files = new ArrayList<>();
                    files.add(dstPath);

                    SimpleListDialog dialog = new SimpleListDialog(activity, files);
                    dialog.titleView.setText(dialog.getContext().getString(R.string.dialog_filemanager_paste_duplicate_files_dialog_title));
                    dialog.titleView.setVisibility(View.VISIBLE);
                    dialog.contentView.setText(getString(R.string.dialog_filemanager_paste_error_destination_folder_is_subfolder_of_source_folder));
                    dialog.leftButton.setText(dialog.getContext().getString(R.string.cancel));
                    dialog.leftListener = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            activity.exitPasteMode();
                            ToastUtil.showToast(context, R.string.filemanager_paste_cancelled);
                        }
                    };
                    dialog.leftButton.setVisibility(View.VISIBLE);
                    dialog.rightButton.setText(dialog.getContext().getString(R.string.filemanager_skip));
                    dialog.rightListener = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Skip removes the offending item from the shared clipboard and
                            // restarts the check with the rest.
                            clipboardFiles.remove(file);
                            startPaste();
                        }
                    };
                    dialog.show();
                    return;
                }

                //仅处理单个文件重复
                if (size == 1 && !dstPath.isDirectory() && dstPath.exists()) {
                    // Once the user has chosen overwrite, the clash no longer stops the paste, and
                    // the loop ends so copying proceeds.
                    if (file.overwrite) {
                        break;
                    }
                    new RenameDialog(activity, file, adapter.items, new RenameDialog.RenameListener() {
                        @Override
                        public void onRename(FileItem file, String newName) {
                            // The new name becomes this file's pasteName, and the restart
                            // recomputes the target from it.
                            file.pasteName = newName;
                            startPaste();
                        }

                        @Override
                        public void onOverwrite(FileItem file, String newName) {
                            file.pasteName = newName;
                            file.overwrite = true;
                            startPaste();
                        }

                        @Override
                        public void onCancel() {
                            activity.exitPasteMode();
                            ToastUtil.showToast(context, R.string.filemanager_paste_cancelled);
                        }
                    }).show();
                    return;
                }
            } catch (Exception e) {
            }
        }

        //当粘贴文件数超过10个或总大小超过100MB时，显示进度框
        DiskScanner scanner = new DiskScanner();
        int itemsCount = scanner.getFilesCountInDirs(clipboardFiles);
        if (itemsCount > 10 || scanner.getTotalSize() > 104857600L) {
            progressDialog = new PasteProgressDialog(activity, itemsCount, new PasteProgressDialog.OnPasteCancelListener() {
                @Override
                public void onPasteCancel() {
                    cancelled = true;
                    ToastUtil.showToast(context, R.string.filemanager_paste_cancelled);
                }
            });
            progressDialog.show();
        }

        // The countdown starts from the scanner's count. onFinished decrements it once per
        // callback, and reaching zero means success.
        pendingCount = itemsCount;
        new Thread() {
            @Override
            public void run() {
                // pasteFiles holds items not yet finished; onFinished removes them, and onError
                // shows whatever remains.
                pasteFiles.clear();
                pasteFiles.addAll(clipboardFiles);

                final int size = clipboardFiles.size();
                for (int i = 0; i < size; i++) {
                    final FileItem file = clipboardFiles.get(i);
                    // Cancel takes effect only between top-level clipboard items, and the flag is
                    // reset when the loop stops.
                    if (cancelled) {
                        cancelled = false;
                        break;
                    }
                    // Progress for the first item is posted before its paste starts.
                    if (i == 0) {
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.postItem(pendingCount - 1, file);
                        }
                    }
                    if (activity == null) {
                        break;
                    }
                    // exists is captured before pasting, so onPasted can tell a new folder apart
                    // from one merged into a folder that was already listed.
                    FileItem dstPath = new FileTarget(activity, currentPath, file.getPasteName());
                    final boolean exists = dstPath.getFile().exists();
                    file.pasteTo(dstPath, new FileItem.PasteCallback() {
                        @Override
                        public void onPasted(FileItem payload) {
                            // Adds the pasted entry unless it is a folder that already existed, so
                            // a merged folder does not appear twice.
                            if (!file.isDirectory() || !exists) {
                                adapter.addItem(payload);
                            }
                            // For a cut, the source is deleted after each paste. If the source sat
                            // in this same folder, its row is removed first so only the pasted
                            // entry stays listed.
                            if (activity != null && activity.isCut) {
                                try {
                                    //粘贴‘剪切’操作源文件处理
                                    if (TextUtils.equals(file.getParent().path, currentPath.path)) {
                                        adapter.removeItem(file);
                                    }
                                    file.delete(new FileItem.OperationCallback() {
                                        @Override
                                        public void onSuccess() {
                                        }

                                        @Override
                                        public void onFailure() {
                                            ToastUtil.showToast(context, R.string.filemanager_deletion_failed);
                                        }
                                    });
                                } catch (Exception e) {
                                    ToastUtil.showToast(context, R.string.filemanager_deletion_failed);
                                }
                            }
                        }

                        @Override
                        public void onFinished(FileItem payload) {
                            // When the count reaches zero with no cancel, the dialog closes and
                            // the folder reloads from disk. While items remain, progress is posted
                            // instead.
                            pasteFiles.remove(payload);
                            pendingCount -= 1;
                            if (!cancelled && pendingCount == 0) {
                                if (progressDialog != null && progressDialog.isShowing()) {
                                    progressDialog.dismiss();
                                }
                                ToastUtil.showToast(context, R.string.filemanager_paste_succeed);
                                markNavigationShown();
                                loadData();
                                openDrawer();
                            } else if (pendingCount > 0) {
                                if (progressDialog != null && progressDialog.isShowing()) {
                                    progressDialog.postItem(pendingCount, file);
                                }
                            }
                        }

                        @Override
                        public void onError(Exception e) {
                            cancelled = true;
                            if (progressDialog != null && progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                            if (pasteFiles.size() > 0 && getActivity() != null) {
                                final FileOperationResultDialog dialog = new FileOperationResultDialog(activity, pasteFiles);
                                if (e != null) {
                                    String message = e.getMessage();
                                    if (!TextUtils.isEmpty(message)) {
                                        if (message.contains("No space")) {
                                            dialog.setTitle(R.string.dialog_filemanager_not_enough_storage_title);
                                            dialog.messageResId = R.string.dialog_filemanager_not_enough_storage_content;
                                        }
                                    }
                                }
                                dialog.show();
                            }
                        }
                    });
                }
            }
        }.start();
    }

    /**
     * volatile because the cancel listener and onError write it on other threads while the paste
     * thread reads it.
     */
    volatile boolean cancelled;
    ArrayList<FileItem> pasteFiles = new ArrayList<>();

    /**
     * The storage-root list is not navigable; every other mode is.
     */
    @Override
    public final boolean isNavigable() {
        return !hasStorageExtra;
    }

    /**
     * Rows are backed by items, which the fragment also reads and replaces directly. addItem,
     * removeItem and clear each notify the list at once.
     */
    final class FileAdapter extends BaseAdapter {

        private LayoutInflater inflater;
        ArrayList<FileItem> items = new ArrayList<>();

        public FileAdapter(LayoutInflater inflater) {
            this.inflater = inflater;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        /**
         * Row ids are just positions, so they change whenever items are added or removed.
         */
        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Rows reuse their view through the ItemHolder kept in the tag. Folders show the folder
         * icon with no detail line; files show the document icon and their size.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_pick_file_list, parent, false);
                ItemHolder holder = new ItemHolder(convertView);
                convertView.setTag(holder);
                holder.checkBox.setClickable(true);
            }

            ItemHolder holder = (ItemHolder) convertView.getTag();
            final FileItem file = items.get(position);

            if (file.isDirectory()) { //folder item
                holder.iconView.setImageResource(R.drawable.icon_resource_files);
                holder.contentView.setVisibility(View.GONE);
            } else { //file item
                holder.iconView.setImageResource(R.drawable.icon_resource_doc);
                holder.contentView.setVisibility(View.VISIBLE);
                String content;
                // In this branch the file is not a folder, so the size text from getSize is what
                // appears.
                if (file.isDirectory()) {
                    if (file.context == null) {
                        content = "(no context)";
                    } else {
                        long filesCount = file.countContent(file.getFile(), false, false);
                        long subDirsCount = file.countContent(file.getFile(), true, false);
                        content = file.context.getString(R.string.x_files, filesCount)
                                + ", "
                                + file.context.getString(R.string.x_dirs, subDirsCount)
                                + ", "
                                + FileItem.sizeToString(file.countContent(file.getFile(), false, true));
                    }
                } else {
                    content = FileItem.sizeToString(file.getSize());
                }
                holder.contentView.setText(content);
            }

            holder.titleView.setText(file.getName());
            // The checkbox state comes from the shared selectedPaths set. The listener is set
            // again on each bind because a reused row may now show a different file.
            holder.checkBox.setChecked(selectedPaths.contains(file.path));
            holder.checkBox.setOnCheckChangedListener(new PaddingCheckBox.OnCheckChangedListener() {
                @Override
                public void onCheckChanged(boolean checked) {
                    setItemChecked(file, checked);
                }
            });
            // Checkboxes are hidden when the list shows the storage roots.
            holder.checkBox.setVisibility(hasStorageExtra ? View.GONE : View.VISIBLE);

            // Extra spacing is shown above the first row and below the last.
            holder.setSpacingVisibility(position == 0, position == getCount() - 1);


            return convertView;
        }

        /**
         * 清空数据列表
         */
        public final void clear() {
            items.clear();
            notifyDataSetChanged();
        }

        public final void addItem(FileItem item) {
            items.add(item);
            notifyDataSetChanged();
        }

        /**
         * Matching uses List.remove, which relies on FileItem equality, and the list redraws only
         * if something was removed.
         */
        public final void removeItem(FileItem item) {
            if (this.items.remove(item)) {
                notifyDataSetChanged();
            }
        }

    }

    /**
     * 改变数据项状态
     *
     * @param file
     * @param checked
     */
    private void setItemChecked(final FileItem file, boolean checked) {
        FileExplorerActivity activity = (FileExplorerActivity) getActivity();

        boolean wasSelectionMode = activity.selectionMode;
        if (checked) {
            activity.selectionMode = true;
            activity.selectedPaths.add(file.path);
            activity.selectedFiles.put(file.path, file);
        } else {
            activity.selectedFiles.remove(file.path);
            activity.selectedPaths.remove(file.path);
            if (activity.selectedPaths.size() == 0) {
                activity.selectionMode = false;
            }
        }
        //更新选择按钮状态
        if (activity.selectionMode != wasSelectionMode) {
            activity.updateSelectionUi(activity.selectionMode);
        }
        if (activity.selectionMode) {
            activity.setTitle(MessageFormat.format(
                    activity.getString(R.string.filemanager_title_x_files_selected),
                    activity.selectedFiles.size()));
        }

        adapter.notifyDataSetChanged();
    }

    /**
     * Thread used by the search load; its UI callback reads this thread's interrupt flag.
     */
    Thread loadThread;
}
