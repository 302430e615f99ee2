package com.norberex;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.View;

/**
 * A View that draws the camera frames together with overlays
 * (buttons, labels and the measurement bar).
 */
final class OverlayView extends View{
	
	/**
	 * Static, so every OverlayView instance shares one lock for drawing.
	 */
	public static DrawLock lock = new DrawLock();
	
	public CameraDetectorActivity activity = null;
	
	public String label = "";
	public Rect drawArea = null;
	public Bitmap backBuffer = null;
	private Bitmap heartIcon = null;
	public Bitmap frame = null;
	public Bitmap background = null;
	/**
	 * A negative value means no result yet, which turns on the progress button, the bar counter
	 * and the label.
	 */
	public float measurement = -1.0f;
	public float lastValue = -1.0f;
	public boolean highlighted = false;
	public boolean useAltButton = false;
	public int state = -1;
	int barCount = 0;
	public int phase = 0;
	public long showAfterMillis = 0;
	
	private Point center = new Point(0,0);
	private float radius = 0;
	public float progress = -1;
	private Paint captionPaint = new Paint();
	private Rect textBounds = new Rect();
	
	private boolean splitMode = false;
	
	public OverlayView(Context context){
	    super(context);
	    setKeepScreenOn(true);
	    this.heartIcon = BitmapFactory.decodeResource(getResources(),
	    		getResources().getIdentifier("heart", "drawable", context.getPackageName()));
	}
	
	/**
	 * 	Draw the bitmap on a canvas, if bitmap is not null.
	 *	@param canvas Canvas to draw on.
	 *	@param bmp Bitmap that should be drawn.
	 *  @param rect Drawing rectangle.
	 */
	private static void drawBitmapIfSet(Canvas canvas, Bitmap bmp, Rect rect) {
		if (bmp != null) {
			canvas.drawBitmap(bmp, null, rect, null);
		}
	}
		
