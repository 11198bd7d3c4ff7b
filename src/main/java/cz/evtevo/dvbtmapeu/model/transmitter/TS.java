/*
 * Root element whose inline t children become the transmitter list, which stays null when no t
 * element appears.
 */
package cz.evtevo.dvbtmapeu.model.transmitter;

import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root
public class TS {
	
	@ElementList(entry="t", inline=true, required=false)
	private List<Transmitter> list;

	public List<Transmitter> getList() {
		return list;
	}

	public void setList(List<Transmitter> list) {
		this.list = list;
	}
	

	
	
}
