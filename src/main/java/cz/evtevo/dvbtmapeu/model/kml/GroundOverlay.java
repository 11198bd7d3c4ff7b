/*
 * Binds a KML GroundOverlay with its name, color, icon, lat/lon bounds and extended data, all
 * required, while strict=false lets other children pass unread.
 */
package cz.evtevo.dvbtmapeu.model.kml;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(strict=false)
public class GroundOverlay {

	@Element
	private String name;
	
	@Element
	private String color;

	@Element(name="Icon")
	private Icon icon;
	
	@Element(name="LatLonBox")
	private LatLonBox latLonBox;
	
	/**
	 * Holds the diagram and coordination entries read by ExtendedData.
	 */
	@Element(name="ExtendedData")
	private ExtendedData extendedData;
	
	
	public String getColor() {
		return color;
	}
	
	public ExtendedData getExtendedData() {
		return extendedData;
	}

	public Icon getIcon() {
		return icon;
	}
	
	public LatLonBox getLatLonBox() {
		return latLonBox;
	}

	public String getName() {
		return name;
	}

}
