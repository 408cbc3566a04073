// Replacement for the AMap map SDK (its engine is a native library that cannot load here): the map's camera, lines, markers and own location, drawn on a plain background.
package com.amap.api.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;
import android.util.Log;

import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.MyLocationStyle;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public class AMap {

    public interface OnMapScreenShotListener {
        void onMapScreenShot(Bitmap bitmap);

        /** [status] is not 0 when the map was fully drawn. */
        void onMapScreenShot(Bitmap bitmap, int status);
    }

    private static final int TILE_SIZE = 256;

    private final MapView view;
    private final UiSettings uiSettings = new UiSettings();
    private final List<Polyline> polylines = new ArrayList<>();
    private final List<Marker> markers = new ArrayList<>();
    private final List<CameraUpdate> pendingCamera = new ArrayList<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private LatLng target;
    private float zoom = 10;
    private MyLocationStyle myLocationStyle = new MyLocationStyle();
    private boolean myLocationEnabled;
    private boolean listening;
    private Location myLocation;

    private final LocationListener myLocationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            myLocation = location;
            // Type 2 keeps the camera on the device's location; the first fix centres a map that has no centre yet.
            if (myLocationStyle.getMyLocationType() == 2 || target == null) {
                target = new LatLng(location.getLatitude(), location.getLongitude());
            }
            view.invalidate();
        }
    };

    AMap(MapView view) {
        this.view = view;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void moveCamera(CameraUpdate update) {
        // Fitting bounds needs the view's size, so it waits until the view has one.
        if (update.bounds != null && (view.getWidth() == 0 || view.getHeight() == 0)) {
            pendingCamera.add(update);
            return;
        }
        if (update.zoom != null) zoom = update.zoom;
        if (update.target != null) target = update.target;
        if (update.bounds != null) fitBounds(update);
        view.invalidate();
    }

    /** Moves the camera at once: the stand-in has nothing to animate. */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public void setMyLocationStyle(MyLocationStyle style) {
        myLocationStyle = style;
        if (listening) {
            pauseMyLocation();
            resumeMyLocation();
        }
        view.invalidate();
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
        if (enabled) resumeMyLocation();
        else pauseMyLocation();
        view.invalidate();
    }

    public void clear() {
        polylines.clear();
        markers.clear();
        view.invalidate();
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(this, options);
        polylines.add(polyline);
        view.invalidate();
        return polyline;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(this, options);
        markers.add(marker);
        view.invalidate();
        return marker;
    }

    /** Hands the listener a picture of the map view as it is drawn now. */
    public void getMapScreenShot(OnMapScreenShotListener listener) {
        // The picture is made and handed over within this call and holds only what draw paints
        // here, with no map tiles.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(view.getWidth(), 1), Math.max(view.getHeight(), 1), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        listener.onMapScreenShot(bitmap);
        // The status is always 1 here, as if the map were fully drawn, though no tiles are ever
        // drawn.
        listener.onMapScreenShot(bitmap, 1);
    }

    public void removePolyline(Polyline polyline) {
        polylines.remove(polyline);
        view.invalidate();
    }

    void applyPendingCamera() {
        List<CameraUpdate> updates = new ArrayList<>(pendingCamera);
        pendingCamera.clear();
        for (CameraUpdate update : updates) moveCamera(update);
    }

    void resumeMyLocation() {
        if (!myLocationEnabled || listening) return;
        LocationManager manager = (LocationManager) view.getContext().getSystemService(Context.LOCATION_SERVICE);
        try {
            // The own location comes from the GPS provider alone, unlike the SDK, which uses its
            // own network and satellite positioning.
            manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, myLocationStyle.getInterval(), 0f, myLocationListener, Looper.getMainLooper());
            listening = true;
        } catch (SecurityException | IllegalArgumentException e) {
            Log.w("AMap", "no own location: " + e.getMessage());
        }
    }

    void pauseMyLocation() {
        if (!listening) return;
        LocationManager manager = (LocationManager) view.getContext().getSystemService(Context.LOCATION_SERVICE);
        manager.removeUpdates(myLocationListener);
        listening = false;
    }

    /** Where a point lies on the view (Web Mercator, 256-dp tiles, the camera's target in the middle). */
    public PointF toScreen(LatLng point) {
        double scale = worldSize(zoom);
        LatLng centre = target == null ? new LatLng(0, 0) : target;
        float x = (float) ((mercatorX(point.longitude) - mercatorX(centre.longitude)) * scale) + view.getWidth() / 2f;
        float y = (float) ((mercatorY(point.latitude) - mercatorY(centre.latitude)) * scale) + view.getHeight() / 2f;
        return new PointF(x, y);
    }

    void draw(Canvas canvas) {
        // Only a plain colour lies under the lines, markers and own location, where the SDK draws
        // map tiles.
        canvas.drawColor(Color.rgb(0xEE, 0xEE, 0xE6));
        for (Polyline polyline : polylines) polyline.draw(canvas, paint);
        for (Marker marker : markers) marker.draw(canvas, paint);
        if (myLocationEnabled && myLocation != null) drawMyLocation(canvas);
    }

    // The accuracy circle in the style's colours, then a dot on the device's location.
    private void drawMyLocation(Canvas canvas) {
        PointF point = toScreen(new LatLng(myLocation.getLatitude(), myLocation.getLongitude()));
        float density = view.getResources().getDisplayMetrics().density;
        float radius = (float) (myLocation.getAccuracy() / metresPerPixel(myLocation.getLatitude()));
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(myLocationStyle.getRadiusFillColor());
        canvas.drawCircle(point.x, point.y, radius, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(density);
        paint.setColor(myLocationStyle.getStrokeColor());
        canvas.drawCircle(point.x, point.y, radius, paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.WHITE);
        canvas.drawCircle(point.x, point.y, 8 * density, paint);
        paint.setColor(Color.rgb(0x1E, 0x88, 0xE5));
        canvas.drawCircle(point.x, point.y, 6 * density, paint);
    }

    // The zoom at which the bounds fill the view less the padding, centred on the bounds.
    private void fitBounds(CameraUpdate update) {
        LatLng sw = update.bounds.southwest;
        LatLng ne = update.bounds.northeast;
        target = new LatLng((sw.latitude + ne.latitude) / 2, (sw.longitude + ne.longitude) / 2);
        double spanX = Math.abs(mercatorX(ne.longitude) - mercatorX(sw.longitude));
        double spanY = Math.abs(mercatorY(ne.latitude) - mercatorY(sw.latitude));
        double width = Math.max(view.getWidth() - 2 * update.padding, 1);
        double height = Math.max(view.getHeight() - 2 * update.padding, 1);
        double scale = Math.min(spanX > 0 ? width / spanX : Double.MAX_VALUE, spanY > 0 ? height / spanY : Double.MAX_VALUE);
        if (scale == Double.MAX_VALUE) return;
        double density = view.getResources().getDisplayMetrics().density;
        zoom = (float) Math.min(Math.max(Math.log(scale / (TILE_SIZE * density)) / Math.log(2), 3), 19);
    }

    private double worldSize(float zoom) {
        return TILE_SIZE * view.getResources().getDisplayMetrics().density * Math.pow(2, zoom);
    }

    private double metresPerPixel(double latitude) {
        return 40075016.686 * Math.cos(Math.toRadians(latitude)) / worldSize(zoom);
    }

    // Web Mercator on a world of side 1.
    private static double mercatorX(double longitude) {
        return (longitude + 180) / 360;
    }

    private static double mercatorY(double latitude) {
        double sin = Math.sin(Math.toRadians(latitude));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }
}
