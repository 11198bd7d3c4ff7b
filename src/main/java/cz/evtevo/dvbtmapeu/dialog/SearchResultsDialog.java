/*
 * Shows geocoder addresses in a list inside a layout already present in the activity and moves the
 * tracked position to the address the user picks. showResults stores the list and installs a new
 * AddressAdapter, which renders each row from formatAddress and CoordinateFormatter. The click
 * listener reads the same stored list by row position, so the two must stay in step. A pick hides
 * the layout and passes a Location built from the address to BearingTracker.
 */
package cz.evtevo.dvbtmapeu.dialog;

import android.content.Context;
import android.location.Address;
import android.location.Location;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import cz.evtevo.dvbtmapeu.R;
import app.location.bearing.BearingTracker;
import app.location.format.CoordinateFormatter;

import java.util.List;

/**
 * Dialog which shows search results (addresses).
 *
 */
public class SearchResultsDialog {

    /**
     * Set only by showResults; it stays null until then, but no adapter is installed before that
     * call, so there are no rows to click.
     */
    private List<Address> addresses;
    private final AppCompatActivity activity;
    private final View layout;
    private final ListView listView;

    /**
     * Constructor.
     *
     * @param activity the holder requesting the layout
     *
     */
    public SearchResultsDialog(final AppCompatActivity activity) {
        this.activity = activity;

        this.layout = activity.findViewById(R.id.searchedItemsDialogLayout);
        this.listView = (ListView)activity.findViewById(R.id.listOfSearchedItems);

        // moves to the location of the clicked address
        this.listView.setOnItemClickListener(new ListView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {

                // close dialog
                hide();

                // The position indexes the same list the adapter was built from, because
                // showResults sets both together.
                final Address address = addresses.get(position);
                // "geocoder" is just the provider name; only latitude and longitude are set, so
                // the other Location fields keep their defaults.
                Location location = new Location("geocoder");
                location.setLatitude(address.getLatitude());
                location.setLongitude(address.getLongitude());
                // The picked address reaches BearingTracker through the same method that takes
                // ordinary location updates.
                BearingTracker.getInstance().onLocationChanged(location);
            }
        });
    }

    /**
     * Compose <code>address</code> into single string.
     *
     * @param address the address to be formatted
     *
     * @return string representation of <code>address</code>
     */
    private static String formatAddress(final Address address) {
        final StringBuilder sb = new StringBuilder();
        // getMaxAddressLineIndex returns the last index, not a count, hence the <= below; it is -1
        // when there are no lines, and the loop then adds nothing.
        final int addressLen = address.getMaxAddressLineIndex();
        for (int j = 0; j <= addressLen; j++) {
            if (sb.length() > 0) {
                sb.append(", ");
            }
            sb.append(address.getAddressLine(j));
        }
        // A separator goes only before a part that is there.
        if (sb.length() > 0 && address.getAdminArea() != null) {
            sb.append(", ");
        }
        if (address.getAdminArea() != null) {
            sb.append(address.getAdminArea());
        }
        // With lines "Main St 1", admin area "Prague" and no country, the result is "Main St 1,
        // Prague"; with only a country, it is the country name with no leading comma.
        if (sb.length() > 0 && address.getCountryName() != null) {
            sb.append(", ");
        }
        if (address.getCountryName() != null) {
            sb.append(address.getCountryName());
        }

        return sb.toString();
    }

    /**
     * Hides the layout.
     */
    public void hide() {
        this.layout.setVisibility(View.GONE);
    }

    /**
     * Replaces current addresses with given <code>addresses</code>
     * and shows the layout.
     *
     * @param addresses to show
     */
    public void showResults(final List<Address> addresses) {
        this.addresses = addresses;

        // Each result set gets its own adapter, so the list shows exactly the given addresses and
        // nothing from an earlier search.
        final AddressAdapter adapter = new AddressAdapter(this.activity, addresses);
        this.listView.setAdapter(adapter);

        show();
    }

    /**
     * Shows the layout.
     */
    public void show() {
        this.layout.setVisibility(View.VISIBLE);
    }

    private static class AddressAdapter extends BaseAdapter {

        private final LayoutInflater inflater;
        private final List<Address> addresses;

        AddressAdapter(final Context context, final List<Address> addresses) {
            inflater = LayoutInflater.from(context);
            this.addresses = addresses;
        }

        @Override
        public int getCount() {
            return addresses.size();
        }

        @Override
        public Object getItem(int i) {
            return addresses.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The row id is simply its position in the list.
            return i;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            AddressViewHolder holder;
            Address address = addresses.get(position);

            // Rows are recycled: only a newly inflated row gets a holder stored in its tag, a
            // reused row reads its holder back, and both text views are rewritten below either
            // way.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.searched_item, null);
                // Creates a ViewHolder and store references to the two children views
                holder = new AddressViewHolder();
                holder.titleView = (TextView)convertView.findViewById(R.id.poi_title);
                holder.coordinatesView = (TextView)convertView.findViewById(R.id.poi_coordination);
                convertView.setTag(holder);
            }
            else {
                holder = (AddressViewHolder)convertView.getTag();
            }

            holder.titleView.setText(formatAddress(address));
            holder.coordinatesView.setText(CoordinateFormatter.getInstance().formatCoordinates(address.getLatitude(), address.getLongitude()));

            return convertView;
        }

        static class AddressViewHolder {
            TextView titleView;
            TextView coordinatesView;
        }
    }

}
