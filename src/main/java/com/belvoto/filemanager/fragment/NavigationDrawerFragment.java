/*
 * Hosts the file manager's drawer menu, a list backed by DrawerMenuAdapter. onItemClick dispatches
 * each tap to a method of the hosting FileExplorerActivity and logs it through StatsLogger. The
 * drawerLayout field is never assigned in this class, so the host must set it before a tap or the
 * back button calls closeDrawers; onStop also closes the drawer when the field is set. A divider
 * above the list shows only while the list is scrolled, and DrawerOpenLogger can be registered as
 * a drawer listener to log each opening.
 */
package com.belvoto.filemanager.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import com.belvoto.NewMainActivity;
import com.belvoto.R;
import com.belvoto.filemanager.FileExplorerActivity;
import com.belvoto.transfer.adapter.DrawerMenuAdapter;
import com.belvoto.transfer.utils.IntentHelper;
import com.belvoto.transfer.utils.PreferenceHelper;
import com.belvoto.transfer.utils.StatsLogger;
import com.belvoto.transfer.widget.FadeOverlayDrawable;
import common.util.Throttle;

/**
 * Fragment used for managing interactions for and presentation of a navigation drawer.
 */
public class NavigationDrawerFragment extends Fragment implements AdapterView.OnItemClickListener {

    /**
     * Public and set from outside. onItemClick and the back button use it without a null check,
     * while onStop checks it for null.
     */
    public DrawerLayout drawerLayout;
    /**
     * Created in onCreate and attached to the list in onViewCreated; it is public, so code outside
     * the fragment can reach the same menu adapter.
     */
    public DrawerMenuAdapter drawerAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // getActivity is non-null in onCreate, so its inflater can build the adapter before any
        // view exists.
        drawerAdapter = new DrawerMenuAdapter(getActivity().getLayoutInflater(), 1);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // Indicate that this fragment would like to influence the set of actions in the action bar.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View root = inflater.inflate(R.layout.filemanager_fragment_drawer, container, false);
        // The root's FadeOverlayDrawable background is set in code rather than in the layout.
        root.setBackgroundDrawable(new FadeOverlayDrawable());
        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        // Declared final so the scroll listener below can capture it.
        final View divider = view.findViewById(R.id.divider);

