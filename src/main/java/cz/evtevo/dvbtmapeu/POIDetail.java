/*
 * Shows the detail screen for one transmitter. onCreate finds the transmitter from a lat/lng key,
 * taken from saved state or the launching intent, and reads the user's profile settings. populate
 * then fills the shared header and hands off to a tablet or phone setup, and each setup ends in
 * updateViews. updateViews fills the services list and starts remote loads through one shared
 * image loader: a terrain profile image and, on tablets, a static map. ViewSwitchers flip when
 * those loads finish. Tapping a service that has a map posts its id through DetailHandler, which
 * returns it to the caller as the activity result and finishes.
 */
package cz.evtevo.dvbtmapeu;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;

import com.google.android.gms.maps.model.LatLng;

import cz.evtevo.dvbtmapeu.compass.DVBTCompass;
import cz.evtevo.dvbtmapeu.model.transmitter.Service;
import cz.evtevo.dvbtmapeu.model.transmitter.Station;
import cz.evtevo.dvbtmapeu.model.transmitter.Transmitter;
import cz.evtevo.dvbtmapeu.network.DvbtMapServer;
import cz.evtevo.dvbtmapeu.transmitters.FavoritesStore;

import app.common.AnalyticsTracker;
import app.common.AppLog;
import app.common.AppUtils;
import app.ads.AdManager;
import app.location.bearing.BearingTracker;
import app.location.format.CoordinateFormatter;
import app.location.format.GeoUtils;

import com.google.maps.android.SphericalUtil;
import lib.common.image.loader.RemoteImageLoader;

import java.lang.ref.WeakReference;
import java.util.List;

