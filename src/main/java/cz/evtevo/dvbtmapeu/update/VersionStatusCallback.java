/*
 * Callbacks fired after the server reports a new or obsolete version.
 */
package cz.evtevo.dvbtmapeu.update;

public interface VersionStatusCallback {
    void onNewVersion();
    void onObsoleteVersion();
}
