package cz.evtevo.dvbtmapeu.model.transmitter;

import com.google.android.gms.maps.model.LatLng;

import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(strict=false)
public class Transmitter {

	
	/**
	 * Compact attribute names. Numeric and boolean attributes must parse, or reading fails.
	 */
	@Attribute(name="id")
	private String id;
	@Attribute(name="n")
	private String name;
	/** meters equals Above sea level */
	@Attribute(name="a")
	private int altitude;
	/** meters */
	@Attribute(name="h")
	private int height;
	
	@Attribute(name="la", required=true)
	private float lat;
	
	@Attribute(name="lo", required=true)
	private float lng;
	
	/**
	 * Not mapped from XML. It is built lazily from lat and lng.
	 */
	private transient LatLng position;

	/** Country station ID */
	@Attribute(name="c")
	private int countryId;
	
	/** Full station name */
	@Attribute(name="p")
	private String fullPositionName;
	/** True it transmitter is locked */
	@Attribute(name="l")
	private boolean locked;
	/** True it transmitter is interpreter */
	@Attribute(name="r")
	private boolean interpreter;
	
	
	/**
	 * Null when there are no s elements.
	 */
	@ElementList(entry="s", inline=true, required=false)
	private List<Service> services;
	

	
	/** Meters equal Above sea level */
	public int getAltitude() {
		return altitude;
	}

	/**
	 * Country station id
	 */
	public int getCountryId() {
		return countryId;
	}
	
	/**
	 * Full station name
	 */
	public String getFullPositionName() {
		return fullPositionName;
	}
	
	public int getHeight() {
		return height;
	}

	
	public String getId() {
		return id;
	}
	
	
	public float getLat() {
		return lat;
	}
	
	/**
	 * Scales degrees to microdegrees, truncating toward zero: 50.08 gives about 50080000. Float
	 * precision limits the lowest digits.
	 */
	public int getLatE6() {
		return (int)(lat * 1E6);
	}
	
	public LatLng getLatLng() {
		// Built once. Later changes to lat or lng would not update it.
		if (position == null) {
			position = new LatLng(getLat(), getLng());
		}
		return position;
	}
	public float getLng() {
		return lng;
	}

	/**
	 * Same scaling and truncation as getLatE6.
	 */
	public int getLngE6() {
		return (int)(lng * 1E6);
	}
	
	public String getName() {
		return name;
	}
	
	public List<Service> getServices() {
		return services;
	}
	
	/**
	 * True it transmitter is locked
	 */
	public boolean isLocked() {
		return locked;
	}
	
	/**
	 * True it transmitter is interpreter
	 */
	public boolean isInterpreter() {
		return interpreter;
	}
	
}
