/*
 * Shows bird items and their recorded sightings as star markers on an osmdroid map, or one
 * passed-in point, and can hand a tapped coordinate back to the caller. onCreate reads intent
 * extras and preferences, builds the map and its base overlays, then after a short delay either
 * drops one marker or starts showMarkersOnMapAsyncTask. That task's background step,
 * getItemObjectList, queries the two database adapters into targetCatchSightList, and its UI step
 * turns the list into markers and a count label. refreshMap is the only step that removes old
 * markers, so each marker load calls it first. Position comes from the fused provider, registered
 * in onResume once both permissions are granted and removed in onDestroy, while the osmdroid
 * location overlay tracks position on its own.
 */
package com.minotor.birdsillustration;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.SQLException;
import android.graphics.Bitmap;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;
import androidx.core.content.res.ResourcesCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.material.snackbar.Snackbar;
import com.minotor.birdsillustration.database.CatchSightDBAdapter;
import com.minotor.birdsillustration.database.ItemsDBAdapter;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.osmdroid.api.IMapController;
import org.osmdroid.config.Configuration;
import org.osmdroid.config.IConfigurationProvider;
import org.osmdroid.events.MapEventsReceiver;
import org.osmdroid.tileprovider.MapTileProviderBasic;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.util.BoundingBox;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.CustomZoomButtonsController;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.MapEventsOverlay;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.ScaleBarOverlay;
import org.osmdroid.views.overlay.gestures.RotationGestureOverlay;
import org.osmdroid.views.overlay.infowindow.BasicInfoWindow;
import org.osmdroid.views.overlay.infowindow.InfoWindow;
import org.osmdroid.views.overlay.mylocation.GpsMyLocationProvider;
import org.osmdroid.views.overlay.mylocation.MyLocationNewOverlay;

public class OSMMapViewer extends AppCompatActivity {

  private final String TAG = "BirdsIllustration";

  /**
   * Request code passed by startLocationPermissionRequest; onRequestPermissionsResult acts only on
   * results carrying this same value.
   */
  private final int REQUEST_CODE_ASK_PERMISSIONS = 123;
  /**
   * Replaced by a new instance on every refreshMap, so this field names the overlay currently on
   * the map; it draws and follows position from osmdroid's own GPS provider, apart from the fused
   * updates.
   */
  private MyLocationNewOverlay mMyLocationNewOverlay;
  /**
   * Coordinates and altitude of the last location accepted by mLocationCallback; they keep their
   * old values while later readings are rejected for poor accuracy.
   */
  private double lat, lng, ele;
  /**
   * Start as the LatitudeValue/LongitudeValue extras (0 when absent), are overwritten by every
   * confirmed single tap on the map, and are what the setLocation menu action returns to the
   * caller.
   */
  private double tappedLat, tappedLng;
  private MapEventsOverlay mapEventsOverlay;
  private SharedPreferences mPrefs;
  private Toolbar mToolbar;

  private FusedLocationProviderClient mFusedLocationProviderClient;

  //Sharing my location or not
  private boolean updateMyLocation = false;
  /**
   * Largest accepted accuracy radius in meters; mLocationCallback drops readings whose reported
   * accuracy is larger. getPreferences replaces it with LOCACCURACY, default 50.
   */
  private float locAccuracy = 50;
  private long timeInterval = 5000;
  /**
   * Integer division makes this 16 ms, the same figure as the FASTESTINTERVAL default in
   * getPreferences.
   */
  private long fastestInterval = 1000 / 60;// 1000(msec) / 60(fps);
  /**
   * getPreferences and addBasicOverlays overwrite this with MINDISTANCE, whose default there is 5
   * m, so 20 only reaches the REQUEST built at construction.
   */
  private float minDistance = 20; // set 20 meter as default min distance to receive location update

  /**
   * Built once, when the activity object is constructed, from the field values at that moment:
   * 5000 ms interval, 16 ms fastest interval and 20 m displacement. requestLocationUpdate sets the
   * values that getPreferences read before each request.
   */
  private final LocationRequest REQUEST = LocationRequest.create()
          .setInterval(timeInterval)
          .setFastestInterval(fastestInterval)
          .setSmallestDisplacement(minDistance)
          .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

  /**
   * Extra keys for single-marker mode: when Latitude and Longitude are both non-zero, onCreate
   * shows only that point with the name, alias and date texts instead of loading sightings.
   */
  private static final String LONGITUDE = "Longitude";
  private static final String LATITUDE = "Latitude";
  private static final String ITEMNAME = "ItemName";
  private static final String ALIAS = "Alias";
  private static final String DATETIME = "DateTime";

  /**
   * Both adapters are opened in onCreate and closed in onDestroy; getItemObjectList and
   * getItemObject query them from the background thread of showMarkersOnMapAsyncTask.
   */
  private ItemsDBAdapter itemsDBHelper;
  private CatchSightDBAdapter catchSightDBHelper;

  /**
   * True when both tapped coordinates arrived non-zero; onCreateOptionsMenu then offers the
   * setLocation action and hides sharing. A point with latitude or longitude exactly 0, such as
   * (0, 121.5), counts as no location.
   */
  private boolean isSetLocation = false;

  /**
   * Request code that onActivityResult checks before reloading the location preferences.
   */
  private static final int RESULT_SETTINGS = 11;

  private MapView mMapView;
  private IMapController mapController;
  private ImageButton myLocationButton, compassButton;
  private TextView catchSightTextView;
  private MapTileProviderBasic mProvider;
  private MapEventsReceiver mReceive;
  private ProgressBar pb;
  private TextView progressBarMsg;
  /**
   * Last location accepted by mLocationCallback; it stays null until the first one arrives, and
   * the my-location button does nothing while it is null.
   */
  private Location qualifiedFixedLocation;
  /**
   * Holds the items that passed isQueryItem; after filtering, targetItemList refers to this same
   * list object, and each filtered load clears it first.
   */
  private List<ItemObject> afterQueryItemObjectList = new ArrayList<>();
  /**
   * Output of getItemObjectList: for selections other than 7 and 8, targetItemList is the item set
   * whose sightings become markers, and targetCatchSightList is what showMarkersOnMapAsyncTask
   * draws and counts. originalCatchSightList holds every sighting row read for selections 7 and 8
   * before filtering.
   */
  private List<ItemObject> targetItemList = new ArrayList<>();
  private List<CatchSightObject> targetCatchSightList = new ArrayList<>();
  private List<CatchSightObject> originalCatchSightList = new ArrayList<>();
  /**
   * Search text from the QueryString extra, null when absent. The item path filters whenever it is
   * non-null, the sighting path only when it is also non-empty, and setActionbarTitle appends it
   * after an underscore.
   */
  private String queryString = null;
  /**
   * Sub-selection for SelectionId 7 (time period, 0..8) and 8 (category, 0..5). Bundle.getInt
   * returns 0 for a missing key, so this is non-null whenever the activity got any extras; with no
   * extras it stays null and those two selections load no markers.
   */
  private Integer mFragPosition;
  private RotationGestureOverlay gestureOverlay;
  private MenuItem myLocationMenuItem;
  /**
   * Set when the user denies either permission in the dialog; from then on onResume stops asking,
   * while the update_mylocation menu action still asks.
   */
  private boolean locationPermissionDenied = false;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    //set user agent to the package name
    Configuration.getInstance().setUserAgentValue("com.minotor.birdsillustration");
    // osmConf is the same Configuration singleton as on the line above; osmdroid sends this user
    // agent with its tile download requests.
    IConfigurationProvider osmConf = Configuration.getInstance();
    String userAgent = "com.minotor.birdsillustration";
    osmConf.setUserAgentValue(userAgent);

    // Loads osmdroid settings, such as its tile cache location, from the default preferences
    // before setContentView inflates the MapView, which reads this configuration when it is
    // created.
    osmConf.load(this, PreferenceManager.getDefaultSharedPreferences(this));

    setContentView(R.layout.activity_osm_map);
    mToolbar = findViewById(R.id.toolbar);
    catchSightTextView = findViewById(R.id.caughtSightTextView);
    mToolbar.setTitle(R.string.title_osm);
    setSupportActionBar(mToolbar);
    ActionBar actionBar = getSupportActionBar();
    // setSupportActionBar on the line above makes getSupportActionBar non-null here; the up arrow
    // then arrives in onOptionsItemSelected as android.R.id.home.
    actionBar.setDisplayHomeAsUpEnabled(true);

    //set progressbar
    pb = findViewById(R.id.progressBar);
    progressBarMsg = findViewById(R.id.progress_msg);
    progressBarMsg.setVisibility(View.GONE);
    // Both stay hidden until showMarkersOnMapAsyncTask.onPreExecute shows them.
    pb.setVisibility(View.GONE);

    mPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
    // Must run after mPrefs is assigned, since every value it reads comes from there.
    getPreferences();

