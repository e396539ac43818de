/*
 * A Volley request filter that matches every request, because apply returns true for each request
 * it is given.
 */
package com.belvoto.filemanager.timeline.adapter;

import com.android.volley.Request;
import com.android.volley.RequestQueue;

/**
 * 类描述：匹配全部请求的过滤器
 */
public final class CancelAllCallback implements RequestQueue.RequestFilter
{
    final TimelineAdapter adapter;

    public CancelAllCallback(TimelineAdapter adapter){
        this.adapter = adapter;
    }

    @Override
    public boolean apply(Request<?> request)
    {
        return true;
    }
}
