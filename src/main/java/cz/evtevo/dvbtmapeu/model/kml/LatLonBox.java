/*
 * Binds a KML LatLonBox and returns its north-east and south-west corners as LatLng values.
 */
package cz.evtevo.dvbtmapeu.model.kml;

import com.google.android.gms.maps.model.LatLng;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(strict=true)
public class LatLonBox {
	@Element
	private double north;
	
	@Element
	private double south;
	
	@Element
	private double east;
	
	@Element
	private double west;

	/**
	 * Both corners move south by this many degrees. For example, north 50.1 gives a north-east
	 * latitude of 50.065, while longitudes stay as read.
	 */
	private final double shift = 0.035;

	/** *north east */
	public LatLng getNE() {
		return new LatLng(north - shift, east);
	}
	
	/** *south west */
	public LatLng getSW() {
		return new LatLng(south - shift, west);
	}
	
}
