/*
 * Works out which daily heartbeat kind to report for an SDK tag. It asks a shared heartbeat
 * storage two questions using one timestamp, then folds the answers into one of four codes. The
 * storage comes through a provider. component() registers the class with the component container
 * and declares a Context and a set of heartbeat consumers as its inputs.
 */
package com.google.firebase.heartbeatinfo;

import android.content.Context;

import com.google.firebase.components.Component;
import com.google.firebase.components.Dependency;
import com.google.firebase.components.Lazy;
import com.google.firebase.inject.Provider;

import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class DefaultDailyHeartBeatInfo implements DailyHeartBeatInfo {
    /**
     * Gives the worker thread a fixed name so it can be picked out in thread dumps.
     */
    private static final ThreadFactory THREAD_FACTORY = new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            return new Thread(runnable, "heartbeat-information-executor");
        }
    };

    private Provider<HeartBeatInfoStorage> storageProvider;

    private DefaultDailyHeartBeatInfo(final Context context, final Set<HeartBeatConsumer> set) {
        // The Lazy defers HeartBeatInfoStorage.getInstance until the first get(). The pool has no
        // core threads, at most one thread and an unbounded queue, so tasks run one at a time on a
        // thread that ends after 30 seconds idle.
        this(new Lazy<>(() -> HeartBeatInfoStorage.getInstance(context)), set, new ThreadPoolExecutor(
            0, 1, 30, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(), THREAD_FACTORY
        ));
    }

    public static Component<DailyHeartBeatInfo> component() {
        Component.Builder<DailyHeartBeatInfo> builder = Component.builder(DailyHeartBeatInfo.class);
        builder.add(Dependency.required(Context.class));
        builder.add(Dependency.setOf(HeartBeatConsumer.class));
        builder.factory(container -> new DefaultDailyHeartBeatInfo(
                container.get(Context.class), container.setOf(HeartBeatConsumer.class)
            ));
        return builder.build();
    }

    @Override
    public HeartBeat getHeartBeatCode(String heartBeatTag) {
        // Both storage checks get the same timestamp, so the per-tag and global decisions refer to
        // one instant. Both true gives COMBINED, only global gives GLOBAL, only per-tag gives SDK,
        // and neither gives NONE.
        long currentTimeMillis = System.currentTimeMillis();
        boolean sdkHeartBeat = this.storageProvider.get().shouldSendSdkHeartBeat(heartBeatTag, currentTimeMillis);
        boolean globalHeartBeat = this.storageProvider.get().shouldSendGlobalHeartBeat(currentTimeMillis);
        if (sdkHeartBeat && globalHeartBeat) {
            return HeartBeat.COMBINED;
        } else if (globalHeartBeat) {
            return HeartBeat.GLOBAL;
        } else if (sdkHeartBeat) {
            return HeartBeat.SDK;
        } else {
            return HeartBeat.NONE;
        }
    }

    DefaultDailyHeartBeatInfo(Provider<HeartBeatInfoStorage> storageProvider,
        Set<HeartBeatConsumer> set,
        Executor executor) {
        this.storageProvider = storageProvider;
    }
}
