/*
 * Holds the name/value Data entries of a KML ExtendedData element and turns the diagram and
 * coordination entries into DiagramProperties. buildDiagramData must run before
 * getDiagramProperties returns anything but null.
 */
package cz.evtevo.dvbtmapeu.model.kml;

import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(strict=true)
public class ExtendedData {
	
	public static final String ATTRIBUTE_DIAGRAM = "diagram";
	public static final String ATTRIBUTE_COORDINATION = "coordination";

	
	@ElementList(entry="Data", inline=true, required=false)
	private List<Data> data;
	
	private DiagramProperties diagramProperties = null;
	

	
	/**
	 * A later call rebuilds the properties from the current entries. A missing diagram entry
	 * yields hasDiagram false.
	 */
	public void buildDiagramData() {
		Data diagramAttribute = getData(ATTRIBUTE_DIAGRAM);
		Data coordinationAttribute = getData(ATTRIBUTE_COORDINATION);
		diagramProperties = new DiagramProperties(diagramAttribute, coordinationAttribute);
	}
	
	public List<Data> getData() {
		return data;
	}
	
	public DiagramProperties getDiagramProperties() {
		return diagramProperties;
	}


	/**
	 * Returns the first matching entry, so later duplicates are ignored, and null when nothing
	 * matches or there are no entries.
	 */
	private Data getData(String dataName) {
		if (data == null) {
			return null;
		}
		for (Data pair : data) {
			// The match ignores case, so an entry named "Diagram" matches ATTRIBUTE_DIAGRAM.
			if (dataName.equalsIgnoreCase(pair.getName())) {
				return pair;
			}
		}
		return null;
	}

	
	
}
