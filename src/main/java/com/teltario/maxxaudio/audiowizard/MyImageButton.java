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
    
	  public MyImageButton(Context context, AttributeSet attrs)
	  {
	    super(context, attrs);
	  }

	  
	  protected void onDraw(Canvas canvas){
		  Paint paint = new Paint();
		  paint.setStyle(Paint.Style.FILL_AND_STROKE);
		  paint.setColor(color);
		  paint.setTextSize(getResources().getDimension(R.dimen.mode_button_text_size));
		  paint.setTypeface(mTypeface);
		  paint.setAntiAlias(true);
		  
		  // Baseline of the first text line: half the button height plus the extra padding.
		  int linePadding = (int)(getResources().getDimension(R.dimen.mode_button_height)/2 + 
				  getResources().getDimension(R.dimen.f_mode_button_text_padding));
		  
		  float textWidth = getResources().getDimension(R.dimen.mode_button_width);
		  
		  String line = "";
		  String name_token[] = name.split(" ");
		  int lineIndex = 0;
		  
		  Rect bound = new Rect();
		  
		  // Wrap the label word by word; a line is drawn once the next word would overflow the button width
		  for(int i=0;i<name_token.length;i++) {
			  line = line + name_token[i] + " ";
			  float lineWidth = paint.measureText(line);
			  
			  // An overflowing line is drawn without its last word, which is then carried to the
			  // next line.
			  // A word wider than the button on a line of its own is drawn there as it is.
			  if(lineWidth >= textWidth && !line.equals(name_token[i] + " ")) {
				  line = line.substring(0, line.lastIndexOf(name_token[i])) + " ";
				  paint.getTextBounds(line, 0, line.length(), bound);
				  
				  float startPtX = (textWidth-bound.width())/2;
				  int startPtY = (lineIndex*bound.height())+linePadding;
				  canvas.drawText(line, startPtX, startPtY, paint);
				  // Step back so the word that overflowed starts the next line.
				  i--;
				  lineIndex++;
				  line = "";
			  }
		  }
		  
		  // Draws the remaining words. With no wrap, lineIndex is 0, so this single line sits at
		  // linePadding.
		  float startPtX = (textWidth-paint.measureText(line))/2;
		  int startPtY = (lineIndex*bound.height())+linePadding;
		  canvas.drawText(line, startPtX, startPtY, paint);
		  super.onDraw(canvas);
	  }
	  
	  void setText(int resId) {
		  name = getResources().getString(resId);
	  }
	  
	  public void setTextColor(int color) {
		  this.color = color;
	  }
}
