/*
 * Shows a Google Maps MapView with the traffic layer as the TRAFFIC subcategory page. Each
 * fragment lifecycle callback is forwarded to the MapView, as the Maps SDK requires for a MapView
 * outside MapFragment. The map's state is saved under its own bundle key and restored when the
 * view is created. On the first onMapReady after each view is created, it sets the UI controls,
 * enables the my-location layer only when both location permissions are granted, and moves the
 * camera to the app's detected location.
 */
package com.obdaro.android.mln.app.fragment;

import android.Manifest;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;

import com.obdaro.android.mln.R;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.categoryviewer.SubcategoryBaseFragment;
import com.obdaro.mlndata.content.SubcategoryType;
import com.obdaro.mlndata.content.uri.MlnUri;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;

public class TrafficFragment extends SubcategoryBaseFragment implements OnMapReadyCallback {
    /**
     * Null whenever no view exists, so every forwarding method checks it first.
     */
    private MapView mapView;
    private GoogleMap map;
    /**
     * Reset for each new view, and set once that view's map is configured. onStart calls
     * getMapAsync on every start, so onMapReady can run more than once.
     */
    private boolean mapInitialized = false;

    public static TrafficFragment newInstance(final MlnUri startUri) {
        final TrafficFragment fragment = new TrafficFragment();
        // Arguments come from the base class, carrying the starting URI.
        final Bundle args = createArguments(startUri);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        // The map's state is saved in a copy of outState and stored under its own key.
        // onCreateView reads it back from that key.
        // Without a view there is no map state to save.
        if (mapView != null) {
            Bundle mapViewSaveState = new Bundle(outState);
            mapView.onSaveInstanceState(mapViewSaveState);
            outState.putBundle("mapViewSaveState", mapViewSaveState);
        }
        // The map bundle is added before the base class saves the rest.
        super.onSaveInstanceState(outState);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable final Bundle savedInstanceState) {
        final FrameLayout rootView = (FrameLayout)inflater.inflate(R.layout.fragment_traffic, null);
        mapView = rootView.findViewById(R.id.mapview);
        // The new view's map still needs its settings and initial camera.
        mapInitialized = false;
        Bundle mapViewSaveState = savedInstanceState != null ? savedInstanceState.getBundle("mapViewSaveState") : null;
        // MapView.onCreate must run before the other MapView lifecycle calls, and is given the map
        // state saved in onSaveInstanceState, if any.
        mapView.onCreate(mapViewSaveState);
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        if (mapView != null) {
            mapView.onStart();
            // Requested on each start; the mapInitialized check keeps later callbacks from
            // resetting the user's camera.
            mapView.getMapAsync(this);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (mapView != null) {
            mapView.onStop();
        }
    }

    @Override
    protected SubcategoryType getSubcatType() {
        return SubcategoryType.TRAFFIC;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mapView != null) {
            mapView.onResume();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mapView != null) {
            mapView.onPause();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The map goes with its view; a recreated view builds a new one.
        if (mapView != null) {
            mapView.onDestroy();
            // Clearing the field makes onDestroy and the other forwarding methods skip the
            // destroyed view.
            mapView = null;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mapView != null) {
            // Runs only if onDestroyView has not already destroyed and cleared the map view.
            mapView.onDestroy();
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if (mapView != null) {
            mapView.onLowMemory();
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Keeps the latest map object even when no setup is needed.
        map = googleMap;
        if (!mapInitialized) {
            map.getUiSettings().setCompassEnabled(true);
            map.getUiSettings().setRotateGesturesEnabled(true);
            map.getUiSettings().setTiltGesturesEnabled(false);
            map.getUiSettings().setZoomControlsEnabled(true);
            map.setTrafficEnabled(true);


            // Both fine and coarse permission must be granted. Otherwise the my-location layer
            // stays off.
            boolean hasLocationPermission = ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                    ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
            map.setMyLocationEnabled(hasLocationPermission);
            // The location dot may show, but the button that recenters on it stays hidden.
            map.getUiSettings().setMyLocationButtonEnabled(false);

            // The camera starts at the detected latitude and longitude at zoom level 10.
            Location curLoc = MobileLocalNews.getDetectedLocation();
            CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(
                    new LatLng(curLoc.getLatitude(), curLoc.getLongitude()), 10.0f);
            map.moveCamera(cameraUpdate);
            // Later onMapReady calls for this view leave settings and camera as they are.
            mapInitialized = true;
        }
    }
}
