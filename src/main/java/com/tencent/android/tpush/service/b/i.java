package com.tencent.android.tpush.service.b;

import android.content.Context;

class i implements Runnable {

    final a c;

    Context b;
    int a_4;

    public i(a manager, Context context, int reportType) {
        this.c = manager;
        this.b = context;
        this.a_4 = reportType;
    }

    @Override
    public void run() {
        // Only types 1 and 2 trigger work; any other value is just logged under the
        // "MessageManager" tag.
        switch (a_4) {
            case 1:
                a.access$4200(c, b, null);
                break;
            case 2:
                a.access$4300(c, b, -1L);
                break;
            default:
                com.tencent.android.tpush.a.a.h("MessageManager", "unknown report type");
                break;
        }
    }
}
