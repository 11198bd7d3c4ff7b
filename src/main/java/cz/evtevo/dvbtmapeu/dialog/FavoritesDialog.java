package cz.evtevo.dvbtmapeu.dialog;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import cz.evtevo.dvbtmapeu.ApiUrls;
import cz.evtevo.dvbtmapeu.R;
import app.ads.AdManager;
import app.location.format.CoordinateFormatter;
import cz.evtevo.dvbtmapeu.overlay.TransmitterOverlay;
import cz.evtevo.dvbtmapeu.model.transmitter.Transmitter;
import cz.evtevo.dvbtmapeu.transmitters.FavoritesStore;

import java.util.List;

/**
 * The dialog which shows even hide the favorites dialog.
 */
public class FavoritesDialog implements ApiUrls {

    private TransmitterAdapter adapter;
    private final View rootView;
    private final ListView listView;
    private final View emptyView;
    /**
     * Replaced by reload(); item positions in the click listeners index into this list.
     */
    private List<Transmitter> transmitters;
    /**
     * Stays null until setListener is called; the long-click handler uses it without a null check,
     * unlike the click handler.
     */
    private TransmitterOverlay listener;
    private final AppCompatActivity activity;

    /**
     * Constructor which set init values to dialog.
     * @param activity the activity which calls dialog
     */
    public FavoritesDialog(AppCompatActivity activity) {
        this.activity = activity;
        rootView = activity.findViewById(R.id.favoritesDialogLayout);
        listView = (ListView)activity.findViewById(R.id.list);
        emptyView = activity.findViewById(R.id.empty);

        // the dialog has "get full vesion" button only when the app "key" version is not used
        if (!AdManager.getInstance().isAdsAllowed(activity)) {
            View buyButton = activity.findViewById(R.id.action_buy);
            if (buyButton != null) {
                buyButton.setVisibility(View.VISIBLE);
                buyButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=cz.evtevo.dvbtmapeu.key")));
                    }
                });
            }
        }

        // initial adapter with the stored favorites
        adapter = new TransmitterAdapter(activity, FavoritesStore.getInstance().getFavorites());

        // reload() replaces the adapter built above with one over a fresh favorites list and sets
        // the empty view.
        reload();

        listView.setAdapter(adapter);
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
                Transmitter t = transmitters.get(i);
                // The marker is removed before the favorite is deleted, then the list is rebuilt
                // so positions match the store again.
                listener.removeMarker(t.getLatLng());
                FavoritesStore.getInstance().removeFavorite(t);
                reload();
                return true;
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                if (listener != null) {
                    listener.showTransmitter(transmitters.get(i).getLatLng(), true);
                }
            }
        });
    }

    /**
     * Shows the empty view when there are no favorites.
     */
    private void updateEmptyView() {
        // Must run after the adapter is replaced so the count reflects the current list.
        emptyView.setVisibility(adapter.getCount() == 0? View.VISIBLE : View.GONE);
    }

    /**
     * Hide the dialog
     */
    public void hide() {
        rootView.setVisibility(View.GONE);
    }

    /**
     * Getter returning if the dialog is visible.
     * @return true if dialog is visible otherwise false
     */
    public boolean isVisible() {
        return rootView.getVisibility() == View.VISIBLE;
    }

    /**
     * This method reload list of the favorites.
     */
    public void reload() {
        // A new adapter is built each time rather than notifying the old one.
        transmitters = FavoritesStore.getInstance().getFavorites();
        adapter = new TransmitterAdapter(activity, transmitters);
        listView.setAdapter(adapter);
        updateEmptyView();
    }

    /**
     * Set listener which says when favorites is clicked.
     * @param listener the listener
     */
    public void setListener(TransmitterOverlay listener) {
        this.listener = listener;
    }

    /**
     * Toggles visibility of the dialog layout.
     */
    public void toggle() {
        final boolean visible = rootView.getVisibility() == View.VISIBLE;
        rootView.setVisibility(visible? View.GONE : View.VISIBLE);
        // Reloads only when the dialog is being hidden, so the next opening shows the list as it
        // stood at the last close.
        if (visible) {
            reload();
        }
    }

    /**
     * Adapter which holds the transmitters.
     * @see BaseAdapter
     */
    private static class TransmitterAdapter extends BaseAdapter {

        private final LayoutInflater inflater;
        private final List<Transmitter> transmitters;

        /**
         * Basic constructor with init values and layout inflater.
         * @param context the context
         * @param transmitters list of transmitters
         */
        TransmitterAdapter(Context context, List<Transmitter> transmitters) {
            inflater = LayoutInflater.from(context);
            this.transmitters = transmitters;
        }

        @Override
        public int getCount() {
            return transmitters.size();
        }

        @Override
        public Object getItem(int position) {
            return transmitters.get(position);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TransmitterViewHolder holder;
            Transmitter transmitter = transmitters.get(position);

            if (convertView == null) {
                // Inflated without a parent, so root layout params of the item layout are not
                // applied.
                convertView = inflater.inflate(R.layout.favorite_item, null);
                // Creates a ViewHolder and store references to the two children views
                holder = new TransmitterViewHolder();
                holder.titleView = (TextView)convertView.findViewById(R.id.poi_title);
                holder.coordinatesView = (TextView)convertView.findViewById(R.id.poi_coordination);
                convertView.setTag(holder);
            }
            else {
                holder = (TransmitterViewHolder)convertView.getTag();
            }

            holder.titleView.setText(transmitter.getName());
            holder.coordinatesView.setText(CoordinateFormatter.getInstance().formatCoordinates(transmitter.getLat(), transmitter.getLng()));

            return convertView;
        }

        /**
         * The class stores in one place views and data of transmitter.
         */
        static class TransmitterViewHolder {
            TextView titleView;
            TextView coordinatesView;
        }
    }
}
