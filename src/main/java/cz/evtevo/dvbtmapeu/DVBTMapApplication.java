/*
 * Keeps a static reference to the running application object, set in onCreate, for getInstance()
 * to return.
 */
package cz.evtevo.dvbtmapeu;

import androidx.multidex.MultiDexApplication;

public class DVBTMapApplication extends MultiDexApplication {

    private static DVBTMapApplication instance;

    public static DVBTMapApplication getInstance () {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }
}
