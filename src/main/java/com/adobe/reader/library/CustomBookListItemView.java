/*
 * A book list row that inflates a layout with a cover thumbnail and two text lines, and sets the
 * title in the bold theme face and the author in the light theme face. The setters fill these
 * views after construction. setThumbnailImage can also draw a cloud-sync icon onto the cover by
 * painting both bitmaps onto a new bitmap that has the cover's size and config. Each constructor
 * calls initialize before returning, so the setters always find the child views already looked up.
 */
package com.adobe.reader.library;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.adobe.reader.ReaderApp;
import com.adobe.reader.rmsdk.Types;

import no.quarivik.ebok.R;

public class CustomBookListItemView extends LinearLayout
{
	private TextView mBookName;
	private TextView mAuthorName;
	private ImageView mThumbnail;
	
	public CustomBookListItemView(Context context) 
	{
		super(context);
		initialize(context);
	}
	
	public CustomBookListItemView(Context context, AttributeSet attributeSet) 
	{
        super(context, attributeSet);
        initialize(context);
    }
 
	private void initialize(Context context) 
	{
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		// Inflate the layout for this view
		View v = inflater.inflate(R.layout.list_row_view, this, true);
		
		Typeface regularTypeface = ReaderApp.getReaderThemeTypefaceLight();
		Typeface boldTypeface = ReaderApp.getReaderThemeTypefaceBold();
		mThumbnail = (ImageView)v.findViewById(R.id.list_view_thumbnail);
		mBookName = (TextView)v.findViewById(R.id.listNameTextView);
		mBookName.setTypeface(boldTypeface);
		mAuthorName = (TextView)v.findViewById(R.id.listAuthorTextView);
		mAuthorName.setTypeface(regularTypeface);
	}
 
	public void setBookName(String name) 
	{
		mBookName.setText(name);
	}
	
	public void setAuthorName(String author) 
	{
		// Prefixes the localized author label, so a label L and author X show as "L: X".
		mAuthorName.setText(ReaderApp.getAppContext().getString(R.string.STRING_AUTHOR) + ": " + author);
	}
	
	public void setThumbnailImage(Bitmap bitmap, boolean hasSyncIcon, Types.PNG_TYPE iconType) 
	{
		// A null bitmap changes nothing, so the row keeps whatever image it showed before.
		if (mThumbnail != null)
		{
			if (bitmap != null)
			{
				mThumbnail.setImageBitmap(bitmap);
				if (hasSyncIcon)
				{
					Matrix m = new Matrix();
			        Canvas canvas = null;
			        
			        Bitmap syncBitmap = null;
			        // ACSM items get their own icon, while BOOK and UNKNOWN both use the
			        // sync-complete icon.
			        switch(iconType)
			        {
				        case PNG_ACSM:
				        	syncBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.newicon_cloudsyncacsm);
				        	break;
				        case PNG_BOOK:
				        	syncBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.newicon_cloudsynccomplete);
				        	break;
				        case PNG_UNKNOWN:
				        	syncBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.newicon_cloudsynccomplete);
				        	break;
			        }
			         
			        // The icon is scaled to a fixed 100 by 100 pixels with filtering off, whatever
			        // the cover's size.
			        Bitmap syncIcon = Bitmap.createScaledBitmap(syncBitmap, sync_icon_width, sync_icon_height, false);
			        
			        // Both draws use an identity matrix, so the cover fills the new bitmap and the
			        // icon sits on top at its top-left corner; on a cover narrower than 100 pixels
			        // the icon is clipped.
			        Bitmap thumbnailWithIcon = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), bitmap.getConfig());
			        canvas = new Canvas(thumbnailWithIcon);
			        canvas.drawBitmap(bitmap, m, null);
			        canvas.drawBitmap(syncIcon, m, null);
	
			        mThumbnail.setImageBitmap(thumbnailWithIcon);
		    
				}
			}
		}
	}
	
	/**
	 * Field initializers run before the constructor body, so these sizes are already set before
	 * any setter can run.
	 */
	private int sync_icon_width = 100;
	private int sync_icon_height = 100;
}
