/*
 * Lets the user pick device pictures for transfer through two pages of a ViewPager: a photos tab
 * showing pictures under the DCIM path grouped by date, three per row, and a gallery tab listing
 * one row per media bucket. LoadPicturesTask queries the media store off the main thread. It
 * publishes the date groups early through onProgressUpdate and the directory list in
 * onPostExecute, storing both on the fragment. showPhotos and showGallery then fill each adapter
 * once, guarded by its loaded flag. Check changes go through notifyItemChecked, and results from
 * the picture reader (request 10) and directory screen (request 11) are merged back into the
 * shared Picture objects.
 */
package com.belvoto.transfer.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.belvoto.R;
import com.belvoto.imageloader.core.ImageCache;
import com.belvoto.imageloader.core.ImageFetcher;
import com.belvoto.imageloader.core.ImageLoadOption;
import com.belvoto.imageloader.core.ImageLoaderUtils;
import com.belvoto.transfer.DirectoryPicturesActivity;
import com.belvoto.transfer.PickTransferFileActivity;
import com.belvoto.transfer.holder.PickResourceHolder;
import com.belvoto.transfer.model.ItemGroup;
import com.belvoto.transfer.model.ItemHolder;
import com.belvoto.transfer.model.NamedCount;
import com.belvoto.transfer.model.Picture;
import com.belvoto.transfer.utils.ActivityLauncher;
import com.belvoto.transfer.utils.AppCache;
import com.belvoto.transfer.utils.CommonUtils;
import com.belvoto.transfer.utils.FileUtils;
import com.belvoto.transfer.utils.MediaScanner;
import com.belvoto.transfer.utils.SelectionState;
import com.belvoto.transfer.utils.StatsLogger;
import com.belvoto.transfer.widget.EmptyExpandableListView;
import com.belvoto.transfer.widget.EmptyListView;
import com.belvoto.transfer.widget.PaddingCheckBox;
import com.belvoto.transfer.widget.PickResourceItemView;

import common.util.Throttle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map.Entry;
import java.util.Set;

