/*
 * Opens the channel table screen and checks its size and some sample rows, each row read as its
 * cells' texts joined with " | ".
 */
package cz.evtevo.dvbtmapeu;

import static org.junit.Assert.assertEquals;

import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ChannelFrequencyTest {

    private static String row(TableLayout table, int index) {
        TableRow row = (TableRow) table.getChildAt(index);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < row.getChildCount(); i++) {
            sb.append(i == 0 ? "" : " | ").append(((TextView) row.getChildAt(i)).getText());
        }
        return sb.toString();
    }

    @Test
    public void tableListsVhfAndUhfChannelsWithKilohertzAndMegahertz() {
        ChannelFrequency activity = Robolectric.buildActivity(ChannelFrequency.class).setup().get();
        TableLayout table = activity.findViewById(R.id.tableContainer);
        // Two band header rows, plus VHF channels 5 to 12 (8 rows), plus UHF channels 21 to 69 (49
        // rows), make 59 children, with the VHF header at index 0 and the UHF header at index 9.
        assertEquals(2 + 8 + 49, table.getChildCount());
        assertEquals("VHF", row(table, 0));
        assertEquals("5 | 177500 | 177.5", row(table, 1));
        // The kHz column steps by 7000 per VHF channel, so channel 12 gives 177500 + 7 × 7000 =
        // 226500, or 226.5 MHz.
        assertEquals("12 | 226500 | 226.5", row(table, 8));
        assertEquals("UHF", row(table, 9));
        assertEquals("21 | 474000 | 474", row(table, 10));
        // The UHF column steps by 8000 kHz per channel, so channel 69 gives 474000 + 48 × 8000 =
        // 858000, shown in MHz as 858 with no decimal part.
        assertEquals("69 | 858000 | 858", row(table, 58));
    }
}
