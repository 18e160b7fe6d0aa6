/*
 * Lets the user pick a point on a map and returns its coordinates to the calling activity.
 * onCreate registers a notification channel on Android 8 and up, sets a toolbar with an up arrow
 * and asks the map fragment for its map. onMapReady then sets the controls, the starting camera
 * and a click listener. Each map tap recenters on the tapped point and records it in photoLat and
 * photoLng. The set-location menu item returns the last recorded point as the activity result.
 */
package com.minotor.birdsillustration;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.snackbar.Snackbar;

public class MapOreoActivity extends AppCompatActivity
implements OnMapReadyCallback {

    private final String TAG = "Birds Illustration";

    private double lat;

    private double lng;

    private double photoLat;

    private double photoLng;

    private NotificationManager mNotificationManager;

    /**
     * This activity's own map, dropped with the activity.
     */
    private GoogleMap map;

    private Toolbar mToolbar;

    private FusedLocationProviderClient mFusedLocationProviderClient;

    private NotificationChannel channelBirdsIllustration;

    private static final int RESULT_SETTINGS = 11;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.fragment_maps);

        getIntent().getExtras();

        // Channels exist only from Android 8. Creating a channel whose id already exists does not
        // add a second one, so this can run on every onCreate without piling up channels.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            channelBirdsIllustration = new NotificationChannel(
                    "Channel_Birdsillustration",
                    "Birdsillustration",
                    NotificationManager.IMPORTANCE_DEFAULT
            );

            channelBirdsIllustration.setDescription(
                    getString(R.string.notice_from_birdsillustration));
            channelBirdsIllustration.enableLights(false);

            channelBirdsIllustration.enableVibration(true);

            mNotificationManager =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

            if (mNotificationManager != null) {
                mNotificationManager.createNotificationChannel(
                        channelBirdsIllustration);
            }

        }

        // The map arrives later through onMapReady, and until then the map field stays null.
        SupportMapFragment mapFragment =
            (SupportMapFragment) getSupportFragmentManager()
            .findFragmentById(R.id.map);

        mapFragment.getMapAsync(this);

        mToolbar = findViewById(R.id.toolbar);
        mToolbar.setTitle(R.string.title_map_view);
        setSupportActionBar(mToolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.map_menu, menu);
        return true;
    }

    /**
     * setLocation ends the activity with a result. The up arrow ends it without one, so the caller
     * gets the default canceled result.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.setLocation:
                try {
                    setLocation();
                } catch (Exception e) {
                    Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show();
                }
                return true;
            case android.R.id.home:
                try {
                    finish();
                } catch (Exception e) {
                    Snackbar.make(findViewById(android.R.id.content),
                            e.toString(), Snackbar.LENGTH_LONG)
                        .show();
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onActivityResult(final int requestCode,
                                    final int resultCode,
                                    final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }


    @Override
    public void onMapReady(GoogleMap map) {
        // Stored before setup, because setUpMapIfNeeded reads the field.
        this.map = map;
        setUpMapIfNeeded();
    }


    /**
     * Does nothing until a map has been stored. The camera starts at the fixed point below. The
     * minimum zoom preference keeps the user from zooming out past level 10.
     */
    private void setUpMapIfNeeded() {

        if (map != null) {
            map.getUiSettings().setZoomControlsEnabled(true);
            map.getUiSettings().setCompassEnabled(true);
            map.getUiSettings().setMyLocationButtonEnabled(true);
            map.getUiSettings().setAllGesturesEnabled(true);
            map.moveCamera(CameraUpdateFactory
                    .newLatLng(new LatLng(23.83, 120.9)));
            map.setMinZoomPreference(10);
            // This listener writes the fields that setLocation reads, and only the latest tap is
            // kept.
            map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                @Override
                public void onMapClick(LatLng clickedLatLng) {
                    map.moveCamera(CameraUpdateFactory.newLatLng(clickedLatLng));
                    photoLat = clickedLatLng.latitude;
                    photoLng = clickedLatLng.longitude;
                }
            });
            map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        }
    }

    /**
     * True once onMapReady has stored a map.
     */
    private boolean checkReady() {

        if (map == null) {
            return false;
        }
        return true;
    }


    /**
     * Sends the coordinates as strings under LAT_RETURNED and LNG_RETURNED; for example, a tap at
     * 24.5, 121.25 yields "24.5" and "121.25". With no tap, both fields still hold their default
     * 0.0, which is returned as "0.0".
     */
    private void setLocation() {

        try {
            Intent intent = new Intent();
            Bundle extras = new Bundle();

            String strLatitude = String.valueOf(photoLat);
            String strLongitude = String.valueOf(photoLng);
            extras.putString("LAT_RETURNED", strLatitude);
            extras.putString("LNG_RETURNED", strLongitude);

            intent.putExtras(extras);

            // The result is set before finish so that it is delivered to the caller.
            setResult(RESULT_OK, intent);

            finish();

        } catch (Exception e) {
            Toast toast
                = Toast.makeText(getBaseContext(), e.toString(),
                        Toast.LENGTH_SHORT);
            toast.show();
        }
    }
}
