/*
 * Client for the coverage-map backend: it builds OkHttp requests with shared headers, sends them,
 * parses the XML replies with Simple XML and hands the results to the caller's callback
 * interfaces. Altitudes, transmitter lists and KML documents are each memoised in static
 * synchronized maps keyed by the request inputs, and a cache hit answers the callback at once on
 * the calling thread. KML replies take a second step: an AsyncTask downloads the overlay image and
 * an optional diagram in the background, then caches the KML and delivers it on the main thread.
 * All requests share one static client whose TLS setup and host-name check are built when the
 * class loads. initImageHandler must run before any image is loaded.
 */
package cz.evtevo.dvbtmapeu.network;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;

import image.loader.content.handler.BitmapContentHandler;

import com.google.android.gms.maps.model.LatLng;

import cz.evtevo.dvbtmapeu.ApiUrls;
import cz.evtevo.dvbtmapeu.DVBTMapApplication;
import cz.evtevo.dvbtmapeu.model.kml.ExtendedData;
import cz.evtevo.dvbtmapeu.model.kml.KML;
import cz.evtevo.dvbtmapeu.model.transmitter.TS;
import cz.evtevo.dvbtmapeu.model.transmitter.Transmitter;
import cz.evtevo.dvbtmapeu.settings.AppVersion;

import app.common.AppLog;
import app.common.AppUtils;
import app.token.TokenGenerator;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import okio.Buffer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.ContentHandler;
import java.net.URL;
import java.net.URLConnection;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

/**
 * Singleton reached through getInstance. The constructor is private and every cache is static, so
 * all callers share the same state. Implementing ApiUrls lets the endpoint constants be used
 * unqualified.
 */
public class DvbtMapServer implements ApiUrls {
  
  private static final String logTag = DvbtMapServer.class.getName();
  
  /**
   * Accepts a TLS peer only when the host name equals an entry of trustedHosts exactly, so
   * "api.tvcoverage.example" passes and any other subdomain fails. The set is read at handshake
   * time, so declaring it above the set does not matter.
   */
  @SuppressWarnings("FieldCanBeLocal")
  private static final HostnameVerifier hostnameVerifier = new HostnameVerifier() {
    @Override
    public boolean verify(String s, SSLSession sslSession) {
      return trustedHosts.contains(s);
    }
  };
  
  /**
   * Filled by the static block below, which runs before httpClient is built because static
   * initializers run in source order.
   */
  private static final Set<String> trustedHosts = new HashSet<>();
  static {
    trustedHosts.add("tvcoverage.example");
    trustedHosts.add("www.tvcoverage.example");
    trustedHosts.add("api.tvcoverage.example");
    trustedHosts.add("transmitters.example");
    trustedHosts.add("www.transmitters.example");
  }
  
  /**
   * Built once at class load. A setup failure is rethrown as RuntimeException, which makes loading
   * the class itself fail.
   */
  private static final OkHttpClient httpClient = createHttpClient();
  private static final DvbtMapServer instance = new DvbtMapServer();
  /**
   * Maps a "lat,lon" string to the parsed altitude, and entries are only ever added in this class.
   * The wrapper makes each get and put atomic, but the miss-then-put sequence in getAltitude is
   * not atomic. Two concurrent lookups of one point can both reach the server, and the later put
   * wins.
   */
  private static final Map<String, Integer> altitudeCache = Collections.synchronizedMap(new HashMap<String, Integer>());
  private static final Map<String, List<Transmitter>> transmitterCache = Collections.synchronizedMap(new HashMap<String, List<Transmitter>>());
  /**
   * Filled by cacheTransmitter, where each transmitter appears under two keys.
   */
  private static final Map<String, Transmitter> transmittersByKey = Collections.synchronizedMap(new HashMap<String, Transmitter>());
  /**
   * Keyed by "map" plus the channel. An entry is written only after the overlay image has loaded.
   */
  private static final Map<String, KML> kmlCache = Collections.synchronizedMap(new HashMap<String, KML>());
  /**
   * Static and set only by initImageHandler. Both bitmap loaders dereference it, so
   * initImageHandler has to be called first.
   */
  private static ContentHandler imageHandler;
  
  private DvbtMapServer() {
  }
  
  /**
   * A missing list yields an empty list; a parse failure yields null, which callers report as an
   * error.
   */
  private List<Transmitter> parseTransmitters(byte[] data) {
    
    List<Transmitter> responseTransmitters = new ArrayList<>();
    
    Serializer xml = new Persister();
    // Logs the whole reply, decoded with the platform default charset, before parsing.
    AppLog.debug(logTag, "HTTP response body: " + new String(data));
    
    try {
      TS transmitterList = xml.read(TS.class, new ByteArrayInputStream(data));
      responseTransmitters = transmitterList.getList();
      
      if (responseTransmitters == null) {
        responseTransmitters = new ArrayList<>();
      }
    } catch (Exception e) {
      responseTransmitters = null;
    }
    return responseTransmitters;
  }
  
