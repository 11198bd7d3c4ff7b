/*
 * Callback notified after TransmitterLoader replaces its list; the loader always passes true.
 */
package cz.evtevo.dvbtmapeu.transmitters;

public interface TransmittersListener {

	public void onTransmittersUpdated(boolean showProgress);
	
}
