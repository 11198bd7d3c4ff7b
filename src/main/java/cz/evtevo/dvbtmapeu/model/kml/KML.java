/*
 * Root of a parsed KML file, reached as KML, Document, Folder, GroundOverlay. Two bitmaps are
 * attached after parsing through setters; they carry no XML annotation, so parsing does not fill
 * them.
 */
package cz.evtevo.dvbtmapeu.model.kml;

import android.graphics.Bitmap;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(strict=true)
public class KML {
	
	@Element(name="Document")
	private Document document;

	private Bitmap coverMapBitmap;
	
	private Bitmap diagram;
	
	
	public Bitmap getCoverMapBitmap() {
		return coverMapBitmap;
	}
	
	public Bitmap getDiagram() {
		return diagram;
	}

	public Document getDocument() {
		return document;
	}

	public ExtendedData getExtendedData() {
		return getDocument().getFolder().getGroundOverlay().getExtendedData();
	}
	
	/**
	 * Depends only on a diagram bitmap having been set, not on the diagram entries in
	 * ExtendedData.
	 */
	public boolean hasDiagram() {
		return getDiagram() != null;
	}

	public void setCoverMapBitmap(Bitmap coverMapBitmap) {
		this.coverMapBitmap = coverMapBitmap;
	}
	
	public void setDiagram(Bitmap diagram) {
		this.diagram = diagram;
	}
}