public class POIDetail
    extends AppCompatActivity
    implements ApiUrls
{
    private static final String TAG = POIDetail.class.getName();

    /**
     * Because it is static, one loader serves every instance of this screen and also the station
     * logos in ServicesAdapter; the 25 is passed to its constructor as is.
     */
    private final static RemoteImageLoader imageLoader = new RemoteImageLoader( 25 );
    /**
     * Holds this activity itself so that anonymous listeners and load callbacks can use it as a
     * Context.
     */
    private AppCompatActivity activity;
    private boolean isTablet;

    /**
     * Non-null on every path that reaches populate, because onCreate redirects and returns when
     * the lookup fails.
     */
    private Transmitter transmitter;
    private boolean isFavorite;
    private Location location;
    /**
     * The key used to look up the transmitter in DvbtMapServer; onSaveInstanceState keeps it so
     * the same transmitter is found after recreation.
     */
    private String latLngExtra;
    /**
     * Copied from the transmitter in onCreate and used for distance, bearing, the geo URI and both
     * image URLs.
     */
    private float latitude;
    private float longitude;

    // views
    private ViewSwitcher viewSwitcher;
    private TextView altitudeView;
    private TextView heightView;
    private ListView servicesList;
    private ImageView terrainView;
    private TextView terrainInfoView;
    private TextView copyrightView;

    // tablet-only views
    private ViewSwitcher mapSwitcher;
    /**
     * Null on phones, and also on tablets whose layout has no staticMap view; loadStaticMap checks
     * it before loading.
     */
    private ImageView staticMapView;

    // settings
    private int userHeight;
    private boolean earthCurved = true;
    private boolean refraction = false;

    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );

        activity = this;
        isTablet = AppUtils.isTablet( this );

        // force landscape orientation only on tablets
        if( isTablet )
        {
            // Requests landscape only when it is not already requested, so the call is skipped on
            // later creations.
            if( getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE )
                setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE );
        }

        setContentView( R.layout.poidetail );

        if( getWindow() != null )
            getWindow().addFlags( WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON );

        // get extras or parameters
        if( savedInstanceState != null )
            latLngExtra = savedInstanceState.getString( "EXTRAS_DATA_LATLNG" );
        // A value from saved state takes priority; the intent extra is read only when saved state
        // gave nothing, as on first launch.
        if( latLngExtra == null && getIntent().getExtras() != null )
            latLngExtra = getIntent().getExtras().getString( "EXTRAS_DATA_LATLNG" );

        AppLog.debug( TAG, String.format( "Using transmitter location '%s'", latLngExtra ) );

        // A null result sends the user back to the map in the else branch below.
        transmitter = DvbtMapServer.getInstance().getTransmitter( latLngExtra );
        AppLog.debug( TAG, String.format( "Transmitter: %s", transmitter ) );

        if( transmitter != null )
        {
            // we have all critical transmitter data
            latitude = transmitter.getLat();
            longitude = transmitter.getLng();
        }
        else
        {
            // detail cannot be shown without transmitter -> back to main activity
            Intent intent = new Intent( this, DVBTMap.class );
            // NEW_TASK together with CLEAR_TASK starts the map as the root of a cleared task; the
            // return then skips all remaining setup.
            intent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK );
            startActivity( intent );

            return;
        }

        isFavorite = FavoritesStore.getInstance().isFavorite( transmitter.getLatLng() );
        // Integer.parseInt throws NumberFormatException if the transmitter id is not numeric.
        AnalyticsTracker.getInstance().trackEvent( activity, "detail view", "show", "transmitter", Integer.parseInt( transmitter.getId() ) );

        // get reference to last location
        location = BearingTracker.getInstance().getLocation();

        // instantiates the default shared preferences;
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences( this );

        // Preference keys are resource strings. When a key was never stored, the defaults apply:
        // height 2, curved earth on, refraction off.
        userHeight = preferences.getInt( getString( R.string.pref_title_userheight ), 2 );
        earthCurved = preferences.getBoolean( getString( R.string.pref_title_earthcurved ), true );
        refraction = preferences.getBoolean( getString( R.string.pref_title_refraction ), false );

        AppLog.debug( TAG, String.valueOf( latLngExtra ) );

        // poi view
        populate();

        System.gc();
    }

    /**
     * Sets the filled star icon and stores the transmitter; toggleFavorite calls it when the
     * transmitter is not yet a favourite.
     */
    private void addFavorite()
    {
        ( (ImageView)findViewById( R.id.favicon ) ).setImageResource( R.drawable.star );
        FavoritesStore.getInstance().addFavorite( transmitter );

        Toast.makeText( activity, getText( R.string.favorite_added ), Toast.LENGTH_SHORT ).show();
    }

    /**
     * Runs last in both layout setups, after they have looked up the views it uses. Phone portrait
     * fills the list and flips viewSwitcher; phone landscape starts the profile load; tablets fill
     * the list, start the profile load and load the static map.
     */
    private void updateViews()
    {
        requestLocationPermission();

        if( transmitter != null )
        {
            altitudeView.setText( String.format( activity.getString( R.string.altitude ), String.valueOf( transmitter.getAltitude() ) ) );
            heightView.setText( String.format( activity.getString( R.string.height ), String.valueOf( transmitter.getHeight() ) ) );

            // phone layout - portrait mode (services)
            if( !isTablet )
            {
                if( getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT )
                {
                        servicesList.setAdapter( new ServicesAdapter( activity,
                            new DetailHandler( this ),
                            transmitter.getServices() ) );

                    // Advances the portrait switcher to its next child once the list adapter is
                    // set.
                    viewSwitcher.showNext();
                }
                // phone layout - landscape mode (profile image)
                else
                {
                    // The profile request needs the user's coordinates, so it is not started
                    // without a location.
                    if( location != null )
                        loadProfileImage();
                }
            }
            // tablet (services + image + map)
            else
            {
                servicesList.setAdapter( new ServicesAdapter( activity,
                    new DetailHandler( this ),
                    transmitter.getServices() ) );

                if( location != null )
                    loadProfileImage();

                // Runs whether or not a location is known, because the map is centred on the
                // transmitter only.
                loadStaticMap();
            }
        }
        // no transmitter
        else
        {
            if( getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT )
                viewSwitcher.showNext();
        }
    }

    private void requestLocationPermission()
    {
        // Installs a banner ad, sized by AdManager.getAdSize, only when isAdsAllowed returns
        // false.
        if( !AdManager.getInstance().isAdsAllowed( activity ) )
            AdManager.getInstance().installBannerAd( this, AdManager.getAdSize( this ) );
    }

    /**
     * Returns result data to the calling activity after a service selection.
     *
     * @param channelId Selected channel ID.
     */
    private void returnResult( String channelId )
    {
        // Called only from DetailHandler, for message what 0.
        AppLog.debug( TAG, String.format( "Sending result to call activity for channelId: %s", channelId ) );

        Intent result = new Intent();
        result.putExtra( "EXTRAS_CHANNEL_ID", channelId );

        // return to call activity
        setResult( RESULT_OK, result );
        finish();
    }

    private void openCompass()
    {
        Intent i = new Intent( activity, DVBTCompass.class );
        Bundle extras = new Bundle();
        // Passes the transmitter position as a Parcelable LatLng under the same key name this
        // screen reads, though this screen reads it as a String.
        extras.putParcelable( "EXTRAS_DATA_LATLNG", transmitter.getLatLng() );
        i.putExtras( extras );

        activity.startActivity( i );
    }

    // 1. PHONE LAYOUT (PORTRAIT & LANDSCAPE ORIENTATION)

    private void setupPhoneLayout()
    {
        // Portrait needs only the services list, while landscape looks up the terrain views
        // instead. In landscape servicesList stays null, and updateViews only uses it in portrait.
        if( getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT )
        {
            // tracking
            AnalyticsTracker.getInstance().trackPage( activity, "/detailportrait" );

            servicesList = (ListView)findViewById( R.id.services );
        }
        // phone layout - landscape mode (switcher + profile image)
        else
        {
            // tracking
            AnalyticsTracker.getInstance().trackPage( activity, "/detaillandscape" );

            terrainView = (ImageView)findViewById( R.id.terrain );
            terrainInfoView = (TextView)findViewById( R.id.terrainInfo );
            // These texts start empty and are filled by the callbacks in loadProfileImage.
            terrainInfoView.setText( "" );
            copyrightView = (TextView)findViewById( R.id.terrainCopyright );
            copyrightView.setText( "" );

            // Without a location loadProfileImage never runs, so the profile panel is hidden and
            // the warning goes into the info text.
            if( location == null )
            {
                viewSwitcher.setVisibility( View.GONE );

                // no user location, show warning
                terrainInfoView.setText( activity.getString( R.string.warn_no_location ) );
            }
        }

        // Must come after the lookups above, because updateViews uses these fields.
        updateViews();
    }

    // 2. TABLET LAYOUT (LANDSCAPE ORIENTATION ONLY)

    private void setupTabletLayout()
    {
        // tracking
        AnalyticsTracker.getInstance().trackPage( activity, "/detailtablet" );

        // The tablet layout shows the list and the terrain panel together, so every view is looked
        // up here.
        servicesList = (ListView)findViewById( R.id.services );
        terrainView = (ImageView)findViewById( R.id.terrain );
        terrainInfoView = (TextView)findViewById( R.id.terrainInfo );
        terrainInfoView.setText( "" );
        copyrightView = (TextView)findViewById( R.id.terrainCopyright );
        copyrightView.setText( "" );

        if( location == null )
        {
            viewSwitcher.setVisibility( View.GONE );

            // no user location, show warning
            terrainInfoView.setText( activity.getString( R.string.warn_no_location ) );
        }

        updateViews();
    }

    private void loadProfileImage()
    {
        // Floats and doubles go through %s, so they appear as their toString value: latitude 50.1f
        // becomes "50.1". The two booleans appear as true or false.
        String profileUrl = String.format( ApiUrls.profileUrl,
            latitude, longitude,
            transmitter.getHeight(),
            location.getLatitude(), location.getLongitude(), userHeight,
            earthCurved, refraction );

        AppLog.debug( TAG, profileUrl );

        // Both callbacks advance viewSwitcher past its loading child, whether the load succeeds or
        // fails.
        imageLoader.displayImage( terrainView, profileUrl, new RemoteImageLoader.LoadCallback()
        {
            @Override
            public void onLoadComplete( ImageView view, String imageUri )
            {
                // hi-res image upscaling
                if( AppUtils.isHighDensityScreen( activity ) )
                {
                    BitmapDrawable bd = (BitmapDrawable)view.getDrawable();
                    Bitmap b = bd.getBitmap();
                    b = AppUtils.scaleBitmap( activity, b, 2.0 );
                    view.setImageBitmap( b );
                }

                // show loaded profile image
                viewSwitcher.showNext();

                // Fills the terrain_info template with the transmitter position, the user position
                // and userHeight.
                terrainInfoView.setText( String.format( getString( R.string.terrain_info ),
                    CoordinateFormatter.getInstance().formatLatLng( transmitter.getLatLng() ),
                        CoordinateFormatter.getInstance().formatCoordinates( location.getLatitude(), location.getLongitude() ),
                    String.valueOf( userHeight ) ) );

                copyrightView.setText( getString( R.string.terrain_copyright ) );
            }

            @Override
            public void onLoadFailed( ImageView imageView, String s, Throwable throwable )
            {
                // error loading data
                viewSwitcher.showNext();
                copyrightView.setText( "" );
            }
        } );
    }

    private void loadStaticMap()
    {
        // Centres the map on the transmitter at zoom 17 and 800 by 320 pixels; the URL is built
        // even when there is no map view to load into.
        String mapUrl = String.format( ApiUrls.myPosImageryUrl,
            latitude, longitude, 17, 800, 320 );

        if( staticMapView != null )
        {
            imageLoader.displayImage( staticMapView, mapUrl, new RemoteImageLoader.LoadCallback()
            {
                @Override
                public void onLoadComplete( ImageView imageView, String uri )
                {
                    // switch back once the map has loaded
                    if( mapSwitcher != null )
                        mapSwitcher.showPrevious();
                }

                @Override
                public void onLoadFailed( ImageView imageView, String uri, Throwable throwable )
                {
                    // no error handling
                }
            } );
        }
    }

    private void toggleFavorite()
    {
        ImageView fav = (ImageView)findViewById( R.id.favicon );
        // Asks the store rather than the isFavorite field, which is set only in onCreate, so
        // repeated taps alternate correctly.
        if( FavoritesStore.getInstance().isFavorite( transmitter ) )
        {
            FavoritesStore.getInstance().removeFavorite( transmitter );
            fav.setImageResource( R.drawable.starg );

            Toast.makeText( activity, this.getText( R.string.favorite_removed ), Toast.LENGTH_SHORT ).show();
        }
        else
            addFavorite();
    }

    /**
     * A static nested adapter with no reference to the activity; a selection leaves it only
     * through the Handler passed in.
     */
    private static class ServicesAdapter
        extends BaseAdapter
    {
        private final Handler handler;

        private final LayoutInflater inflater;

        private final List<Service> services;

        /**
         * Cached in each row's tag so that recycled rows skip findViewById.
         */
        static class ViewHolder
        {
            View itemView;
            TextView titleView;
            TextView descriptionView;
            LinearLayout imagesLayout;
            ImageView hasMapIcon;
            ImageView hasDiagramIcon;
        }

        ServicesAdapter( Context context, Handler handler, List<Service> services )
        {
            inflater = LayoutInflater.from( context );
            this.services = services;
            this.handler = handler;
        }

        private void onServiceClick( Service service, View serviceView )
        {
            // service must have map
            if( service.hasMap() && AdManager.getInstance().isAdsAllowed( serviceView.getContext() ) )
                handler.sendMessage( Message.obtain( handler, 0, service.getId() ) );
        }

        @Override
        public int getCount()
        {
            // A null services list is shown as empty rather than failing.
            return services != null ? services.size() : 0;
        }

        @Override
        public Object getItem( int position )
        {
            return services.get( position );
        }

        @Override
        public long getItemId( int position )
        {
            return position;
        }

        @Override
        public View getView( int position, View convertView, ViewGroup parent )
        {
            final Service service = (Service)getItem( position );

            ViewHolder viewHolder;
            if( convertView == null )
            {
                // Inflating with a null parent means the item layout's root layout params are not
                // applied.
                convertView = inflater.inflate( R.layout.poidetail_item, null );
                viewHolder = new ViewHolder();

                viewHolder.itemView = convertView.findViewById( R.id.serviceItem );
                viewHolder.titleView = (TextView)convertView.findViewById( R.id.title );
                viewHolder.descriptionView = (TextView)convertView.findViewById( R.id.description );
                viewHolder.imagesLayout = (LinearLayout)convertView.findViewById( R.id.images );
                viewHolder.hasMapIcon = (ImageView)convertView.findViewById( R.id.hasmap );
                viewHolder.hasDiagramIcon = (ImageView)convertView.findViewById( R.id.hasdiagram );
                convertView.setTag( viewHolder );
            }
            else
                viewHolder = (ViewHolder)convertView.getTag();

            // For example, channel 34 at 578 MHz gives "ch. 34 (578 MHz), " followed by the
            // polarization and ERP as their toString values.
            StringBuilder description = new StringBuilder()
                .append( "ch. " ).append( service.getChannelNumber() )
                .append( " (" ).append( service.getFrequency() ).append( " MHz)" )
                .append( ", " ).append( service.getPolarization() )
                .append( ", " ).append( service.getErp() );

            viewHolder.titleView.setText( String.format( "%s", service.getName() ) );
            viewHolder.titleView.setTypeface( viewHolder.titleView.getTypeface(), Typeface.BOLD );

            viewHolder.descriptionView.setText( description );

            // clear images (needed for re-used views)
            viewHolder.imagesLayout.removeAllViews();
            viewHolder.hasMapIcon.setVisibility( service.hasMap() ? View.VISIBLE : View.GONE );
            viewHolder.hasDiagramIcon.setVisibility( service.hasDiagram() ? View.VISIBLE : View.GONE );
            // The listener is set again on every bind, so a recycled row opens the service it now
            // shows.
            viewHolder.itemView.setOnClickListener( new View.OnClickListener()
            {
                @Override
                public void onClick( View serviceView )
                {
                    onServiceClick( service, serviceView );
                }
            } );

            Context context = convertView.getContext();

            // service station logo
            if( service.getStations() != null )
            {
                // Creates one switcher per station. It starts on the progress bar and moves to the
                // logo when the load ends, whether it succeeded or failed.
                for( Station station : service.getStations() )
                {
                    // view switcher (progress bar -> logo)
                    final ImageSwitcher imageSwitcher = new ImageSwitcher( context );

                    final ProgressBar progressBar = new ProgressBar( context, null, android.R.attr.progressBarStyleSmallInverse );
                    progressBar.setPadding( 5, 2, 5, 2 );

                    final ImageView imageView = new ImageView( context );
                    imageView.setPadding( 15, 2, 5, 2 );
                    // A tap on a logo behaves like a tap on the row.
                    imageView.setOnClickListener( new View.OnClickListener()
                    {
                        @Override
                        public void onClick( View serviceView )
                        {
                            onServiceClick( service, serviceView );
                        }
                    } );

                    imageSwitcher.addView( progressBar );
                    imageSwitcher.addView( imageView );

                    // The station's logo path fills the single placeholder in logoUrl.
                    String stationImageLoaderUrl = String.format( ApiUrls.logoUrl, station.getLogo() );

                    imageLoader.displayImage( imageView, stationImageLoaderUrl, new RemoteImageLoader.LoadCallback()
                    {
                        @Override
                        public void onLoadComplete( ImageView imageView, String imageUri )
                        {
                            imageSwitcher.showNext();
                        }

                        @Override
                        public void onLoadFailed( ImageView imageView, String imageUri, Throwable throwable )
                        {
                            imageSwitcher.showNext();
                        }
                    } );

                    // add logo to layout
                    viewHolder.imagesLayout.addView( imageSwitcher );
                }
            }

            return convertView;
        }
    }

    /**
     * Fills the fields that both layouts share and wires the header actions. It looks up
     * viewSwitcher before the layout setup runs, because both setups and updateViews use it.
     */
    private void populate()
    {
        // title (with position name)
        ( (TextView)findViewById( R.id.poi_title ) ).setText( transmitter.getFullPositionName() );

        // coordinates
        ( (TextView)findViewById( R.id.poi_coordination ) ).setText( CoordinateFormatter.getInstance().formatLatLng( transmitter.getLatLng() ) );

        // altitude & height
        altitudeView = (TextView)findViewById( R.id.poi_altitude );
        // Shows a dash until updateViews writes the real altitude and height.
        altitudeView.setText( String.format( getString( R.string.altitude ), "-" ) );
        heightView = (TextView)findViewById( R.id.poi_height );
        heightView.setText( String.format( getString( R.string.height ), "-" ) );

        TextView distanceView = (TextView)findViewById( R.id.poi_distance );
        TextView bearingView = (TextView)findViewById( R.id.poi_bearing );

        // directing icon enabled / disabled if there is no last location
        if( !BearingTracker.getInstance().hasLocation() )
        {
            // disable functions depending on known current location
            distanceView.setText( String.format( getString( R.string.distance ), Double.NaN ) );
            bearingView.setText( String.format( getString( R.string.bearing ), Double.NaN ) );

            findViewById( R.id.directing ).setEnabled( false );
        }
        else
        {
            // PoI-specific values
            distanceView.setText( String.format( getString( R.string.distance ),
                SphericalUtil.computeDistanceBetween( new LatLng( location.getLatitude(), location.getLongitude() ),
                    new LatLng( latitude, longitude ) ) / 1000.0 ) );

            bearingView.setText( String.format( getString( R.string.bearing ),
                    GeoUtils.computeBearing( location.getLatitude(), location.getLongitude(), latitude, longitude ) ) );

            findViewById( R.id.directing ).setEnabled( true );
        }

        final ImageView fav = (ImageView)findViewById( R.id.favicon );
        fav.setImageResource( isFavorite ? R.drawable.star : R.drawable.starg );

        // add / remove favorite
        fav.setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick( View arg0 )
            {
                toggleFavorite();
            }
        } );

        final View navigateView = findViewById( R.id.navigate );
        // Builds a geo URI centred on the transmitter that queries the same point with its name as
        // the label, in the form geo:lat,lon?q=lat,lon(Name).
        final Intent navigateIntent = new Intent( Intent.ACTION_VIEW,
                Uri.parse( String.format( "geo:%s,%s?q=%s,%s(%s)", latitude, longitude, latitude, longitude, transmitter.getName() ) ) );

        // Navigation is enabled only when some installed app can handle the geo intent.
        if( navigateIntent.resolveActivity( getPackageManager() ) != null )
        {
            navigateView.setEnabled( true );
            navigateView.setOnClickListener( new View.OnClickListener()
            {
                @Override
                public void onClick( View view )
                {
                    AnalyticsTracker.getInstance().trackPage( activity, "/navigate" );
                    startActivity( navigateIntent );
                }
            } );
        }
        else
            navigateView.setEnabled( false );

        findViewById( R.id.share ).setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick( View arg0 )
            {
                AnalyticsTracker.getInstance().trackPage( activity, "/share" );

                Intent sendIntent = new Intent();
                sendIntent.setAction( Intent.ACTION_SEND );

                sendIntent.setType( "text/plain" );
                sendIntent.putExtra( Intent.EXTRA_SUBJECT, getString( R.string.app_name ) );
                // Joins name, full position, formatted coordinates, altitude and height with comma
                // separators.
                String shareText = transmitter.getName() + ", " +
                    transmitter.getFullPositionName() + ", " +
                    CoordinateFormatter.getInstance().formatLatLng( transmitter.getLatLng() ) + ", " +
                    String.format( getString( R.string.altitude ), String.valueOf( transmitter.getAltitude() ) ) + ", " +
                    String.format( getString( R.string.height ), String.valueOf( transmitter.getHeight() ) );
                sendIntent.putExtra( Intent.EXTRA_TEXT, shareText );
                startActivity( Intent.createChooser( sendIntent, getString( R.string.share ) ) );
            }
        } );

        findViewById( R.id.directing ).setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick( View view )
            {
                // start directing activity with transmitter location data
                if( location != null )
                {
                    if( transmitter != null )
                    {
                        openCompass();
                    }
                }
                else
                    Toast.makeText( activity, getString( R.string.warn_no_location ), Toast.LENGTH_SHORT ).show();
            }
        } );

        // profile panel, hidden without network connection
        viewSwitcher = (ViewSwitcher)findViewById( R.id.viewSwitcher );
        // The profile panel is shown only when there is a network connection, which is checked
        // once here.
        viewSwitcher.setVisibility( DvbtMapServer.getInstance().hasNetworkConnection( this ) ? View.VISIBLE : View.GONE );

        if( isTablet )
        {
            // static map switcher
            mapSwitcher = (ViewSwitcher)findViewById( R.id.viewSwitcherMapDetail );
            if( mapSwitcher != null )
            {
                // Moved to its next child now; the completion callback in loadStaticMap moves it
                // back.
                mapSwitcher.showNext();
                mapSwitcher.setVisibility( DvbtMapServer.getInstance().hasNetworkConnection( this ) ? View.VISIBLE : View.GONE );
            }

            staticMapView = (ImageView)findViewById( R.id.staticMap );
        }

        // Both setups end in updateViews, which makes this the final step of populate.
        if( isTablet )
            setupTabletLayout();
        else
            setupPhoneLayout();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onSaveInstanceState( Bundle savedInstanceState )
    {
        super.onSaveInstanceState( savedInstanceState );

        // Saves the lookup key so a recreated activity finds the same transmitter again.
        savedInstanceState.putString( "EXTRAS_DATA_LATLNG", latLngExtra );
    }

    private static class DetailHandler
        extends Handler
    {
        /**
         * Refers to the activity only weakly, so queued messages do not keep it reachable.
         */
        private final WeakReference<POIDetail> activityRef;

        private DetailHandler( POIDetail activity )
        {
            activityRef = new WeakReference<>( activity );
        }

        @Override
        public void handleMessage( Message message )
        {
            // A null message maps to -3, which matches no case and is ignored; only what 0, posted
            // by onServiceClick with the service id as obj, returns a result.
            int what = ( message != null ? message.what : -3 );

            // service selected
            if( what == 0 )
            {
                String id = (String)message.obj;
                activityRef.get().returnResult( id );
            }
        }
    }
}
