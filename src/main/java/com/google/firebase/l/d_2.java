package com.google.firebase.l;

import android.content.Context;

import com.google.firebase.components.m;
import com.google.firebase.components.t;
import com.google.firebase.components.y;
import com.google.firebase.m.b_2;

import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class d_2 implements f_2 {
    /**
     * Gives the executor's only thread a fixed, recognisable name.
     */
    private static final ThreadFactory b = new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            return new Thread(runnable, "heartbeat-information-executor");
        }
    };

    private b_2<g> a;

    private d_2(final Context context, final Set<e_2> set) {
        // Zero core threads, at most one, 30-second keep-alive: the single worker exits after 30 s
        // idle, and the unbounded queue holds any tasks until it runs them.
        this(new y(() -> g.a(context)), set, new ThreadPoolExecutor(
            0, 1, 30, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(), b
        ));
    }

    public static m<f_2> b() {
        m.b_2 builder = m.a(f_2.class);
        builder.b(t.h(Context.class));
        builder.b(t.i(e_2.class));
        builder.e(container -> new d_2(
                container.a(Context.class), container.b(e_2.class)
            ));
        return builder.c();
    }

    @Override
    public f_2.a_2 a(String str) {
        long currentTimeMillis = System.currentTimeMillis();
        // Both checks run on every call with one shared timestamp. Folding them into the if would
        // skip the second check whenever the first is false.
        boolean sdkHeartBeat = this.a.get().d(str, currentTimeMillis);
        boolean globalHeartBeat = this.a.get().c(currentTimeMillis);
        if (sdkHeartBeat && globalHeartBeat) {
            return f_2.a_2.COMBINED;
        } else if (globalHeartBeat) {
            return f_2.a_2.GLOBAL;
        } else if (sdkHeartBeat) {
            return f_2.a_2.SDK;
        } else {
            return f_2.a_2.NONE;
        }
    }

    d_2(b_2<g> storageProvider,
        Set<e_2> set,
        Executor executor) {
        this.a = storageProvider;
    }
}
