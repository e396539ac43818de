/*
 * Renders the share page's QR image off the main thread. It reuses the activity's cached bitmap
 * when there is one. Otherwise it builds a code for shareUrl plus "/index.html" at the image
 * view's size. The result is then shown and made visible.
 */
package com.belvoto.transfer;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.view.View;

import com.belvoto.transfer.utils.CommonUtils;

final class QrCodeLoader extends AsyncTask {
    final WebShareActivity activity;

    QrCodeLoader(WebShareActivity activity) {
        this.activity = activity;
    }

    @Override
    protected Object doInBackground(Object[] params) {
         return activity.qrCodeBitmap == null ? CommonUtils.createQrCode(activity.shareUrl + "/index.html", activity.qrCodeView.getWidth(),
                activity.qrCodeView.getHeight())
                : activity.qrCodeBitmap;
    }

    @Override
    protected void onPostExecute(Object o) {
        showBitmap((Bitmap) o);
    }

    @Override
    protected void onPreExecute() {
        // With a cached bitmap, the image is shown at once and the task is cancelled, so
        // onPostExecute does not apply it a second time.
        if (activity.qrCodeBitmap != null) {
            showBitmap(activity.qrCodeBitmap);
            cancel(true);
        }
    }

    private void showBitmap(Bitmap qrcode) {
        if (qrcode != null) {
            activity.qrCodeView.setImageBitmap(qrcode);
            activity.qrCodeView.setVisibility(View.VISIBLE);
        }
    }
}
