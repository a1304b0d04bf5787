package com.pririrex.libs.commons.services;

import android.content.Context;
import android.widget.RemoteViewsService;

/**
 * A RemoteViewsService whose inner factories reach it as a Context.
 */
public abstract class BaseAppWidgetRemoteViewsService extends RemoteViewsService {
    public Context getContext() {
        return this;
    }
}
