/*
 * Checks the app version against the server once, 2.5 seconds after scheduleCheck is called. A
 * Timer fires after the delay and posts to a handler, where a VersionStatus task is created and
 * executed. The task fetches the status code in the background. On completion it shows a
 * notification and calls the callback for a new version (307) or an obsolete version (308), and it
 * ignores any other code.
 */
package cz.evtevo.dvbtmapeu.update;

import android.os.AsyncTask;
import android.os.Handler;

import cz.evtevo.dvbtmapeu.ApiUrls;
import cz.evtevo.dvbtmapeu.DVBTMapApplication;
import cz.evtevo.dvbtmapeu.R;
import cz.evtevo.dvbtmapeu.network.DvbtMapServer;
import cz.evtevo.dvbtmapeu.settings.AppVersion;

import app.common.AppLog;
import app.common.AppUtils;

import java.util.Timer;
import java.util.TimerTask;

public class VersionStatus extends AsyncTask<Void, Void, Void>
                            implements ApiUrls {
	private static final String TAG = VersionStatus.class.getName();
    private static final Handler handler = new Handler();

	private static Timer timer;

    private final VersionStatusCallback listener;

    private int status;

    public VersionStatus (VersionStatusCallback callback) {
        this.listener = callback;
    }

    /** Setup timer to execute in defined time delay */
    public static void scheduleCheck (VersionStatusCallback notifier) {
        // Each call creates its own Timer and records it in the static field. The posted task
        // cancels this local Timer after one run, so its thread ends.
        final Timer own = new Timer();
        timer = own;
        TimerTask task = new TimerTask() {
            @Override
            public void run () {
                // The task is created and executed through the handler rather than on the Timer
                // thread.
                handler.post (new Runnable() {
                    @Override
                    public void run () {
                        new VersionStatus(notifier).execute();
                        own.cancel();
                    }
                });
            }
        };

        timer.schedule (task, 2500L);
    }

	private void handleStatus (int status) {
		switch (status) {
			case 307: {
				AppUtils.showNotification (DVBTMapApplication.getInstance(),
                                            DVBTMapApplication.getInstance().getString(R.string.war_version_new));
                this.listener.onNewVersion();
				break;
			}
            case 308: {
                // The obsolete-version message includes the running app version from AppVersion.
                AppUtils.showNotification (DVBTMapApplication.getInstance(),
                                            DVBTMapApplication.getInstance().getString(R.string.war_version_obsolete,
                                                                                        AppVersion.getInstance().getVersion()));
                this.listener.onObsoleteVersion();
                break;
            }
			default:
				break;
		}
	}

	@Override
	protected void onPreExecute() {}

	@Override
	protected Void doInBackground (Void... arg0) {
        // Runs off the main thread; the stored status is read afterwards in onPostExecute.
        this.status = DvbtMapServer.getInstance().checkServerStatus();
        AppLog.debug (TAG, "Check version status " + this.status);

        return null;
	}

	@Override
	protected void onPostExecute (Void result) {
        AppLog.debug (TAG, "On post execute. Process status " + this.status);
        handleStatus (this.status);
	}
}
