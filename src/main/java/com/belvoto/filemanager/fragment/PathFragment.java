/*
 * Shows a stack of file-list child fragments under a path label with an up button. onCreate reads
 * the root item and flags from the arguments, and onViewCreated binds the views. The first
 * onResume opens the root list, and each later openPath call replaces the list and pushes a
 * back-stack entry named by its path. navigateUp pops that stack and restores the label, and back
 * presses try it before the base class.
 */
package com.belvoto.filemanager.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belvoto.R;
import com.belvoto.transfer.utils.filemanager.FileItem;

public final class PathFragment extends BaseExplorerFragment implements View.OnClickListener {
    /**
     * Root directory path, copied from the root item and used as the label whenever the back stack
     * empties.
     */
    public String rootPath;
    private String title;
    private TextView pathView;
    private View upButton;
    private FileItem rootItem;
    /**
     * initialized makes onResume open the root list only once, and keeps the up button hidden
     * during that first open.
     */
    private boolean showSearch, initialized;
    private Fragment currentFragment;

    public String currentPath;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Bundle fa = getArguments();
        // The "path" argument must be present, or reading its path on the last line of onCreate
        // throws.
        rootItem = (FileItem) fa.getSerializable("path");
        title = getArguments().getString("title");
        showSearch = fa.getBoolean("showSearch", true);
        fromDrawer = fa.getBoolean("isFromDrawer", false);
        rootPath = rootItem.path;
    }

    private void setUpButtonVisible(boolean b) {
        upButton.setVisibility(b ? View.VISIBLE : View.GONE);
    }

    @Override public final boolean canGoBack() {
        // Returns the showSearch flag read from the arguments, which defaults to true.
        return showSearch;
    }

    private void setPathText(CharSequence str) {
        currentPath = str.toString();
        pathView.setText(str);
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.filemanager_file_fragment, null);
    }

    @Override
    public final void onResume() {
        super.onResume();
        if (!initialized) {
            setUpButtonVisible(false);
            openPath(rootItem);
            initialized = true;
        }
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        pathView = (TextView) view.findViewById(R.id.tvPath);
        pathView.setOnClickListener(this);
        upButton = view.findViewById(R.id.ivUp);
        upButton.setOnClickListener(this);
        // The label shows the root path before the first list is opened in onResume.
        setPathText(rootPath);
        if (!TextUtils.isEmpty(title)) {
            setTitleText(title);
        }
    }

    @Override
    public final void onClick(View v) {
        switch (v.getId()) {
            case R.id.ivUp:
                navigateUp();
                break;
        }
    }

    @Override public final boolean onBackPressed() {
        // Back first pops one child list; only when nothing was popped does the base class handle
        // it.
        return navigateUp() || super.onBackPressed();
    }

    @Override
    public final boolean isSelectable() {
        return true;
    }

    /**
     * Returns true only when a child back-stack entry was popped. Selection mode is exited first
     * in any case when the activity is set.
     */
    private boolean navigateUp() {
        if (activity != null) {
            if (activity.selectionMode) {
                activity.exitSelectionMode();
            }

            final FragmentManager fm = getChildFragmentManager();
            final int size = fm.getBackStackEntryCount();
            // popBackStack is asynchronous, so the count still includes the popped entry. With
            // size 3, the new top is at index 1 (size - 2), and its name is the path passed to
            // addToBackStack.
            if (size > 0) {
                try {
                    getChildFragmentManager().popBackStack();
                } catch (Exception ignored) {
                    return false;
                }
                if (size > 1) {
                    setPathText(getChildFragmentManager().getBackStackEntryAt(size - 2).getName());
                } else {
                    // Popping the last entry returns to the root list, so the up button is hidden
                    // again.
                    setPathText(rootPath);
                    setUpButtonVisible(false);
                }
                return true;
            }
        }
        return false;
    }

    public final void openPath(FileItem path) {
        final Bundle bundle = new Bundle();
        bundle.putSerializable("path", path);
        bundle.putBoolean("showSearch", showSearch);
        bundle.putBoolean("isFromDrawer", fromDrawer);
        // Only the root directory list receives this fragment's own arguments under "extra".
        if (path.path.equals("/")) {
            //Pass setup arguments to file list fragment
            bundle.putBundle("extra", getArguments());
        }
        FileListFragment fragment = new FileListFragment();
        fragment.setArguments(bundle);

        final FragmentTransaction fragmentTransaction
                = getChildFragmentManager().beginTransaction();

        // The first list is placed directly; later ones go on the back stack
        if (currentFragment == null) {
            fragmentTransaction.add(R.id.file_list_content, fragment);
        } else {
            fragmentTransaction.replace(R.id.file_list_content, fragment);
            fragmentTransaction.setBreadCrumbTitle((CharSequence) path.path);
            fragmentTransaction.addToBackStack(path.path);
        }

        // When detached, the transaction is never committed, and the label and currentFragment
        // stay as they were.
        if (getActivity() != null) {
            fragmentTransaction.commit();
            setPathText(path.path);
            currentFragment = fragment;
            // On the first open, called from onResume before initialized is set, the up button
            // stays hidden.
            if (initialized) {
                setUpButtonVisible(true);
            }
        }
    }
}
