package com.belvoto.filemanager.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import com.belvoto.R;
import com.belvoto.imageloader.core.ImageCache;
import com.belvoto.imageloader.core.ImageFetcher;
import com.belvoto.imageloader.core.ImageLoadOption;
import com.belvoto.transfer.holder.PickResourceHolder;
import com.belvoto.transfer.model.ItemGroup;
import com.belvoto.transfer.model.ItemHolder;
import com.belvoto.transfer.model.Picture;
import com.belvoto.transfer.utils.CommonUtils;
import com.belvoto.transfer.utils.FileUtils;
import com.belvoto.transfer.widget.EmptyExpandableListView;
import com.belvoto.transfer.widget.PaddingCheckBox;
import com.belvoto.transfer.widget.PickResourceItemView;
import common.util.Throttle;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Lists the device's pictures in an expandable list, one group per date, as VideoLoadTask builds
 * them. Data is loaded once, on the first resume.
 */
public final class VideoPickFragment extends BaseExplorerFragment implements
		ExpandableListView.OnChildClickListener {
	EmptyExpandableListView listView;
	VideoAdapter adapter;
	private ImageFetcher imageLoader;
	private ImageLoadOption imageOptions;
	private boolean loaded;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		adapter = new VideoAdapter(inflater);
		int thumbSize = CommonUtils.dpToPx(context, 36.0f);
		ImageCache.ImageCacheConfigBuilder builder = new ImageCache.ImageCacheConfigBuilder(
				context.getApplicationContext(), "picture");
		imageLoader = ImageFetcher.createFetcher(context, ImageCache.getInstance(builder));
		imageOptions = new ImageLoadOption();
		imageOptions.requestImgHeight = thumbSize;
		imageOptions.requestImgWidth = thumbSize;
	}

	@Override
	public void onResume() {
		super.onResume();
		if (!loaded) {
			loaded = true;
			loadDataDeferred();
		}
	}

	@Override
	public void loadData() {
		super.loadData();
		new VideoLoadTask(this).execute(getActivity());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.filemanager_video_fragment, container, false);
		listView = (EmptyExpandableListView) v.findViewById(R.id.lv);
		listView.setNoContentTextRes(R.string.no_content);
		ExpandableListView list = listView.getListView();
		list.addFooterView(inflater.inflate(R.layout.lv_foot, list, false));
		listView.setAdapter(adapter);
		listView.setOnChildClickListener(this);
		setTitleRes(R.string.pictures);
		return v;
	}

	@Override
	protected void onSelectionCleared() {
		super.onSelectionCleared();
		adapter.clearSelection();
	}

	@Override
	public boolean isTitleVisible() {
		return false;
	}

	@Override
	public boolean onChildClick(ExpandableListView parent, View view, int group, int position, long id) {
		Picture picture = adapter.getItemAt(group, position);
		if (selectMode) {
			adapter.toggleChildSelection(picture, group);
		} else if (Throttle.allow() && FileUtils.openFile(context, picture.getFile())) {
			markNavigationShown();
		}
		return true;
	}

	final class VideoAdapter extends BaseSelectableAdapter<Picture> {

		VideoAdapter(LayoutInflater inflater) {
			super(inflater);
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.item_pick_common_group, parent, false);
				convertView.setTag(new ItemHolder(convertView));
			}
			ItemGroup group = groups.get(groupPosition);
			ItemHolder holder = (ItemHolder) convertView.getTag();
			holder.titleView.setText(group.name + "(" + getChildrenCount(groupPosition) + ")");
			holder.checkBox.setChecked(group.checked);
			holder.shadowView.setVisibility(isExpanded ? View.VISIBLE : View.GONE);
			bindGroupCheckbox(holder.checkBox, group, groupPosition);
			return convertView;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
				View convertView, ViewGroup parent) {
			if (convertView == null) {
				PickResourceItemView view = (PickResourceItemView) inflater
						.inflate(R.layout.item_pick_video2, parent, false);
				view.setTag(new PickResourceHolder(view));
				view.getRightActionCB().setClickable(true);
				convertView = view;
			}
			Picture picture = getItemAt(groupPosition, childPosition);
			PickResourceItemView view = ((PickResourceHolder) convertView.getTag()).resourceView;
			view.getTitleTV().setText(picture.getName());
			view.getContentTV().setText(picture.sizeStr);
			PaddingCheckBox checkBox = view.getRightActionCB();
			checkBox.setCheckedNotify(picture.checked, false);
			bindChildCheckbox(checkBox, picture, groupPosition);
			imageLoader.loadBitmap(picture.path, imageOptions, view.getLeftIconIV());
			view.updateDividers(childPosition, getChildrenCount(groupPosition),
					groupPosition, getGroupCount());
			return convertView;
		}
	}

	/**
	 * Result handed from VideoLoadTask's background thread to onPostExecute.
	 */
	static final class VideoGroupData {
		ArrayList<ItemGroup> folders;
		HashMap<ItemGroup, ArrayList<Picture>> foldersToItems;
	}
}
