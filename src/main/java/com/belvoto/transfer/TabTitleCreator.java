/*
 * Builds the four title views of the user-center pager header, filling each with a number and a
 * caption taken from stored transfer counters, the device count or the ad list on the owning
 * activity. The creator keeps the last shown file count, byte total and people count between
 * calls. A later call for the same position animates from the old value to the new one over one
 * second, and shows the value directly when nothing changed. Byte totals go through showSize,
 * which picks MB or GB units.
 */
package com.belvoto.transfer;

import android.animation.ValueAnimator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belvoto.R;
import com.belvoto.transfer.message.Device;
import com.belvoto.transfer.utils.DateUtil;
import com.belvoto.transfer.utils.PreferenceHelper;
import com.belvoto.transfer.widget.PagerHeader;

import java.text.MessageFormat;
import java.util.Locale;

final class TabTitleCreator extends PagerHeader.TitleViewCreator {

    /**
     * Last values shown for positions 0, 1 and 2. They start at 0, so the first nonzero reading
     * counts up from zero.
     */
    private long lastFileCount;
    private long lastSize;
    private long lastPeopleCount;
    final UserCenterActivity activity;
    final LayoutInflater inflater;

    TabTitleCreator(UserCenterActivity activity, LayoutInflater inflater)
    {
        this.activity = activity;
        this.inflater = inflater;
    }

