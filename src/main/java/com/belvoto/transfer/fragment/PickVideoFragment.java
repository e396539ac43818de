/*
 * Lets the user pick videos from the device, grouped first by bucket and then by date.
 * startLoading scans the videos on a background AsyncTask, splits them into buckets plus an extra
 * "All" bucket, and groups each bucket's videos by dateStr into the three shared fields.
 * refreshView then runs on the main thread, fills the bucket popup and selects its first entry.
 * Selecting a bucket, whether from the popup or from refreshView, binds that bucket's groups to
 * PickVideoAdapter and expands every group. Videos whose ids come from a saved SelectionState are
 * marked checked during the scan, and the adapter passes them to notifyItemChecked when it
 * receives the data.
 */
package com.belvoto.transfer.fragment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.belvoto.R;
import com.belvoto.imageloader.core.ImageFetcher;
import com.belvoto.transfer.adapter.ExpandableGroupAdapter;
import com.belvoto.transfer.holder.PickResourceHolder;
import com.belvoto.transfer.model.BaseItem;
import com.belvoto.transfer.model.ItemGroup;
import com.belvoto.transfer.model.ItemHolder;
import com.belvoto.transfer.model.NamedCount;
import com.belvoto.transfer.model.Video;
import com.belvoto.transfer.utils.AppCache;
import com.belvoto.transfer.utils.MediaScanner;
import com.belvoto.transfer.utils.SelectionState;
import com.belvoto.transfer.utils.StatsLogger;
import com.belvoto.transfer.utils.ThumbnailLoader;
import com.belvoto.transfer.widget.BucketPopupWindow;
import com.belvoto.transfer.widget.EmptyView;
import com.belvoto.transfer.widget.PaddingCheckBox;
import com.belvoto.transfer.widget.PickResourceItemView;