    // Two kinds of extras are read: LatitudeValue/LongitudeValue for picking a location here, and
    // Latitude/Longitude further down for showing one sighting.
    Bundle bundle = getIntent().getExtras();
    if (bundle != null) {
      tappedLat = bundle.getDouble("LatitudeValue", 0);
      tappedLng = bundle.getDouble("LongitudeValue", 0);
      mFragPosition = bundle.getInt("FragPosition");
      queryString = bundle.getString("QueryString", null);
    }

    if (tappedLat != 0 && tappedLng != 0){
      isSetLocation = true;
    }

    myLocationButton = findViewById(R.id.my_location_btn);
    compassButton = findViewById(R.id.compass_btn);

    //Get fusedLocationProvider
    mFusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(this);

    // The adapters are opened before the delayed marker load below starts querying them.
    itemsDBHelper = new ItemsDBAdapter(this);
    itemsDBHelper.open();
    catchSightDBHelper = new CatchSightDBAdapter(this);
    catchSightDBHelper.open();

    // Visibility follows the stored tracking flag; addBasicOverlays, called just after, sets it
    // again from the same preference.
    if (mPrefs.getBoolean("updateMyLocation", false)) {
      myLocationButton.setVisibility(View.VISIBLE);
    } else {
      myLocationButton.setVisibility(View.GONE);
    }

    mPrefs.getInt("SelectionId", 1);

    // setupMap must come first: addBasicOverlays attaches its overlays to the MapView that
    // setupMap looks up, and the delayed runnables below use the mapController it stores.
    setupMap();
    addBasicOverlays();