public final class PickPictureFragment extends BasePickFragment
        implements ViewPager.OnPageChangeListener, OnClickListener, OnScrollListener, OnItemClickListener {
    /**
     * Tab labels whose selected state and left icon are switched by setTabStyle when the page
     * changes.
     */
    private TextView photosTab;
    private TextView galleryTab;
    /**
     * Holds the two fixed pages: index 0 is the photos list, index 1 the gallery list; showPhotos,
     * showGallery and LoadPicturesTask all rely on these indexes.
     */
    ViewPager viewPager;

    EmptyExpandableListView pictureList;
    private EmptyListView galleryList;
    /**
     * Fetcher for the photo grid thumbnails; it is paused during flings on some platform versions
     * and resumed on any other scroll state.
     */
    private ImageFetcher imageLoader;
    private ImageLoadOption imageOptions;

    /**
     * Date groups and their pictures as last published by LoadPicturesTask.onProgressUpdate;
     * showPhotos reads them to fill groupAdapter when it has not been loaded yet.
     */
    ArrayList<ItemGroup> pictureGroups = new ArrayList<ItemGroup>();
    HashMap<ItemGroup, ArrayList<Picture>> groupPictures = new HashMap<ItemGroup, ArrayList<Picture>>();
    private DirectoryListAdapter directoryAdapter;
    PictureGroupAdapter groupAdapter;

    /**
     * directory items shown in the gallery tab
     */
    ArrayList<DirectoryItem> directories;
    /**
     * Null until LoadPicturesTask.onPostExecute runs; onItemClick only adds the directory's
     * pictures to its intent once this is set.
     */
    HashMap<DirectoryItem, ArrayList<Picture>> directoryPictures;
    /**
     * Pictures of the directory most recently opened from the gallery tab, kept so the request 11
     * result can be compared against them; cleared after that comparison.
     */
    private ArrayList<Picture> currentPictures;
    private PhotoPagerAdapter pagerAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Both adapters are built here, before any view exists, so LoadPicturesTask can hand data
        // to groupAdapter whenever it publishes.
        final LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        groupAdapter = new PictureGroupAdapter(inflater);
        imageLoader = ImageFetcher.createFetcher(getActivity().getApplicationContext(),
                ImageCache.create(new ImageCache.ImageCacheConfigBuilder(context.getApplicationContext(),
                        "pickImage", 0.1f)));
        imageLoader.setLoadingImage(R.color.loading_pic);
        // Three square cells share the screen width after a 6dp allowance; for example, a 1080px
        // wide screen where 6dp is 18px gives (1080 - 18) / 3 = 354px per thumbnail.
        final int gridItemWidth = (context.getResources().getDisplayMetrics().widthPixels
                - CommonUtils.dpToPx(context, 6.0f)) / 3;

        // Requests thumbnails decoded at the cell size in both directions, so every grid image is
        // asked for as a square of gridItemWidth.
        imageOptions = new ImageLoadOption();
        imageOptions.scaleIncreaseFactor = 1;
        imageOptions.requestImgWidth = gridItemWidth;
        imageOptions.requestImgHeight = gridItemWidth;

        directoryAdapter = new DirectoryListAdapter(context);
        pagerAdapter = new PhotoPagerAdapter();
    }

    /**
     * Loading is started only when either cached map is missing; when both are present no
     * LoadPicturesTask is created here.
     */
    @Override protected void loadOrRestore() {
        super.loadOrRestore();
        // check the cached data
        HashMap<NamedCount, ArrayList<ItemGroup>> pictureGroups = AppCache.ChannelCache.clientDeviceMap;
        HashMap<NamedCount, HashMap<ItemGroup, ArrayList<Picture>>> groupPictures = AppCache.ChannelCache.clientTaskMap;
        // start asynchronous loading
        if (pictureGroups == null || groupPictures == null) {
            startLoading();
        }
    }

    @Override protected void startLoading() {
        super.startLoading();
        // load pictures asynchronously
        new LoadPicturesTask(this).execute();
    }

    @Override public void ensureLoaded() {
        super.ensureLoaded();
        // log an event for accessing this page
        StatsLogger.logEventWithDefaults("access_pickPic");
    }

    /**
     * Builds both pages up front and hands them to the pager as a fixed two-view array; the photos
     * tab starts selected to match page 0.
     */
    @Override protected View createContentView(final LayoutInflater inflater, ViewGroup container) {
        final View root = inflater.inflate(R.layout.fragment_pick_picture, container, false);

        final View photos = root.findViewById(R.id.vPhotos);
        photos.setOnClickListener(this);
        final View gallery = root.findViewById(R.id.vGallery);
        gallery.setOnClickListener(this);
        photosTab = (TextView)root.findViewById(R.id.tvCategoryPhotos);
        photosTab.setSelected(true);
        galleryTab = (TextView)root.findViewById(R.id.tvCategoryGallery);
        viewPager = (ViewPager)root.findViewById(R.id.innerVP);

        // photos tab
        pictureList = (EmptyExpandableListView)inflater.inflate(R.layout.layout_pick_image_photos, viewPager, false);
        pictureList.getListView().setDividerHeight(CommonUtils.dpToPx(context, 3.0f));
        pictureList.setEmptyType(2);
        pictureList.setAdapter(groupAdapter);
        // The divider height is set before and after setAdapter; the 2dp value is the last one
        // applied.
        pictureList.getListView().setDividerHeight(CommonUtils.dpToPx(context, 2.0f));
        // gallery tab
        galleryList = (EmptyListView)inflater.inflate(R.layout.layout_pick_image_gallery, viewPager, false);
        // A footer row is appended to the gallery list, so onItemClick can receive a position one
        // past the directory count and must ignore it.
        final View footerView = inflater.inflate(R.layout.lv_foot, galleryList.getInternalListView(), false);
        galleryList.getInternalListView().addFooterView(footerView);
        galleryList.setEmptyType(0);
        galleryList.setAdapter(directoryAdapter);
        galleryList.setOnItemClickListener(this);

        // Order matters: index 0 must be the photos list and index 1 the gallery list, matching
        // the positions used by onPageSelected and the show methods.
        pagerAdapter.pageViews = new View[] {pictureList, galleryList};
        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(this);
        return root;
    }

    /**
     * Returns early when detached, because fragment resources need an attached activity. Bounds
     * are set from the intrinsic size because setCompoundDrawables draws nothing for a drawable
     * without bounds.
     */
    private void setTabStyle(TextView tab, boolean isActive, int drawableId) {
        if (getActivity() == null) return;
        tab.setSelected(isActive);
        Drawable d = getResources().getDrawable(drawableId);
        d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        tab.setCompoundDrawables(d, null, null, null);
    }

    @Override
    public void onClick(View v) {
        // Throttle gates rapid repeated taps so a burst of clicks switches tabs at most once per
        // allowed interval.
        if (!Throttle.allow()) return;
        switch (v.getId()) {
            case R.id.vPhotos:
                showPhotos(true);
                break;
            case R.id.vGallery:
                showGallery(true);
                break;
        }
    }

    /**
     * With screenSwipe true (a tab tap) the call is skipped when page 1 is already showing; with
     * false (a page change or task completion) the tab styling and adapter fill always run.
     */
    final void showGallery(boolean screenSwipe) {
        if (screenSwipe && viewPager.getCurrentItem() == 1) return;
        setTabStyle(photosTab, false, R.drawable.icon_photo_no_use);
        setTabStyle(galleryTab, true, R.drawable.icon_gallery_active);
        // load gallery adapter if not been done so
        if (directories != null && !directoryAdapter.loaded) {
            directoryAdapter.setData(directories);
            if (directories.size() == 0) {
                galleryList.setEmptyType(1);
            }
            directoryAdapter.notifyDataSetChanged();
        }
        viewPager.setCurrentItem(1);
    }

    private void showPhotos(boolean screenSwipe) {
        if (screenSwipe && viewPager.getCurrentItem() == 0) return;
        setTabStyle(photosTab, true, R.drawable.icon_photo_active);
        setTabStyle(galleryTab, false, R.drawable.icon_gallery_no_use);
        // load picture groups only if they are not set to the adapter yet
        if (pictureGroups != null && !groupAdapter.loaded) {
            groupAdapter.setData(pictureGroups, groupPictures);
            if (pictureGroups.size() == 0) {
                pictureList.setEmptyType(1);
            }
            groupAdapter.notifyDataSetChanged();
        }
        viewPager.setCurrentItem(0);
    }

    /**
     * checkbox of the picture opened in preview, updated when the preview returns
     */
    PaddingCheckBox pendingCheckBox;

    /**
     * Request 10 comes from the single-picture reader, request 11 from the directory screen;
     * either may also ask to send the current selection, which is forwarded to the activity at the
     * end.
     */
    @SuppressWarnings("unchecked")
    @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        boolean refreshView = false;
        if (requestCode == 10 && pendingCheckBox != null) {
            // check whether the checked status of the previewed picture changed
            if (data != null) {
                ArrayList<String> checkedPics
                        = (ArrayList<String>)data.getSerializableExtra("result_checked_paths");
                boolean checked = pendingCheckBox.isChecked();
                // The reader returns the checked paths of the one previewed picture, so an empty
                // list means unchecked; a checked box with an empty list, or an unchecked box with
                // a non-empty list, means the state differs.
                if (checked == checkedPics.isEmpty()) {  // state changed
                    // A simulated tap lets the checkbox's own handling run, so the picture, group
                    // count and selection are updated the same way as a manual tap.
                    pendingCheckBox.performClick(); // simulate a click to it
                    pendingCheckBox = null;
                }
            }
            // if user chose to send current items
            if (resultCode == 3) {
                refreshView = true;
            }
        } else if (requestCode == 11) {
            if (data != null) {
                HashSet<String> checkedPaths = (HashSet<String>)data.getSerializableExtra("data");
                if (checkedPaths != null && currentPictures != null) {
                    // retrieve their checked states and update original items
                    int count = currentPictures.size();
                    Picture currentPic;
                    boolean checked;
                    // Each picture of the opened directory is compared by path against the
                    // returned set; for example, a picture that was unchecked and whose path is in
                    // the set becomes checked and is queued in changedPictures.
                    for (int i = 0; i < count; i++) {
                        currentPic = currentPictures.get(i);
                        checked = checkedPaths.contains(currentPic.path);
                        if (checked != currentPic.checked) {
                            currentPic.checked = checked;
                            // Queued so bindPicture can replay the change through toggleCheck when
                            // the row is next bound, which keeps the group's checked count in
                            // step.
                            changedPictures.add(currentPic);
                            groupAdapter.setPictureChecked(currentPic, checked);
                        }
                    }
                    // Cleared only after a successful comparison, so a result without data leaves
                    // the last opened directory in place.
                    currentPictures = null;
                }
            }
            // if user chose to send current items
            if (resultCode == Activity.RESULT_OK) refreshView = true;
        }

        if (refreshView) {
            FragmentActivity activity = getActivity();
            // Sending is delegated to the host activity and only happens when it is a
            // PickTransferFileActivity.
            if (activity instanceof PickTransferFileActivity) {
                ((PickTransferFileActivity)activity).sendFiles();
            }
        }
    }

    /**
     * pictures that have their checked states changed. Needs to reflect such changes
     * onto the adapter item's visible state as they are being bound
     */
    private HashSet<Picture> changedPictures = new HashSet<Picture>();

    /**
     * Plain row model for the gallery tab; used as a HashMap key by identity, since it does not
     * override equals or hashCode.
     */
    static final class DirectoryItem {
        public String folderName;
        public String folderPath;
        public String coverPath;
        public String countText;
    }

    /**
     * A fling pauses the fetcher only when ImageLoaderUtils.hasHoneycomb returns false; every other
     * scroll state resumes it.
     */
    @Override public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (scrollState == OnScrollListener.SCROLL_STATE_FLING) {
            if (!ImageLoaderUtils.hasHoneycomb()) imageLoader.setPaused(true);
        } else {
            imageLoader.setPaused(false);
        }
    }

    @Override public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }

    @Override public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    /**
     * Keeps the tab styling in step when the user swipes between pages; passes false so the
     * already-current-page shortcut is not taken.
     */
    @Override public void onPageSelected(int position) {
        if (position == 0) {
            showPhotos(false);
        } else {
            showGallery(false);
        }
    }

    @Override public void onPageScrollStateChanged(int state) {
    }

    /**
     * Expandable adapter showing the pictures grouped by date, three pictures per row
     */
    private final class PictureGroupAdapter extends BaseExpandableListAdapter {
        private final LayoutInflater inflater;
        public boolean loaded = false;
        /**
         * contains pictures of each group
         */
        HashMap<ItemGroup, ArrayList<Picture>> groupPictures = new HashMap<ItemGroup, ArrayList<Picture>>();
        ArrayList<ItemGroup> groups = new ArrayList<ItemGroup>();
        /**
         * Records the holder last bound at each group position; entries are overwritten as group
         * views are recycled.
         */
        private SparseArray<ItemHolder> holders = new SparseArray<ItemHolder>(); // used to hold group items
        /**
         * used to record number of checked pictures of each group, keyed by group position
         */
        private SparseIntArray checkedCounts = new SparseIntArray();

        public PictureGroupAdapter(LayoutInflater inflater) {
            this.inflater = inflater;
        }

        /**
         * Forwards to the fragment's selection tracking without touching the group count, which is
         * left to toggleCheck when the row is rebound.
         */
        public void setPictureChecked(Picture pic, boolean checked) {
            PickPictureFragment.this.notifyItemChecked(pic, checked);
        }

        /**
         * set groups to this adapter and preserve the same mapping of groups to their children
         */
        public void setData(ArrayList<ItemGroup> groups, HashMap<ItemGroup, ArrayList<Picture>> groupPictures) {
            // Marking loaded first is what stops showPhotos from calling setData again later.
            loaded = true;
            this.groups.clear();
            this.groups.addAll(groups);
            this.groupPictures.clear();
            this.groupPictures.putAll(groupPictures);
            notifyDataSetChanged();

            // set the count of checked pictures
            for (Entry<ItemGroup, ArrayList<Picture>> entry : groupPictures.entrySet()) {
                ItemGroup group = entry.getKey();
                ArrayList<Picture> pics = entry.getValue();
                int checked = 0;
                for (Picture pic : pics) {
                    if (pic.checked) {
                        PickPictureFragment.this.notifyItemChecked(pic, true);
                        checked++;
                    }
                }
                checkedCounts.put(groups.indexOf(group), checked);
                // A group whose pictures are all checked is marked checked; groups built by
                // buildGroups always hold at least one picture, so a count of zero never marks one
                // checked.
                if (checked == pics.size()) {
                    group.checked = true;
                    setAllChecked(pics, true);
                } else {
                    group.checked = false;
                }
            }
        }

        @Override public int getGroupCount() {
            return groups.size();
        }
        @Override public int getChildrenCount(int groupPosition) {
            // each child row holds 3 pictures
            return (int)Math.ceil(groupPictures.get(groups.get(groupPosition)).size()*1.0/3);
        }
        protected int getGroupSize(int groupPosition) {
            return groupPictures.get(groups.get(groupPosition)).size();
        }
        @Override public Object getGroup(int groupPosition) {
            return groups.get(groupPosition);
        }
        @Override public Object getChild(int groupPosition, int childPosition) {
            return null;    // we don't plan to use this approach
        }
        @Override public long getGroupId(int groupPosition) {
            return groupPosition;
        }
        @Override public long getChildId(int groupPosition, int childPosition) {
            // Combines group and row into one id; group 2, row 5 gives 2 * 100 + 5 = 205.
            return groupPosition * 100 + childPosition;
        }
        @Override public boolean hasStableIds() {
            return false;
        }

        /**
         * The checkbox listener is replaced on every bind because group views are recycled across
         * positions.
         */
        @Override public View getGroupView(final int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_pick_common_group, parent, false);
                ItemHolder holder = new ItemHolder(convertView);
                convertView.setTag(holder);
                holder.shadowView.setVisibility(View.GONE);
            }
            final ItemGroup itemGroup = groups.get(groupPosition);
            // get holder
            ItemHolder holder = (ItemHolder)convertView.getTag();
            holders.put(groupPosition, holder);
            holder.titleView.setText(itemGroup.name);
            holder.checkBox.setChecked(itemGroup.checked);
            holder.checkBox.setOnClickListener(new OnClickListener() {
                // Checks or unchecks every picture in the group at once and sets the group's count
                // to its full size or zero, then redraws so each row picks up the new states.
                @Override public void onClick(View v) {
                    boolean checked = !itemGroup.checked;
                    itemGroup.checked = checked;
                    // set all children checked
                    setAllChecked(itemGroup.items, checked);
                    checkedCounts.put(groupPosition, checked ? getGroupSize(groupPosition) : 0);
                    notifyDataSetChanged();
                }
            });
            return convertView;
        }
        /**
         * A picture holder class which allows itself to set pictures and their relative states.
         * Do note that a view in this holder is bound to a given position of its children
         */
        private final class PictureChildHolder {
            /**
             * position of the group this row belongs to
             */
            int groupPosition;
            int groupSize;
            ItemGroup group;

            // members that bridge this holder to all items in its 'row'
            public View itemView1, itemView2, itemView3;
            public ImageView thumb1, thumb2, thumb3;
            public PaddingCheckBox checkBox1, checkBox2, checkBox3;

            public PictureChildHolder(View itemView) {
                itemView1 = itemView.findViewById(R.id.vPicture1);
                itemView2 = itemView.findViewById(R.id.vPicture2);
                itemView3 = itemView.findViewById(R.id.vPicture3);

                thumb1 = (ImageView)itemView.findViewById(R.id.ivItemIcon1);
                thumb2 = (ImageView)itemView.findViewById(R.id.ivItemIcon2);
                thumb3 = (ImageView)itemView.findViewById(R.id.ivItemIcon3);

                checkBox1 = (PaddingCheckBox)itemView.findViewById(R.id.cbItem1);
                checkBox2 = (PaddingCheckBox)itemView.findViewById(R.id.cbItem2);
                checkBox3 = (PaddingCheckBox)itemView.findViewById(R.id.cbItem3);
            }

            /**
             * Binds the three pictures starting at position * 3 and hides cells past the end; for
             * example with 7 pictures, row 2 starts at index 6, binds that one picture and hides
             * cells 2 and 3.
             */
            public void bind(final ArrayList<Picture> pictures, int position, int groupPosition) {
                this.groupPosition = groupPosition;
                groupSize = getGroupSize(groupPosition);
                group = groups.get(groupPosition);
                int startingIndex = position * 3;
                // assert startingIndex is always less than pictures's size
                bindPicture(pictures.get(startingIndex), itemView1, thumb1, checkBox1);

                final int size = pictures.size();
                int index = startingIndex + 1;

                if (index < size) {
                    bindPicture(pictures.get(index), itemView2, thumb2, checkBox2);
                    ++index;
                    if (index < size) {
                        bindPicture(pictures.get(index), itemView3, thumb3, checkBox3);
                    } else {
                        // INVISIBLE rather than GONE keeps the empty cells taking space, so the
                        // remaining thumbnails keep their column widths.
                        itemView3.setVisibility(View.INVISIBLE);
                    }
                } else {
                    itemView2.setVisibility(View.INVISIBLE);
                    itemView3.setVisibility(View.INVISIBLE);
                }
            }

            /**
             * Every cell is made visible again because a recycled row may have had it hidden by
             * the previous bind.
             */
            private void bindPicture(final Picture pic, View itemView,
                    final ImageView thumb, final PaddingCheckBox checkBox) {
                imageLoader.loadBitmap(pic.path, imageOptions, thumb);
                itemView.setVisibility(View.VISIBLE);
                // A queued change from the directory screen is replayed: the flag is flipped back,
                // then toggleCheck flips it forward again so the selection and group count are
                // updated through the normal path.
                if (changedPictures.remove(pic)) {
                    pic.checked = !pic.checked;
                    toggleCheck(pic, thumb, checkBox);
                } else {
                    boolean checked = pic.checked;
                    checkBox.setChecked(checked);
                    thumb.setSelected(checked);
                }
                // Tapping the cell opens the picture in the reader; tapping the checkbox toggles
                // selection. Both listeners are reassigned per bind to point at the current
                // picture.
                itemView.setOnClickListener(new OnClickListener() {
                    @Override public void onClick(View v) {
                        handleItemClick(pic, checkBox);
                    }
                });
                checkBox.setOnCheckChangedListener(new PaddingCheckBox.OnCheckChangedListener() {
                    @Override public void onCheckChanged(boolean checked) {
                        toggleCheck(pic, thumb, checkBox);
                    }
                });
            }

            /**
             * Opens the reader with a one-picture list at index 0 and the current selection count;
             * its result comes back as request 10 in onActivityResult.
             */
            private void handleItemClick(final Picture pic, final PaddingCheckBox checkBox) {
                if (!Throttle.allow()) return;
                PickTransferFileActivity activity = (PickTransferFileActivity)getActivity();
                if (activity == null) return;
                // use an Intent here to open the picture reader
                ArrayList<Picture> picList = new ArrayList<Picture>();
                picList.add(pic);
                Intent intent = ActivityLauncher.createImageReaderIntent(activity, picList, 0,
                        activity.getSelectedCount());
                startActivityForResult(intent, 10);
                // register the checkbox so that onActivityResult can react to it.
                pendingCheckBox = checkBox;
            }

            /**
             * Toggle a picture's checked status and update the 'checked' status of its parent group
             */
            private void toggleCheck(final Picture pic, final ImageView thumb, final PaddingCheckBox checkBox) {
                final boolean checked = !pic.checked;
                thumb.setSelected(checked);
                pic.checked = checked;
                PickPictureFragment.this.notifyItemChecked(pic, checked);
                checkBox.setChecked(checked);
                // update group checked status
                int checkedSize = checkedCounts.get(groupPosition);
                checkedSize = checked ? checkedSize + 1 : checkedSize - 1;
                if (checkedSize == groupSize) { // all checked
                    group.checked = true;
                } else if (checkedCounts.get(groupPosition) == groupSize) {
                    group.checked = false;
                }
                PictureGroupAdapter.this.notifyDataSetChanged();
                checkedCounts.put(groupPosition, checkedSize);
            }
        }

        @Override public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
                ViewGroup parent) {
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.filemanager_picture_list_item, parent, false);
                convertView.setTag(new PictureChildHolder(convertView));
            }
            PictureChildHolder holder = (PictureChildHolder)convertView.getTag();
            // The group's full picture list is passed, and bind picks this row's slice from it.
            holder.bind(groupPictures.get(groups.get(groupPosition)), childPosition, groupPosition);

            return convertView;
        }
        @Override public boolean isChildSelectable(int groupPosition, int childPosition) {
            return false;
        }
    }

    /**
     * Loads the pictures and groups them by date and by directory
     */
    static final class LoadPicturesTask extends AsyncTask<Object, Void, Object> {
        private PickPictureFragment fragment;
        private HashMap<ItemGroup, ArrayList<Picture>> groupPictures = new HashMap<ItemGroup, ArrayList<Picture>>();
        private ArrayList<ItemGroup> groups = new ArrayList<ItemGroup>();
        private ArrayList<DirectoryItem> directories = new ArrayList<DirectoryItem>();
        private HashMap<DirectoryItem, ArrayList<Picture>> directoryPictures
                = new HashMap<DirectoryItem, ArrayList<Picture>>();

        public LoadPicturesTask(PickPictureFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        protected Object doInBackground(Object... args) {
            FragmentActivity activity = fragment.getActivity();
            // Without an activity the task ends with empty results; onPostExecute still hands the
            // empty directory list to the fragment.
            if (activity == null) return null;
            ArrayList<Picture> mimaps = MediaScanner.queryImages(activity.getApplicationContext());

            // a map to hold collection of Pictures in their buckets
            HashMap<String, ArrayList<Picture>> mediaBucketMap = new HashMap<String, ArrayList<Picture>>();
            // check for previously selected pictures
            boolean continueCheck = SelectionState.selectedPosition == 12;
            HashSet<Long> longIds = SelectionState.longIds;
            boolean shouldCheck = continueCheck && longIds != null && longIds.size() > 0;

            // pictures under this path are shown in the photos tab
            String cameraPath = FileUtils.getDcimPath().toLowerCase(Locale.getDefault());
            ArrayList<Picture> cameraPictures = new ArrayList<Picture>();
            // categorize pictures by buckets and check if there's any previously selected pictures
            for (Picture pic : mimaps) {
                // restore previously selected pictures
                if (shouldCheck && longIds.contains(pic.id)) {
                    pic.checked = true;
                }

                // A substring test, so any path containing the DCIM path also counts, including
                // subfolders of it.
                if (pic.path.toLowerCase(Locale.getDefault()).contains(cameraPath)) {
                    cameraPictures.add(pic);
                }

                // Buckets are keyed by bucket name alone, so two folders sharing a name end up in
                // one gallery row.
                String dir = pic.bucketName;
                ArrayList<Picture> pics = mediaBucketMap.get(dir);
                if (pics == null) {
                    pics = new ArrayList<Picture>();
                    mediaBucketMap.put(dir, pics);
                }
                pics.add(pic);
            }

            // now categorize camera pictures into date sections
            HashMap<String, ArrayList<Picture>> datePicMap = new HashMap<String, ArrayList<Picture>>();

            for (Picture cPic : cameraPictures) {
                String date = cPic.dateStr;
                ArrayList<Picture> datePictures = datePicMap.get(date);
                if (datePictures == null) {
                    datePictures = new ArrayList<Picture>();
                    datePicMap.put(date, datePictures);
                }
                datePictures.add(cPic);
            }

            groupPictures = new HashMap<ItemGroup, ArrayList<Picture>>();
            groups = new ArrayList<ItemGroup>();
            buildGroups(datePicMap, groupPictures, groups);
            // sort groups by name in descending order
            Collections.sort(groups, new Comparator<ItemGroup>() {
                @Override public int compare(ItemGroup lhs, ItemGroup rhs) {
                    return rhs.name.compareTo(lhs.name);
                }
            });
            // post immediately to allow photos tab loading quicker
            publishProgress(new Void[] {null});

            // build the directory items of the gallery tab
            Set<Entry<String, ArrayList<Picture>>> entrySet = mediaBucketMap.entrySet();

            Resources r = activity.getResources();
            directories.clear();
            if (r != null) {
                for (Entry<String, ArrayList<Picture>> entry : entrySet) {
                    String name = entry.getKey();
                    ArrayList<Picture> pictures = entry.getValue();
                    DirectoryItem directoryItem = new DirectoryItem();
                    directoryItem.folderName = name;
                    // The first picture of a bucket supplies both the folder path and the cover
                    // image; every bucket has at least one picture, so index 0 exists.
                    Picture pic = pictures.get(0);
                    directoryItem.folderPath = pic.getFile().getParent();
                    directoryItem.coverPath = pic.path;
                    // total: number of files
                    directoryItem.countText = r.getString(R.string.xx_total, pictures.size());
                    directories.add(directoryItem);
                    directoryPictures.put(directoryItem, pictures);
                }
            }
            // place Camera bucket to the top of the list
            Collections.sort(directories, new Comparator<DirectoryItem>() {
                @Override public int compare(DirectoryItem lhs, DirectoryItem rhs) {
                    String lName = lhs.folderName;
                    String rName = rhs.folderName;
                    if (lName.equalsIgnoreCase("Camera")) {
                        return -1;
                    } else if (rName.equalsIgnoreCase("Camera")) {
                        return 1;
                    }
                    return lName.compareTo(rName);
                }
            });
            // clear selection state
            SelectionState.selectedPosition = -1;
            SelectionState.longIds = null;
            return null;
        }

        /**
         * Creates one group per date, named with the date and its picture count
         * @param datePicMap pictures keyed by date
         * @param groupMap receives the pictures of each group
         * @param groupList receives the groups
         */
        private static void buildGroups(HashMap<String, ArrayList<Picture>> datePicMap,
                HashMap<ItemGroup, ArrayList<Picture>> groupMap,
                ArrayList<ItemGroup> groupList) {
            for (Entry<String, ArrayList<Picture>> entry : datePicMap.entrySet()) {
                ArrayList<Picture> pics = entry.getValue();
                // The group name embeds the picture count, for example a date with 12 pictures
                // becomes that date followed by " (12)".
                ItemGroup group = new ItemGroup(entry.getKey() + " (" + pics.size() + ")");
                group.items = pics;
                groupMap.put(group, pics);
                groupList.add(group);
            }
        }

        @Override protected void onProgressUpdate(Void... values) {
            // bind groups to adapter
            PickPictureFragment fg = fragment;
            ArrayList<ItemGroup> groups = this.groups;
            HashMap<ItemGroup, ArrayList<Picture>> groupPictures = this.groupPictures;
            fg.groupAdapter.setData(groups, groupPictures);
            // With no camera pictures the photos page shows empty type 1 and the pager jumps to
            // the gallery page without animation.
            if (groups.size() == 0) {
                fg.pictureList.setEmptyType(1);
                fg.viewPager.setCurrentItem(1, false);
            } else {
                if (fg.pictureList != null) {
                    ExpandableListView expListV = fg.pictureList.getListView();
                    // expand all groups
                    int groupCount = fg.groupAdapter.getGroupCount();
                    // All groups are expanded so every date section is visible without a tap.
                    for (int i = 0; i < groupCount; i++) {
                        expListV.expandGroup(i);
                    }
                }
            }
            // data collection
            fg.pictureGroups = groups;
            fg.groupPictures = groupPictures;
        }

        @Override protected void onPostExecute(Object o) {
            PickPictureFragment fg = fragment;
            ArrayList<DirectoryItem> directories = this.directories;
            HashMap<DirectoryItem, ArrayList<Picture>> directoryPictures = this.directoryPictures;
            fg.directories = directories;
            fg.directoryPictures = directoryPictures;
            // if this is currently displayed
            if (fg.viewPager.getCurrentItem() == 1) fg.showGallery(false);
        }
    }

    /**
     * adapter listing the directories of pictures
     */
    private static final class DirectoryListAdapter extends BaseAdapter {
        /**
         * Set by setData; showGallery checks it so the items are copied only once.
         */
        public boolean loaded = false;
        ArrayList<DirectoryItem> items = new ArrayList<DirectoryItem>();
        /**
         * we need to load the cover thumbnail
         */
        private ImageFetcher imageLoader;
        private Context context;

        public DirectoryListAdapter(Context context) {
            this.context = context;
            final ImageCache.ImageCacheConfigBuilder builder
                    = new ImageCache.ImageCacheConfigBuilder(context.getApplicationContext(), "directoryList", 0.01f);
            // The adapter keeps its own fetcher and cache for folder covers, separate from the
            // fragment's grid fetcher.
            imageLoader = ImageFetcher.createFetcher(context, ImageCache.create(builder));
        }

        /**
         * replaces the directory items of this adapter and marks it loaded
         * @param items directory items to show
         */
        public void setData(ArrayList<DirectoryItem> items) {
            this.loaded = true;
            this.items.clear();
            this.items.addAll(items);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                PickResourceItemView resItem = new PickResourceItemView(context);
                convertView = resItem;resItem.setRightActionType(2);
                resItem.setLeftImgType(3);
                resItem.setTag(new PickResourceHolder(resItem));
                // List layout params are needed because the item view is created in code rather
                // than inflated into the list.
                resItem.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                resItem.setBottomDivide2Display(false);
            }
            PickResourceHolder holder = (PickResourceHolder)convertView.getTag();
            PickResourceItemView resItem = holder.resourceView;
            // bind data to this View
            DirectoryItem item = items.get(position);
            resItem.getTitleTV().setText(item.folderName);

            resItem.getContentTV().setText(item.countText);
            // The divider is hidden on the last row and spacing is added above the first and below
            // the last, so the list reads as one padded block.
            resItem.setBottomDivideDisplay(position != getCount() - 1);
            resItem.setDisplayTopSpacing(position == 0);   // only show top spacing for the top one
            resItem.setDisplayBottomSpacing(position == getCount() - 1);
            //load cover image asynchronously
            imageLoader.loadBitmap(item.coverPath, resItem.getLeftIconIV());

            return convertView;
        }
    }

    /**
     * Serves the two pre-built pages; instantiateItem returns the view itself as the page key, so
     * isViewFromObject can compare by identity.
     */
    private static final class PhotoPagerAdapter extends PagerAdapter {
        View[] pageViews = new View[0];

        @Override public int getCount() {
            return pageViews.length;
        }

        @Override public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView(pageViews[position]);
        }

        @Override
        public Object instantiateItem (ViewGroup container, int position) {
            View page = pageViews[position];
            container.addView(page);
            return page;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (!Throttle.allow()) return;
        // Positions at or past the directory count belong to the footer row and are ignored.
        if (position >= directoryAdapter.getCount()) return;
        DirectoryItem item = (DirectoryItem)directoryAdapter.getItem(position);
        PickTransferFileActivity activity = (PickTransferFileActivity)getActivity();
        if (activity == null) return;

        Intent intent = new Intent(activity, DirectoryPicturesActivity.class);
        intent.putExtra("path", item.folderName);
        if (directoryPictures != null) {
            currentPictures = directoryPictures.get(item);
            // count the checked pictures of this directory
            int count = currentPictures.size();
            int checked = 0;
            for (int i = 0; i < count; i++) {
                if (currentPictures.get(i).checked) {
                    checked++;
                }
            }
            // only the case which checked amount matches current selected amount can we
            // allow hiding from this preview bar.
            int selectedCount = activity.getSelectedCount();
            // The directory screen may hide its send bar only when every selected item is a
            // picture of this directory; for example 4 checked here with 4 selected overall gives
            // true, 4 of 6 gives false.
            intent.putExtra("allow_hide_send", checked == selectedCount);
            intent.putExtra("selected_count", selectedCount);
            // pass the pictures of this directory
            intent.putExtra("pics", currentPictures);
        }
        intent.putExtra("default_send_display", PickPictureFragment.this.activity != null &&
                PickPictureFragment.this.activity.bottomBarShown);
        // The result returns as request 11, where the checked paths are compared against
        // currentPictures.
        startActivityForResult(intent, 11);
    }
}
