/*
 * Simple XML mapping of one named value; strict=false lets the reader skip unmapped attributes and
 * elements in the source instead of failing.
 */
package cz.evtevo.dvbtmapeu.model.kml;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * One ExtendedData entry: <Data name="..."><value>...</value></Data>.
 */
@Root(name="Data", strict=false)
public class Data {

	@Attribute
	private String name;

	@Element
	private String value;

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}
}
