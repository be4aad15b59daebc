/*
 * Lets the user pick, view or delete a map location tied to a task. onCreate reads the intent:
 * with both coordinate extras it centers on that point and shows the saved address; otherwise it
 * enters add mode and starts from the last known device location. The shared field point is the
 * selected location: it is set from the intent, the current location, a double tap or a chosen
 * geocoder suggestion, drawn by MapOverlay and stored through DAO on save. Save and delete end the
 * activity with RESULT_OK and the list id, and menu items open the point as a Google Maps URL
 * through ACTION_VIEW.
 */
package com.obbemex.tasksntodos.Map;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Point;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.obbemex.tasksntodos.Dao.DAO;
import com.obbemex.tasksntodos.MyApplication;
import com.obbemex.tasksntodos.R;
import com.obbemex.tasksntodos.Util.EditTextUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class MapsActivity extends MapActivity implements GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener{
	private LocationManager locationManager;
	private AutoCompleteTextView mAdd;
	private ImageButton mSave;
	private PushPinMapView mMapView;
	private MapController mMapCtrl;
	private GeoPoint point;
	private Geocoder mGeoCoder;
	/**
	 * Divides GeoPoint microdegrees back into degrees, e.g. 48856600 / 1E6 = 48.8566.
	 */
	private final double GEOPOINT_DIVIDER = 1E6;
	private LinearLayout mSearchContainer;
	private static final int DEFAULT_ZOOM_LEVEL = 17;
	public final static String LATITUDE = "LATITUDE";
	public final static String LONGTITUDE = "LONGTITUDE";
	public final static String ADDRESS = "ADDRESS";
	public final static String VIEW_ONLY = "VIEW_ONLY";
	/**
	 * Task id from the "_id" extra, the key for addMap and deleteMapWithId; -1 when absent.
	 */
	private long tId;
	/**
	 * List id, passed back unchanged in the result intent on save and delete.
	 */
	private int lId;

	/**
	 * Both mode flags are set only in onCreate and read by onCreateOptionsMenu to hide the delete
	 * item.
	 */
	private boolean VIEW_ONLY_MODE = false;
	private boolean ADD_MAP_MODE = false;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.map);

		/* Get the layout components */
		mAdd = (AutoCompleteTextView) findViewById(R.id.actvAdd);
		mSave = (ImageButton) findViewById(R.id.btnSave);
		mMapView = (PushPinMapView) findViewById(R.id.mapView);
		mSearchContainer = (LinearLayout) findViewById(R.id.llSearchContainer);
		mMapView.setBuiltInZoomControls(true);
		mMapCtrl = mMapView.getController();
		mMapCtrl.setZoom(DEFAULT_ZOOM_LEVEL);
		EditTextUtil.addClearButton(this, mAdd);
		
		/* Retrieve custom objects */
		mGeoCoder = new Geocoder(this, Locale.getDefault());

		Intent mapIntent = this.getIntent();
		
		// The -1 defaults never reach a GeoPoint, because the point is built only when both extras
		// are present.
		int latitude = mapIntent.getIntExtra(LATITUDE, -1);
		int longtitude = mapIntent.getIntExtra(LONGTITUDE, -1);
		tId = mapIntent.getLongExtra("_id", -1);
		lId = mapIntent.getIntExtra("list_id", -1);
		
		// Only the presence of VIEW_ONLY counts; its value is never read.
		if(mapIntent.hasExtra(VIEW_ONLY)){
			mSearchContainer.setVisibility(View.GONE);
			VIEW_ONLY_MODE = true;
		}
		
		if(mapIntent.hasExtra(LATITUDE) && mapIntent.hasExtra(LONGTITUDE)){
			point = new GeoPoint(latitude, longtitude);
			// Set before the adapter, so the saved address starts no search.
			mAdd.setText(mapIntent.getStringExtra(ADDRESS));
			
			/* Center the map */
			mMapCtrl.animateTo(point);
		}
		else {
			/* Retrieve current location */
			ADD_MAP_MODE = true;
			// If no last known fix exists, point stays null and the map shows no pin until the
			// user picks a place.
			updateCurrentLocation();
		}
		

		/* Update overlays */
		List<Overlay> mMapOverlays = mMapView.getOverlays();
		// Clearing first leaves MapOverlay as the only overlay, so one pin is drawn.
		mMapOverlays.clear();
		mMapOverlays.add(new MapOverlay());
		// Forces a redraw so the pin appears at once for a point taken from the intent.
		mMapView.invalidate();

		/* Create and set adpater to autocompletetextview */
		AutoCompleteAdapter adapter = new AutoCompleteAdapter(this,
				android.R.layout.simple_dropdown_item_1line);
		mAdd.setAdapter(adapter);

		/* Add listener */
		mAdd.setOnItemClickListener(mOnItemAddressClickListener);
		mSave.setOnClickListener(mOnSaveClickListener);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.map, menu);

		/* If the map is in AddMode or OnlyViewMode, hide the delete item */
		if(ADD_MAP_MODE || VIEW_ONLY_MODE)
			menu.findItem(R.id.mDelete).setVisible(false);			
		
		// Returning true makes the menu show.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.mShow:
			/* Display routes from origin to destination */
			Location location = getCurrentLocation();
			// With no last known fix there is no route origin, so a toast is shown and false is
			// returned without reaching super.
			if(location == null){
				Toast.makeText(this, 
						getResources().getString(R.string.map_location_service_not_avail),
						Toast.LENGTH_LONG).show();	
			
			return false;
		}	
			// Converts the fix to microdegrees so both route ends go through the same GeoPoint
			// formatting.
			GeoPoint geopoint = convertToGeopoint(location);
			showDirectionInGoogleMap(geopoint,
					point);			
			break;
		case R.id.mShowMap:
			if(point != null)
				showInGoogleMap(point);
			else
				Toast.makeText(this, 
						getResources().getString(R.string.map_location_not_selected),
						Toast.LENGTH_LONG).show();					
			break;
		case R.id.mDelete:
			DAO dh = new DAO(this, MyApplication.getDB());
			// Removes the map stored under the task id, then returns the list id to the caller.
			dh.deleteMapWithId(tId);
			
			Intent i = new Intent();
			i.putExtra("list_id", lId);
			setResult(RESULT_OK, i);
			finish();
			
			break;
		case R.id.mMapTips:	
			showMapTips();
			break;
		}
		// Every case that breaks ends here, so super still sees the item.
		return super.onOptionsItemSelected(item);
	}
	
	private void showMapTips(){
		new AlertDialog.Builder(this)
			.setTitle(R.string.map_tips)
			.setMessage(R.string.map_tips_message)
			.show();
	}

	/* Display route on google map */
	private void showDirectionInGoogleMap(GeoPoint source, GeoPoint destination) {
		// Builds "lat,lng" in degrees, e.g. 48856600 and 2352200 become "48.8566,2.3522".
		String sCoord = (source.getLatitudeE6() / GEOPOINT_DIVIDER) + ","
				+ (source.getLongitudeE6() / GEOPOINT_DIVIDER);
		String dCoord = (destination.getLatitudeE6() / GEOPOINT_DIVIDER) + ","
			+ (destination.getLongitudeE6() / GEOPOINT_DIVIDER);
		// saddr is the route start and daddr its end.
		String googleString = "http://maps.google.com/maps?saddr="
				+ sCoord + "&daddr=" + dCoord;
		Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri
				.parse(googleString));
		startActivity(intent);
	}
	
	private void showInGoogleMap(GeoPoint destination) {
		String dCoord = (destination.getLatitudeE6() / GEOPOINT_DIVIDER) + ","
			+ (destination.getLongitudeE6() / GEOPOINT_DIVIDER);
		// A plain q= query opens Google Maps centered on the coordinate.
		String googleString = "http://maps.google.com/maps?q="
				+ dCoord;
		Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri
				.parse(googleString));
		startActivity(intent);
	}
	

	/** Update current location coordinates */
	private void updateCurrentLocation() {	
		Location location = getCurrentLocation();
		if(location == null){
			Toast.makeText(this, 
					getResources().getString(R.string.map_location_service_not_avail),
					Toast.LENGTH_LONG).show();		
		}
		else{
			point = convertToGeopoint(location);
			
			mMapCtrl.animateTo(point);
			
			// Must be set before the lookup starts, so GeocoderHandler ignores the reply for the
			// device's own location and the search box is left empty.
			isFirstRun = true;
			GeoCoderHelper.getAddressFromLocation(point, this,
					new GeocoderHandler());
		}
	}

	@Override
	protected boolean isRouteDisplayed() {
		// This map never shows a route.
		return false;
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onDoubleTap(MotionEvent e) {
	    // Converts the tap's screen pixels into a GeoPoint through the map's projection and makes
	    // it the selected point; the reverse lookup then writes its address into the search box.
	    point = mMapView.getProjection().fromPixels((int)e.getX(), (int)e.getY());
	    GeoCoderHelper.getAddressFromLocation(point, this,
				new GeocoderHandler());
	    
	    return false;
	}

	@Override
	public boolean onDoubleTapEvent(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	@Override
	public boolean onSingleTapConfirmed(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	/** Suggests addresses looked up by the geocoder for the typed text */
	class AutoCompleteAdapter extends ArrayAdapter<CAddress> implements Filterable {
		/**
		 * Suggestions shown in the drop-down. It is replaced only in publishResults.
		 */
		private List<CAddress> mData = new ArrayList<CAddress>();

		public AutoCompleteAdapter(Context context, int textViewResourceId) {
			super(context, textViewResourceId);
		}

		@Override
		public int getCount() {
			// Counts come from mData rather than ArrayAdapter's own storage, so the drop-down
			// follows the geocoder results.
			return mData.size();
		}

		@Override
		public CAddress getItem(int index) {
			Address address = null;
			// An out-of-range index yields null instead of an exception; onItemClick checks for
			// null.
			try {
				address = mData.get(index);
			} catch (IndexOutOfBoundsException e) {	
			}

			return (CAddress)address;
		}

		@Override
		public Filter getFilter() {
			Filter myFilter = new Filter() {

				@Override
				protected FilterResults performFiltering(CharSequence constraint) {
					// For a null constraint the results stay empty (values null, count 0), and
					// publishResults then clears the list.
					FilterResults filterResults = new FilterResults();

					if (constraint != null) {
						// A new list each time: mData is read by the adapter on the UI thread and is
						// replaced only in publishResults.
						List<CAddress> found = new ArrayList<CAddress>();

						try {
							// Asks the geocoder for at most 10 matches. This blocking call runs in
							// Filter's worker thread, not on the UI thread.
							List<Address> mAddress = mGeoCoder
									.getFromLocationName(constraint.toString(),
											10);
						
							for(Address add : mAddress){
								// Each match is wrapped so the drop-down shows CAddress.toString.
								CAddress cadd = new CAddress(Locale.getDefault(), add);
								found.add(cadd);
							}
						} catch (Exception e) {
							// If the lookup fails, nothing is suggested.
							e.printStackTrace();
						}
					
					filterResults.values = found;
					// The count is 0 when the lookup failed or found nothing, which sends
					// publishResults to the clearing branch.
					filterResults.count = found.size();

					}
					return filterResults;
				}

				@Override
				protected void publishResults(CharSequence contraint,
						FilterResults results) {

					// publishResults runs on the UI thread, so swapping mData here cannot race
					// with getCount or getItem.
					if (results != null && results.count > 0) {
						mData = (List<CAddress>) results.values;
						notifyDataSetChanged();
					} else {
						mData.clear();
						// An invalidated data set tells the view that no suggestions remain.
						notifyDataSetInvalidated();
					}
				}

			};
			return myFilter;
		}
	}

	/** Draws the pin at the selected point */
	class MapOverlay extends Overlay {
		@Override
		public void draw(Canvas canvas, MapView mapView, boolean shadow) {
			// The three-argument draw only delegates; the pin is drawn by the four-argument
			// version.
			super.draw(canvas, mapView, shadow);
		}

		@Override
		public boolean draw(Canvas canvas, MapView mapView, boolean shadow,
				long when) {
			super.draw(canvas, mapView, shadow, when);

			Point screenPts = new Point();
			boolean isPinDrawn = false;

			// With no selected point, no pin is drawn and false is returned.
			if (point != null) {
				// Translate the GeoPoint to screen pixels
				mapView.getProjection().toPixels(point, screenPts);

				// Add the marker
				Bitmap bmp = BitmapFactory.decodeResource(getResources(),
						R.drawable.pin);
				// The bitmap's top-left corner goes 50 pixels above the point, so the image sits
				// above and to the right of the spot.
				canvas.drawBitmap(bmp, screenPts.x, screenPts.y - 50, null);

				isPinDrawn = true;
			}

			return isPinDrawn;
		}
	}

	/**
	 * 
	 * Address Lat/Long listener
	 * 
	 */
	private AdapterView.OnItemClickListener mOnItemAddressClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> adapter, View view, int position,
				long id) {
			// The item is the CAddress from AutoCompleteAdapter.getItem, or null for an
			// out-of-range position.
			Address add = (Address) adapter.getItemAtPosition(position);

			if (add != null) {
				// Degrees to microdegrees, e.g. 48.8566 * 1E6 = 48856600.0; intValue truncates
				// toward zero.
				Double latitude = add.getLatitude() * GoogleMapConstants.GEOPOINTE6;
				Double longtitude = add.getLongitude() * GoogleMapConstants.GEOPOINTE6;

				// Translate
				point = new GeoPoint(latitude.intValue(), longtitude.intValue());
				mMapCtrl.animateTo(point);
			}
		}

	};

	/** Converts Location object to GeoPoint */
	public GeoPoint convertToGeopoint(Location location) {
		// Same degrees-to-microdegrees conversion as for chosen suggestions, e.g. -2.3522 becomes
		// -2352200.
		Double latitude = location.getLatitude() * GoogleMapConstants.GEOPOINTE6;
		Double longtitude = location.getLongitude() * GoogleMapConstants.GEOPOINTE6;
		return new GeoPoint(latitude.intValue(), longtitude.intValue());
	}

	/* Gets current location */
	private Location getCurrentLocation() {
		Location location = null;
		
		// The manager is fetched again on each call.
		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		
		Criteria criteria = new Criteria();
		// Asks for a fine, low-power provider without altitude or bearing, and cost allowed.
		criteria.setAccuracy(Criteria.ACCURACY_FINE);
		criteria.setAltitudeRequired(false);
		criteria.setBearingRequired(false);
		criteria.setCostAllowed(true);
		criteria.setPowerRequirement(Criteria.POWER_LOW);

		// With true, only enabled providers are considered; null means none matched the criteria.
		String provider = locationManager.getBestProvider(criteria, true);
		if(provider != null){	
			// getLastKnownLocation returns a cached fix and may be null; every caller checks for
			// that.
			location = locationManager.getLastKnownLocation(provider);	
		}
		else{
			// Get last known network based location
			provider = LocationManager.NETWORK_PROVIDER;	
			// Falls back to the network provider's cached fix when no provider matched.
			location = locationManager.getLastKnownLocation(provider);
		}	
		
		return location;
	}

	class GeocoderHandler extends Handler {
	    @Override
	    public void handleMessage(Message message) {
	        String result;
	        // What 1 carries the address text under "address"; any other value puts null into the
	        // search box.
	        switch (message.what) {
	        case 1:
	            result = message.getData().getString("address");
	            break;
	        default:
	            result = null;
	        }
	       // The reply to the current-location lookup is ignored and the others fill the search box.
	       if (!isFirstRun) 
	           mAdd.setText(result);
			else
				isFirstRun = false;
	    }
	}
	
	/**
	 * Shared flag: set by updateCurrentLocation and cleared by the first GeocoderHandler reply it
	 * suppresses.
	 */
	private boolean isFirstRun = false;
	/**
	 * Inside an anonymous listener, this names the listener, so the activity is reached through
	 * this helper to get a Context.
	 */
	private MapsActivity getOuterClass(){
		return this;
	}
	
	private View.OnClickListener mOnSaveClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Without a location fix or a chosen address there is no point to save.
			if (point == null) {
				Toast.makeText(getOuterClass(),
						getResources().getString(R.string.map_location_not_selected),
						Toast.LENGTH_LONG).show();
				return;
			}
			// Stored as integer microdegrees, the same form the intent extras give back to
			// onCreate.
			int latitude = point.getLatitudeE6();
			int longtitude = point.getLongitudeE6();
			
			DAO dh = new DAO(getOuterClass(), MyApplication.getDB());	
			// The saved address is whatever text the search box holds, typed or filled by the
			// geocoder.
			dh.addMap(tId, latitude, longtitude, mAdd.getText().toString());
			
			Intent i = new Intent();
			// The list id goes back to the caller, as it does on delete.
			i.putExtra("list_id", lId);
			setResult(RESULT_OK, i);
			finish();
		}
	};
}
