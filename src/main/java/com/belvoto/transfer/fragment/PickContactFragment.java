/*
 * Shows the device's contacts in a flat, checkable list with a select-all row, loading them
 * through a LoaderManager loader. ContactLoader queries the contacts on a background thread and
 * also collects every contact whose name is shared by another. onLoadFinished puts those contacts
 * in the adapter's selectedSet, and their rows show the first phone number so entries with the
 * same name can be told apart. ContactAdapter keeps checkedCount in step with single toggles and
 * with select-all, so the select-all box tracks whether every row is ticked. Each change is passed
 * to the base fragment's notifyItemChecked or setAllChecked.
 */
package com.belvoto.transfer.fragment;

import android.content.Context;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.belvoto.R;
import com.belvoto.transfer.holder.PickResourceHolder;
import com.belvoto.transfer.model.Contact;
import com.belvoto.transfer.model.DataLoader;
import com.belvoto.transfer.utils.MediaScanner;
import com.belvoto.transfer.utils.StatsLogger;
import com.belvoto.transfer.widget.EmptyView;
import com.belvoto.transfer.widget.PaddingCheckBox;
import com.belvoto.transfer.widget.PickResourceItemView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class PickContactFragment extends BasePickFragment
		implements LoaderManager.LoaderCallbacks<ArrayList<Contact>>, View.OnClickListener,
		AdapterView.OnItemClickListener, PaddingCheckBox.OnCheckChangedListener {
	private ContactAdapter adapter;
	private PaddingCheckBox selectAllBox;
	private EmptyView emptyView;
	/**
	 * Holds the vContent container, not the fragment's root view; it stays hidden until a load
	 * returns contacts.
	 */
	private View contentView;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		adapter = new ContactAdapter(inflater);
	}

	@Override
	protected void loadOrRestore() {
		super.loadOrRestore();
		// Loader id 0. If a loader with that id already exists, initLoader reuses it rather than
		// restarting it, and its last data is delivered again.
		getLoaderManager().initLoader(0, null, this);
	}
	
	@Override
	public void ensureLoaded() {
		super.ensureLoaded();
		// Logged after the base class's ensureLoaded, on every call.
		StatsLogger.logEventWithDefaults("access_pickContact");
	}
	
	@Override
	protected View createContentView(LayoutInflater inflater, ViewGroup container) {
		View contentView = inflater.inflate(R.layout.fragment_pick_contacts, null);
		
		emptyView = (EmptyView) contentView.findViewById(R.id.vEmpty);
		this.contentView = contentView.findViewById(R.id.vContent);

		// Empty type 0 shows until the first load; onLoadFinished switches it to type 1 when no
		// contacts come back.
		emptyView.setEmptyType(0);

		this.contentView.setVisibility(View.GONE);
		View selectAll = contentView.findViewById(R.id.vSelectAll);
		selectAll.setOnClickListener(this);
		selectAllBox = (PaddingCheckBox) contentView.findViewById(R.id.cb);
		selectAllBox.setOnCheckChangedListener(this);
		
		ListView listView = (ListView) contentView.findViewById(R.id.lv);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		return contentView;
	}
	
	@Override
	public void onClick(View v) {
		final int id = v.getId();
		switch (id) {
		case R.id.vSelectAll:
			// Flips the box and passes true as its notify argument; onCheckChanged below is the
			// box's registered listener.
			selectAllBox.setCheckedNotify(!selectAllBox.isChecked(), true);
			break;
		}
	}
	
	@Override
	public Loader<ArrayList<Contact>> onCreateLoader(int id, Bundle args) {
		return new ContactLoader(context);
	}

	@Override
	public void onLoadFinished(Loader<ArrayList<Contact>> loader, ArrayList<Contact> data) {
		// Results can arrive after the fragment is detached or its view is gone; both cases are
		// dropped without touching views.
		if (getActivity() == null) {
			return;
		}
		
		View rootView = getView();
		if (rootView == null) {
			return;
		}

		TextView tvAll = (TextView) rootView.findViewById(R.id.tvAll);
		// The select-all label shows the total number of contacts loaded.
		tvAll.setText(getResources().getString(R.string.select_all_num, data.size()));
		
		ContactLoader cl = (ContactLoader) loader;
		HashSet<Contact> duplicateContacts = cl.duplicates;
		// Replaced on every load, so only the newest set of same-named contacts shows phone
		// numbers.
		adapter.selectedSet.clear();
		if (duplicateContacts != null && duplicateContacts.size() > 0) {
			adapter.selectedSet.addAll(duplicateContacts);
		}
		
		// With no contacts, the empty view switches to type 1 and the content stays hidden.
		if (data == null || data.size() == 0) {
			emptyView.setEmptyType(1);
			contentView.setVisibility(View.GONE);
			return;
		}
		
		// The adapter's list is refilled in place before notifyDataSetChanged redraws it.
		adapter.items.clear();
		adapter.items.addAll(data);
		adapter.notifyDataSetChanged();

		emptyView.setVisibility(View.GONE);
		contentView.setVisibility(View.VISIBLE);
	}

	@Override
	public void onLoaderReset(Loader<ArrayList<Contact>> loader) {
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Contact contact = (Contact) (adapter.getItem(position));
		adapter.toggleItem(contact);
	}

	@Override
	public void onCheckChanged(boolean isChecked) {
		// Acts only when the box disagrees with the adapter's own state, so an event that matches
		// it is ignored. Example: with 4 of 4 rows ticked, a true event does nothing and a false
		// event clears all rows.
		if (isChecked != (adapter.checkedCount == adapter.getCount())) {
			adapter.selectAll(isChecked);
		}
	}
	
	/**
	 * duplicates is filled on the loader thread and read by onLoadFinished after the result is
	 * delivered.
	 */
	private static final class ContactLoader extends DataLoader<ArrayList<Contact>> {
		public HashSet<Contact> duplicates;

		private boolean loaded = false;

		public ContactLoader(Context context) {
			super(context);
		}

		@Override
		protected final void onStartLoading() {
			// Loads only until loadInBackground() has run once.
			if (!loaded) {
				forceLoad();
			}
		}

		/**
		 * Groups the queried contacts by name in a map of sets. Every member of any set holding
		 * more than one contact is then added to duplicates. Example: two contacts named Anna and
		 * one named Ben give a duplicates set holding both Anna entries.
		 */
		@Override
		public final ArrayList<Contact> loadInBackground() {
			loaded = true;
			ArrayList<Contact> results = MediaScanner.queryContacts(getContext(),
					ContactsContract.Contacts.CONTENT_URI, true);
			
			HashMap<String, HashSet<Contact>> map = new HashMap<String, HashSet<Contact>>();
			int size = results.size();
			
			for(int i=0; i<size; ++i) {
				Contact contact = results.get(i);
				String key = contact.name;
				HashSet<Contact> sets = map.get(key);
				if(sets == null) {
					sets = new HashSet<Contact>();
					map.put(key, sets);
				}
				sets.add(contact);
			}
			
			Set<Map.Entry<String, HashSet<Contact>>> entries = map.entrySet();
			duplicates = new HashSet<Contact>();
			for(Map.Entry<String, HashSet<Contact>> entry : entries) {
				HashSet<Contact> v = entry.getValue();
				if(v.size() > 1) {
					duplicates.addAll(v);
				}
			}
			
			return results;
		}
	}

	/**
	 * items and selectedSet are filled by onLoadFinished. checkedCount is the adapter's own tally
	 * of ticked rows, changed only by selectAll and toggleItem. It is compared with getCount to
	 * drive the select-all box.
	 */
	private final class ContactAdapter extends BaseAdapter {
		ArrayList<Contact> items = new ArrayList<Contact>();
		HashSet<Contact> selectedSet = new HashSet<Contact>();

		private LayoutInflater inflater;

		public ContactAdapter(LayoutInflater inflater) {
			this.inflater = inflater;
		}

		int checkedCount;

		/**
		 * An empty list returns at once and leaves the count as it is. Otherwise every item goes
		 * through setAllChecked, and checkedCount becomes either the full count or 0.
		 */
		public void selectAll(boolean isChecked) {
			if (items.size() == 0) {
				return;
			}

			PickContactFragment.this.setAllChecked(items, isChecked);
			
			if (isChecked) {
				checkedCount = getCount();
			} else {
				checkedCount = 0;
			}

			notifyDataSetChanged();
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

		/**
		 * The box is updated from the counts before contact.checked changes. Leaving the
		 * all-selected state (previousCount equals getCount) unticks the box, and reaching it
		 * ticks the box. Example: with 5 rows and 4 ticked, ticking the fifth raises the count to
		 * 5 and ticks the box.
		 */
		public void toggleItem(Contact contact) {
			// reverse
			final boolean checked = !contact.checked;

			final int previousCount = checkedCount;

			// count
			if (checked) {
				checkedCount++;
			} else {
				checkedCount--;
			}

			if (previousCount == getCount()) {
				// 由全选 -> 不是全选
				selectAllBox.setChecked(false);
			} else if (checkedCount == getCount()) {
				// 由不是全选 -> 全选
				selectAllBox.setChecked(true);
			}

			// update data set
			contact.checked = checked;
			// Reported to the fragment after the item's own flag is set.
			PickContactFragment.this.notifyItemChecked(contact, checked);

			notifyDataSetChanged();
		}
		
		/**
		 * Reuses the PickResourceHolder stored in convertView's tag and rebinds the name and tick
		 * state on every call.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			PickResourceHolder holder;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.item_pick_contact,
						parent, false);
				convertView.setTag(holder = new PickResourceHolder(convertView));
			} else {
				holder = (PickResourceHolder) convertView.getTag();
			}

			Contact contact = items.get(position);
			PickResourceItemView itemView = holder.resourceView;
			itemView.getTitleTV().setText(contact.name);

			itemView.getRightActionCB().setChecked(contact.checked);

			// Only contacts sharing a name with another contact show their first phone number.
			// Other contacts, and shared-name contacts with no phones, hide the content text.
			if (selectedSet.contains(contact)) {
				// 显示联系人电话
				ArrayList<Contact.PhoneInfo> phones = contact.phoneInfos;
				if (phones != null && phones.size() > 0) {
					itemView.setEnableContentText(true);
					String phoneNumber = phones.get(0).number;
					itemView.getContentTV().setText(phoneNumber);
				} else {
					itemView.setEnableContentText(false);
				}
			} else {
				itemView.setEnableContentText(false);
			}
			
			// Top spacing appears only above the first row. The last row swaps the regular bottom
			// divider for the second one and adds bottom spacing.
			itemView.setDisplayTopSpacing(position == 0);

			boolean isLastPosi = position == getCount() - 1;
			if (isLastPosi) {
				itemView.setBottomDivideDisplay(false);
				itemView.setBottomDivide2Display(true);
				itemView.setDisplayBottomSpacing(true);
			} else {
				itemView.setBottomDivideDisplay(true);
				itemView.setBottomDivide2Display(false);
				itemView.setDisplayBottomSpacing(false);
			}
			return convertView;
		}
	}
}
