/*
 * Stand-in for OSMBonusPack's Marker (org.osmdroid.bonuspack.overlays), which no registry here
 * serves: an osmdroid 4.3 overlay that draws its icon at its position, anchored at a point of the
 * icon, and hands a tap on the icon to its OnMarkerClickListener.
 */
package org.osmdroid.bonuspack.overlays;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;

public class Marker extends Overlay {

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker, MapView mapView);
    }

    private GeoPoint position;
    private Drawable icon;
    private float anchorU = 0.5f;
    private float anchorV = 0.5f;
    private String title;
    private String snippet;
    private String subDescription;
    private OnMarkerClickListener onMarkerClickListener;

    public Marker(MapView mapView) {
        super(mapView.getContext());
    }

    public void setPosition(GeoPoint position) {
        this.position = position;
    }

    public GeoPoint getPosition() {
        return position;
    }

    public void setIcon(Drawable icon) {
        this.icon = icon;
    }

    public void setAnchor(float anchorU, float anchorV) {
        this.anchorU = anchorU;
        this.anchorV = anchorV;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public void setSnippet(String snippet) {
        this.snippet = snippet;
    }

    public String getSnippet() {
        return snippet;
    }

    public void setSubDescription(String subDescription) {
        this.subDescription = subDescription;
    }

    public String getSubDescription() {
        return subDescription;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        onMarkerClickListener = listener;
    }

    /**
     * Where the icon stands on the map view, or null while there is nothing to draw.
     */
    private Rect iconBounds(MapView mapView) {
        // With no icon set, this stub draws nothing and takes no taps, unlike OSMBonusPack's
        // Marker, which starts with its default marker icon.
        if (icon == null || position == null) {
            return null;
        }
        Point p = mapView.getProjection().toPixels(position, null);
        int w = icon.getIntrinsicWidth();
        int h = icon.getIntrinsicHeight();
        int left = p.x - Math.round(w * anchorU);
        int top = p.y - Math.round(h * anchorV);
        return new Rect(left, top, left + w, top + h);
    }

    @Override
    protected void draw(Canvas canvas, MapView mapView, boolean shadow) {
        Rect bounds = iconBounds(mapView);
        if (shadow || bounds == null) {
            return;
        }
        icon.setBounds(bounds);
        icon.draw(canvas);
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent event, MapView mapView) {
        Rect bounds = iconBounds(mapView);
        // With no listener set, a tap on the icon gives false in this stub, unlike OSMBonusPack,
        // whose default handling opens the marker's info window and returns true.
        if (bounds == null || onMarkerClickListener == null
                || !bounds.contains((int) event.getX(), (int) event.getY())) {
            return false;
        }
        return onMarkerClickListener.onMarkerClick(this, mapView);
    }
}