	/**
	 * 	Draw overlay to canvas (text, heart rate bar, ...).
	 *  @param canvas Canvas to draw.
	 *  @param rect Drawing rectangle.
	 *  @param drawProgress Boolean indicating, if progress shoud be shown. 
	 */
	private void drawOverlays(Canvas canvas, Rect rect, boolean drawProgress) {
		// The progress button is shown only while measuring, that is with no result and state 1 or
		// 2, whatever the caller passes.
		boolean measuring = this.measurement < 0 && (this.state == 1 || this.state == 2);
		if (!measuring) {
			drawProgress = false;
		}

		// This copy is made before the null check, so rect must never be null here.
		Rect fullRect = new Rect(rect);
		
		if (rect != null) {
			long time = System.currentTimeMillis();			
			// Text scales with the drawing area; a 480-pixel-high area gives 30-pixel text.
			int textSize = rect.height() / 16;
			
			// Draw text
			Paint textPaint = new Paint();
			textPaint.setTextSize(textSize);
			textPaint.setStyle(Paint.Style.FILL);
			textPaint.setColor(0xFFFF0000);
						
			if(this.state == 4) {				
				
				// Draw the two confirmation circles
				Point leftCenter = new Point();
				Point rightCenter = new Point();
				
				int circleOffset = rect.width() / 20;
				leftCenter.x = (rect.right + rect.left)/2 - 2*circleOffset;
				rightCenter.x = (rect.right + rect.left)/2 + 2*circleOffset;
				leftCenter.y = rightCenter.y = rect.bottom - circleOffset*3/2;
				
				textPaint.setColor(this.highlighted ? 0xCFFF0000 : 0x20FF0000);
				canvas.drawCircle(leftCenter.x, leftCenter.y, circleOffset, textPaint);
				textPaint.setColor(this.highlighted ? 0x2000FF00 : 0xCF00FF00);
				canvas.drawCircle(rightCenter.x, rightCenter.y, circleOffset, textPaint);				
			}
			
			// Draw progress information, if needed
			if (drawProgress && this.background == null && this.progress != 1.0f) {
				// The button's center and radius are stored so that isInsideButton can test
				// touches against the button as last drawn.
				this.radius = rect.width() / 16;
				this.center.x = (int)(rect.right - radius*2);
				this.center.y = (int)(rect.top + radius*3);

				if(useAltButton) {
					textPaint.setColor(0x7fff0000);
					canvas.drawCircle(this.center.x, this.center.y, this.radius, textPaint);
					if(this.progress > 0) {
						textPaint.setColor(0xff00ff00);
						canvas.drawCircle(this.center.x, this.center.y, this.radius * this.progress, textPaint);

						if(this.progress > 0.25f) {
							textPaint.setColor(0xff007f00);
							canvas.drawCircle(this.center.x, this.center.y, this.radius * (this.progress - 0.2f), textPaint);
						}
					}
					if(this.activity != null) {
						String text = this.activity.getStringByName("button2");

						this.captionPaint.setColor(0x7fff0000);
						// The caption takes its size from the local text paint.
						this.captionPaint.setTextSize(textPaint.getTextSize());
						this.captionPaint.getTextBounds(text, 0, text.length(), this.textBounds);

						canvas.drawText(text, this.center.x - this.textBounds.width()/2, this.center.y + this.radius*1.2f + this.textBounds.height(), this.captionPaint);
					}
				}	else {	
					textPaint.setColor(0xAFFFFF00);
					canvas.drawCircle(this.center.x, this.center.y, this.radius, textPaint);
					if(this.activity != null) {
						String text = this.activity.getStringByName("button1");

						this.captionPaint.setColor(0xAFFFFF00);
						this.captionPaint.setTextSize(textPaint.getTextSize());
						this.captionPaint.getTextBounds(text, 0, text.length(), this.textBounds);

						canvas.drawText(text, this.center.x - this.textBounds.width()/2, this.center.y + this.radius*1.2f + this.textBounds.height(), this.captionPaint);
					}
				}
			}			

			// The label is hidden while a result exists, the alternate button is active, the delay
			// has not passed, or phase is not 0.
			if((this.measurement >= 0) || this.useAltButton || time <= this.showAfterMillis || this.phase != 0) {
				// do not show anything at the moment
			} else if (this.label.length() > 0) {
				textPaint.setColor(0xAFFF0000);
				canvas.drawText(this.label, rect.left + textSize, rect.top + textSize, textPaint);
			}

			// draw bar counter
			if(this.state == 2 && this.measurement < 0) {
				int spread = rect.width() / 20;
				Rect squareRect = new Rect();
				// One red square means no bars yet; once barCount is above zero the first square
				// turns green and a red second square appears beside it.
				if (this.barCount <= 0) {
					textPaint.setColor(0xBFFF0000);
				} else {
					textPaint.setColor(0xBF00FF00);
				}
				squareRect.left = rect.left + spread / 2;
				squareRect.top = rect.top + spread;
				squareRect.bottom = squareRect.top + spread * 2;
				squareRect.right = squareRect.left + spread;

				canvas.drawRect(squareRect.left, squareRect.top, squareRect.right, squareRect.bottom, textPaint);

				if (this.barCount > 0) {
					textPaint.setColor(0xBFFF0000);
					squareRect.left = rect.left + spread * 2;
					squareRect.top = rect.top + spread;
					squareRect.bottom = squareRect.top + spread * 2;
					squareRect.right = squareRect.left + spread;

					canvas.drawRect(squareRect.left, squareRect.top, squareRect.right, squareRect.bottom, textPaint);
				}
			}


			// Draw last measurement result
			if(this.measurement > 0 && this.splitMode) { 								
				int mlHeight = textSize*5/2;
				Context context = this.getContext();
				Rect mlRect = new Rect(rect);
				mlRect.right = mlRect.left + mlHeight;
				// The bar height is proportional to the measurement on a 0–100 scale; the area
				// height minus 1.5 label heights is the 100 mark.
				mlRect.top = mlRect.bottom - (int)((fullRect.height() - 3*mlHeight/2)*this.measurement/100);
				
				Rect iconRect = new Rect(mlRect);
				iconRect.bottom = mlRect.top; // lower position
				iconRect.top = iconRect.bottom - mlHeight; // upper position

				textPaint.setColor(0xAF00F000);
				canvas.drawRect(mlRect, textPaint);
				canvas.drawBitmap(this.heartIcon, null, iconRect, null);
				
				// Draw exact value of measurement
				textPaint.setColor(0xFFFFFFFF);
				// This doubles the text size of the local paint only for the number; the red
				// caption below keeps the doubled size.
				textPaint.setTextSize(textPaint.getTextSize()*2);
				canvas.drawText("" + (int) (this.measurement + .5f), mlRect.left, mlRect.centerY(), textPaint);
				
				
				
				// Draw text
				textPaint.setColor(0xFFFF0000);
				
				String texts = context.getString(
							getResources().getIdentifier("MeasurementText", "string", context.getPackageName()));
				
				// The string resource is split on "/" into five sentences, ordered from the
				// highest measurement range to the lowest; with fewer than five parts, no sentence
				// is drawn.
				String[] vals = texts.split("/");
				
				if(vals.length >= 5) {
					
					// Analyze measurement and show some sentence about that stuff 
					if(this.measurement > 90) { 
						canvas.drawText(vals[0], mlRect.right + 5, mlRect.bottom - textSize, textPaint);
					} else if(this.measurement > 60) { 
						canvas.drawText(vals[1], mlRect.right + 5, mlRect.bottom - textSize, textPaint);
					} else if(this.measurement > 40) { 
						canvas.drawText(vals[2], mlRect.right + 5, mlRect.bottom - textSize, textPaint);						
					} else if(this.measurement > 10) { 
						canvas.drawText(vals[3], mlRect.right + 5, mlRect.bottom - textSize, textPaint);						
					} else {
						canvas.drawText(vals[4], mlRect.right + 5, mlRect.bottom - textSize, textPaint);						
					}					
				}
			}			
		}
	}
	
