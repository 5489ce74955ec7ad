/*
 * Shows a fixed compass drawable and rotates the canvas by the last setDirection value before
 * painting it; setDirection invalidates so the new angle draws.
 */
package com.rm.flashlight.revol;

import android.content.Context;
import android.graphics.Canvas;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

public class Compass extends AppCompatImageView 
{
	int rotation;
	
	public Compass( Context context, AttributeSet attributes )
	{
		super( context, attributes );
		rotation = 0;
		
		this.setImageResource( R.drawable.compass ); 
	}
	

	@Override
	public void onDraw( Canvas canvas )
	{
	    int h = this.getHeight();
	    int w = this.getWidth();
	    // Canvas.rotate takes degrees; a 200 by 300 view pivots at (100, 150).
	    canvas.rotate( this.rotation, w / 2, h / 2 );
	    super.onDraw(canvas);
	}
	
	
	public void setDirection( int dir )
	{
		this.rotation = dir;
		this.invalidate();
	}
}
