/*
 * Builds an osmdroid map dialog for one check-in passed as a Parcelable argument. The window title
 * and the marker title come from its place name, and the map is centred and zoomed on its
 * coordinates. The map view is kept in a field so that onDestroyView can detach it.
 */
package in.bravatia;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import in.bravatia.db.CheckIn;

import org.osmdroid.config.Configuration;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;

/**
 * Shows where a check-in was made: a map centred on it, with a marker titled with its place.
 */
public class CheckInMapDialogFragment extends DialogFragment {

    private static final String ARG_CHECK_IN = "check_in";
    private MapView mapView;

    /**
     * Use this factory: onCreateView reads the check-in from the arguments and has nothing to read
     * without them.
     */
    public static CheckInMapDialogFragment newInstance(CheckIn checkIn) {
        CheckInMapDialogFragment fragment = new CheckInMapDialogFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_CHECK_IN, checkIn);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_check_in_map, container, false);
        CheckIn checkIn = getArguments().getParcelable(ARG_CHECK_IN);
        // This relies on the fragment being shown as a dialog; embedded as a plain fragment,
        // getDialog() returns null.
        getDialog().setTitle(checkIn.getPlaceName());

        // The user agent is set before the map view is used, so tile requests to the MAPNIK source
        // carry it.
        Configuration.getInstance().setUserAgentValue("in.bravatia");
        mapView = (MapView) view.findViewById(R.id.map_checkIn);
        mapView.setTileSource(TileSourceFactory.MAPNIK);
        mapView.setMultiTouchControls(true);
        GeoPoint point = new GeoPoint(checkIn.getLatitude(), checkIn.getLongitude());
        // Zoom 18 is close to street level, so the marker sits among individual buildings.
        mapView.getController().setZoom(18.0);
        mapView.getController().setCenter(point);

        Marker marker = new Marker(mapView, getContext());
        marker.setPosition(point);
        // Centred anchors put the middle of the icon, not its bottom edge, on the check-in point.
        marker.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER);
        marker.setIcon(getResources().getDrawable(R.drawable.marker));
        marker.setTitle(checkIn.getPlaceName());
        mapView.getOverlays().add(marker);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Detaching the map when the view goes away releases its tile loading and overlays.
        mapView.onDetach();
    }
}