	/**
	 *	Determine if finger touches the current button 
	 *  @param x x position in OverlayView frame
	 *  @param y y position in OverlayView frame
	 *  @return Boolean indicating if finger touches the button. 
	 */
	final public Boolean isInsideButton(float x, float y) {
		// The squared distance avoids a square root. Radius 0 means no button has been drawn yet,
		// so no touch counts as inside the button.
		if(this.radius > 0 && (center.x-x)*(center.x-x) + (center.y-y)*(center.y-y) < this.radius*this.radius) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * 	Create back buffer image in size of specified width and height
	 *	@param width
	 *	@param height
	 */
	public final void ensureBuffer(int width, int height) {
		if(this.backBuffer == null || width != this.backBuffer.getWidth() || height != this.backBuffer.getHeight()) {
			// The buffer is reallocated only when the size changes.
			this.backBuffer = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		}
	}
	
	/**
	 * 	Draw frame, image and overlays to canvas, to eventually display it on screen.
	 *	@param canvas Canvas to draw.
	 *	@param rect Drawing rectangle.
	 */
	final void drawFrame(Canvas canvas, Rect rect) {
		Rect rectCopy;
		
		if (this.background != null){
			rectCopy = new Rect(rect);
			drawBitmapIfSet(canvas, this.background, rectCopy);
		}
		
		// When a frame is set it is drawn without the back buffer or any overlays.
		if(this.frame != null) {			
			rectCopy = new Rect(rect);
			drawBitmapIfSet(canvas, this.frame, rectCopy);
		} else {
			if (this.backBuffer != null) {			
				rectCopy = new Rect(rect);
				drawBitmapIfSet(canvas, this.backBuffer, rectCopy);
			}
			
			boolean drawProgress = this.measurement < 0 && (this.state == 1 || this.state == 2);
			drawOverlays(canvas, new Rect(rect), drawProgress);
		}
	}
	
	/**
	 * 	Draw left and right frame, image and overlays to two canvases in left and right half of passed canvas, to eventually display it on screen.
	 *	@param canvas Canvas to draw.
	 *	@param rect Drawing rectangle.
	 *  @param left Left frame that has to be drawn to canvas.
	 *  @param right Right frame that has to be drawn to canvas.
	 *  @param drawProgress Boolean indicating if progress should be drawn.
	 */
	final void drawSplit(Canvas canvas, Rect rect, Bitmap left, Bitmap right, boolean drawProgress) {
		// splitMode turns on the result bar in drawOverlays only during this call, and it is reset
		// at the end of the method.
		if(drawProgress) {this.splitMode = true;}
		if(right != null) {
			int screenWidth = rect.width();
			int screenHalf = screenWidth / 2;
			int previewWidth = screenWidth / 2;	
			int previewCenter = screenWidth / 4;
			int previewHeight = rect.height();
			
			// Prepare source and destination rectangles
			Rect src = new Rect(rect.left + previewCenter, rect.top, rect.left + previewCenter + previewWidth, rect.bottom);
			Rect dst1 = new Rect(0,0,screenHalf, previewHeight);
			Rect dst2 = new Rect(screenHalf,0,screenWidth, previewHeight);

			// Draw the two bitmaps
			canvas.drawBitmap(left, src, dst1, null);
			canvas.drawBitmap(right, src, dst2, null);
				
			// Draw overlays
			if(drawProgress) {
				drawOverlays(canvas, src, false);
			}			
		} else if(drawProgress) { // take what we got
			drawOverlays(canvas, rect, false);
		}
		if(drawProgress) {this.splitMode = false;}
		
	}

	/**
	 * onDraw event for view
	 */
    @Override 
    protected final void onDraw(Canvas canvas){
    	
    	// The whole onDraw body runs under the shared DrawLock.
    	synchronized (lock) {
            if(this.drawArea != null) {
            	drawFrame(canvas, this.drawArea);
            }
            
        	super.onDraw(canvas);
    	}
    }
}
