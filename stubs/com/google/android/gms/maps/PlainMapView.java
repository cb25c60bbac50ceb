// Part of the stand-in for the Google Maps SDK, which needs the Play services app these machines
// lack: the plain view SupportMapFragment shows for its GoogleMap. It draws no tiles, only a plain
// background, the markers (placed by the Web Mercator projection of the map's camera), the open
// info window and, when enabled, the zoom controls. A long press calls the map's long-click listener
// with the point pressed; a tap on the open info window calls the info-window listener; a tap on a
// marker opens its info window.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

/**
 * Only taps and long presses are handled: a drag or pinch never moves the camera, and a double tap
 * counts as two single taps, whereas the real SDK pans, zooms and zooms in on these gestures.
 */
final class PlainMapView extends View {
    private static final double MAX_LATITUDE = 85.05112878;

    private final GoogleMap map;
    private final float density;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final GestureDetector detector;
    private final RectF infoWindowRect = new RectF();
    private final RectF zoomInRect = new RectF();
    private final RectF zoomOutRect = new RectF();

    PlainMapView(Context context, GoogleMap map) {
        super(context);
        this.map = map;
        this.density = context.getResources().getDisplayMetrics().density;
        this.detector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                return tap(e.getX(), e.getY());
            }

            @Override
            public void onLongPress(MotionEvent e) {
                final GoogleMap.OnMapLongClickListener listener = PlainMapView.this.map.mapLongClickListener;
                if (listener != null) listener.onMapLongClick(fromScreen(e.getX(), e.getY()));
            }
        });
    }

    private double worldSize() {
        return 256.0 * density * Math.pow(2.0, map.zoom);
    }

    /** World pixel coordinates of a point at the current zoom. */
    private double[] toWorld(LatLng point) {
        final double size = worldSize();
        final double x = (point.longitude + 180.0) / 360.0 * size;
        final double sin = Math.sin(Math.toRadians(Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, point.latitude))));
        final double y = (0.5 - Math.log((1.0 + sin) / (1.0 - sin)) / (4.0 * Math.PI)) * size;
        return new double[] {x, y};
    }

    private float[] toScreen(LatLng point) {
        final double size = worldSize();
        final double[] p = toWorld(point);
        final double[] c = toWorld(map.target);
        double dx = p[0] - c[0];
        // The world repeats sideways: take the copy nearest the camera.
        if (dx > size / 2) dx -= size;
        if (dx < -size / 2) dx += size;
        return new float[] {(float) (getWidth() / 2.0 + dx), (float) (getHeight() / 2.0 + p[1] - c[1])};
    }

    private LatLng fromScreen(float sx, float sy) {
        final double size = worldSize();
        final double[] c = toWorld(map.target);
        final double x = c[0] + sx - getWidth() / 2.0;
        final double y = Math.max(0.0, Math.min(size, c[1] + sy - getHeight() / 2.0));
        final double longitude = x / size * 360.0 - 180.0;
        final double latitude = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1.0 - 2.0 * y / size))));
        return new LatLng(latitude, longitude);
    }

    private boolean tap(float x, float y) {
        if (map.uiSettings.zoomControlsEnabled) {
            if (zoomInRect.contains(x, y)) {
                map.moveCamera(CameraUpdateFactory.zoomTo(map.zoom + 1F));
                return true;
            }
            if (zoomOutRect.contains(x, y)) {
                map.moveCamera(CameraUpdateFactory.zoomTo(map.zoom - 1F));
                return true;
            }
        }
        final Marker open = map.infoWindowMarker;
        if (open != null && infoWindowRect.contains(x, y)) {
            if (map.infoWindowClickListener != null) map.infoWindowClickListener.onInfoWindowClick(open);
            return true;
        }
        final float reach = 16F * density;
        for (int i = map.markers.size() - 1; i >= 0; i--) {
            final Marker marker = map.markers.get(i);
            final float[] s = toScreen(marker.getPosition());
            if (Math.abs(s[0] - x) <= reach && Math.abs(s[1] - y) <= reach) {
                // Opens the info window without moving the camera, while the real SDK by default
                // also centres the map on a tapped marker.
                marker.showInfoWindow();
                return true;
            }
        }
        // A tap away from markers and controls leaves any open info window open, unlike the real
        // map, which closes it.
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return detector.onTouchEvent(event) || super.onTouchEvent(event);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(0xFFE8E4DC);
        final float radius = 8F * density;
        infoWindowRect.setEmpty();
        for (Marker marker : map.markers) {
            final float[] s = toScreen(marker.getPosition());
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0xFFD93025);
            canvas.drawCircle(s[0], s[1], radius, paint);
            if (marker == map.infoWindowMarker && marker.getTitle() != null) {
                paint.setTextSize(14F * density);
                final float pad = 8F * density;
                final float textWidth = paint.measureText(marker.getTitle());
                final float bottom = s[1] - radius - 4F * density;
                infoWindowRect.set(s[0] - textWidth / 2 - pad, bottom - paint.getTextSize() - 2 * pad,
                        s[0] + textWidth / 2 + pad, bottom);
                paint.setColor(0xFFFFFFFF);
                canvas.drawRect(infoWindowRect, paint);
                paint.setColor(0xFF202124);
                canvas.drawText(marker.getTitle(), infoWindowRect.left + pad, bottom - pad - paint.descent(), paint);
            }
        }
        zoomInRect.setEmpty();
        zoomOutRect.setEmpty();
        if (map.uiSettings.zoomControlsEnabled) {
            final float size = 40F * density;
            final float margin = 12F * density;
            final float right = getWidth() - margin;
            final float bottom = getHeight() - margin;
            zoomOutRect.set(right - size, bottom - size, right, bottom);
            zoomInRect.set(right - size, bottom - 2 * size, right, bottom - size);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0xFFFFFFFF);
            canvas.drawRect(zoomInRect, paint);
            canvas.drawRect(zoomOutRect, paint);
            paint.setColor(0xFF5F6368);
            paint.setStrokeWidth(2F * density);
            final float arm = size / 4;
            canvas.drawLine(zoomInRect.centerX() - arm, zoomInRect.centerY(), zoomInRect.centerX() + arm, zoomInRect.centerY(), paint);
            canvas.drawLine(zoomInRect.centerX(), zoomInRect.centerY() - arm, zoomInRect.centerX(), zoomInRect.centerY() + arm, paint);
            canvas.drawLine(zoomOutRect.centerX() - arm, zoomOutRect.centerY(), zoomOutRect.centerX() + arm, zoomOutRect.centerY(), paint);
        }
    }
}
