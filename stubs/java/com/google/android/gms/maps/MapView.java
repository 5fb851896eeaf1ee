// Stand-in for Google Play services maps (com.google.android.gms.maps.MapView): a plain view that draws its map's markers
// at positions projected linearly from the camera (the real MapView needs Google Play services).
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;
import java.util.List;

public class MapView extends FrameLayout {
    private final GoogleMap map = new GoogleMap(this);
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public MapView(Context context) {
        this(context, null);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        // A flat colour with no map tiles is all the base map this stub shows.
        setBackgroundColor(Color.rgb(229, 227, 223));
    }

    // The stand-in has no renderer to start, stop or free: drawing happens in onDraw on the UI thread.
    public void onCreate(Bundle savedInstanceState) {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
    }

    public void onLowMemory() {
    }

    /** Answers on the main thread, like the real one. */
    public void getMapAsync(OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onMapReady(map));
    }

    /** Test hook (not in the real API): how many markers the map holds. */
    public int getMarkerCount() {
        return map.markers.size();
    }

    /** Test hook (not in the real API): clicks the index-th marker (in the order added); true if a listener consumed it. */
    public boolean performMarkerClick(int index) {
        return map.performMarkerClick(map.markers.get(index));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (Marker marker : map.markers) {
            RectF box = boxOf(marker);
            Bitmap bitmap = marker.getIcon() != null ? marker.getIcon().getBitmap() : null;
            if (bitmap != null) {
                canvas.drawBitmap(bitmap, null, box, null);
            } else {
                // A marker without an icon is drawn as a red circle here, not as the real default
                // pin.
                paint.setColor(Color.RED);
                canvas.drawCircle(box.centerX(), box.centerY(), box.width() / 2, paint);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only taps on markers are handled; unlike the real map, drags and pinches neither pan nor
        // zoom the camera.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            // The topmost (last drawn) marker under the finger gets the click.
            List<Marker> markers = new ArrayList<>(map.markers);
            for (int i = markers.size() - 1; i >= 0; i--) {
                if (boxOf(markers.get(i)).contains(event.getX(), event.getY())) {
                    map.performMarkerClick(markers.get(i));
                    break;
                }
            }
        }
        return true;
    }

    /** Where a marker is drawn: its image stands with its bottom centre on the marker's point. */
    private RectF boxOf(Marker marker) {
        float[] point = map.toScreen(marker.getPosition());
        Bitmap bitmap = marker.getIcon() != null ? marker.getIcon().getBitmap() : null;
        float size = 20 * getResources().getDisplayMetrics().density;
        float width = bitmap != null ? bitmap.getWidth() : size;
        float height = bitmap != null ? bitmap.getHeight() : size;
        return new RectF(point[0] - width / 2, point[1] - height, point[0] + width / 2, point[1]);
    }
}