        ListView listView = (ListView) view.findViewById(R.id.list);
        listView.setAdapter(drawerAdapter);
        listView.setOnItemClickListener(this);
        // Only onScroll reacts; changes of scroll state are ignored.
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState)
            {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
            {
                // The divider appears once the first row has scrolled out of view:
                // firstVisibleItem 2 shows it and 0 hides it.
                if (firstVisibleItem > 0)
                {
                    divider.setVisibility(View.VISIBLE);
                } else
                {
                    divider.setVisibility(View.GONE);
                }
            }
        });
        // The back button only closes the drawer; it does not navigate.
        View backBtn = view.findViewById(R.id.ivDrawerBack);

        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // closeDrawers closes every open drawer in the layout, not only the one holding
                // this fragment.
                drawerLayout.closeDrawers();
            }
        });
    }

    /**
     * Dispatches a drawer menu tap by item.extra. Every handled id logs its own stats event, even
     * when no navigation happens.
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
    {
        // Throttle.allow gates the whole handler, so a rejected tap neither calls drawerLayout.closeDrawers()
        // nor navigates.
        if (Throttle.allow())
        {
            // The tapped position maps straight to a menu entry from drawerAdapter.
            DrawerMenuAdapter.MenuItem item = (DrawerMenuAdapter.MenuItem) drawerAdapter.getItem(position);
            
            // Every menu id except 10 calls drawerLayout.closeDrawers() before dispatching, including ids
            // with no case below.
            if (item.extra != 10)
            {
            	drawerLayout.closeDrawers();
            }
        	
            // Rows whose type is not 0 do nothing beyond the drawerLayout.closeDrawers() call above.
            if (item.type == 0)
            {
                // The host must be a FileExplorerActivity, or this cast throws ClassCastException.
                FileExplorerActivity activity = (FileExplorerActivity) getActivity();
                // There is no default branch, so an extra that matches no case logs no stats
                // event.
                switch (item.extra)
                {
                    case 0: // Home
                        // Home always resets, with no check of the current fragment, unlike the
                        // storage and history entries.
                        activity.resetState();
                        StatsLogger.logEvent("event_FM_DrawerHome");
                        break;
                    case 1: // Phone Storage
                    {
                        // switch unless the phone storage root is already shown
                        boolean toSwitch = !(activity.currentFragment instanceof PathFragment
                                && TextUtils.equals(activity.phoneStorage.path, ((PathFragment) activity.currentFragment).rootPath));
                        // TextUtils.equals treats two null paths as equal, so a null storage path
                        // with a null rootPath also counts as already shown.
                        if (toSwitch)
                        {
                            // resetState runs before openStorage, so the storage view opens on top
                            // of the reset state.
                            activity.resetState();
                            activity.openStorage(activity.phoneStorage);
                        }
                        StatsLogger.logEvent("event_FM_DrawerPhoneStorage");
                    }
                    break;
                    case 2: // SD card
                    {
                        // switch unless the SD card root is already shown
                        boolean toSwitch = !(activity.currentFragment instanceof PathFragment
                                && TextUtils.equals(activity.externalStorage.path, ((PathFragment) activity.currentFragment).rootPath));
                        if (toSwitch)
                        {
                            activity.resetState();
                            activity.openStorage(activity.externalStorage);
                        }
                        StatsLogger.logEvent("event_FM_DrawerSDCARD");
                    }
                    break;
                    case 3: // search
                        // showSearch is skipped while searchMode is already on.
                        if (!activity.searchMode)
                        {
                            activity.showSearch();
                        }
                        StatsLogger.logEvent("event_FM_DrawerSearch");
                        break;
                    case 4: // Videos
                        // Cases 4 to 7, 9 and 13 each call one activity open method with true and
                        // log their event, with no check of the current fragment.
                        activity.openVideoFolder(true);
                        StatsLogger.logEvent("event_FM_DrawerVideos");
                        break;
                    case 5: // Music
                        activity.openAudioPick(true);
                        StatsLogger.logEvent("event_FM_DrawerMusic");
                        break;
                    case 6: // Pictures
                        activity.openVideoPick(true);
                        StatsLogger.logEvent("event_FM_DrawerPictures");
                        break;
                    case 7: // Docs
                        activity.openDocs(true);
                        StatsLogger.logEvent("event_FM_DrawerDocs");
                        break;
                    case 8: // History
                    {
                        // A new HistoryFragment is built only when history is not already shown,
                        // and its isFromDrawer argument is set to true.
                        if (!(activity.currentFragment instanceof HistoryFragment))
                        {
                            activity.resetState();
                            HistoryFragment fragment = new HistoryFragment();
                            Bundle arg = new Bundle();
                            arg.putBoolean("isFromDrawer", true);
                            fragment.setArguments(arg);
                            activity.replaceFragment(fragment);
                        }
                        StatsLogger.logEvent("event_FM_DrawerHistory");
                    }
                    break;
                    case 9: // download
                        activity.openDownloads(true);
                        StatsLogger.logEvent("event_FM_DrawerDownload");
                        break;
                    case 10: // TShare
                    {
                        // This is the only item that skips drawerLayout.closeDrawers(), since it starts
                        // another activity.
                        Intent intent = new Intent(activity, NewMainActivity.class);
                        // FLAG_ACTIVITY_NEW_TASK lets the activity start in its own task, and the
                        // "internal" extra is passed as true.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.putExtra("internal", true);
                        activity.startActivity(intent);
                        
                        StatsLogger.logEvent("event_FM_DrawerTShare");
                    }
                    break;
                    case 11: // Facebook
                        IntentHelper.toastIfNoRelatedApp(activity);
                        StatsLogger.logEvent("event_FM_DrawerFB");
                        break;
                    case 12: // rate us
                        activity.showRateDialog();
                        // After the dialog call, the current time in milliseconds is stored under
                        // LAST_MAIN_SHOW_RED_DOT in the application context's preferences.
                        PreferenceHelper.putLong2(activity.getApplicationContext(), PreferenceHelper.LAST_MAIN_SHOW_RED_DOT, System.currentTimeMillis());
                        StatsLogger.logEvent("event_FM_DrawerRate");
                        break;
                    case 13: // apks
                        activity.openAppList(true);
                        StatsLogger.logEvent("event_FM_DrawerAPKs");
                        break;
                    case 15: // feedback
                        IntentHelper.sendFeedbackEmail(activity);
                        StatsLogger.logEvent("event_FM_DrawerFeedback");
                        break;

                }
            }
        }
    }

    @Override
    public void onStop()
    {
        super.onStop();
        // drawerLayout may still be unset when the fragment stops, hence the null check; otherwise
        // the drawer is closed so it is not left open while stopped.
        if (drawerLayout != null)
        {
            drawerLayout.closeDrawers();
        }
    }

    /**
     * Every call to onDrawerOpened() runs the superclass behaviour first and then logs event_FM_ShowDrawer.
     */
    public static final class DrawerOpenLogger
            extends DrawerLayout.SimpleDrawerListener
    {

        final NavigationDrawerFragment fragment;

        public DrawerOpenLogger(NavigationDrawerFragment fragment)
        {
            super();
            this.fragment = fragment;
        }

        @Override
        public final void onDrawerOpened(View view)
        {
            super.onDrawerOpened(view);
            StatsLogger.logEvent("event_FM_ShowDrawer");
        }
    }

}
