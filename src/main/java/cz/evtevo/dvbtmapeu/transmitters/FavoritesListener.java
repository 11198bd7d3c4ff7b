/*
 * Callback for code that must react whenever the stored favorite transmitters change.
 */
package cz.evtevo.dvbtmapeu.transmitters;

public interface FavoritesListener {

	public void onFavoritesChanged();
	
}
