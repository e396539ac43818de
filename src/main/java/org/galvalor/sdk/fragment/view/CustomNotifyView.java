package org.galvalor.sdk.fragment.view;

import android.content.Context;
import android.database.ContentObserver;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.belvoto.transfer.utils.IntentHelper;
import org.galvalor.sdk.ResourceIds;
import org.galvalor.sdk.callback.LockerNotifier;
import org.galvalor.sdk.utils.NotifyUtils;

public class CustomNotifyView extends FrameLayout {
    private TextView descriptionView;
    private Handler handler;
    private ContentObserver observer;
    private TextView titleView;

    public CustomNotifyView(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, 0);
    }

    public CustomNotifyView(Context context, AttributeSet attributeSet, int i) {
        super(context, attributeSet, i);
        View.inflate(getContext(), ResourceIds.Layout.sl_battery_msg_center_layout, this);
        this.titleView = (TextView) findViewById(ResourceIds.Id.title);
        this.descriptionView = (TextView) findViewById(ResourceIds.Id.description);
        refresh();
        this.handler = new Handler();
        this.observer = new ContentObserver(this.handler) {
            @Override
            public final void onChange(boolean z) {
                super.onChange(z);
                CustomNotifyView.this.refresh();
            }
        };
        getContext().getContentResolver().registerContentObserver(NotifyUtils.contentUri, true, this.observer);
        if (IntentHelper.isPackageInstalled(getContext(), "com.apusapps.tools.unreadtips")) {
            this.titleView.setText(getResources().getString(ResourceIds.String.locker_msg_center_title_default));
            this.descriptionView.setVisibility(8);
        } else {
            this.titleView.setText(getResources().getString(ResourceIds.String.install_dialog_title_msgcenter));
            this.descriptionView.setVisibility(0);
            this.descriptionView.setText(getResources().getString(ResourceIds.String.install_dialog_details_msgcenter));
        }
        refresh();
    }

    public final void refresh() {
        int i = 1;
        try {
            int unreadCount = NotifyUtils.getUnreadCount(getContext());
            if (IntentHelper.isPackageInstalled(getContext(), "com.apusapps.tools.unreadtips")) {
                this.descriptionView.setVisibility(8);
                if (unreadCount > 0) {
                    String valueOf = String.valueOf(unreadCount);
                    LockerNotifier.notify(getContext().getApplicationContext(), 61);
                    if (unreadCount <= 99) {
                        i = 0;
                    }
                    if (i != 0) {
                        valueOf = "99+";
                    }
                    this.titleView.setText(getResources().getString(ResourceIds.String.locker_msg_center_title, new Object[]{valueOf}));
                    setVisibility(0);
                } else {
                    this.titleView.setText(getResources().getString(ResourceIds.String.locker_msg_center_title_default));
                    setVisibility(8);
                }
            } else {
                this.titleView.setText(getResources().getString(ResourceIds.String.install_dialog_title_msgcenter));
                setVisibility(0);
                this.descriptionView.setVisibility(0);
                this.descriptionView.setText(getResources().getString(ResourceIds.String.install_dialog_details_msgcenter));
            }
        } catch (Throwable th) {
        }
    }
}
