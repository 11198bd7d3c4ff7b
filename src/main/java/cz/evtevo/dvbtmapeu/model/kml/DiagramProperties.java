/*
 * Holds a diagram image URL and its map point, both taken from two Data entries when the object is
 * built. When no diagram entry is given, hasDiagram is false and the other two values stay null.
 */
package cz.evtevo.dvbtmapeu.model.kml;

import com.google.android.gms.maps.model.LatLng;

import app.common.AppUtils;

/**
 * This is handy class for getting diagram image name and its geographical point
 */
public class DiagramProperties {

	private boolean hasDiagram;
	private String url;
	private LatLng geoPoint;
	
	DiagramProperties(Data diagram, Data coordination) {
		init(diagram, coordination);
	}

	private void init(Data diagram, Data coordination) {
		
		hasDiagram = diagram != null;
		
		if (hasDiagram) {
			url = diagram.getValue();
			// If a diagram entry exists, the coordination entry must also be present, because its
			// value is parsed here.
			geoPoint = AppUtils.parseLatLng(coordination.getValue());
		}
	}
	
	public LatLng getGeoPoint() {
		return geoPoint;
	}

	public String getUrl() {
		return url;
	}

	public boolean hasDiagram() {
		return hasDiagram;
	}
	
}
