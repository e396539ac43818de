package com.belvoto.filemanager;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.belvoto.R;
import com.belvoto.filemanager.widget.ScaleImageView;
import com.belvoto.transfer.BaseActivity;
import com.belvoto.transfer.model.ImageItem;
import com.belvoto.transfer.model.SelectableItem;
import com.belvoto.transfer.utils.Analytics;
import com.belvoto.transfer.utils.ImageLoader;
import com.belvoto.transfer.widget.PaddingCheckBox;

import java.util.ArrayList;

/**
 * Full-screen pager over image items that returns the checked paths to the caller. a_ receives the
 * selected page position and is also called directly from onCreate.
 */
public class ImageReaderActivity extends BaseActivity implements
        android.support.v4.view.ViewPager.e, PaddingCheckBox.OnCheckChangedListener {

    private ViewPager viewPager;
    private ImagePagerAdapter pagerAdapter;
    private PaddingCheckBox checkBox;
    private View titleBar;
    private TextView sendButton;
    private View sendButtonLayout;

    private ArrayList pictures;

    private boolean supportSend;
    private int checkedCount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_image_reader);

        findViewById(R.id.ivBack).setOnClickListener(this);
        checkBox = (PaddingCheckBox) findViewById(R.id.cb);
        checkBox.setOnCheckChangedListener(this);
        titleBar = findViewById(R.id.vTitleBar);
        sendButtonLayout = findViewById(R.id.vSendButtonLayout);
        sendButton = (TextView) findViewById(R.id.btnSend);
        sendButton.setOnClickListener(this);

        viewPager = (ViewPager) findViewById(R.id.vp);
        pagerAdapter = new ImagePagerAdapter(context);
        viewPager.a(this);
        viewPager.setAdapter(pagerAdapter);

        Intent i = getIntent();
        // A single "path" extra takes precedence over the "pics" list, and its checked state comes
        // from the "checked" extra.
        String path = i.getStringExtra("path");
        if (!TextUtils.isEmpty(path)) {
            ImageItem item = new ImageItem();
            item.path = path;
            item.checked = i.getBooleanExtra("checked", false);
            pictures = new ArrayList();
            pictures.add(item);
            pagerAdapter.setItems(pictures);
        } else {
            // Without "pics", pictures stays null and the adapter stays empty, so later handlers
            // check for null.
            pictures = (ArrayList) i.getSerializableExtra("pics");
            if (pictures != null) {
                pagerAdapter.setItems(pictures);
            }
        }

        supportSend = i.getBooleanExtra("support_send", false);
        int pos = i.getIntExtra("default_index", 0);
        // Index 0 is already the pager's first page, so only a non-zero index moves it, without
        // the scroll animation.
        if (pos != 0) {
            viewPager.setCurrentItem(pos, false);
        }
        // The checkbox starts from the "checked" extra even for a list, then a_(pos) sets it from
        // the item at pos when that item exists.
        boolean checked = i.getBooleanExtra("checked", false);
        checkBox.setChecked(checked);
        // The count comes from the caller and is then changed only by toggles here, so it can
        // include selections outside this pager.
        checkedCount = i.getIntExtra("count", 0);
        updateSendButton();

        a_(pos);
    }

    /**
     * Does nothing when sending is unsupported. With three checked items the label gets " (3)"
     * appended.
     */
    private void updateSendButton() {
        if (supportSend) {
            if (checkedCount > 0) {
                sendButtonLayout.setVisibility(View.VISIBLE);
                sendButton.setText(getString(R.string.send) + " (" + checkedCount + ")");
            } else {
                sendButtonLayout.setVisibility(View.GONE);
                sendButton.setText(R.string.send);
            }
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);

        final int id = v.getId();
        if (id == R.id.ivBack) {
            onBackPressed();
        } else if (id == R.id.btnSend) {
            // With nothing checked, the click only logs the event and the screen stays open.
            if (checkedCount > 0) {
                Intent i = new Intent();
                i.putExtra("result_checked_paths", pagerAdapter.getCheckedPaths());
                // Result code 3 marks a send. Back returns RESULT_OK with the same extra.
                setResult(3, i);
                finish();
            }
            Analytics.logEvent("clickSendInBigImage");
        } else {
            // Any other clicked view toggles the title bar and the send bar together.
            if (titleBar.getVisibility() == View.VISIBLE) {
                titleBar.setVisibility(View.GONE);
                sendButtonLayout.setVisibility(View.GONE);
            } else {
                titleBar.setVisibility(View.VISIBLE);
                sendButtonLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onBackPressed() {
        Intent i = new Intent();
        i.putExtra("result_checked_paths", pagerAdapter.getCheckedPaths());
        setResult(RESULT_OK, i);
        super.onBackPressed();
    }

    @Override
    public final void a(int arg0, float arg1) {
    }

    @Override
    public final void onCheckChanged(boolean isChecked) {
        // The item object is shared with the adapter's list, so getCheckedPaths sees this change.
        if (pictures != null) {
            int pos = viewPager.getCurrentItem();
            if (pos < pictures.size()) {
                ImageItem item = (ImageItem) pictures.get(pos);
                item.checked = isChecked;
            }
        }

        // The count changes on every toggle, even when no item was updated because pictures is
        // null or the position is out of range.
        if (isChecked) {
            checkedCount++;
        } else {
            checkedCount--;
        }
        updateSendButton();
    }

    @Override
    public final void a_(int position) {
        if (pictures != null && pictures.size() > position) {
            SelectableItem item = (ImageItem) pictures.get(position);
            checkBox.setCheckedState(item.checked, false);
        }
    }

    @Override
    public final void b(int arg0) {
    }

    /**
     * Holds its own list, but the ImageItem objects in it are the same ones the activity holds.
     */
    private static final class ImagePagerAdapter extends android.support.v4.view.PagerAdapter {

        private ArrayList items = new ArrayList();
        private final ImageLoader imageLoader;
        private Context context;

        public ImagePagerAdapter(Context c) {
            context = c;
            imageLoader = ImageLoader.getInstance();
        }

        @Override
        public final int getCount() {
            return items.size();
        }

        public final ArrayList getCheckedPaths() {
            ArrayList paths = new ArrayList();
            int len = items.size();
            for (int i = 0; i < len; i++) {
                ImageItem item = (ImageItem) items.get(i);
                if (item.checked) paths.add(item.path);
            }

            return paths;
        }

        @Override
        public final Object instantiateItem(ViewGroup container, int position) {
            ScaleImageView imageView = new ScaleImageView(context);
            container.addView(imageView);
            ImageItem item = (ImageItem) items.get(position);
            imageLoader.load("file://" + item.path, imageView,
                    new ImageLoader.Callback() {
                        @Override
                        public final void onLoaded(Bitmap b, ImageView imageView) {
                            imageView.setImageBitmap(b);
                        }
                    });
            return imageView;
        }

        @Override
        public final void destroyItem(ViewGroup container, int position, Object object) {
            // The object is the view returned by instantiateItem, which is also what
            // isViewFromObject matches on.
            container.removeView((View) object);
        }

        @Override
        public final boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        /**
         * Copies the references, so later changes to the caller's list do not reach the pager
         * without another call.
         */
        public final void setItems(ArrayList items) {
            this.items.clear();
            this.items.addAll(items);
            notifyDataSetChanged();
        }
    }
}
