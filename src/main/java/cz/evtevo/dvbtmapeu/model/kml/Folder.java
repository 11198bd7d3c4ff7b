/*
 * Binds a KML Folder element; strict mode rejects any child other than the required GroundOverlay.
 */
package cz.evtevo.dvbtmapeu.model.kml;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(strict=true)
public class Folder {

	@Element(name="GroundOverlay")
	private GroundOverlay groundOverlay;

	public GroundOverlay getGroundOverlay() {
		return groundOverlay;
	}
	
}
