package org.osmdroid.bonuspack.overlays;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;

import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;

/**
 * Marker overlay with a label near the marker. It can be used as a "Label" of the map instead of Marker.
 * The Marker supports only a constructor and it updates the MarkerIcon to add an internal Icon with the Marker Title instead of the original.
 */
public class MarkerLabeled extends Marker {
	
	/**
	 * The raw icon is kept apart from the drawn one so that each updateIcon can recompose icon and
	 * label from scratch.
	 */
	protected Bitmap mMarkerIcon;
	protected Resources mResource;
	
	protected int labelBackgroundColor = Color.TRANSPARENT;
	protected int labelForegroundColor = Color.BLACK;
	protected int mFontSize = 18;
	
	/**
	 * constructor
	 * @param mapView
	 */
	public MarkerLabeled(MapView mapView){
		super(mapView);
		// updateIcon uses these resources to build the BitmapDrawable.
		mResource = mapView.getContext().getResources();
	}

	/**
	 * The Title label is on right of the Icon. This method draws an Icon with the Marker Title (Label) and assign it into the Marker
	 */
	protected void updateIcon(){
		//Set the correct sizes of the Icon.
		int 	mMarkerIconWidth = 0;
		// Sizes stay zero when no icon is set, so the bitmap then holds only the label.
		int 	mMarkerIconHeight = 0;
		
		if (mMarkerIcon != null){
			mMarkerIconWidth = mMarkerIcon.getWidth();
			mMarkerIconHeight = mMarkerIcon.getHeight();
		}
		
		// Put the label on position right to the Marker
		int horizontalPosLabel = mMarkerIconWidth;
		int verticalPosLabel = mMarkerIconHeight;

		Paint backgroundPaint = new Paint();
		backgroundPaint.setColor(labelBackgroundColor);	

		Paint textPaint = new Paint();
		textPaint.setTextSize(mFontSize);
		textPaint.setColor(labelForegroundColor);	
		textPaint.setAntiAlias(true);
		textPaint.setTypeface(Typeface.DEFAULT_BOLD);
		textPaint.setTextAlign(Paint.Align.LEFT);

		String Label = getTitle();
		
		// With no icon and a null or empty title, the width is kept at 1 px, because createBitmap
		// rejects 0 with IllegalArgumentException.
		if (Label == null) Label = "";
		
		//measure the text size 
		float 	width = textPaint.measureText(Label);
		// ascent() is negative, hence the minus, and adding 0.5 before the cast rounds to nearest.
		// For example, an ascent of -16.8 gives 17, and a descent of 4.2 then gives a fontHeight
		// of 21.
		int 	textHeight = (int) (-textPaint.ascent() + 0.5f); 
		int 	fontHeight = (int) (textPaint.descent() + textHeight+ 0.5f);
		int 	textWidth = (int) (width + 0.5f);
		
		//Get the new sizes for the marker icon
		int 	newIconWidth  = Math.max(1, horizontalPosLabel + textWidth);
		// For example, a 32x48 icon with a label 60 px wide and a fontHeight of 21 gives a 92x69
		// bitmap.
		int 	newIconHeight = verticalPosLabel + fontHeight;
		
		// Create a new Icon Bitmap for Marker with the needed measures and paint the original Icon Bitmap into the new Icon Bitmap.
		Bitmap newMarkerIcon = Bitmap.createBitmap(newIconWidth,	newIconHeight, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(newMarkerIcon);
		// This fills the whole bitmap, so with the default transparent colour only the icon and
		// the text show.
		canvas.drawPaint(backgroundPaint);
		if (mMarkerIcon != null) {
			canvas.drawBitmap(mMarkerIcon, 0, 0, null);
		}
		// A baseline at textHeight puts the label against the top edge, to the right of the icon.
		canvas.drawText(Label,	horizontalPosLabel, textHeight, textPaint);
		
		//Assign the new Icon with Label to the Marker
		//If a Marker has an original "Icon" image other than blank label will appear on right onto the marker. 
		super.setIcon(new BitmapDrawable(mResource, newMarkerIcon));
	}
	
	/**
	 * Set the Marker Image Icon
	 * @param icon
	 */
	public void setIcon(Bitmap icon){
        // This overloads, not overrides, Marker.setIcon(Drawable). It only stores the bitmap,
        // which appears after the next setTitle or setLabelFontSize.
        mMarkerIcon = icon;
	}
	
	/**
	 * Set the Marker Label (Title). 
	 * Update the Icon with new label. Redraw it to the Marker.
	 */
	@Override
	public void setTitle(String aTitle){
		// The title is set first because updateIcon reads it back through getTitle.
		super.setTitle(aTitle);
		updateIcon();
	}
	
	/**
	 * Set the size of the label Text
	 * @param fontSize Text size
	 */
	public void setLabelFontSize(int fontSize){
		mFontSize = fontSize;
		updateIcon();
	}

	
	/**
	 * Clean up the resources
	 * @param mapView
	 */
	@Override
	public void onDetach(MapView mapView) {
		mResource = null;
		mMarkerIcon = null;
		super.onDetach(mapView);
	}
	

}
