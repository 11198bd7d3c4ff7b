package app.common;

import android.os.Build;

/**
 * Platform version flags for the classes that implement it.
 */
public interface VersionGate {
    /**
     * Interface fields are static final, read once when the interface is first used.
     */
    boolean isAtMostKitKatWatch = Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT_WATCH;
    boolean isAtLeastMarshmallow = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
}
