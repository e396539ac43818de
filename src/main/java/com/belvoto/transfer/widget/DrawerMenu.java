/*
 * Drives a side navigation drawer: it fills a header with the user's avatar and name, lists seven
 * menu entries, and turns header and list clicks into calls on a MenuListener supplied by the
 * host. Each list entry carries an extra code, and item clicks are routed by that code rather than
 * by row position, so entries can be reordered without changing what they do. While no listener is
 * set, every click does nothing, including the back icon that closes the drawer.
 */
package com.belvoto.transfer.widget;

import android.app.Activity;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.belvoto.R;
import com.belvoto.transfer.adapter.DrawerMenuAdapter;
import com.belvoto.transfer.adapter.DrawerMenuAdapter.MenuItem;
import com.belvoto.transfer.utils.AvatarHelper;

import java.util.ArrayList;

public final class DrawerMenu implements View.OnClickListener, AdapterView.OnItemClickListener{

    private final CircleImageView avatarView;
    private final TextView nameView;
    private final DrawerMenuAdapter adapter;

    private final Activity activity;
    private DrawerLayout drawer;
    private MenuListener listener;

    /**
     * Callbacks for each drawer action. Every click except the back icon is forwarded here, and
     * the host decides what each one does.
     */
    public interface MenuListener {
        void onFacebookClick();
        void onHistoryClick();
        void onExplorerClick();
        void onSettingClick();
        void onAboutClick();
        void onFeedbackClick();
        void onPersonalInfoClick();
        void onRateClick();
    }

    public DrawerMenu(Activity activity, DrawerLayout drawer, View contentView, MenuListener l) {
        this.activity = activity;
        this.drawer = drawer;
        listener = l;

        avatarView = (CircleImageView)contentView.findViewById(R.id.ivMenuAvatar);
        nameView = (TextView)contentView.findViewById(R.id.tvMenuName);

        contentView.findViewById(R.id.vMenuPersonalInfo).setOnClickListener(this);
        contentView.findViewById(R.id.ivDrawerBack).setOnClickListener(this);

        contentView.setBackgroundDrawable(new FadeOverlayDrawable());

        // The header views are resolved just above, so avatar and name can be filled before the
        // list is built. Call refreshUserInfo again whenever the stored avatar or name changes.
        refreshUserInfo();

        ListView lv = (ListView)contentView.findViewById(R.id.lv);
        adapter = new DrawerMenuAdapter(activity.getLayoutInflater(), 0);
        // The last argument of each entry is its extra code, which onItemClick matches against the
        // MENU_ constants. The order of the adds is the display order.
        ArrayList<MenuItem> list = new ArrayList<>();
        list.add(new MenuItem(R.drawable.icon_sidebar_fm, R.string.explorer_internal_name, true, MENU_EXPLORER));
        list.add(new MenuItem(R.drawable.icon_sidebar_history, R.string.history, true, MENU_HISTORY));
        list.add(new MenuItem(R.drawable.icon_sidebar_facebook, R.string.slidingmenu_item_like_us_on_fb, true, MENU_FACEBOOK));
        list.add(new MenuItem(R.drawable.icon_sidebar_rate, R.string.slidingmenu_item_rate_us, true, MENU_RATE));
        list.add(new MenuItem(R.drawable.icon_sidebar_feedback, R.string.feedback, false, MENU_FEEDBACK));
        list.add(new MenuItem(R.drawable.icon_sidebar_setting, R.string.setting, false, MENU_SETTING));
        list.add(new MenuItem(R.drawable.icon_sidebar_about, R.string.about, false, MENU_ABOUT));
        adapter.setItems(list);
        lv.setAdapter(adapter);
        lv.setOnItemClickListener(this);
    }

    /**
     * Reloads both values through AvatarHelper. It can run any time after construction, since both
     * views are final fields set in the constructor.
     */
    public void refreshUserInfo() {
        avatarView.setImageResource(AvatarHelper.getAvatar(activity));
        nameView.setText(AvatarHelper.getUserName(activity));
    }

    @Override
    public void onClick(View v) {
        if (listener != null) {
            int id = v.getId();
            if (id == R.id.vMenuPersonalInfo) {
                listener.onPersonalInfoClick();
            } else if (id == R.id.ivDrawerBack) {
                // The drawer is closed here rather than by the listener, but this line still runs
                // only when a listener is set.
                drawer.closeDrawer(GravityCompat.START);
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (listener != null) {
            // The adapter's item at the clicked row supplies the extra code. A code with no
            // matching case below is ignored.
            MenuItem menuItem = (MenuItem) adapter.getItem(position);
            int extra = menuItem.extra;
            switch (extra) {
                case MENU_FACEBOOK:
                    listener.onFacebookClick();
                    break;
                case MENU_HISTORY:
                    listener.onHistoryClick();
                    break;
                case MENU_EXPLORER:
                    listener.onExplorerClick();
                    break;
                case MENU_SETTING:
                    listener.onSettingClick();
                    break;
                case MENU_ABOUT:
                    listener.onAboutClick();
                    break;
                case MENU_FEEDBACK:
                    listener.onFeedbackClick();
                    break;
                case MENU_RATE:
                    listener.onRateClick();
                    break;
            }
        }
    }

    /**
     * Extra codes tagging each menu entry. Only their distinctness matters: dispatch compares
     * codes and never uses them as positions or indexes, so their numeric order need not match the
     * list order.
     */
    private static final int MENU_FACEBOOK = 0x2;
    private static final int MENU_HISTORY = 0x1;
    private static final int MENU_EXPLORER = 0x0;
    private static final int MENU_SETTING = 0x7;
    private static final int MENU_ABOUT = 0x6;
    private static final int MENU_FEEDBACK = 0x5;
    private static final int MENU_RATE = 0x3;
}
