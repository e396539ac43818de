/*
 * Loader base that forces a fresh background load every time loading starts; subclasses supply the
 * loading work.
 */
package com.belvoto.transfer.model;

import android.content.Context;

public abstract class DataLoader<D> extends android.support.v4.content.AsyncTaskLoader<D> {
    public DataLoader(Context context) {
        super(context);
    }

    @Override
    protected void onStartLoading() {
        forceLoad();
    }
}
