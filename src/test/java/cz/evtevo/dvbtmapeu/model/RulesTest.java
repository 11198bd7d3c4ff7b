/*
 * Checks three model rules without Robolectric: a Service read by Simple XML turns its ERP from
 * watts into whole dBW, Smoother blends a new reading into the previous array, and ExtendedData
 * without Data entries builds no diagram.
 */
package cz.evtevo.dvbtmapeu.model;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import cz.evtevo.dvbtmapeu.compass.smoothing.Smoother;
import cz.evtevo.dvbtmapeu.model.kml.ExtendedData;
import cz.evtevo.dvbtmapeu.model.transmitter.Service;

import org.junit.Test;
import org.simpleframework.xml.core.Persister;

/** Rules the jobs rest on: ERP in dBW, the sensor smoothing and a KML's diagram data. */
public class RulesTest {

    /**
     * Only the e attribute, the ERP in watts, varies; m='TRUE' in upper case still counts as a
     * map, as the hasMap assertion shows.
     */
    private static Service service(String erp) throws Exception {
        return new Persister().read(Service.class,
                "<s n='M' a='1' c='34' e='" + erp + "' d='false' f='578' m='TRUE' p='H' t='T'/>");
    }

    @Test
    public void erpInWattsIsShownInWholeDecibelWatts() throws Exception {
        // 10·log10(100000) is 50 dBW, and 10·log10(5000) is 36.99, which comes out as 37. A
        // non-numeric ERP fails only when getERPdBW parses it, not while the XML is read.
        assertEquals(50.0, service("100000").getERPdBW(), 0);
        assertEquals(37.0, service("5000").getERPdBW(), 0);
        assertEquals(true, service("1").hasMap());
        assertThrows(NumberFormatException.class, () -> service("strong").getERPdBW());
    }

    @Test
    public void smootherMovesAFifthOfTheWayAndChecksItsArguments() {
        float[] prev = {10f, 0f};
        // The result is written into prev and prev itself is returned: 10 + (20 − 10)/5 = 12 and 0
        // + (−5 − 0)/5 = −1. A null reading or one of another length is rejected.
        assertSame(prev, Smoother.smooth(new float[]{20f, -5f}, prev));
        assertArrayEquals(new float[]{12f, -1f}, prev, 1e-6f);
        assertThrows(NullPointerException.class, () -> Smoother.smooth(null, prev));
        assertThrows(IllegalArgumentException.class, () -> Smoother.smooth(new float[1], prev));
    }

    @Test
    public void extendedDataWithoutEntriesHasNoDiagram() throws Exception {
        ExtendedData data = new Persister().read(ExtendedData.class, "<ExtendedData/>");
        data.buildDiagramData();
        assertFalse(data.getDiagramProperties().hasDiagram());
    }
}
