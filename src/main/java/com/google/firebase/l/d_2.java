package com.google.firebase.l;

import android.content.Context;

import com.google.firebase.components.Component;
import com.google.firebase.components.Dependency;
import com.google.firebase.components.Lazy;
import com.google.firebase.heartbeatinfo.HeartBeatConsumer;
import com.google.firebase.inject.Provider;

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

    private Provider<g> a;

    private d_2(final Context context, final Set<HeartBeatConsumer> set) {
        // Zero core threads, at most one, 30-second keep-alive: the single worker exits after 30 s
        // idle, and the unbounded queue holds any tasks until it runs them.
        this(new Lazy<>(() -> g.a(context)), set, new ThreadPoolExecutor(
            0, 1, 30, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(), b
        ));
    }

    public static Component<f_2> b() {
        Component.Builder<f_2> builder = Component.builder(f_2.class);
        builder.add(Dependency.required(Context.class));
        builder.add(Dependency.setOf(HeartBeatConsumer.class));
        builder.factory(container -> new d_2(
                container.get(Context.class), container.setOf(HeartBeatConsumer.class)
            ));
        return builder.build();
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

    d_2(Provider<g> storageProvider,
        Set<HeartBeatConsumer> set,
        Executor executor) {
        this.a = storageProvider;
    }
}
