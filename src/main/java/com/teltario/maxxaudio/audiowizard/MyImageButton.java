package com.teltario.maxxaudio.audiowizard;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.ImageButton;

/**
 * Draws its label as centred, word-wrapped text on the canvas before the image button content.
 */
public class MyImageButton extends ImageButton {
	private String name = "";
	public Typeface mTypeface;
    private int color = Color.parseColor("#323232");
    
	  public MyImageButton(Context context, AttributeSet attribute)
	  {
	    super(context, attribute);
	  }

	  
	  protected void onDraw(Canvas canvas){
		  Paint mPaint = new Paint();
		  mPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		  mPaint.setColor(color);
		  mPaint.setTextSize(getResources().getDimension(R.dimen.mode_button_text_size));
		  mPaint.setTypeface(mTypeface);
		  mPaint.setAntiAlias(true);
		  
		  // Baseline of the first text line: half the button height plus the extra padding.
		  int linePadding = (int)(getResources().getDimension(R.dimen.mode_button_height)/2 + 
				  getResources().getDimension(R.dimen.f_mode_button_text_padding));
		  
		  float textWidth = getResources().getDimension(R.dimen.mode_button_width);
		  
		  String str = "";
		  String name_token[] = name.split(" ");
		  int height = 0;
		  
		  Rect bound = new Rect();
		  
		  // Wrap the label word by word; a line is drawn once the next word would overflow the button width
		  for(int i=0;i<name_token.length;i++) {
			  str = str + name_token[i] + " ";
			  float tmp = mPaint.measureText(str);
			  
			  // An overflowing line is drawn without its last word, which is then carried to the
			  // next line.
			  // A word wider than the button on a line of its own is drawn there as it is.
			  if(tmp >= textWidth && !str.equals(name_token[i] + " ")) {
				  str = str.substring(0, str.lastIndexOf(name_token[i])) + " ";
				  mPaint.getTextBounds(str, 0, str.length(), bound);
				  
				  float startPtX = (textWidth-bound.width())/2;
				  int startPtY = (height*bound.height())+linePadding;
				  canvas.drawText(str, startPtX, startPtY, mPaint);
				  // Step back so the word that overflowed starts the next line.
				  i--;
				  height++;
				  str = "";
			  }
		  }
		  
		  // Draws the remaining words. With no wrap, height is 0, so this single line sits at
		  // linePadding.
		  float startPtX = (textWidth-mPaint.measureText(str))/2;
		  int startPtY = (height*bound.height())+linePadding;
		  canvas.drawText(str, startPtX, startPtY, mPaint);
		  super.onDraw(canvas);
	  }
	  
	  void setText(int resId) {
		  name = getResources().getString(resId);
	  }
	  
	  public void setTextColor(int color) {
		  this.color = color;
	  }
}
