/*
 * Shows the results of a file search for the query and paths passed in the fragment arguments. The
 * first resume starts scanThread, which searches the paths with DiskScanner and sorts the hits
 * with folders first and then by name without regard to case. It then posts to the UI thread,
 * which appends the hits to results, puts the count into the title and refreshes the list. Tapping
 * a folder navigates into it with the search title, and tapping a file opens it. results is
 * changed only on the UI thread, where the adapter reads it.
 */
package com.belvoto.filemanager.fragment;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.belvoto.R;
import com.belvoto.transfer.utils.CommonUtils;
import com.belvoto.transfer.utils.DiskScanner;
import com.belvoto.transfer.utils.FileUtils;
import com.belvoto.transfer.utils.filemanager.FileItem;
import com.belvoto.transfer.widget.EmptyListView;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public final class SearchResultFragment extends BaseExplorerFragment
    implements AdapterView.OnItemClickListener {

  /**
   * Directories to search, read from the "paths" argument in onCreate.
   */
  private ArrayList<String> paths;
  private String query;
  private LayoutInflater inflater;
  private EmptyListView listView;
  private ResultAdapter adapter;
  /**
   * Starts as the raw query and becomes the formatted title with the hit count once the search
   * finishes; onResume and onItemClick reuse it.
   */
  private String title3;
  /**
   * A Thread can be started only once, so this flag keeps later resumes from starting scanThread
   * again.
   */
  private boolean started;
  private ArrayList<FileItem> results = new ArrayList<FileItem>();

  private final class ResultViewHolder {
    public ImageView icon;
    public TextView name;
    public TextView content;

    public ResultViewHolder(View view) {
      icon = (ImageView) view.findViewById(R.id.ivItemIcon);
      name = (TextView) view.findViewById(R.id.tvItemName);
      content = (TextView) view.findViewById(R.id.tvItemContent);
    }
  }

  private final class ResultAdapter extends BaseAdapter {

    @Override
    public int getCount() {
      return results.size();
    }

    @Override
    public Object getItem(int position) {
      return results.get(position);
    }

    @Override
    public long getItemId(int position) {
      return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      if (convertView == null) {
        convertView = inflater.inflate(
            R.layout.filemanager_search_result_list_item, parent, false);
        ResultViewHolder holder = new ResultViewHolder(
            convertView);
        convertView.setTag(holder);
      }

      ResultViewHolder holder = (ResultViewHolder) convertView.getTag();
      FileItem item = results.get(position);
      holder.name.setText(item.getName());
      holder.content.setText(item.path);

      // Folders and files get different icons; the row text is the file name above its full path.
      if (item.isDirectory()) {
        holder.icon.setImageResource(R.drawable.icon_resource_files);
      } else {
        holder.icon.setImageResource(R.drawable.icon_resource_doc);
      }

      return convertView;
    }

  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The fragment needs arguments holding "query" and "paths"; onCreate reads both without a null
    // check.
    Bundle data = getArguments();
    query = data.getString("query");
    title3 = query;
    paths = data.getStringArrayList("paths");
    inflater = getActivity().getLayoutInflater();
    adapter = new ResultAdapter();
  }

  private Thread scanThread = new Thread() {

    @Override
    public void run() {
      DiskScanner scanner = new DiskScanner();
      final ArrayList<FileItem> result = scanner.searchFilesInDir(query, paths);
      // Returns before sorting or posting anything if the thread was interrupted or the fragment
      // has no activity after the scan.
      if (isInterrupted() || getActivity() == null) {
        return;
      }
      // For example, folder "b", file "A" and folder "C" sort as "b", "C", "A": folders come
      // before files, and names are compared without regard to case inside each kind.
      Collections.sort(result, new Comparator<FileItem>() {
        @Override
        public int compare(FileItem item1, FileItem item2) {
          boolean isDir1 = item1.isDirectory();
          boolean isDir2 = item2.isDirectory();
          if (isDir1 != isDir2) {
            return isDir1 ? -1 : 1;
          }
          return item1.getName().
              compareToIgnoreCase(item2.getName());
        }
      });
      runOnUi(new Runnable() {
        @Override
        public void run() {
          // Checked again because the fragment can lose its activity between posting this Runnable
          // and its run on the UI thread.
          if (getActivity() == null) {
            return;
          }
          results.addAll(result);
          // getString places the query into the resource text, and MessageFormat then fills in the
          // count. The query is wrapped in single quotes with its own apostrophes doubled, so
          // MessageFormat treats it as literal text; for example, it's becomes 'it''s', which
          // prints as it's. Braces in a query therefore cannot be read as placeholders.
          title3 = MessageFormat.format(getString(
              R.string.filemanager_search_result_title_x_items,
              "'" + query.replace("'", "''") + "'"), results.size());
          setTitleText(title3);
          adapter.notifyDataSetChanged();
        }
      });
    }

  };

  @Override
  public void onResume() {
    super.onResume();
    // Reapplies the latest title on every resume: the query alone before the search ends, and the
    // counted title after it.
    if (!TextUtils.isEmpty(title3)) {
      setTitleText(title3);
    }
    if (!started) {
      started = true;
      scanThread.start();
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    View view = inflater.inflate(
        R.layout.filemanager_file_list_fragment, container, false);

    listView = (EmptyListView) view.findViewById(R.id.filelist);
    listView.setOnItemClickListener(this);
    listView.setAdapter(adapter);
    listView.setEmptyType(0);

    // add divider
    ListView lv = listView.getInternalListView();
    lv.setDivider(new ColorDrawable(getResources().getColor(
        R.color.divideLineBlack)));
    // The divider is 1 dp tall, converted to pixels for the current screen density.
    lv.setDividerHeight(CommonUtils.dpToPx(getActivity(), 1.0F));
    View lvFoot = inflater.inflate(R.layout.lv_foot, lv, false);
    // The footer adds one extra row after the results; it is not selectable, so a tap on it
    // reaches no onItemClick.
    lv.addFooterView(lvFoot, null, false);

    return view;
  }

  @Override
  public void onItemClick(AdapterView<?> parent, View view,
      int position, long id) {
    // Row positions index results directly, since the footer is the only row that comes after
    // them.
    FileItem item = results.get(position);
    if (item.isDirectory()) {
      Bundle data = new Bundle();
      // The folder screen inherits the search title, and its search control is turned off.
      data.putString("title", title3);
      data.putBoolean("showSearch", false);
      navigateTo(item.path, data);
    } else {
      FileUtils.openFileByPath(context, item.path);
    }
  }

  @Override
  public boolean canGoBack() {
    return false;
  }

}
