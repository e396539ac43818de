/*
 * Shows the installed APKs in a list that is loaded once in the background, on the first resume.
 * onResume calls loadDataDeferred, whose loadData runs IntentHelper.queryInstalledApks off the
 * main thread and hands the result to AppAdapter. Tapping a row opens the APK file or, in select
 * mode, toggles it. setItemChecked updates each ApkFile's checked flag and the base fragment's
 * selection together, and onSelectionCleared resets the flags.
 */
package com.belvoto.filemanager.fragment;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.belvoto.R;
import com.belvoto.imageloader.core.ImageFetcher;
import com.belvoto.transfer.model.ApkFile;
import com.belvoto.transfer.model.MediaItemHolder;
import com.belvoto.transfer.utils.FileUtils;
import com.belvoto.transfer.utils.IntentHelper;
import com.belvoto.transfer.widget.EmptyListView;
import com.belvoto.transfer.widget.PaddingCheckBox;
import common.util.Throttle;

import java.util.ArrayList;
import java.util.Iterator;

public final class AppListFragment extends BaseExplorerFragment
		implements AdapterView.OnItemClickListener
{

	private AppAdapter adapter;
	/**
	 * Set on the first onResume, so later resumes, such as returning from an opened APK, keep the
	 * list instead of querying again.
	 */
	private boolean loaded;
	private EmptyListView listView;

	@Override
	public final void onCreate(Bundle bundle)
	{
		super.onCreate(bundle);
		// The adapter is built here, before onViewCreated attaches it to the list;
		// "layout_inflater" is the Context.LAYOUT_INFLATER_SERVICE name.
		LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService("layout_inflater");
		adapter = new AppAdapter(layoutInflater);
	}

	@Override
	public final void onResume()
	{
		super.onResume();
		if (!loaded)
		{
			loaded = true;
			loadDataDeferred();
		}
	}

	@Override
	public final void loadData()
	{
		super.loadData();
		new AsyncTask()
		{
			@Override
			protected final Object doInBackground(Object[] params)
			{
				// The only parameter is the activity passed to execute; a missing or null activity
				// gives a null result.
				Context[] contexts = (Context[]) params;
				if (contexts != null && contexts.length != 0)
				{
					Context ctx = contexts[0];
					if (ctx != null)
					{
						return IntentHelper.queryInstalledApks(ctx.getPackageManager());
					}
				}
				return null;
			}

			@Override
			protected final void onPostExecute(Object result)
			{
				ArrayList list = (ArrayList) result;
				// Skips the update when the fragment has lost its activity while the query ran.
				if (getActivity() != null)
				{
					AppAdapter appAdapter = adapter;
					appAdapter.items.clear();
					appAdapter.items.addAll(list);
					// The empty type changes from the 0 set in onViewCreated only when the query
					// found no APKs.
					if (list.size() == 0)
					{
						listView.setEmptyType(1);
					}
					appAdapter.notifyDataSetChanged();
				}
			}
		}.execute(new Context[] {
			getActivity()
		});
	}

	@Override
	public final View onCreateView(LayoutInflater layoutinflater, ViewGroup viewgroup, Bundle bundle)
	{
		return layoutinflater.inflate(R.layout.filemanager_app_fragment, viewgroup, false);
	}

	@Override
	public final void onViewCreated(View view, Bundle bundle)
	{
		super.onViewCreated(view, bundle);
		listView = (EmptyListView) view.findViewById(R.id.lv);
		listView.setOnItemClickListener(this);
		listView.setAdapter(adapter);
		listView.setNoContentTextRes(R.string.no_app);
		listView.setEmptyType(0);
		setTitleRes(R.string.apks);
	}

	@Override
	public final boolean isTitleVisible()
	{
		return false;
	}

	/**
	 * Keeps the item's own checked flag and the base class selection in step, then redraws so the
	 * row checkbox matches.
	 */
	private void setItemChecked(ApkFile apkfile, boolean flag)
	{
		apkfile.checked = flag;
		super.setItemSelected(apkfile, flag);
		adapter.notifyDataSetChanged();
	}

	@Override
	protected final void onSelectionCleared()
	{
		super.onSelectionCleared();
		AppAdapter appadapter = adapter;
		Iterator<ApkFile> iterator = appadapter.items.iterator();
		while (iterator.hasNext())
		{
			iterator.next().checked = false;
		}
		appadapter.notifyDataSetChanged();
	}

	@Override
	public final void onItemClick(AdapterView<?> adapterview, View view, int i, long l)
	{
		ApkFile apkfile = (ApkFile) adapter.getItem(i);
		// In select mode a tap toggles the item. Otherwise Throttle.allow limits repeated opens,
		// and markNavigationShown runs only when openFile reports success.
		if (selectMode)
		{
			setItemChecked(apkfile, !apkfile.checked);
		} else
		if (Throttle.allow() && FileUtils.openFile(context, apkfile.getFile()))
		{
			markNavigationShown();
		}
	}

	private final class AppAdapter extends BaseAdapter
	{
		ArrayList<ApkFile> items = new ArrayList<ApkFile>();
		private LayoutInflater inflater;
		private ImageFetcher imageFetcher;

		public AppAdapter(LayoutInflater inflater)
		{
			this.inflater = inflater;
			imageFetcher = ImageFetcher.createFetcher(context);
			imageFetcher.setLoadingImage(R.drawable.icon_app_empty);
		}

		@Override
		public final int getCount()
		{
			return items.size();
		}

		@Override
		public final Object getItem(int i)
		{
			return items.get(i);
		}

		@Override
		public final long getItemId(int i)
		{
			return i;
		}

		@Override
		public final View getView(int i, View view, ViewGroup viewgroup)
		{
			if (view == null)
			{
				view = inflater.inflate(R.layout.filemanager_apk_list_item, viewgroup, false);
				view.setTag(new ApkViewHolder(view));
			}
			ApkViewHolder holder = (ApkViewHolder) view.getTag();
			final ApkFile apkfile = items.get(i);
			// The icon is fetched keyed by apkfile.label, and icon_app_empty shows until it loads.
			imageFetcher.loadBitmap(apkfile.label, holder.coverView);
			holder.nameView.setText(apkfile.name);
			ApkFile.ApkFlag status = apkfile.flag;
			// The flag label is hidden when the item has no ApkFlag and set again otherwise,
			// because a reused row may still show another item's flag.
			holder.apkFlag.setVisibility(status == null ? View.GONE : View.VISIBLE);
			if (status != null) {
				holder.apkFlag.setText(status.textRes);
				holder.apkFlag.setBackgroundResource(status.iconRes);
			}
			holder.sizeView.setText(apkfile.sizeStr);
			holder.checkBox.setChecked(apkfile.checked);
			// A new listener is set on every bind, so a reused checkbox acts on the item now shown
			// rather than the one it first displayed.
			holder.checkBox.setOnCheckChangedListener(new PaddingCheckBox.OnCheckChangedListener()
			{
				@Override
				public final void onCheckChanged(boolean checked)
				{
					AppListFragment.this.setItemChecked(apkfile, checked);
				}
			});
			return view;
		}
	}

	private static final class ApkViewHolder extends MediaItemHolder
	{
		final TextView apkFlag;

		public ApkViewHolder(View view)
		{
			super(view);
			apkFlag = (TextView) view.findViewById(R.id.tvApkFlag);
		}
	}

}