  /**
   * Every request gets the version label, a generated token, the Accept list and a form-encoded
   * Content-Type. An exception from the label or token lookup propagates: getAltitude catches it,
   * while loadKml and getTransmitters pass it up to their own callers.
   */
  private void addDefaultHeaders(Request.Builder requestBuilder) throws Exception {
    AppVersion cn = AppVersion.getInstance();
    requestBuilder.addHeader("version", cn.getLabel(DVBTMapApplication.getInstance()));
    requestBuilder.addHeader("token", TokenGenerator.getToken(0));
    requestBuilder.addHeader("Accept", "application/vnd.example.tvcoverage-1.0+xml,text/plain,text/xml");
    requestBuilder.addHeader("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
  }
  
  /**
   * Renders a request body as UTF-8 text for logging. It works on a rebuilt copy of the request. A
   * missing body gives an empty string, and an IOException leaves the placeholder text.
   */
  private static String readBody(Request request) {
    String requestBody = "NOT WORK";
    
    try {
      Request copy = request.newBuilder().build();
      Buffer buffer = new Buffer();
      
      if (copy.body() != null) {
        copy.body().writeTo(buffer);
      }
      
      requestBody = buffer.readUtf8();
    } catch (IOException e) {
      //@ignore
    }
    
    return requestBody;
  }
  
  public static DvbtMapServer getInstance() {
    return instance;
  }
  
  /**
   * Runs synchronously on the caller's thread. The URL template is filled with lat, lon, channel,
   * distance and erp in that order, and the bitmap is read through a plain URLConnection. Only
   * IOException is caught and reported as onError(null, e).
   */
  private void fetchCoverMap(double lat, double lon, int distance, int erp, int channel, BitmapCallback callback) {
    String url = String.format(ApiUrls.myPosImageryUrl, lat, lon, channel, distance, erp);
    try {
      AppLog.debug(logTag, url);
      Bitmap bitmap = loadBitmap(url);
      callback.onBitmapLoaded(bitmap);
    } catch (IOException e) {
      AppLog.errorWithCause(logTag, e.getMessage(), e);
      callback.onError(null, e);
    }
  }
  
  private static OkHttpClient createHttpClient() {
    
    try {
      // Validate certificate chains against the platform's default trust store
      TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
      trustManagerFactory.init((KeyStore) null);
      TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();
      
      SSLContext sslContext = SSLContext.getInstance("SSL");
      sslContext.init(null, trustManagers, new SecureRandom());
      final SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();
      
      OkHttpClient.Builder builder = new OkHttpClient().newBuilder();
      // With redirects off, a 3xx reply comes back as an ordinary response whose isSuccessful() is
      // false, so each caller's error branch handles it.
      builder.followRedirects(false);
      builder.followSslRedirects(false);
      // OkHttp needs the X509 trust manager alongside the socket factory. The first manager from
      // the default factory is cast to that type.
      builder.sslSocketFactory(sslSocketFactory, (X509TrustManager) trustManagers[0]);
      builder.hostnameVerifier(DvbtMapServer.hostnameVerifier);
      
      return builder.build();
      
      
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }
  
  private static Bitmap loadBitmap(String url) throws IOException {
    return loadBitmapFromUrl(new URL(url));
  }
  
  /**
   * Uses whatever connection the URL opens, so an https URL here gets the platform's default
   * host-name check rather than the set above.
   */
  private static Bitmap loadBitmapFromUrl(URL imageUrl) throws IOException {
    URLConnection con = imageUrl.openConnection();
    
    return (Bitmap) imageHandler.getContent(con);
  }
  
  private static Bitmap loadHttpsBitmap(String url) throws IOException {
    return loadHttpsBitmapFromUrl(new URL(url));
  }
  
  /**
   * The cast requires an https URL; a plain http URL throws ClassCastException. This path applies
   * the same host-name check as the OkHttp client.
   */
  private static Bitmap loadHttpsBitmapFromUrl(URL imageUrl) throws IOException {
    AppLog.verbose(logTag, String.format("URL: %s", imageUrl));
    HttpsURLConnection con = (HttpsURLConnection) imageUrl.openConnection();
    con.setHostnameVerifier(DvbtMapServer.hostnameVerifier);
    
    return (Bitmap) imageHandler.getContent(con);
  }
  
  /**
   * Used only by the debug log in getTransmitters.
   */
  private static String describeRequest(Request request) {
    return "URL: " + request.url() + "; params: " + readBody(request);
  }
  
  /**
   * Any parse exception yields null, which loadKml treats the same way as an error status.
   */
  private KML parseKml(byte[] data) {
    Serializer xml = new Persister();
    KML result = null;
    
    try {
      result = xml.read(KML.class, new ByteArrayInputStream(data));
    } catch (Exception e) {
      //@ignore
    }
    
    return result;
  }
  
  /**
   * Indexes the transmitter under its id and under LatLng.toString(), so getTransmitter accepts
   * either form. A later transmitter with the same id or position replaces the earlier entry.
   */
  public void cacheTransmitter(Transmitter transmitter) {
    transmittersByKey.put(transmitter.getId(), transmitter);
    transmittersByKey.put(transmitter.getLatLng().toString(), transmitter);
  }
  
  /**
   * execute() blocks the calling thread, and synchronized makes concurrent checks run one at a
   * time. The method returns the reply's status code. If the request cannot be built or sent, the
   * exception is logged and the initial 200 is returned.
   */
  public synchronized int checkServerStatus() {
    int result = 200;
    
    try {
      Request.Builder request = new Request.Builder();
      request.url(checkVersionUrl);
      addDefaultHeaders(request);
      Response response = httpClient.newCall(request.build()).execute();
      
      AppLog.debug(logTag, "Response " + response);
      result = response.code();
      
      AppLog.debug(logTag, String.format("Status code: %s", result));
    } catch (Exception e) {
      AppLog.logException(logTag, e);
    }
    
    return result;
  }
  
  public void getAltitude(double latitude, double longitude, final AltitudeCallback callback) {
    
    String debugLabel = "Looking for altitude for location";
    AppLog.debug(logTag, String.format(debugLabel + " %s, %s", latitude, longitude));
    
    // Built from the default double-to-string form. For example, 50.1 and 14.4 give "50.1,14.4",
    // and any coordinate that prints differently gets its own entry.
    final String key = latitude + "," + longitude;
    
    Integer cacheResult = altitudeCache.get(key);
    
    if (cacheResult == null) {
      AppLog.debug(logTag, "Retrieving altitude from server");
      
      try {
        Request.Builder mcubbRequest = new Request.Builder();
        mcubbRequest.url(altitudeUrl);
        
        mcubbRequest.addHeader("Referer", "https://www.tvcoverage.example");
        
        addDefaultHeaders(mcubbRequest);
        
        FormBody.Builder formBuilder = new FormBody.Builder();
        formBuilder.add("lat", String.valueOf(latitude));
        formBuilder.add("lon", String.valueOf(longitude));
        mcubbRequest.post(formBuilder.build());
        
        // Execute the request
        httpClient.newCall(mcubbRequest.build()).enqueue(new Callback() {
          @Override
          public void onResponse(Call call, Response response) throws IOException {
            if (response.isSuccessful()) {
              
              // A successful reply without a body reports 0 and caches it.
              int result = 0;
              if (response.body() != null) {
                // A non-numeric body goes to the error callback.
                try {
                  result = Integer.parseInt(response.body().string());
                } catch (NumberFormatException e) {
                  callback.onError(response, e);
                  return;
                }
              }
              
              AppLog.debug(logTag, String.format("Altitude is %s", result));
              altitudeCache.put(key, result);
              callback.onAltitude(result);
            } else {
              AppLog.error(logTag, String.format("Error while calling altitude service %s", response.code()));
              callback.onError(response, null);
            }
          }
          
          @Override
          public void onFailure(Call call, IOException e) {
            AppLog.errorWithCause(logTag, "Error while calling altitude service", e);
            callback.onError(null, e);
          }
        });
        
      } catch (Exception e) {
        AppLog.errorWithCause(logTag, "Error while calling altitude service", e);
        callback.onError(null, e);
      }
    } else {
      // A cache hit answers synchronously on the calling thread.
      callback.onAltitude(cacheResult);
    }
  }
  
  public void loadKml(String channel, final KmlCallback callback, boolean loadDiagram) throws Exception {
    
    // Channel "21", for example, gives the key "map21".
    final String key = "map" + channel;
    final KML result = kmlCache.get(key);
    
    if (result == null) {
      AppLog.debug(logTag, "KML is null. Loading from server");
      
      String url = String.format(ApiUrls.kmlUrl, channel);
      
      AppLog.debug(logTag, url);
      
      Request.Builder mcubbRequest = new Request.Builder();
      mcubbRequest.url(url);
      
      mcubbRequest.addHeader("Referer", "https://www.tvcoverage.example");
      
      addDefaultHeaders(mcubbRequest);
      
      httpClient.newCall(mcubbRequest.build()).enqueue(new Callback() {
        
        @Override
        public void onResponse(Call call, Response response) throws IOException {
          // bytes() consumes the body, so the Response handed on afterwards has no readable body
          // left.
          KML kml = response.isSuccessful() ? parseKml(response.body().bytes()) : null;
          if (kml != null) {
            // Parsing requires the whole Document, Folder, GroundOverlay and Icon chain, so a
            // parsed KML always has the icon href.
            new KmlLoadTask(response, callback, kml, key, loadDiagram).execute(kml.getDocument().getFolder().getGroundOverlay().getIcon().getHref());
          } else {
            // An error status or a body that is not KML. Failure is posted through an AsyncTask
            // so onError reaches the callback on the main thread like the success path.
            new FailureNotifyTask(callback, response).execute();
          }
        }
        
        @Override
        public void onFailure(Call call, IOException e) {
          new FailureNotifyTask(callback, null).execute();
        }
        
      });
      
      
    } else {
      AppLog.verbose(logTag, String.format("Cache key %s found. Retrieving KML from cache.", key));
      // A cache hit delivers on the calling thread, unlike the AsyncTask path, which delivers on
      // the main thread.
      callback.onKmlLoaded(result);
    }
  }
  
  /**
   * radius and maxValue fill the distance and erp slots of the URL, and the channel is fixed at
   * 19. The load runs on the calling thread.
   */
  public void getCoverMap(LatLng latLng, int radius, int maxValue, BitmapCallback callback) {
    
    if (latLng != null) {
      // Latitude and longitude are taken from the LatLng fields in that order.
      fetchCoverMap(latLng.latitude, latLng.longitude, radius, maxValue, 19, callback);  
    } else {
      callback.onError(null, new Exception("Geopoint not defined"));
    }
    
  }
  
  public Transmitter getTransmitter(String key) {
    return transmittersByKey.get(key);
  }
  
  public void getTransmitters(double lon, double lat, int sector, int time, int channel, final TransmitterCallback callback) throws Exception {
    
    // For example, lon 14.4, lat 50.1, sector 30, time 100 and channel 21 give
    // "14.4_50.1_30_100_21".
    final String cacheKey = lon + "_" + lat + "_" + sector + "_" + time + "_" + channel;
    final List<Transmitter> result = transmitterCache.get(cacheKey);
    
    if (result == null) {
      AppLog.verbose(logTag, String.format("Cache key %s not found. Requesting server.", cacheKey));
      Request.Builder mcubbRequest = new Request.Builder();
      mcubbRequest.url(transmittersUrl);
      mcubbRequest.addHeader("Referer", "https://www.tvcoverage.example");
      
      addDefaultHeaders(mcubbRequest);
      
      FormBody.Builder formBuilder = new FormBody.Builder();
      formBuilder.add("lat", String.valueOf(lon));
      formBuilder.add("lon", String.valueOf(lat));
      formBuilder.add("distance", String.valueOf(sector));
      formBuilder.add("erp", String.valueOf(time));
      formBuilder.add("channel", String.valueOf(channel));
      mcubbRequest.post(formBuilder.build());
      
      // Execute the request
      
      Request request = mcubbRequest.build();
      AppLog.debug(logTag, describeRequest(request));
      
      // As with altitudes, both callbacks run on OkHttp's dispatcher thread.
      httpClient.newCall(request).enqueue(new Callback() {
        
        @Override
        public void onResponse(Call call, Response response) throws IOException {
          if (!response.isSuccessful()) {
            callback.onError(response, null);
          } else {
            // A reply with no body keeps this empty list, which is cached and reported as zero
            // transmitters.
            List<Transmitter> result = new ArrayList<>();
            
            if (response.body() != null) {
              result = parseTransmitters(response.body().bytes());
            }
            // A body that fails to parse is an error and is not cached.
            if (result == null) {
              callback.onError(response, null);
              return;
            }
            AppLog.debug(logTag, String.format("Transmitters found. Count: %s", result.size()));
            // Each transmitter is indexed before the callback fires, so getTransmitter can find it
            // from inside onTransmittersLoaded.
            for (Transmitter t : result) {
              cacheTransmitter(t);
            }
            
            // Only a successful parse is cached, so a failed call leaves no entry and the next
            // call asks the server again.
            transmitterCache.put(cacheKey, result);
            
            callback.onTransmittersLoaded(result);
          }
        }
        
        @Override
        public void onFailure(Call call, IOException e) {
          AppLog.errorWithCause(logTag, "Request failed", e);
          callback.onError(null, e);
        }
      });
      
    } else {
      AppLog.verbose(logTag, String.format("Cache key %s found. Retrieving transmitters %s.", cacheKey, result.size()));
      callback.onTransmittersLoaded(result);
    }
    
  }
  
  /**
   * Must run before any KML or cover-map load, because both bitmap loaders read the handler it
   * sets.
   */
  public void initImageHandler() {
    imageHandler = new BitmapContentHandler();
  }
  
  public boolean hasNetworkConnection(Context context) {
    return AppUtils.isNetworkAvailable(context);
  }
  
  
  /**
   * Shared failure hook. The response is null for transport failures, and the throwable is null
   * for HTTP status or parse failures.
   */
  private interface ErrorCallback {
    void onError(Response response, Throwable t);
  }
  
  /**
   * Receives the altitude, either from the cache or parsed from the server's reply.
   */
  public interface AltitudeCallback extends ErrorCallback {
    
    void onAltitude(int value);
  }
  
  /**
   * Receives the parsed list, which may be empty, either from the cache or from the server.
   */
  public interface TransmitterCallback extends ErrorCallback {
    
    void onTransmittersLoaded(List<Transmitter> values);
  }
  
  /**
   * Receives a KML whose overlay bitmap is already set, or one taken from the cache.
   */
  public interface KmlCallback extends ErrorCallback {
    
    void onKmlLoaded(KML kml);
  }
  
  /**
   * Receives the cover-map image loaded by fetchCoverMap.
   */
  public interface BitmapCallback extends ErrorCallback {
    
    void onBitmapLoaded(Bitmap bitmap);
  }
  
  // Loads the cover map image and optional diagram of a KML in the background
  private static class KmlLoadTask extends AsyncTask<String, Void, Void> {
    
    /**
     * Kept only so that onError can be given the response; its body has already been consumed.
     */
    private final Response response;
    
    private final KmlCallback callback;
    private final KML kml;
    private final String cacheKey;
    private final boolean loadDiagram;
    /**
     * Written on the background thread and read in onPostExecute. AsyncTask runs these in order,
     * so the write is visible when it is read.
     */
    private Throwable error;
    
    public KmlLoadTask(Response response, KmlCallback callback, KML kml, String cacheKey, boolean loadDiagram) {
      this.response = response;
      this.callback = callback;
      this.kml = kml;
      this.cacheKey = cacheKey;
      this.loadDiagram = loadDiagram;
    }
    
    /**
     * Expects exactly one URL, the overlay icon href, which is loaded over https. Diagram data is
     * then built, and the diagram image is fetched only when the data has one and loadDiagram is
     * true. Only IOException is caught and recorded.
     */
    @Override
    protected Void doInBackground(String... imageUrls) {
      try {
        kml.setCoverMapBitmap(loadHttpsBitmap(imageUrls[0]));
        
        ExtendedData eData = kml.getExtendedData();
        eData.buildDiagramData();
        
        if (eData.getDiagramProperties().hasDiagram() && loadDiagram) {
          kml.setDiagram(loadBitmap(eData.getDiagramProperties().getUrl()));
        }
      } catch (IOException e) {
        error = e;
      }
      
      return null;
    }
    
    /**
     * Runs on the main thread. The KML is cached only here, so a failed image load leaves no cache
     * entry.
     */
    @Override
    protected void onPostExecute(Void part) {
      if (error == null) {
        kmlCache.put(cacheKey, kml);
        callback.onKmlLoaded(kml);
      } else {
        callback.onError(response, error);
      }
    }
    
  }
  
  /**
   * Holds the callback and response through weak references, so a pending notice does not keep
   * them alive.
   */
  private static class FailureNotifyTask extends AsyncTask<Void, Void, Void> {
    WeakReference<KmlCallback> callbackRef;
    
    WeakReference<Response> responseRef;
    
    FailureNotifyTask(KmlCallback callback, Response response) {
      this.callbackRef = new WeakReference<>(callback);
      responseRef = new WeakReference<>(response);
    }
    
    @Override
    protected void onPostExecute(Void part) {
      KmlCallback callback = callbackRef.get();
      // The callback may have been collected in the meantime
      if (callback == null) {
        return;
      }
      // The response is null when the failure came from onFailure, because a weak reference to
      // null also returns null.
      callback.onError(responseRef == null ? null : responseRef.get(), null);
    }
    
    /**
     * Does no work; the task exists only so that onPostExecute delivers the error on the main
     * thread.
     */
    @Override
    protected Void doInBackground(Void... params) {
      
      return null;
    }
    
  }
}
