package c.b.a;

import mil.nga.mgrs.MGRS;

/**
 * Stand-in for the shortened coordinate library that CoordinateFormatter calls (no registry
 * serves it): its inner converter hands on to mil.nga:mgrs.
 */
public class a_2 {

    public class c_2 {
        /** Latitude and longitude to an MGRS string. */
        public String e(double latitude, double longitude) {
            return MGRS.from(longitude, latitude).coordinate();
        }
    }
}
