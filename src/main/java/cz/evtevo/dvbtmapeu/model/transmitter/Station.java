/*
 * Binds a tv element with logo, name and web attributes, all required and kept as strings;
 * strict=false lets unknown attributes pass.
 */
package cz.evtevo.dvbtmapeu.model.transmitter;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

@Root(strict=false)
public class Station {

	@Attribute(name="l")
	private String logo;
	@Attribute(name="n")
	private String name;
	@Attribute(name="w")
	private String web;
	
	
	public String getLogo() {
		return logo;
	}
	
	public String getName() {
		return name;
	}
	
	public String getWeb() {
		return web;
	}
	
	
}
