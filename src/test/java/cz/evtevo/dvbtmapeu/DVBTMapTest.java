package cz.evtevo.dvbtmapeu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DVBTMapTest {

    @Before
    public void setUp() throws Exception {
        Stub.reset();
    }

    private static View adIn(DVBTMap activity) {
        android.view.ViewGroup content = activity.findViewById(android.R.id.content);
        for (int i = 0; i < content.getChildCount(); i++) {
            if (content.getChildAt(i) instanceof AdView) return content.getChildAt(i);
        }
        return null;
    }

    @Test
    public void startShowsTheMainScreenWithBannerAndHiddenPanels() {
        DVBTMap activity = Robolectric.buildActivity(DVBTMap.class).setup().get();

        assertEquals("Position: -", ((TextView) activity.findViewById(R.id.location)).getText().toString());
        assertEquals("Accuracy: -", ((TextView) activity.findViewById(R.id.accuracy)).getText().toString());
        assertEquals("Bearing: 0°", ((TextView) activity.findViewById(R.id.bearing)).getText().toString());
        assertEquals("Altitude: n/a m", ((TextView) activity.findViewById(R.id.altitude)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.infobar).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.filterDialogLayout).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.searchDialogLayout).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.favoritesDialogLayout).getVisibility());
        assertNotNull(adIn(activity));
        assertNull(ShadowToast.getLatestToast());
    }
}
