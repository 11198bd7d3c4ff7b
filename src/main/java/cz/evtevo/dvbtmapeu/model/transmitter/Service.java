/*
 * Binds one service element of a transmitter from single-letter attributes, each kept as a string,
 * with an optional inline list of tv Station entries. Numeric text such as ERP stays text until a
 * getter converts it. The diagram and map flags are true only for the text "true", in any letter
 * case.
 */
package cz.evtevo.dvbtmapeu.model.transmitter;

import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(strict=false)
public class Service {

	@Attribute(name="n")
	private String name;
	@Attribute(name="a")
	private String antennaHeight;
	@Attribute(name="c")
	private String channelNumber;
	
	/** [E]RP value in Watts */
	@Attribute(name="e")
	private String erp;
	/** Diagram */
	@Attribute(name="d")
	private String diagram;

	@Attribute(name="f")
	private String frequency;
	
	/**
	 * This is the only optional attribute, so getId may return null.
	 */
	@Attribute(name="id", required=false)
	private String id;
	
	/** Map presents */
	@Attribute(name="m")
	private String map;
	@Attribute(name="p")
	private String polarization;
	
	@Attribute(name="t")
	private String serviceType;
	
	/**
	 * Stays null rather than empty when the service has no tv children.
	 */
	@ElementList(entry="tv", inline=true, required=false)
	private List<Station> stations;
	
	

	public String getAntennaHeight() {
		return antennaHeight;
	}
	
	public String getChannelNumber() {
		return channelNumber;
	}
	
	/** Diagram */
	public String getDiagram() {
		return diagram;
	}
	
	public double getERPdBW() {
		// Rounds 10·log10 of the wattage to a whole number of dB. For example, erp "1000" gives
		// 30.0 and "50" gives 17.0. Text that is not a number throws NumberFormatException.
		double dBi = Math.round(10*Math.log10(Double.parseDouble(getErp())));
		return dBi;
	}

	/** [E]RP value in Watts */
	public String getErp() {
		return erp;
	}

	public String getFrequency() {
		return frequency;
	}
	
	/** Returns service id */
	public String getId() {
		return id;
	}

	public String getMap() {
		return map;
	}
	
	public String getName() {
		return name;
	}
	
	public String getPolarization() {
		return polarization;
	}

	public String getServiceType() {
		return serviceType;
	}
	
	public List<Station> getStations() {
		return stations;
	}
	
	/** Has diagram for this service */
	public boolean hasDiagram() {
		return "true".equalsIgnoreCase(diagram);
	}
	
	/** Has map presents */
	public boolean hasMap() {
		return "true".equalsIgnoreCase(map);
	}

}