import common.util.PlaceholderTransform;
import common.util.Throttle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public final class PickVideoFragment extends BasePickFragment implements
		View.OnClickListener, ExpandableListView.OnChildClickListener,
		PopupWindow.OnDismissListener {
	private PickVideoAdapter adapter;
	/**
	 * Dropdown that lists every bucket. Its selection listener is the only place that binds list
	 * data, and this fragment is its dismiss listener so the shadow can fade out.
	 */
	private BucketPopupWindow bucketPopup;

	private EmptyView emptyView;
	private View contentView;
	private TextView bucketNameView;
	private TextView bucketCountView;
	private ExpandableListView listView;
	/**
	 * Dimming overlay that fades in when the bucket popup opens and fades out when it closes.
	 */
	private View shadowView;

	/**
	 * Filled by the background load and also shared through AppCache.GroupCache.
	 * itemsByBucketAndGroup is the only one of the three that is not cached.
	 */
	ArrayList<NamedCount> buckets;
	/**
	 * Keyed by bucket, then by date group. Each group's list is the same list object stored in
	 * that ItemGroup's items, sorted newest first.
	 */
	HashMap<NamedCount, HashMap<ItemGroup, ArrayList<Video>>> itemsByBucketAndGroup;
	/**
	 * For each bucket, groups are ordered by the first appearance of each dateStr in the scan, and
	 * the adapter shows them in that order.
	 */
	HashMap<NamedCount, ArrayList<ItemGroup>> groupsByBucket;
	private ImageFetcher imageLoader;

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		adapter = new PickVideoAdapter(inflater);
		bucketPopup = new BucketPopupWindow(context,
				new BucketPopupWindow.OnBucketSelectedListener() {

					@Override
					public void onBucketSelected(NamedCount bucket) {
						PickVideoFragment.this.bucketNameView
								.setText(bucket.name);
						PickVideoFragment.this.bucketCountView.setText(""
								+ bucket.count);

						ArrayList<ItemGroup> groups = PickVideoFragment.this.groupsByBucket
								.get(bucket);
						HashMap<ItemGroup, ArrayList<Video>> itemsByGroup = null;
						// Nothing is bound while itemsByBucketAndGroup is null. That happens when
						// the scan found no videos.
						if (PickVideoFragment.this.itemsByBucketAndGroup != null) {
							itemsByGroup = PickVideoFragment.this.itemsByBucketAndGroup
									.get(bucket);
							adapter.setData(groups, itemsByGroup);

							// Every group is expanded after setData, so all videos of the bucket
							// are visible without tapping headers. getGroupCount already reflects
							// the new groups here.
							int groupCount = adapter.getGroupCount();
							for (int i = 0; i < groupCount; ++i) {
								listView.expandGroup(i);
							}
						}

					}
				});
		bucketPopup.setOnDismissListener(this);
		imageLoader = ImageFetcher.createFetcher(getActivity());
		// getChildView uses this fetcher to load each video's coverPath, and the default movie
		// icon is shown until the cover arrives.
		imageLoader.setLoadingImage(R.drawable.icon_movie_list_item_default);
		imageLoader.placeholderTransform = new PlaceholderTransform(
				getResources());
	}

	@Override
	protected void loadOrRestore() {
		super.loadOrRestore();

		// A rescan runs if either cached list is missing or the per-bucket item map, which is not
		// cached, is not filled. Otherwise the cached buckets and groups are shown as they are.
		buckets = AppCache.GroupCache.clientList;
		groupsByBucket = AppCache.GroupCache.clientDeviceMap;
		if (buckets == null || groupsByBucket == null
				|| itemsByBucketAndGroup == null) {
			startLoading();
		} else {
			refreshView();
		}
	}

	@Override
	public void ensureLoaded() {
		super.ensureLoaded();
		// Logs the access event each time ensureLoaded runs, after the base class has done its
		// part.
		StatsLogger.logEventWithDefaults("access_pickVideo");
	}

	@Override
	protected void startLoading() {
		super.startLoading();
		// Fresh lists are assigned on the main thread before the task starts, so the task fills
		// these instances and stores them in the cache at the end.
		buckets = new ArrayList<NamedCount>();
		groupsByBucket = new HashMap<NamedCount, ArrayList<ItemGroup>>();
		AsyncTask<Void, Void, Void> loadTask = new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				boolean hasRestoreIds = false;
				Set<Long> restoreIds = null;
				// A saved selection is used only when selectedPosition is 11. The position is
				// reset to -1 in every case, so a later scan restores nothing unless the position
				// is set to 11 again.
				if (SelectionState.selectedPosition == 11) {
					restoreIds = SelectionState.longIds;
					hasRestoreIds = restoreIds != null && restoreIds.size() > 0;
				}
				SelectionState.selectedPosition = -1;

				HashMap<NamedCount, ArrayList<Video>> clientAllItem = new HashMap<NamedCount, ArrayList<Video>>();
				ArrayList<Video> allItem = MediaScanner
						.queryVideos(PickVideoFragment.this.context);
				if (allItem.size() > 0) {
					ArrayList<Video> clientFileList = null;
					String tempBucket = null;
					int itemCountForBucet = 0;
					for (Video item : allItem) {

						if (hasRestoreIds) {
							boolean isRestoreData = restoreIds
									.contains(item.recordId);
							if (isRestoreData)
								item.checked = true;
						}

						// Consecutive videos with the same bucketName form one bucket, counted as
						// they pass, and the finished run is stored when the name changes.
						// Example: names A, A, B yield NamedCount(A, 2) here and NamedCount(B, 1)
						// after the loop.
						if (tempBucket == null
								|| !item.bucketName.equals(tempBucket)) {
							if (tempBucket != null) {
								clientAllItem.put(new NamedCount(tempBucket,
										itemCountForBucet), clientFileList);
								itemCountForBucet = 0;
							}
							clientFileList = new ArrayList<Video>();
						}
						tempBucket = item.bucketName;
						clientFileList.add(item);
						itemCountForBucet++;

					}

					// Stores the last run, since no later name change closes it.
					if (tempBucket != null) {
						clientAllItem.put(new NamedCount(tempBucket,
								itemCountForBucet), clientFileList);
					}
					// This map is only created when the scan returned videos. With none, the field
					// keeps its previous value, and the bucket listener binds nothing while it is
					// null.
					PickVideoFragment.this.itemsByBucketAndGroup = new HashMap<NamedCount, HashMap<ItemGroup, ArrayList<Video>>>();
					// live key view: also picks up the "All" bucket put below
					Set<NamedCount> buckets = clientAllItem.keySet();
					clientAllItem.put(new NamedCount("All", allItem.size(), (byte) 0),
							allItem);
					// The "All" bucket put just above is included here and in the loop below,
					// because the key set is a live view.
					PickVideoFragment.this.buckets.addAll(buckets);

					for (NamedCount bucket : buckets) {

						ArrayList<String> groupNameList = new ArrayList<String>();

						ArrayList<Video> files = clientAllItem.get(bucket);
						HashMap<String, ArrayList<Video>> byGroupName = new HashMap<String, ArrayList<Video>>();
						// Groups the files by dateStr. groupNameList keeps the first-seen order,
						// because HashMap iteration order is not defined.
						for (Video file : files) {
							String groupName = file.dateStr;
							if (!groupNameList.contains(groupName))
								groupNameList.add(groupName);
							ArrayList<Video> groupFiles = byGroupName
									.get(groupName);
							if (groupFiles == null) {
								groupFiles = new ArrayList<Video>();
							}
							groupFiles.add(file);
							byGroupName.put(groupName, groupFiles);
						}

						HashMap<ItemGroup, ArrayList<Video>> finalGroups = new HashMap<ItemGroup, ArrayList<Video>>();
						HashMap<String, ItemGroup> groupNameMap = new HashMap<String, ItemGroup>();
						for (String groupName : byGroupName.keySet()) {
							ItemGroup group = new ItemGroup(groupName);
							groupNameMap.put(groupName, group);
							ArrayList<Video> groupItems = byGroupName
									.get(groupName);

							// Sorts newest first: a larger date sorts earlier, so dates 5 and 9
							// end up as 9 then 5.
							Collections.sort(groupItems,
									new Comparator<Video>() {

										@Override
										public int compare(Video lhs,
												Video rhs) {
											return (rhs.date == lhs.date ? 0
													: (rhs.date > lhs.date ? 1
															: -1));
										}
									});
							group.items = groupItems;
							// The map value and group.items are the same sorted list.
							finalGroups.put(group, byGroupName.get(groupName));
						}
						itemsByBucketAndGroup.put(bucket, finalGroups);

						ArrayList<ItemGroup> groups = new ArrayList<ItemGroup>();

						// Builds the display order from groupNameList, because finalGroups has no
						// defined iteration order.
						for (String groupName : groupNameList) {
							ItemGroup group = groupNameMap.get(groupName);
							groups.add(group);
						}

						groupsByBucket.put(bucket, groups);
					}

					// Buckets with flag set sort first. The rest sort by name, descending and
					// ignoring case, because rhs is compared against lhs: Download comes before
					// camera.
					Collections.sort(PickVideoFragment.this.buckets,
							new Comparator<NamedCount>() {
								@Override
								public int compare(NamedCount lhs,
										NamedCount rhs) {
									if (lhs.flag) {
										return -1;
									} else if (rhs.flag) {
										return 1;
									}
									return rhs.name
											.compareToIgnoreCase(lhs.name);
								}
							});
				}

				// The lists are cached even when empty. A later loadOrRestore still scans again
				// while no per-bucket item map has been filled.
				AppCache.GroupCache.clientList = buckets;
				AppCache.GroupCache.clientDeviceMap = groupsByBucket;

				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				// onPostExecute runs on the main thread, so refreshView may touch the views here.
				refreshView();
			}

		};
		loadTask.execute();

	}

	/**
	 * Copies buckets into the popup and selects the first one by calling the popup listener
	 * directly, which binds the list. It writes to the name, count and content views, so
	 * createContentView must have run first. With no buckets, only the empty view's type changes
	 * to 1, and the content view's visibility is left as it was.
	 */
	void refreshView() {
		bucketPopup.buckets.clear();
		bucketPopup.buckets.addAll(buckets);
		bucketPopup.adapter.notifyDataSetChanged();
		if (buckets.size() > 0) {
			NamedCount bucket = buckets.get(0);
			bucketNameView.setText(bucket.name);

			bucketCountView.setText("" + bucket.count);
			if (bucketPopup.listener != null) {
				bucketPopup.listener.onBucketSelected(bucketPopup.buckets.get(0));
			}
			contentView.setVisibility(View.VISIBLE);
			emptyView.setVisibility(View.GONE);
		} else {
			emptyView.setEmptyType(1);
		}
	}

	@Override
	protected View createContentView(LayoutInflater inflater, ViewGroup parent) {
		View root = inflater.inflate(R.layout.fragment_pick_video, parent,
				false);
		shadowView = root.findViewById(R.id.vShadow);
		emptyView = (EmptyView) root.findViewById(R.id.vEmpty);
		emptyView.setNoContentTextResID(R.string.no_video);
		// Type 0 stays until refreshView runs, which sets type 1 when no bucket exists.
		emptyView.setEmptyType(0);

		contentView = root.findViewById(R.id.vContent);

		// Tapping the current-bucket header opens the bucket popup through onClick.
		root.findViewById(R.id.rlCurrentBucket).setOnClickListener(this);
		listView = (ExpandableListView) root.findViewById(R.id.lv);
		listView.addFooterView(inflater.inflate(R.layout.lv_foot, listView,
				false));
		listView.setAdapter(adapter);
		listView.setOnChildClickListener(this);
		bucketNameView = (TextView) root.findViewById(R.id.tvCurrBucket);
		bucketCountView = (TextView) root.findViewById(R.id.tvCurrBucketNum);
		return root;
	}

	@Override
	public void onClick(View v) {
		// The popup opens and the shadow fades in over 100 ms only when Throttle.allow returns
		// true. The shadow is made visible as the animation starts, at alpha 0.
		if (Throttle.allow()) {
			bucketPopup.showAsDropDown(v);
			ObjectAnimator anim = ObjectAnimator.ofFloat(shadowView, "alpha",
					new float[] { 0.0F, 1.0F });
			anim.setDuration(100);
			anim.addListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationStart(Animator animation) {
					shadowView.setVisibility(View.VISIBLE);
				}

			});
			anim.start();
		}
	}

	@Override
	public void onDismiss() {
		ObjectAnimator anim = ObjectAnimator.ofFloat(shadowView, "alpha",
				new float[] { 1.0F, 0.0F });
		anim.setDuration(100);
		anim.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				shadowView.setVisibility(View.GONE);
				// Alpha goes back to 1 after the view is hidden. The next fade-in sets its own
				// start value of 0.
				shadowView.setAlpha(1.0F);
			}
		});
		anim.start();
	}

	@Override
	public boolean onChildClick(ExpandableListView parent, View v,
			int groupPosition, int childPosition, long id) {
		adapter.toggleChild(groupPosition, childPosition);
		// Returning true marks the click as handled once that child's checked state has been
		// toggled.
		return true;
	}

	/**
	 * Binds date groups and their videos. A check change on one video goes through
	 * applyItemChecked, and a group toggle passes all the group's children to setAllChecked.
	 */
	private final class PickVideoAdapter extends ExpandableGroupAdapter<Video> {
		@Override
		protected void onChildToggled(BaseItem item, boolean checked) {
			Video video = (Video) item;
			applyItemChecked(video, checked);
		}

		ThumbnailLoader settings;

		public PickVideoAdapter(LayoutInflater inflater) {
			super(inflater);
			settings = ThumbnailLoader.getInstance();

		}

		@Override
		protected void onGroupToggled(ArrayList children,
				boolean checked) {
			setAllChecked(children, checked);
		}

		@SuppressWarnings("unchecked")
		@Override
		public void setData(ArrayList groups, HashMap childs) {
			super.setData(groups, childs);
			Set<Map.Entry<ItemGroup, ArrayList<Video>>> pairs = childs.entrySet();
			for (Map.Entry<ItemGroup, ArrayList<Video>> entry : pairs) {
				ItemGroup group = entry.getKey();
				ArrayList<Video> itemList = entry.getValue();
				int checkedCount = 0;
				for (Video item : itemList) {
					if (item.checked) {
						checkedCount++;
						applyItemChecked(item, true);
					}
				}

				expandedCounts.put(groups.indexOf(group), checkedCount);
				if (checkedCount == itemList.size()) {
					group.checked = true;
					onGroupToggled(itemList, true);
				}
			}
		}

		private void applyItemChecked(Video item, boolean checked) {
			notifyItemChecked(item, checked);
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.item_pick_common_group,
						parent, false);
				convertView.setTag(new ItemHolder(convertView));
			}
			ItemGroup item = groups.get(groupPosition);
			ItemHolder holder = (ItemHolder) convertView.getTag();

			holder.titleView.setText(item.name + " ("
					+ getChildrenCount(groupPosition) + ")");
			holder.checkBox.setChecked(item.checked);
			holder.shadowView.setVisibility(isExpanded ? View.VISIBLE
					: View.GONE);
			bindGroupToggle(holder.checkBox, groupPosition, item);
			return convertView;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {
			if (convertView == null) {
				PickResourceItemView itemView = (PickResourceItemView) inflater
						.inflate(R.layout.item_pick_video2, parent, false);
				ViewGroup.LayoutParams lp = itemView.getLeftIconIV().getLayoutParams();
				// Wrap-content sizing is set only on newly inflated rows. Recycled rows keep these
				// params.
				lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
				lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
				itemView.setTag(new PickResourceHolder(itemView));
				convertView = itemView;
			}

			Video video = (Video) getChildItem(groupPosition, childPosition);
			PickResourceItemView resourceView = ((PickResourceHolder) convertView
					.getTag()).resourceView;

			resourceView.getTitleTV().setText(video.name);
			resourceView.getContentTV().setText(video.sizeStr);
			String iconPath = video.coverPath;
			imageLoader.loadBitmap(iconPath, resourceView.getLeftIconIV());
			PaddingCheckBox checkbox = resourceView.getRightActionCB();
			// The checkbox is not clickable, so a tap on the row reaches onChildClick. The
			// checkbox only mirrors video.checked.
			checkbox.setClickable(false);
			checkbox.setChecked(video.checked);
			resourceView.updateDividers(childPosition,
					getChildrenCount(groupPosition), groupPosition,
					getGroupCount());
			return convertView;
		}
	}
}
