/*
 * Declares a class with no fields, methods or constructors of its own.
 */
package cz.evtevo.dvbtmapeu.model.kml.convertor;

public class CoordinationConvertor {

}
