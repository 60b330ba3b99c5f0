/*
 * Runnable that picks one static call on a by its stored report type and passes it the held
 * manager and context; any other type reaches only a fixed-message call.
 */
package com.tencent.android.tpush.service.b;

import android.content.Context;

class i implements Runnable {

    final a manager;

    Context context;
    /**
     * Only 1 and 2 select a call on a, and the value is read again each time run executes.
     */
    int reportType;

    public i(a manager, Context context, int reportType) {
        this.manager = manager;
        this.context = context;
        this.reportType = reportType;
    }

    @Override
    public void run() {
        switch (reportType) {
            case 1:
                a.access$4200(manager, context, null);
                break;
            case 2:
                a.access$4300(manager, context, -1L);
                break;
            default:
                com.tencent.android.tpush.a.a.h("MessageManager", "unknown report type");
                break;
        }
    }
}
