/*
 * Binds the XML Document element to its Folder and skips any other child elements.
 */
package cz.evtevo.dvbtmapeu.model.kml;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(strict=false)
public class Document {

	@Element(name="Folder")
	private Folder folder;


	public Folder getFolder() {
		return folder;
	}
}
