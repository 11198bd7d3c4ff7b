/*
 * Binds a KML Icon element; href and viewBoundScale are required and kept as raw strings.
 */
package cz.evtevo.dvbtmapeu.model.kml;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(strict=true)
public class Icon {
	@Element
	private String href;
	
	@Element
	private String viewBoundScale;

	
	public String getHref() {
		return href;
	}
	
	public String getViewBoundScale() {
		return viewBoundScale;
	}
	
	
}
