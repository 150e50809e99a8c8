/*
 * Hands out one shared SchedulerManager, created on first request. The factory itself is a
 * lazy-holder singleton, built when InstanceHolder is first touched.
 */
package com.elbetec.praxis_app.core.alarmmanager;

import android.content.Context;

public class SchedulerManagerFactory {
    private volatile SchedulerManager schedulerManager;

    public static SchedulerManagerFactory getInstance() {
        return SchedulerManagerFactory.InstanceHolder.INSTANCE;
    }

    /**
     * Only the context from the first call is stored; later contexts are ignored. Double-checked
     * locking on the volatile field builds at most one instance even when several threads call
     * first at once.
     */
    public SchedulerManager getSchedulerManager(Context context) {

        if (this.schedulerManager == null) {
            synchronized (SchedulerManager.class) {
                if (this.schedulerManager == null) {
                    this.schedulerManager = new SchedulerManager(context);
                }
            }
        }
        return this.schedulerManager;
    }

    private SchedulerManagerFactory() {
    }

    private static final class InstanceHolder {
        static final SchedulerManagerFactory INSTANCE = new SchedulerManagerFactory();
    }
}
