package com.belvoto.transfer.model;

import android.content.Context;

public abstract class DataLoader<D> extends android.support.v4.content.a_2<D> {
    public DataLoader(Context context) {
        super(context);
    }

    @Override
    public void f() {
        h();
    }
}