    // With extras present, a non-zero Latitude/Longitude pair switches to single-marker mode;
    // otherwise the stored SelectionId decides which sightings are loaded, as when no extras
    // exist.
    if (bundle != null) {
      // show a single marker if coordinates were passed in
      final Double latitude = bundle.getDouble(LATITUDE, 0);
      final Double longitude = bundle.getDouble(LONGITUDE, 0);
      String name = bundle.getString(ITEMNAME, "");
      String alias = bundle.getString(ALIAS, "");
      String dateTime = bundle.getString(DATETIME, "");

      // The no-argument Handler binds to the main looper because onCreate runs there, so the
      // runnable may touch views; it centers on the location being picked at zoom 12 after 1000
      // ms, later than the 500 ms posts below.
      if (tappedLat != 0 && tappedLng != 0){
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
          @Override
          public void run() {
            mapController.setZoom(12);
            mapController.setCenter(new GeoPoint(tappedLat, tappedLng));
            mapController.animateTo(new GeoPoint(tappedLat, tappedLng));
          }
        }, 1000);
      }

      // Single-marker mode: refreshMap leaves only the base overlays, then one green star is added
      // and no database query runs.
      if (latitude != 0 && longitude != 0){
        refreshMap();

        addSingleMarker(latitude, longitude, name, alias, dateTime, R.drawable.ic_stars_green_24dp);

        // Runs on the main thread after 500 ms, setting zoom 12 and then centering on the single
        // marker.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
          @Override
          public void run() {
            // mMapView is null once the screen has been left and destroyed.
            if (mMapView == null) {
              return;
            }
            mapController.setZoom(12);
            mapController.setCenter(new GeoPoint(latitude, longitude));
            mapController.animateTo(new GeoPoint(latitude, longitude));
            mMapView.invalidate();
          }
        }, 500);


      } else {

        // Loads sightings for the stored SelectionId 500 ms later: refreshMap first removes old
        // markers, the title is built from the same id, and the AsyncTask receives that id as
        // params[0].
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
          @Override
          public void run() {
            if (mMapView == null) {
              return;
            }
            refreshMap();
            setActionbarTitle(mPrefs.getInt("SelectionId", 1));
            showMarkersOnMapAsyncTask showMarkersTask = new showMarkersOnMapAsyncTask();
            showMarkersTask.execute(mPrefs.getInt("SelectionId", 1));
          }
        }, 500);

      }
    } else {

      // Same load as the branch above, used when the activity started without extras, so
      // mFragPosition is still null here.
      Handler handler = new Handler();
      handler.postDelayed(new Runnable() {
        @Override
        public void run() {
          if (mMapView == null) {
            return;
          }
          refreshMap();
          setActionbarTitle(mPrefs.getInt("SelectionId", 1));
          showMarkersOnMapAsyncTask showMarkersTask = new showMarkersOnMapAsyncTask();
          showMarkersTask.execute(mPrefs.getInt("SelectionId", 1));
        }
      }, 500);
    }

    myLocationButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {

        // The button does nothing until mLocationCallback has accepted a location.
        if (qualifiedFixedLocation !=null) {
          SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
          sdf.format(qualifiedFixedLocation.getTime());

          mapController.animateTo(new GeoPoint(qualifiedFixedLocation.getLatitude(), qualifiedFixedLocation.getLongitude()));
          GeoPoint myPoint = new GeoPoint(qualifiedFixedLocation.getLatitude(), qualifiedFixedLocation.getLongitude());
          mapController.animateTo(myPoint);

          mMapView.invalidate();
        }
      }
    });

    compassButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Orientation 0 turns the map back to north-up after the rotation gesture overlay has
        // turned it.
        mMapView.setMapOrientation(0);
      }
    });

  }


  /**
   * Counts sightings whose item is flagged caughtSight; a sighting without an item is never
   * counted. For SelectionId 7 or 8 only the total is shown; otherwise, for 3 sightings of which 2
   * have caught items, the label reads "2/3".
   */
  private void showCaughtSightTextView(List<CatchSightObject> catchSightObjectList) {
    int caughtCount = 0;
    for (CatchSightObject catchSightObject : catchSightObjectList) {
      if (catchSightObject.getItemObject() != null && catchSightObject.getItemObject().isCaughtSight()) {
        caughtCount ++;
      }
    }
    int selectionId = mPrefs.getInt("SelectionId", 1);
    catchSightTextView.setVisibility(View.VISIBLE);
    if (selectionId == 7 || selectionId == 8) {
      catchSightTextView.setText(String.valueOf(catchSightObjectList.size()));
    } else {
      catchSightTextView.setText(caughtCount+"/"+catchSightObjectList.size());
    }
  }

  /**
   * Each call creates a new non-daemon Timer with one task that hides the count label 5000 ms
   * later; a label shown again within that time is still hidden by the earlier task.
   */
  private void hideCaughtSightTimerTask() {

    Timer timer = new Timer(false);
    //Schedule hiding the text view after a delay
    timer.schedule(new TimerTask() {
      @Override
      public void run() {
        //Called once after 5000 milliseconds
        //RunOnUiThread allows us to update UI from the timer.
        runOnUiThread(new Runnable() {
          @Override
          public void run() {
            catchSightTextView.setVisibility(View.GONE);
          }
        });
      }

    }, 5000);
  }

  /**
   * Must run before addBasicOverlays and before any use of mapController; it applies the stored
   * tile source and starts at zoom 16, which later centering or marker fitting may replace.
   */
  private void setupMap() {

    mMapView = findViewById(R.id.map);
    //add mapTileSource here
    setMapTileSource();

    //style the mapView
    mMapView.getZoomController().setVisibility(CustomZoomButtonsController.Visibility.ALWAYS);
    mMapView.setMultiTouchControls(true);
    // osmdroid scales tiles by screen density, so on a high-density screen each tile is drawn
    // larger than its pixel size.
    mMapView.setTilesScaledToDpi(true);
    mapController = mMapView.getController();
    mapController.setZoom(16);
    mMapView.invalidate();
  }

  /**
   * Installs, in this order, the tap receiver, the rotation gesture, the scale bar and the
   * my-location overlay. refreshMap calls it after clearing every overlay, so each call builds
   * fresh instances and replaces mMyLocationNewOverlay.
   */
  private void addBasicOverlays() {
    mReceive = new MapEventsReceiver() {
      @Override
      public boolean singleTapConfirmedHelper(GeoPoint p) {
        InfoWindow.closeAllInfoWindowsOn(mMapView);
        mapController.animateTo(p);
        tappedLat = p.getLatitude();
        tappedLng = p.getLongitude();
        return true;
      }

      @Override
      public boolean longPressHelper(GeoPoint p) {
        // Long presses are not consumed, so other overlays may still handle them.
        return false;
      }
    };
    mapEventsOverlay = new MapEventsOverlay(mReceive);
    // Index 0 places the receiver below every later overlay; osmdroid offers touch events from the
    // top overlay down, so a tap on a marker reaches the marker first.
    mMapView.getOverlays().add(0, mapEventsOverlay);

    //Add rotation gesturer overlay
    gestureOverlay = new RotationGestureOverlay(mMapView);
    gestureOverlay.setEnabled(true);
    mMapView.getOverlays().add(gestureOverlay);

    //Add scale bar overlay
    ScaleBarOverlay scaleBarOverlay = new ScaleBarOverlay(mMapView);
    mMapView.getOverlays().add(scaleBarOverlay);
    //Offset the scale bar to the horizontal center, 10px from the top
    DisplayMetrics dm = getResources().getDisplayMetrics();
    // For a screen 1080 px wide the bar is offset 540 px from the left and 10 px from the top.
    scaleBarOverlay.setScaleBarOffset(dm.widthPixels / 2, 10);

    // Add my location overlay
    GpsMyLocationProvider locationProvider = new GpsMyLocationProvider(this);

    // Reads MINDISTANCE and TIMEINTERVAL with the same defaults as getPreferences and writes them
    // into the shared fields, so requestLocationUpdate later uses these values too.
    minDistance = Float.parseFloat(mPrefs.getString("MINDISTANCE", "5"));
    timeInterval = Long.parseLong(mPrefs.getString("TIMEINTERVAL", "5000"));
    locationProvider.setLocationUpdateMinDistance(minDistance);
    locationProvider.setLocationUpdateMinTime(timeInterval);

    // Tracking follows the stored updateMyLocation flag, and the my-location button is shown only
    // while tracking is on.
    mMyLocationNewOverlay = new MyLocationNewOverlay(locationProvider, mMapView);
    updateMyLocation = mPrefs.getBoolean("updateMyLocation", false);
    if (updateMyLocation){
      mMyLocationNewOverlay.enableMyLocation();
      mMyLocationNewOverlay.enableFollowLocation();
      myLocationButton.setVisibility(View.VISIBLE);
    } else {
      mMyLocationNewOverlay.disableMyLocation();
      mMyLocationNewOverlay.disableFollowLocation();
      myLocationButton.setVisibility(View.GONE);
    }
    mMapView.getOverlays().add(mMyLocationNewOverlay);
    mMapView.invalidate();
  }

  /**
   * Maps OSMTILESOURCE to a tile source: 0 MAPNIK, 1 OpenTopo, 2 PUBLIC_TRANSPORT, 3 HIKEBIKEMAP,
   * 4 USGS_TOPO, 5 USGS_SAT, anything else MAPNIK. The tile menu actions in onOptionsItemSelected
   * store these same numbers.
   */
  private void setMapTileSource() {
    int selection = mPrefs.getInt("OSMTILESOURCE", 0);
    switch (selection){
      case 0:
        mMapView.setTileSource(TileSourceFactory.MAPNIK);
        break;
      case 1:
        mMapView.setTileSource(TileSourceFactory.OpenTopo);
        break;
      case 2:
        mMapView.setTileSource(TileSourceFactory.PUBLIC_TRANSPORT);
        break;
      case 3:
        mMapView.setTileSource(TileSourceFactory.HIKEBIKEMAP);
        break;
      case 4:
        mMapView.setTileSource(TileSourceFactory.USGS_TOPO);
        break;
      case 5:
        mMapView.setTileSource(TileSourceFactory.USGS_SAT);
        break;
      default:
        mMapView.setTileSource(TileSourceFactory.MAPNIK);
        break;
    }
  }

  /**
   * Adds one centered marker with the caller's icon; tapping it opens a bubble from
   * bonuspack_bubble showing the name as title, dateTime as snippet and alias as sub-description.
   */
  private void addSingleMarker(Double latitude, Double longitude, String name, String alias, String dateTime, int iconResId) {

    Marker singleMarker = new Marker(mMapView);
    singleMarker.setIcon(ResourcesCompat.getDrawable(getResources(), iconResId, null));
    singleMarker.setPosition(new GeoPoint(latitude, longitude));
    singleMarker.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER);
    singleMarker.setTitle(name);
    singleMarker.setSnippet(dateTime);
    singleMarker.setSubDescription(alias);
    singleMarker.setInfoWindow(new BasicInfoWindow(R.layout.bonuspack_bubble, mMapView));
    mMapView.getOverlays().add(singleMarker);
    mMapView.invalidate();

  }

  /**
   * Adds one marker per sighting that has an item, green when the item is caughtSight and red
   * otherwise; sightings without an item get no marker at all.
   */
  private void addCatchSightMarkers(List<CatchSightObject> catchSightList) {

    List<GeoPoint> geoPointList = new ArrayList<>();
    geoPointList.clear();

    for (int i = 0; i < catchSightList.size(); i++) {

      if (catchSightList.get(i).getItemObject() != null) {

        //add markers to geolist
        if (catchSightList.get(i).getLat() != 0 && catchSightList.get(i).getLng() != 0) {
          geoPointList.add(new GeoPoint(catchSightList.get(i).getLat(), catchSightList.get(i).getLng()));
        }

        Marker singleMarker = new Marker(mMapView);

        if (catchSightList.get(i).getItemObject() != null && catchSightList.get(i).getItemObject().isCaughtSight()) {
          singleMarker.setIcon(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_stars_green_24dp, null));
        } else {
          singleMarker.setIcon(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_stars_red_24dp, null));
        }

        singleMarker.setPosition(new GeoPoint(catchSightList.get(i).getLat(), catchSightList.get(i).getLng()));
        singleMarker.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER);
        singleMarker.setTitle(catchSightList.get(i).getItemObject().getName());
        // String.valueOf turns a null date into the text "null" rather than throwing.
        singleMarker.setSnippet(String.valueOf(catchSightList.get(i).getDateTime()));
        singleMarker.setSubDescription(catchSightList.get(i).getItemObject().getAlias());
        singleMarker.setInfoWindow(new BasicInfoWindow(R.layout.bonuspack_bubble, mMapView));
        mMapView.getOverlays().add(singleMarker);

      }
    }

    mMapView.invalidate();

    // Fits the view to every non-zero point collected above. Without one, the empty box's span
    // would never end zoomToSpan's search, so the view stays as it is.
    if (geoPointList.size() > 0) {
      zoomToGeopointList(geoPointList);
    }
  }

  /**
   * Asks here only when neither location permission is granted. onResume asks when either one is
   * missing and the user has not denied them.
   */
  @Override
  public void onStart() {
    super.onStart();

    //reload the SharedPreferences
    getPreferences();

    // Check for location permissions.
    int coarseLocationPermissionState = ActivityCompat.checkSelfPermission(this,
            android.Manifest.permission.ACCESS_COARSE_LOCATION);

    int fineLocationPermissionState = ActivityCompat.checkSelfPermission(this,
            android.Manifest.permission.ACCESS_FINE_LOCATION);

    if ((fineLocationPermissionState != PackageManager.PERMISSION_GRANTED) &&
            (coarseLocationPermissionState != PackageManager.PERMISSION_GRANTED)) {
      // Permission not yet granted. Use requestPermissions().
      startLocationPermissionRequest();
    }

  }

  /**
   * Asks for fine and coarse location together; the answer comes back through
   * onRequestPermissionsResult with REQUEST_CODE_ASK_PERMISSIONS.
   */
  private void startLocationPermissionRequest() {
    ActivityCompat.requestPermissions(this,
            new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION},
            REQUEST_CODE_ASK_PERMISSIONS);
  }

  /**
   * Empty result arrays mean the request was cancelled, and nothing happens. With at least two
   * results, any denial is kept, so onResume does not ask again.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode,
                                         String[] permissions, int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    switch (requestCode) {
      case REQUEST_CODE_ASK_PERMISSIONS:
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length >= 2 && (grantResults[0] != PackageManager.PERMISSION_GRANTED || grantResults[1] != PackageManager.PERMISSION_GRANTED)) {
          // Permission is denied by the user
          locationPermissionDenied = true;
        }
    }
  }

  @Override
  public void onDestroy() {
    super.onDestroy();

    /*In onDestroy() we release all references to the
      underlying tile sources and also detach our rendering
      routine from the map tile provider*/
    if (mMapView != null) {
      mMapView.onDetach();
    }
    // The delayed runnables and mLocationCallback test mMapView for null, so map work posted
    // before destruction returns without touching the released view.
    mMapView = null;
    if (mProvider != null) {
      mProvider.detach();
    }
    mProvider = null;

    if (itemsDBHelper != null) {
      itemsDBHelper.close();
    }
    if (catchSightDBHelper != null) {
      catchSightDBHelper.close();
    }

    // Stop updating location
    removeLocationUpdate();

  }

  @Override
  public void onPause() {
    // Location updates stay registered while paused; they end only in onDestroy.
    super.onPause();
  }

  @Override
  public void onResume() {
    super.onResume();

    // Refreshes updateMyLocation so mLocationCallback follows the flag as stored by the menu
    // action or a settings screen.
    delegateUserSettings();

    // Check for location permissions.
    int coarseLocationPermissionState = ActivityCompat.checkSelfPermission(this,
            android.Manifest.permission.ACCESS_COARSE_LOCATION);

    int fineLocationPermissionState = ActivityCompat.checkSelfPermission(this,
            android.Manifest.permission.ACCESS_FINE_LOCATION);

    // Updates start only when both permissions are granted; each resume registers
    // mLocationCallback again with the current REQUEST values.
    if ((fineLocationPermissionState == PackageManager.PERMISSION_GRANTED) &&
            (coarseLocationPermissionState == PackageManager.PERMISSION_GRANTED)) {
      // Permissions already granted. Request location updates
      requestLocationUpdate();

    } else if (!locationPermissionDenied) {
      // Permission not yet granted. Use requestPermissions().
      startLocationPermissionRequest();
    }

  }

  /**
   * Reads only the tracking flag; the numeric location settings are reloaded by getPreferences.
   */
  private void delegateUserSettings() {
    //Check if user chose to show current location or not
    updateMyLocation = mPrefs.getBoolean("updateMyLocation", false);
  }

  /**
   * The four settings are stored as strings and parsed here, so a stored value that is not a
   * number makes parseFloat or parseLong throw NumberFormatException. The values take effect when
   * requestLocationUpdate next copies them into REQUEST.
   */
  private void getPreferences() {
    locAccuracy = Float.parseFloat(mPrefs.getString("LOCACCURACY", "50"));
    fastestInterval = Long.parseLong(mPrefs.getString("FASTESTINTERVAL", "16"));
    timeInterval = Long.parseLong(mPrefs.getString("TIMEINTERVAL", "5000"));
    minDistance = Float.parseFloat(mPrefs.getString("MINDISTANCE", "5"));
  }

  // LocationCallback used to receive notifications about changes to location
  private LocationCallback mLocationCallback = new LocationCallback() {
    // Delivered on the looper given in requestLocationUpdate, the main thread when called from
    // onResume, so it may move the map directly.
    @Override
    public void onLocationResult(LocationResult locationResult) {
      if (locationResult != null) {
        // Get a reference to the location
        Location location = locationResult.getLastLocation();

        // Only if location is fitted the criteria, then do something.
        if (location != null && location.getAccuracy() <= locAccuracy) {
          // Reached only for readings within locAccuracy; with the default 50 m, a reading
          // reporting 65 m is ignored and qualifiedFixedLocation keeps the previous location.
          qualifiedFixedLocation = location;
          lat = qualifiedFixedLocation.getLatitude();
          lng = qualifiedFixedLocation.getLongitude();
          ele = qualifiedFixedLocation.getAltitude(); //m

          // The map follows the fused location only while tracking is on and the view has not been
          // destroyed.
          if (updateMyLocation && mMapView != null) {
            GeoPoint myPoint = new GeoPoint(lat, lng);
            mapController.animateTo(myPoint);
            mMapView.invalidate();
          }
        }
      }
    }
  };

  /**
   * Copies the current interval, fastest interval and displacement fields into REQUEST before
   * registering, so values reloaded by getPreferences take effect here. Callers check permissions
   * first; a SecurityException from a revoked permission is printed and no updates start.
   */
  @SuppressLint("MissingPermission")
  public void requestLocationUpdate() {
    try {
      Log.i(TAG, "Starting location updates");
      // Request location updates
      REQUEST.setInterval(timeInterval).setFastestInterval(fastestInterval).setSmallestDisplacement(minDistance);
      mFusedLocationProviderClient.requestLocationUpdates(REQUEST,
              mLocationCallback,
              Looper.myLooper());
    } catch (SecurityException e) {
      e.printStackTrace();
    }
  }

  public void removeLocationUpdate(){
    Log.i(TAG, "Removing location updates");
    // Removal is keyed by mLocationCallback, the same object registered in requestLocationUpdate.
    mFusedLocationProviderClient.removeLocationUpdates(mLocationCallback);
  }


  /**
   * Removes every overlay, markers included, then rebuilds the base overlays; marker loads call it
   * first so old markers disappear, and the clearMap action uses it alone.
   */
  private void refreshMap() {
    // The old location overlay stops its location updates before it is dropped.
    mMyLocationNewOverlay.onDetach(mMapView);
    mMapView.getOverlays().clear();
    addBasicOverlays();
    mMapView.invalidate();
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Inflate the menu; this adds items to the action bar if it is present.
    getMenuInflater().inflate(R.menu.osm_map_menu, menu);

    // set the title of menu item "update_mylocation"
    myLocationMenuItem = menu.findItem(R.id.update_mylocation);
    // The tracking item's label names the action it will perform: hide while tracking is on, show
    // while it is off.
    updateMyLocation = mPrefs.getBoolean("updateMyLocation", false);
    if (updateMyLocation){
      myLocationMenuItem.setTitle(R.string.hide_mylocation_button);
    } else {
      myLocationMenuItem.setTitle(R.string.show_mylocation_button);
    }


    MenuItem setLocationMenu = menu.findItem(R.id.setLocation);
    MenuItem shareMenuItem = menu.findItem(R.id.share_screen);
    // In location-picking mode the set-location action takes the place of sharing.
    if (isSetLocation) {
      setLocationMenu.setVisible(true);
      shareMenuItem.setVisible(false);
    } else {
      setLocationMenu.setVisible(false);
      shareMenuItem.setVisible(true);
    }
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(@NonNull MenuItem item) {
    File screenShotFile;
    switch (item.getItemId()) {
      // takeScreenshot returns its File even when writing failed, so the message shows a file name
      // in either case.
      case R.id.screenCapture:
        screenShotFile = takeScreenshot();
        Snackbar.make(findViewById(android.R.id.content),
                getString(R.string.two_string1, getString(R.string.screen_capture), screenShotFile.getName()), Snackbar.LENGTH_LONG).show();
        return true;
      case R.id.share_screen:
        // Shares the file just written through a content URI from FileProvider.
        screenShotFile = takeScreenshot();
        shareScreenshot(screenShotFile);
        return true;
      case R.id.setLocation:
        try {
          // Returns the last tapped point, or the starting point if the user never tapped.
          setLocation(tappedLat, tappedLng);
        } catch (Exception e) {
          Snackbar.make(findViewById(android.R.id.content), e.toString(), Snackbar.LENGTH_LONG).show();
        }
        return true;
      case R.id.showPoints:
        // Same reload sequence as onCreate's delayed load, run at once.
        refreshMap();
        setActionbarTitle(mPrefs.getInt("SelectionId", 1));
        showMarkersOnMapAsyncTask showMarkersTask = new showMarkersOnMapAsyncTask();
        showMarkersTask.execute(mPrefs.getInt("SelectionId", 1));
        return true;
      case R.id.clearMap:
        refreshMap();
        return true;
      case R.id.default_map:
        // Each tile action stores the number setMapTileSource reads, so the choice carries over
        // into the next onCreate.
        mPrefs.edit().putInt("OSMTILESOURCE", 0).apply();
        mMapView.setTileSource(TileSourceFactory.MAPNIK);
        mMapView.invalidate();
        return true;
      case R.id.update_mylocation:
        //Check if user chose to show current location or not
        updateMyLocation = mPrefs.getBoolean("updateMyLocation", false);
        if (updateMyLocation){
          updateMyLocation = false;
          mPrefs.edit().putBoolean("updateMyLocation", updateMyLocation).apply();
          myLocationMenuItem.setTitle(R.string.show_mylocation_button);
          mMyLocationNewOverlay.disableMyLocation();
          mMyLocationNewOverlay.disableFollowLocation();
          myLocationButton.setVisibility(View.GONE);
        } else {
          updateMyLocation = true;
          mPrefs.edit().putBoolean("updateMyLocation", updateMyLocation).apply();
          myLocationMenuItem.setTitle(R.string.hide_mylocation_button);
          mMyLocationNewOverlay.enableMyLocation();
          mMyLocationNewOverlay.enableFollowLocation();
          myLocationButton.setVisibility(View.VISIBLE);
        }

        // Check for location permissions.
        int coarseLocationPermissionState = ActivityCompat.checkSelfPermission(this,
                android.Manifest.permission.ACCESS_COARSE_LOCATION);

        int fineLocationPermissionState = ActivityCompat.checkSelfPermission(this,
                android.Manifest.permission.ACCESS_FINE_LOCATION);

        // Unlike onResume, this asks whenever either permission is missing, even after a denial.
        if ((fineLocationPermissionState != PackageManager.PERMISSION_GRANTED) ||
                (coarseLocationPermissionState != PackageManager.PERMISSION_GRANTED)) {
          // Permission not yet granted. Use requestPermissions().
          startLocationPermissionRequest();
        }
        return true;
      case R.id.hike_bike_map:
        mPrefs.edit().putInt("OSMTILESOURCE", 3).apply();
        mMapView.setTileSource(TileSourceFactory.HIKEBIKEMAP);
        mMapView.invalidate();
        return true;
      case R.id.open_topo_map:
        mPrefs.edit().putInt("OSMTILESOURCE", 1).apply();
        mMapView.setTileSource(TileSourceFactory.OpenTopo);
        mMapView.invalidate();
        return true;
      case R.id.usgs_sat_map:
        mPrefs.edit().putInt("OSMTILESOURCE", 5).apply();
        mMapView.setTileSource(TileSourceFactory.USGS_SAT);
        mMapView.invalidate();
        return true;
      case R.id.usgs_topo_map:
        mPrefs.edit().putInt("OSMTILESOURCE", 4).apply();
        mMapView.setTileSource(TileSourceFactory.USGS_TOPO);
        mMapView.invalidate();
        return true;
      case R.id.public_transport_map:
        mPrefs.edit().putInt("OSMTILESOURCE", 2).apply();
        mMapView.setTileSource(TileSourceFactory.PUBLIC_TRANSPORT);
        mMapView.invalidate();
        return true;
      case android.R.id.home:
        try {
          finish();
        } catch (Exception e) {
          Snackbar.make(findViewById(android.R.id.content), e.toString(), Snackbar.LENGTH_LONG).show();
        }
        return true;
    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Android calls this just before onResume, so the reloaded values reach REQUEST when onResume
    // then calls requestLocationUpdate with both permissions granted.
    super.onActivityResult(requestCode, resultCode, data);

    // Make sure the request was successful
    if (resultCode != RESULT_CANCELED && requestCode == RESULT_SETTINGS) {
      //re-load objects here
      getPreferences();
      delegateUserSettings();
    }

  }

  /**
   * Loads markers for one SelectionId: onPreExecute shows an indeterminate progress bar,
   * doInBackground runs getItemObjectList off the UI thread, and onPostExecute, back on the UI
   * thread, draws the markers and count or just hides the progress. Results pass through the
   * targetCatchSightList field, not the task's return value.
   */
  private class showMarkersOnMapAsyncTask extends AsyncTask<Integer, Void, Boolean> {

    @Override
    protected void onPreExecute() {
      pb.setVisibility(View.VISIBLE);
      progressBarMsg.setVisibility(View.VISIBLE);
      progressBarMsg.setText(getString(R.string.load_markers_msg));
      pb.setIndeterminate(true);
    }

    @Override
    protected Boolean doInBackground(Integer... params) {
      // params[0] is the SelectionId given to execute; the Boolean only reports whether any
      // sighting was found.
      getItemObjectList(params[0]);

      if (targetCatchSightList.size() > 0) {
        return true;
      } else {
        return false;
      }
    }

    @Override
    protected void onPostExecute(Boolean result) {

      // False means no sighting matched, so the map stays as refreshMap left it and no count label
      // appears.
      if (result) {

        addCatchSightMarkers(targetCatchSightList);

        if (pb != null) {
          pb.setVisibility(View.GONE);
        }
        progressBarMsg.setVisibility(View.GONE);

        // The count label appears now and hideCaughtSightTimerTask hides it five seconds later.
        showCaughtSightTextView(targetCatchSightList);
        hideCaughtSightTimerTask();

      } else {

        if (pb != null) {
          pb.setVisibility(View.GONE);
        }
        progressBarMsg.setVisibility(View.GONE);
      }
    }
  }


  /**
   * Builds the title from the SelectionId: 0 to 6 and 9 name a category, while 7 adds a period and
   * 8 a category after the caught-sight label, both chosen by mFragPosition. With a query, "_" and
   * the query follow, so selection 1 with "heron" gives the waterbirds text plus "_heron". Unknown
   * ids, or 7 and 8 with a null or unmatched mFragPosition, leave the title unchanged.
   */
  private void setActionbarTitle(int selectionId) {
    switch (selectionId) {
      case 0:
        //showing allItem
        if (queryString != null) {
          getSupportActionBar().setTitle(getString(R.string.all_item) + "_" + queryString);
        } else {
          getSupportActionBar().setTitle(getString(R.string.all_item));
        }
        break;
      case 1:
        //showing allWaterbirds
        if (queryString != null) {
          getSupportActionBar().setTitle(getString(R.string.waterbirds) + "_" + queryString);
        } else {
          getSupportActionBar().setTitle(getString(R.string.waterbirds));
        }
        break;
      case 2:
        //showing allLandbirds
        if (queryString != null) {
          getSupportActionBar().setTitle(getString(R.string.landbirds) + "_" + queryString);
        } else {
          getSupportActionBar().setTitle(getString(R.string.landbirds));
        }
        break;
      case 3:
        //showing allCommon
        if (queryString != null) {
          getSupportActionBar().setTitle(getString(R.string.common) + "_" + queryString);
        } else {
          getSupportActionBar().setTitle(getString(R.string.common));
        }
        break;
      case 4:
        //showing all EndemicSpecies
        if (queryString != null) {
          getSupportActionBar().setTitle(getString(R.string.endemicspecies) + "_" + queryString);
        } else {
          getSupportActionBar().setTitle(getString(R.string.endemicspecies));
        }
        break;
      case 5:
        //showing all EndemicSubspecies
        if (queryString != null) {
          getSupportActionBar().setTitle(getString(R.string.endemicsubspecies) + "_" + queryString);
        } else {
          getSupportActionBar().setTitle(getString(R.string.endemicsubspecies));
        }
        break;
      case 6:
        //showing all Favorite
        if (queryString != null) {
          getSupportActionBar().setTitle(getString(R.string.favorite) + "_" + queryString);
        } else {
          getSupportActionBar().setTitle(getString(R.string.favorite));
        }
        break;
      case 7:
        //showing CatchSight by period
        if (mFragPosition != null) {
          switch (mFragPosition) {
            case 0:
              if (queryString != null) {
                getSupportActionBar().setTitle(getString(R.string.caughtSight) + "-" + getString(R.string.earlier) + "_" + queryString);
              } else {
                getSupportActionBar().setTitle(getString(R.string.caughtSight) + "-" + getString(R.string.earlier));
              }
              break;
            case 1:
              if (queryString != null) {
                getSupportActionBar().setTitle(getString(R.string.caughtSight) + "-" + getString(R.string.year_before_last_year) + "_" + queryString);
              } else {
                getSupportActionBar().setTitle(getString(R.string.caughtSight) + "-" + getString(R.string.year_before_last_year));
              }
              break;
            case 2:
              if (queryString != null) {
                getSupportActionBar().setTitle(getString(R.string.caughtSight) + "-" + getString(R.string.last_year) + "_" + queryString);
              } else {
                getSupportActionBar().setTitle(getString(R.string.caughtSight) + "-" + getString(R.string.last_year));
              }
              break;
            case 3:
              if (queryString != null) {
                getSupportActionBar().setTitle(getString(R.string.caughtSight) + "-" + getString(R.string.this_year) + "_" + queryString);
              } else {
                getSupportActionBar().setTitle(getString(R.string.caughtSight) + "-" + getString(R.string.this_year));
              }
              break;
            case 4:
              if (queryString != null) {
                getSupportActionBar().setTitle(getString(R.string.caughtSight) + "-" + getString(R.string.last_6month) + "_" + queryString);
              } else {
                getSupportActionBar().setTitle(getString(R.string.caughtSight) + "-" + getString(R.string.last_6month));
              }
              break;
            case 5:
              if (queryString != null) {
                getSupportActionBar().setTitle(getString(R.string.caughtSight) + "-" + getString(R.string.last_3month) + "_" + queryString);
              } else {
                getSupportActionBar().setTitle(getString(R.string.caughtSight) + "-" + getString(R.string.last_3month));
              }
              break;
            case 6:
              if (queryString != null) {
                getSupportActionBar().setTitle(getString(R.string.caughtSight) + "-" + getString(R.string.last_month) + "_" + queryString);
              } else {
                getSupportActionBar().setTitle(getString(R.string.caughtSight) + "-" + getString(R.string.last_month));
              }
              break;
            case 7:
              if (queryString != null) {
                getSupportActionBar().setTitle(getString(R.string.caughtSight) + "-" + getString(R.string.this_month) + "_" + queryString);
              } else {
                getSupportActionBar().setTitle(getString(R.string.caughtSight) + "-" + getString(R.string.this_month));
              }
              break;
            case 8:
              //all CatchSight
              if (queryString != null) {
                getSupportActionBar().setTitle(getString(R.string.caughtSight) + "-" + getString(R.string.all_item) + "_" + queryString);
              } else {
                getSupportActionBar().setTitle(getString(R.string.caughtSight) + "-" + getString(R.string.all_item));
              }
              break;
          }
        }
        break;
      case 8:
        //showing CatchSight by category
        if (mFragPosition != null) {
          switch (mFragPosition) {
            case 0:
              //showing allWaterbirds
              if (queryString != null) {
                getSupportActionBar().setTitle(getString(R.string.caughtSight) + "-" + getString(R.string.waterbirds) + "_" + queryString);
              } else {
                getSupportActionBar().setTitle(getString(R.string.caughtSight) + "-" + getString(R.string.waterbirds));
              }
              break;
            case 1:
              //showing allLandbirds
              if (queryString != null) {
                getSupportActionBar().setTitle(getString(R.string.caughtSight) + "-" + getString(R.string.landbirds) + "_" + queryString);
              } else {
                getSupportActionBar().setTitle(getString(R.string.caughtSight) + "-" + getString(R.string.landbirds));
              }
              break;
            case 2:
              //showing allCommon
              if (queryString != null) {
                getSupportActionBar().setTitle(getString(R.string.caughtSight) + "-" + getString(R.string.common) + "_" + queryString);
              } else {
                getSupportActionBar().setTitle(getString(R.string.caughtSight) + "-" + getString(R.string.common));
              }
              break;
            case 3:
              //showing all EndemicSpecies
              if (queryString != null) {
                getSupportActionBar().setTitle(getString(R.string.caughtSight) + "-" + getString(R.string.endemicspecies) + "_" + queryString);
              } else {
                getSupportActionBar().setTitle(getString(R.string.caughtSight) + "-" + getString(R.string.endemicspecies));
              }
              break;
            case 4:
              //showing all EndemicSubspecies
              if (queryString != null) {
                getSupportActionBar().setTitle(getString(R.string.caughtSight) + "-" + getString(R.string.endemicsubspecies) + "_" + queryString);
              } else {
                getSupportActionBar().setTitle(getString(R.string.caughtSight) + "-" + getString(R.string.endemicsubspecies));
              }
              break;
            case 5:
              //showing all CatchSight
              if (queryString != null) {
                getSupportActionBar().setTitle(getString(R.string.caughtSight) + "-" + getString(R.string.all_items) + "_" + queryString);
              } else {
                getSupportActionBar().setTitle(getString(R.string.caughtSight) + "-" + getString(R.string.all_items));
              }
              break;
          }
        }
        break;
      case 9:
        //showing all recognizable birds
        if (queryString != null) {
          getSupportActionBar().setTitle(getString(R.string.birds_recognizable) + "_" + queryString);
        } else {
          getSupportActionBar().setTitle(getString(R.string.birds_recognizable));
        }
        break;
    }
  }

  /**
   * Fills targetCatchSightList for a SelectionId on the AsyncTask's background thread. Ids 0 to 6
   * and 9 query one item subset, 7 and 8 query sightings directly, and any other id loads all
   * items and all sightings. The finally block closes whichever cursors were opened, and an
   * SQLException is printed, keeping whatever was collected so far.
   */
  private void getItemObjectList(int selectionId) {

    targetItemList.clear();
    List<ItemObject> itemObjectList = new ArrayList<>();
    itemObjectList.clear();

    // Both sighting lists are emptied before reading; when an earlier load made them one list,
    // this empties that shared list.
    targetCatchSightList.clear();
    originalCatchSightList.clear();

    Cursor itemCursor = null;
    Cursor catchSightCursor = null;

    try {

      switch (selectionId) {
        case 0:
          itemCursor = itemsDBHelper.getAllItems();
          break;
        case 1:
          itemCursor = itemsDBHelper.getItemsIsWaterBirds();
          break;
        case 2:
          itemCursor = itemsDBHelper.getItemsIsLandBirds();
          break;
        case 3:
          itemCursor = itemsDBHelper.getItemsIsCommon();
          break;
        case 4:
          itemCursor = itemsDBHelper.getItemsIsEndemicSpecies();
          break;
        case 5:
          itemCursor = itemsDBHelper.getItemsIsEndemicSubspecies();
          break;
        case 6:
          itemCursor = itemsDBHelper.getItemsIsFavorite();
          break;
        case 7:
          // With mFragPosition null or outside 0..8, no cursor is opened and no markers result.
          if (mFragPosition != null){
            switch (mFragPosition) {
              case 0:
                catchSightCursor = catchSightDBHelper.getCatchSightEarlier();
                break;
              case 1:
                catchSightCursor = catchSightDBHelper.getCatchSightYearBeforeLastYear();
                break;
              case 2:
                catchSightCursor = catchSightDBHelper.getCatchSightLastYear();
                break;
              case 3:
                catchSightCursor = catchSightDBHelper.getCatchSightThisYear();
                break;
              case 4:
                catchSightCursor = catchSightDBHelper.getCatchSightLast6Month();
                break;
              case 5:
                catchSightCursor = catchSightDBHelper.getCatchSightLast3Month();
                break;
              case 6:
                catchSightCursor = catchSightDBHelper.getCatchSightLastMonth();
                break;
              case 7:
                catchSightCursor = catchSightDBHelper.getCatchSightThisMonth();
                break;
              case 8:
                catchSightCursor = catchSightDBHelper.getAllCatchSight();
                break;
            }
          }
          break;
        case 8:
          //all catchSights
          catchSightCursor = catchSightDBHelper.getAllCatchSight();
          break;
        case 9:
          itemCursor = itemsDBHelper.getItemsIsRecognizable();
          break;
        default:
          itemCursor = itemsDBHelper.getAllItems();
          catchSightCursor = catchSightDBHelper.getAllCatchSight();
          break;
      }

      // Selections 7 and 8 read sightings from catchSightCursor. Every other selection reads
      // itemCursor, then the sightings of those items. Selection 7 picks a time period through
      // mFragPosition 0..8. Selection 8 always loads every sighting and then narrows by category
      // through mFragPosition 0..5.
      if (selectionId == 7 || selectionId == 8) {

        if (catchSightCursor != null && catchSightCursor.getCount() > 0) {

          // Rows are read from first to last; moveToNext is skipped on the last row, so the loop
          // count alone ends the walk.
          if (catchSightCursor.moveToFirst()) {
            //catch sight cursor mapping into object list
            for (int i = 0; i < catchSightCursor.getCount(); i++) {

              // Columns are looked up by name on every row; getColumnIndexOrThrow throws
              // IllegalArgumentException if the sighting table lacks one.
              long catchSightId = catchSightCursor.getLong(
                      catchSightCursor.getColumnIndexOrThrow("_id"));

              long itemId = catchSightCursor.getLong(
                      catchSightCursor.getColumnIndexOrThrow("itemId"));

              String description = catchSightCursor.getString(catchSightCursor.getColumnIndexOrThrow("description"));

              String image = catchSightCursor.getString(
                      catchSightCursor.getColumnIndexOrThrow("image"));

              String dateTime = catchSightCursor.getString(
                      catchSightCursor.getColumnIndexOrThrow("dateTime"));

              double latitude = catchSightCursor.getDouble(
                      catchSightCursor.getColumnIndexOrThrow("latitude"));

              double longitude = catchSightCursor.getDouble(
                      catchSightCursor.getColumnIndexOrThrow("longitude"));

              double altitude = catchSightCursor.getDouble(
                      catchSightCursor.getColumnIndexOrThrow("altitude"));

              // Each sighting looks up its item with a separate query through getItemObject; a
              // missing item row gives null, and such a sighting never matches a category and gets
              // no marker.
              CatchSightObject catchSightObject = new CatchSightObject(catchSightId, getItemObject(itemId), dateTime, latitude, longitude, altitude, description, image);

              originalCatchSightList.add(catchSightObject);

              if (!catchSightCursor.isLast()) {
                catchSightCursor.moveToNext();
              }

            }

          }

          if (selectionId == 7){

            // Sightings are filtered only by a non-empty query here; null or "" keeps them all.
            if (queryString != null && queryString.length() > 0) {
              for (CatchSightObject catchSightObject : originalCatchSightList) {
                if (isQueryCatchSight(catchSightObject, queryString)) {
                  targetCatchSightList.add(catchSightObject);
                }
              }
            } else {
              // Assigns the list object itself, so both fields then refer to one list until the
              // next load.
              targetCatchSightList = originalCatchSightList;
            }

          } else if (selectionId == 8 && mFragPosition != null){

            // Each case keeps sightings whose item carries that category flag and, with a
            // non-empty query, that also pass isQueryCatchSight; case 5 keeps every sighting.
            // Values outside 0..5 leave the list empty.
            switch (mFragPosition) {
              case 0:
                if (queryString != null && queryString.length() > 0) {
                  for (CatchSightObject catchSightObject : originalCatchSightList) {
                    if (catchSightObject.getItemObject() != null && catchSightObject.getItemObject().isWaterBirds() && isQueryCatchSight(catchSightObject, queryString)) {
                      targetCatchSightList.add(catchSightObject);
                    }
                  }
                } else {
                  for (CatchSightObject catchSightObject : originalCatchSightList) {
                    if (catchSightObject.getItemObject() != null && catchSightObject.getItemObject().isWaterBirds()) {
                      targetCatchSightList.add(catchSightObject);
                    }
                  }
                }
                break;
              case 1:
                if (queryString != null && queryString.length() > 0) {
                  for (CatchSightObject catchSightObject : originalCatchSightList) {
                    if (catchSightObject.getItemObject() != null && catchSightObject.getItemObject().isLandBirds() && isQueryCatchSight(catchSightObject, queryString)) {
                      targetCatchSightList.add(catchSightObject);
                    }
                  }
                } else {
                  for (CatchSightObject catchSightObject : originalCatchSightList) {
                    if (catchSightObject.getItemObject() != null && catchSightObject.getItemObject().isLandBirds()) {
                      targetCatchSightList.add(catchSightObject);
                    }
                  }
                }
                break;
              case 2:
                if (queryString != null && queryString.length() > 0) {
                  for (CatchSightObject catchSightObject : originalCatchSightList) {
                    if (catchSightObject.getItemObject() != null && catchSightObject.getItemObject().isCommon() && isQueryCatchSight(catchSightObject, queryString)) {
                      targetCatchSightList.add(catchSightObject);
                    }
                  }
                } else {
                  for (CatchSightObject catchSightObject : originalCatchSightList) {
                    if (catchSightObject.getItemObject() != null && catchSightObject.getItemObject().isCommon()) {
                      targetCatchSightList.add(catchSightObject);
                    }
                  }
                }
                break;
              case 3:
                if (queryString != null && queryString.length() > 0) {
                  for (CatchSightObject catchSightObject : originalCatchSightList) {
                    if (catchSightObject.getItemObject() != null && catchSightObject.getItemObject().isEndemicSpecies() && isQueryCatchSight(catchSightObject, queryString)) {
                      targetCatchSightList.add(catchSightObject);
                    }
                  }
                } else {
                  for (CatchSightObject catchSightObject : originalCatchSightList) {
                    if (catchSightObject.getItemObject() != null && catchSightObject.getItemObject().isEndemicSpecies()) {
                      targetCatchSightList.add(catchSightObject);
                    }
                  }
                }
                break;
              case 4:
                if (queryString != null && queryString.length() > 0) {
                  for (CatchSightObject catchSightObject : originalCatchSightList) {
                    if (catchSightObject.getItemObject() != null && catchSightObject.getItemObject().isEndemicSubspecies() && isQueryCatchSight(catchSightObject, queryString)) {
                      targetCatchSightList.add(catchSightObject);
                    }
                  }
                } else {
                  for (CatchSightObject catchSightObject : originalCatchSightList) {
                    if (catchSightObject.getItemObject() != null && catchSightObject.getItemObject().isEndemicSubspecies()) {
                      targetCatchSightList.add(catchSightObject);
                    }
                  }
                }
                break;
              case 5:
                //all CatchSight
                if (queryString != null && queryString.length() > 0) {
                  for (CatchSightObject catchSightObject : originalCatchSightList) {
                    if (isQueryCatchSight(catchSightObject, queryString)) {
                      targetCatchSightList.add(catchSightObject);
                    }
                  }
                } else {
                  targetCatchSightList = originalCatchSightList;
                }
                break;
            }
          }
        }

      } else {

        // Item path: every row of the chosen subset becomes an ItemObject, with each integer flag
        // column made true only when it equals 1, so a stored 2 or -1 reads as false.
        if (itemCursor != null && itemCursor.getCount() > 0) {

          if (itemCursor.moveToFirst()) {
            //item cursor mapping into object list
            for (int i = 0; i < itemCursor.getCount(); i++) {

              long itemId = itemCursor.getLong(
                      itemCursor.getColumnIndexOrThrow("_id"));

              String itemName = itemCursor.getString(
                      itemCursor.getColumnIndexOrThrow("name"));

              String itemAlias = itemCursor.getString(
                      itemCursor.getColumnIndexOrThrow("alias"));

              Integer isCaughtSight = itemCursor.getInt(
                      itemCursor.getColumnIndexOrThrow("caughtSight"));

              Integer isBirds = itemCursor.getInt(
                      itemCursor.getColumnIndexOrThrow("isBird"));

              Integer isButterflies = itemCursor.getInt(
                      itemCursor.getColumnIndexOrThrow("isButterfly"));

              Integer isInsects = itemCursor.getInt(
                      itemCursor.getColumnIndexOrThrow("isInsect"));

              Integer isWoodyPlants = itemCursor.getInt(
                      itemCursor.getColumnIndexOrThrow("isWoody"));

              Integer isShrubPlants = itemCursor.getInt(
                      itemCursor.getColumnIndexOrThrow("isShrub"));

              Integer isVinePlants = itemCursor.getInt(
                      itemCursor.getColumnIndexOrThrow("isVine"));

              Integer isHerbPlants = itemCursor.getInt(
                      itemCursor.getColumnIndexOrThrow("isHerb"));

              Integer isNative = itemCursor.getInt(
                      itemCursor.getColumnIndexOrThrow("isNative"));

              Integer isEdible = itemCursor.getInt(
                      itemCursor.getColumnIndexOrThrow("isEdible"));

              Integer isFavorite = itemCursor.getInt(
                      itemCursor.getColumnIndexOrThrow("isFavorite"));

              Integer isRecognizable = itemCursor.getInt(
                      itemCursor.getColumnIndexOrThrow("isRecognizable"));

              Integer itemHasCoverPhoto = itemCursor.getInt(
                      itemCursor.getColumnIndexOrThrow("hasCoverPhoto"));

              String itemDescription = itemCursor.getString(
                      itemCursor.getColumnIndexOrThrow("description"));

              String itemImage = itemCursor.getString(
                      itemCursor.getColumnIndexOrThrow("image"));

              ItemObject item = new ItemObject(itemId, itemName, itemAlias, (isCaughtSight == 1),
                      (isBirds == 1), (isButterflies == 1), (isInsects == 1), (isWoodyPlants == 1),
                      (isShrubPlants == 1), (isVinePlants == 1), (isHerbPlants == 1),
                      (isNative == 1), (isEdible == 1), (isFavorite == 1), (isRecognizable == 1),
                      (itemHasCoverPhoto == 1), itemDescription, itemImage);

              itemObjectList.add(item);

              if (!itemCursor.isLast()) {
                itemCursor.moveToNext();
              }
            }

            // A non-null query filters here even when empty; "" is contained in every name, so an
            // empty query keeps all items.
            if (queryString != null) {
              afterQueryItemObjectList.clear();
              for (ItemObject itemObject : itemObjectList) {
                //filter the selected items with keyword inputted
                if (isQueryItem(itemObject, queryString)) {
                  afterQueryItemObjectList.add(itemObject);
                }
              }
              // targetItemList then refers to one of these two lists, not a copy of it.
              targetItemList = afterQueryItemObjectList;
            } else {
              targetItemList = itemObjectList;
            }

            // The markers are the sightings of the listed items.
            if (catchSightCursor == null) {
              // Ids 0 to 6 and 9 open no sighting cursor in the switch, so all sightings are read
              // here; the default case already opened one.
              catchSightCursor = catchSightDBHelper.getAllCatchSight();
            }
            // A fresh cursor starts before the first row, so the first moveToNext lands on it.
            // Each sighting is compared with every listed item by row id and sightings of unlisted
            // items are dropped; 200 sightings and 50 items make 10,000 comparisons.
            while (catchSightCursor != null && catchSightCursor.moveToNext()) {
              long itemId = catchSightCursor.getLong(catchSightCursor.getColumnIndexOrThrow("itemId"));
              for (ItemObject itemObject : targetItemList) {
                if (itemObject.getRowId() == itemId) {
                  targetCatchSightList.add(new CatchSightObject(catchSightCursor.getLong(catchSightCursor.getColumnIndexOrThrow("_id")),
                          itemObject, catchSightCursor.getString(catchSightCursor.getColumnIndexOrThrow("dateTime")),
                          catchSightCursor.getDouble(catchSightCursor.getColumnIndexOrThrow("latitude")),
                          catchSightCursor.getDouble(catchSightCursor.getColumnIndexOrThrow("longitude")),
                          catchSightCursor.getDouble(catchSightCursor.getColumnIndexOrThrow("altitude")),
                          catchSightCursor.getString(catchSightCursor.getColumnIndexOrThrow("description")),
                          catchSightCursor.getString(catchSightCursor.getColumnIndexOrThrow("image"))));
                }
              }
            }
          }

        }

      }

    } catch (SQLException sqlException) {
      sqlException.printStackTrace();
    } finally {
      if (itemCursor != null) {
        itemCursor.close();
      }
      if (catchSightCursor != null) {
        catchSightCursor.close();
      }
    }
  }

  /**
   * Name and description are lowercased on both sides, so they match regardless of case and must
   * not be null; the alias is compared as stored, case-sensitive, and String.valueOf turns a null
   * alias into the text "null".
   */
  private boolean isQueryItem(ItemObject itemObject, String queryString) {
    return (itemObject.getName().toLowerCase().contains(queryString.toLowerCase())
            || (String.valueOf(itemObject.getAlias()).contains(queryString))
            || (itemObject.getDescription().toLowerCase().contains(queryString.toLowerCase())));
  }

  /**
   * The box spans the smallest to largest latitude and longitude of the points; zoomToSpan picks a
   * zoom fitting that span, then the map is centered on the box middle, e.g. (24.5, 121.0) for
   * latitudes 24..25 and longitudes 120.5..121.5.
   */
  private void zoomToGeopointList(List<GeoPoint> geoPoints) {
    BoundingBox boundingBox = BoundingBox.fromGeoPoints(geoPoints);
    mapController.zoomToSpan(boundingBox.getLatitudeSpan(), boundingBox.getLongitudeSpan());
    mapController.setCenter(new GeoPoint(boundingBox.getCenterLatitude(), boundingBox.getCenterLongitude()));
    mMapView.invalidate();

  }

  /**
   * Returns the coordinate as the text extras LAT_RETURNED and LNG_RETURNED with RESULT_OK and
   * closes the screen; 25.0375 travels as "25.0375", so the caller parses it back into a number.
   */
  private void setLocation(double lat, double lng) {
    try {
      // Prepare data intent
      Intent data = new Intent();
      Bundle bundle = new Bundle();
      String latitudeValue = String.valueOf(lat);
      String longitudeValue = String.valueOf(lng);
      bundle.putString("LAT_RETURNED", latitudeValue);
      bundle.putString("LNG_RETURNED", longitudeValue);
      data.putExtras(bundle);
      // Activity finished ok, return the data
      setResult(RESULT_OK, data);
      finish();
    } catch (Exception e) {
      Snackbar.make(findViewById(android.R.id.content), e.toString(), Snackbar.LENGTH_LONG).show();
    }
  }

  /**
   * Names the file after the current time to the second plus .jpg, so two captures within one
   * second write the same file and the later one replaces the earlier. The whole window, toolbar
   * included, is copied from the decor view's drawing cache and saved as JPEG at quality 100. Any
   * failure is printed and the File is still returned, written or not.
   */
  private File takeScreenshot() {
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
    Calendar cal = Calendar.getInstance();
    String now = sdf.format(cal.getTime());
    String fileName = now + ".jpg";

    File outputFile = new File(getThisAppScreenShotDir(), fileName);

    try {
      // create bitmap screen capture
      View v1 = getWindow().getDecorView().getRootView();
      v1.setDrawingCacheEnabled(true);
      Bitmap bitmap = Bitmap.createBitmap(v1.getDrawingCache());
      v1.setDrawingCacheEnabled(false);
      FileOutputStream fos = new FileOutputStream(outputFile);
      bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
      fos.flush();
      fos.close();
    } catch (Throwable e) {
      e.printStackTrace();
    }
    return outputFile;
  }

  /**
   * From API level Q on, screenshots go under the app's own external files directory, which needs
   * no storage permission; earlier levels use a folder on shared external storage, and when that
   * is not mounted a message is shown and null is returned.
   */
  private File getThisAppScreenShotDir() {

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {

      File outputDir = new File(getExternalFilesDir(null) + "/com.minotor.birdsillustration/screenshot");
      if (!outputDir.exists()) {
        outputDir.mkdirs();
      }

      return outputDir;

    } else {
      if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
        //have the sdcard mounted
        File outputDir = new File(Environment.getExternalStorageDirectory() + "/com.minotor.birdsillustration/screenshot");
        if (!outputDir.exists()) {
          outputDir.mkdirs();
        }
        return outputDir;
      } else {
        //no sdcard mounted
        Snackbar.make(findViewById(android.R.id.content), getString(R.string.no_sdcard_mounted), Snackbar.LENGTH_LONG).show();
      }
      return null;
    }
  }

  /**
   * The authority string must match a FileProvider declared for this app and the file must lie
   * under its configured paths, or getUriForFile throws IllegalArgumentException. The grant flags
   * let the chosen app open the URI.
   */
  private void shareScreenshot(File file) {

    Intent intentShare = new Intent(Intent.ACTION_SEND);

    Uri photoUri = FileProvider.getUriForFile(
            this,
            "com.minotor.birdsillustration.provider",
            file);

    intentShare.setType("image/*");
    intentShare.putExtra(Intent.EXTRA_STREAM, photoUri);
    intentShare.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

    startActivity(Intent.createChooser(intentShare, getString(R.string.share_screenshot)));

  }

  /**
   * Reads one item row by id into an ItemObject with the same 1-means-true flag mapping as
   * getItemObjectList; returns null when no row exists or the query throws SQLException, and
   * closes the cursor in the finally block.
   */
  @Nullable
  private ItemObject getItemObject(long rowId) {

    ItemObject item = null;
    Cursor itemCursor = null;
    try {

      itemCursor = itemsDBHelper.getItem(rowId);

      if (itemCursor != null && itemCursor.moveToFirst()) {

        long itemId = itemCursor.getLong(
                itemCursor.getColumnIndexOrThrow("_id"));

        String itemName = itemCursor.getString(
                itemCursor.getColumnIndexOrThrow("name"));

        String itemAlias = itemCursor.getString(
                itemCursor.getColumnIndexOrThrow("alias"));

        Integer isCaughtSight = itemCursor.getInt(
                itemCursor.getColumnIndexOrThrow("caughtSight"));

        Integer isBirds = itemCursor.getInt(
                itemCursor.getColumnIndexOrThrow("isBird"));

        Integer isButterflies = itemCursor.getInt(
                itemCursor.getColumnIndexOrThrow("isButterfly"));

        Integer isInsects = itemCursor.getInt(
                itemCursor.getColumnIndexOrThrow("isInsect"));

        Integer isWoodyPlants = itemCursor.getInt(
                itemCursor.getColumnIndexOrThrow("isWoody"));

        Integer isShrubPlants = itemCursor.getInt(
                itemCursor.getColumnIndexOrThrow("isShrub"));

        Integer isVinePlants = itemCursor.getInt(
                itemCursor.getColumnIndexOrThrow("isVine"));

        Integer isHerbPlants = itemCursor.getInt(
                itemCursor.getColumnIndexOrThrow("isHerb"));

        Integer isNative = itemCursor.getInt(
                itemCursor.getColumnIndexOrThrow("isNative"));

        Integer isEdible = itemCursor.getInt(
                itemCursor.getColumnIndexOrThrow("isEdible"));

        Integer isFavorite = itemCursor.getInt(
                itemCursor.getColumnIndexOrThrow("isFavorite"));

        Integer isRecognizable = itemCursor.getInt(
                itemCursor.getColumnIndexOrThrow("isRecognizable"));

        Integer itemHasCoverPhoto = itemCursor.getInt(
                itemCursor.getColumnIndexOrThrow("hasCoverPhoto"));

        String itemDescription = itemCursor.getString(
                itemCursor.getColumnIndexOrThrow("description"));

        String itemImage = itemCursor.getString(
                itemCursor.getColumnIndexOrThrow("image"));

        item = new ItemObject(itemId, itemName, itemAlias, (isCaughtSight == 1),
                (isBirds == 1), (isButterflies == 1), (isInsects == 1), (isWoodyPlants == 1),
                (isShrubPlants == 1), (isVinePlants == 1), (isHerbPlants == 1),
                (isNative == 1), (isEdible == 1), (isFavorite == 1), (isRecognizable == 1),
                (itemHasCoverPhoto == 1), itemDescription, itemImage);

      }

    } catch (SQLException sqlException) {
      sqlException.printStackTrace();
    } finally {
      if (itemCursor != null) {
        itemCursor.close();
      }
    }
    return item;
  }

  /**
   * Case-insensitive match on the item's name, alias and description, and on the sighting's own
   * description. Null fields are skipped; a sighting without an item matches on its own
   * description only.
   */
  private boolean isQueryCatchSight(CatchSightObject catchSightObject, String queryString) {
    return (catchSightObject.getItemObject() != null && (
            (catchSightObject.getItemObject().getName() != null && catchSightObject.getItemObject().getName().toLowerCase().contains(queryString.toLowerCase())) ||
                    (catchSightObject.getItemObject().getAlias() != null && catchSightObject.getItemObject().getAlias().toLowerCase().contains(queryString.toLowerCase())) ||
                    (catchSightObject.getItemObject().getDescription() != null && catchSightObject.getItemObject().getDescription().toLowerCase().contains(queryString.toLowerCase()))) ||
                    (catchSightObject.getDescription() != null && catchSightObject.getDescription().toLowerCase().contains(queryString.toLowerCase()))
    );
  }
}