    /**
     * Steps the text of view through the integers from "from" to "to" over 1000 ms. Callers pass
     * long counters cast to int.
     */
    private void animateNumber(int from, int to, final TextView view)
    {
        ValueAnimator animator = ValueAnimator.ofInt(from, to);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                view.setText(String.valueOf(animation.getAnimatedValue()));
            }
        });
        animator.setDuration(1000);
        animator.start();
    }

    /**
     * Writes a byte count as MB, or as GB once it is above 1 GB, and puts the unit string into
     * titleView. Whole multiples print without decimals. Other values get two decimals in the
     * default locale, and one trailing zero is dropped. Example: 1610612736 is above 1073741824,
     * so it divides to 1.5, formats as "1.50" and shows "1.5". Exactly 1073741824 is not above GB,
     * so it shows "1024" with the MB unit.
     */
    static void showSize(long number, final TextView valueView, TextView titleView)
    {
        final long GB = 1024 * 1024 * 1024;
        final long MB = 1024 * 1024;
        long divide = MB;
        final int MBRes = R.string.user_center_tab_title_mb;
        final int GBRes = R.string.user_center_tab_title_gb;

        final int unitRes;

        if (number > GB)
        {
            unitRes = GBRes;
            divide = GB;
        } else {
            unitRes = MBRes;
        }

        if (number % divide == 0)
        {
            valueView.setText(String.valueOf(number / divide));
        }
        else {
            // The division is done in float so the fraction survives. Integer division would drop
            // it.
            float text = number;
            text /= divide;
            String str = String.format(Locale.getDefault(), "%.2f", text);
            boolean endsWith0 = str.endsWith("0");
            if (endsWith0) str = str.substring(0, str.length() - 1);
            valueView.setText(str);
        }

        titleView.setText(unitRes);
    }

    @Override
    public View createTitleView(int position, View titleView, ViewGroup parent) {
        // A recycled view is used as it is, and only a null one is inflated, so every branch
        // overwrites the texts it shows.
        if (titleView == null)
        {
            titleView = inflater.inflate(R.layout.user_center_pager_header_item, parent, false);
        }

        final TextView tvItemTitle = (TextView) titleView.findViewById(R.id.tvItemTitle);
        final TextView tvItemContent = (TextView) titleView.findViewById(R.id.tvItemContent);

        switch (position)
        {
            case 0:
                long receiveCount = PreferenceHelper.getLong2(activity.appContext, PreferenceHelper.RECEIVED_TOTAL_COUNT, 0);
                long sendCount = PreferenceHelper.getLong2(activity.appContext, PreferenceHelper.SEND_TOTAL_COUNT, 0);
                final long sum = receiveCount + sendCount;
                // Animates only when the sum differs from what this creator last showed, then
                // records the sum for the next call.
                if (sum != lastFileCount)
                {
                    animateNumber((int)lastFileCount, (int)sum, tvItemTitle);
                } else {
                    tvItemTitle.setText(String.valueOf(sum));
                }
                lastFileCount = sum;

                tvItemContent.setText(MessageFormat.format(
                        activity.getString(R.string.user_center_files_tab_secondary_title), sum));
                break;
            case 1:
                // Total bytes is the sum of the five per-category totals, each defaulting to 0
                // when unset.
                final long size = PreferenceHelper.getLong2(activity.appContext,PreferenceHelper.VIDEO_TOTAL_SIZE, 0) +
                        PreferenceHelper.getLong2(activity.appContext, PreferenceHelper.MUSIC_TOTAL_SIZE, 0) +
                        PreferenceHelper.getLong2(activity.appContext, PreferenceHelper.PICTURE_TOTAL_SIZE, 0) +
                        PreferenceHelper.getLong2(activity.appContext, PreferenceHelper.APP_TOTAL_SIZE, 0) +
                        PreferenceHelper.getLong2(activity.appContext, PreferenceHelper.OTHER_TOTAL_SIZE, 0);
                if (size != lastSize)
                {
                    // previous is captured because lastSize is overwritten below before any frame
                    // runs. Each frame interpolates linearly: previous 0, size 200 MB and fraction
                    // 0.5 give 100 MB. Because every frame calls showSize, the unit can change
                    // from MB to GB partway through.
                    final long previous = lastSize;
                    ValueAnimator animator = ValueAnimator.ofFloat(0, 1.0f);
                    animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator animation) {
                            float fraction = animation.getAnimatedFraction();
                            long n = (long) (previous + fraction * (size - previous));
                            showSize(n, tvItemTitle, tvItemContent);
                        }
                    });
                    animator.setDuration(1000);
                    animator.start();
                }
                else
                    showSize(size, tvItemTitle, tvItemContent);
                lastSize = size;
                break;
            case 2:
                // People count is the number of stored devices, compared against the last shown
                // value like the file count.
                long peopleCount = Device.countAll(activity.appContext);
                if (peopleCount != lastPeopleCount)
                {
                    animateNumber((int)lastPeopleCount, (int) peopleCount, tvItemTitle);
                } else {
                    tvItemTitle.setText(String.valueOf(peopleCount));
                }
                lastPeopleCount = peopleCount;

                tvItemContent.setText(MessageFormat.format(activity.getString(R.string.user_center_peoples_tab_secondary_title), peopleCount));
                break;
            case 3:
                // Until the activity sets adsLoaded, the number shows 10. After loading it shows
                // the list size, which stays 0 after an ad error.
                final int adCount = activity.adsLoaded ? activity.nativeAds.size() : 10;
                tvItemTitle.setText(String.valueOf(adCount));
                tvItemContent.setText(R.string.recommend);
                if (activity.adsLoaded && activity.nativeAds.size() > 0)
                {
                    // The red dot is shown at most once per day as judged by DateUtil.isSameDay.
                    // The time it was shown is stored, so later calls on that day skip it.
                    long lastShowRedDot = PreferenceHelper.getLong2(activity.appContext, PreferenceHelper.RECOMMEND_LAST_SHOW_RED_DOT, 0);
                    long now = System.currentTimeMillis();
                    if (!DateUtil.isSameDay(lastShowRedDot, now))
                    {
                        View dot = titleView.findViewById(R.id.redDot);
                        dot.setVisibility(View.VISIBLE);
                        PreferenceHelper.putLong2(activity.appContext, PreferenceHelper.RECOMMEND_LAST_SHOW_RED_DOT, now);
                    }
                }
                break;
        }

        return titleView;
    }
}
