/*
 * Builds a guitar-body scene inside a FrameLayout: a bridge, a sound hole, and six string holders
 * with string views, all sized from the container's width and height. It then connects the string
 * views to a Tuner fed by a PolyphonicDetector. placeBridge must run first, because addSoundHole
 * and createStringViews read bridgeView, bridgeWidth and bridgeHeight. createStringViews fills
 * noteViews, holderViews and stringCenterYs, which setupTuner and animateLayout then use;
 * animateLayout also needs soundHole and the tuner, and rescales the scene with 300 ms animations.
 * startListening, stopListening and onDestroyView drive the detector once it exists.
 */
package com.quavefen.tunerlib.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;

import com.quavefen.tuner.R;
import com.quavefen.tunerlib.animation.ResizeAnimation;
import com.quavefen.tunerlib.tuner.Tuner;
import com.quavefen.tunerlib.view.StringNote;
import com.quavefen.tunerlib.view.StringView;
import com.quavefen.tunerlib.pitch.PolyphonicDetector;

import java.util.ArrayList;
import java.util.Locale;

public class MainFragment extends Fragment {
	
	/**
	 * Set in onAttach and cleared in onDetach.
	 */
	private FragmentInteractionListener listener;
	protected FrameLayout container;
	/**
	 * Must hold the container's size in pixels before any placement method runs, since every size
	 * and position here is derived from width and height.
	 */
	protected int width;
	protected int height;
	protected boolean ready;
	
	private ImageView soundHole;
	protected ImageView bridgeView;
	protected int bridgeWidth;
	protected int bridgeHeight;
	protected float bridgeY;
	
	/**
	 * One vertical center per string, in STRING_NAMES order, written by createStringViews.
	 */
	protected float[] stringCenterYs = new float[6];
	/**
	 * X where the string views begin, which is the horizontal center of a holder. Every holder
	 * gets the same width (67% of the bridge width), so every holder gets the same value.
	 */
	protected float noteCenterX;
	
	/**
	 * Drawables are looked up by name: a holder uses "str_holder_" plus the string name (e.g.
	 * "str_holder_e_high") and a string uses "string_" plus the name (e.g. "string_e_high").
	 */
	protected final String holderPrefix = "str_holder";
	protected final String stringPrefix = "string_";
	
	/**
	 * Open-string frequencies in Hz, lowest to highest. Index i here, in STRING_NAMES and in
	 * stringCenterYs describes the same string.
	 */
	public final static double[] STRING_FREQUENCIES = new double[] {82.410, 110, 146.830, 196, 246.940, 329.630};
	/**
	 * Each name, upper-cased, must also match a StringNote constant; for example "e_high" becomes
	 * E_HIGH in createStringViews.
	 */
	public final static String[] STRING_NAMES = new String[] { "e", "a", "d", "g", "b", "e_high" };

	private Tuner tuner;
	private PolyphonicDetector pitchMonitor;
	
	/**
	 * Untyped lists. noteViews holds StringView objects and holderViews holds ImageView objects,
	 * both in STRING_NAMES order.
	 */
	protected ArrayList noteViews;
	protected ArrayList holderViews;
	
	/**
	 * Keeps animateLayout from stacking a second set of guide lines when it runs more than once.
	 */
	private boolean guidesAdded = false;

	private void addGuideLines(){
    	// The guides span from the string start to the right edge. Example: width 1000 and
    	// noteCenterX 200 give 800; a 20 px center bitmap goes at x 590, each yellow line is 390
    	// wide, and the right one starts at 610 and ends at 1000.
    	float lineSpaceMaxX = width - noteCenterX;
    	
    	Bitmap bmp;
    	ImageView imageView;
    	
    	// center green line
		bmp = BitmapFactory.decodeResource(container.getResources(), R.drawable.green_line_tall_center);
		imageView = new ImageView(container.getContext());
		imageView.setImageBitmap(bmp);
		imageView.setX((float) (noteCenterX + lineSpaceMaxX / 2f - bmp.getWidth()  / 2.));
		// The center line fills the bottom 10% of the height.
		imageView.setY(height - height * .1f);
		
		imageView.setScaleType(ScaleType.FIT_XY);
		container.addView(imageView, bmp.getWidth(), (int)(height * .1f));
		
		int centerLineW = bmp.getWidth();
		int lineW = (int) (lineSpaceMaxX / 2f - bmp.getWidth() / 2.);

		// left yellow line
		bmp = BitmapFactory.decodeResource(container.getResources(), R.drawable.gradiant_sargel_640_px_left);
		imageView = new ImageView(container.getContext());
		imageView.setImageBitmap(bmp);
		imageView.setX(noteCenterX);
		// The yellow lines are shorter and fill only the bottom 7% of the height.
		imageView.setY(height - height * .07f);
		
		imageView.setScaleType(ScaleType.FIT_XY);
		container.addView(imageView, lineW, (int)(height * .07f));
    	
    	// right yellow line, placed after the center line
		bmp = BitmapFactory.decodeResource(container.getResources(),
				R.drawable.gradiant_sargel_640_px);
		imageView = new ImageView(container.getContext());
		imageView.setImageBitmap(bmp);
		imageView.setX((float) (noteCenterX + lineSpaceMaxX / 2f + centerLineW / 2.));
		imageView.setY(height - height * .07f);

		imageView.setScaleType(ScaleType.FIT_XY);
		container.addView(imageView, lineW, (int)(height * .07f));
	}
	

	/*
	 * GETTERS AND SETTERS
	 */

	public Tuner getTuner() {
		return tuner;
	}
	
	/**
	 * Scales the bridge bitmap to ratio × height while keeping its aspect. Example: a 200×400
	 * bitmap with height 1000 and ratio 0.9 gives f ≈ 0.444, a 450×900 view, and bridgeY 50, so
	 * the bridge is centered vertically. Its x is not set.
	 */
	protected void placeBridge(double ratio){
		bridgeView = new ImageView(container.getContext());
		Bitmap bmp = BitmapFactory.decodeResource(
				container.getResources(), R.drawable.bridge);
		double f = ((double) bmp.getHeight()) / (height * ratio);
		bridgeView.setImageBitmap(bmp);
		bridgeWidth = (int)(bmp.getWidth() / f);
		bridgeHeight = (int)(bmp.getHeight() / f);
		bridgeY = (height - bridgeHeight) / 2f;
		bridgeView.setY(bridgeY);
		container.addView(bridgeView, bridgeWidth, bridgeHeight);
	}
	
	/*
	 * PUBLIC METHODS
	 */

	public void setActive(boolean active) {
		// Requires setupTuner to have run, since tuner is null until then.
		tuner.setManualMode(active);
	}

	protected void setupTuner() {
		// The Tuner receives the string views built by createStringViews, so that method must run
		// first.
		tuner = new Tuner(noteViews);

		RulerFragment rulerFragment = (RulerFragment) getActivity().getFragmentManager().findFragmentById(
				R.id.rulerFragment);
		tuner.addTuningListener(rulerFragment);

		// Both fragments are found by id in the activity's layout, and the right fragment hears
		// both offset and tuning events.
		RightFragment rightFragment = (RightFragment) getFragmentManager().findFragmentById(
				R.id.rightFragment);
		tuner.addOffsetListener(rightFragment);
		tuner.addTuningListener(rightFragment);

		// Called before the detector is created and started.
		tuner.resetToHighest();

		// The gain is set through a static call before the detector is constructed.
		com.quavefen.tunerlib.pitch.PolyphonicDetector.setGain(1.0);
		pitchMonitor = new PolyphonicDetector(tuner);
		pitchMonitor.start();
	}
	
	  /**
	   * Rescales from the current layout sizes so that the bridge fills 91% and the sound hole 83%
	   * of the height. Example: a 900 px bridge with height 1000 gives f = 900/910, so the bridge
	   * becomes 910 px tall and its width grows by the same factor.
	   */
	  protected void animateLayout(){
		  	double f = ((double) bridgeView.getLayoutParams().height) / (height * .91);
			bridgeWidth = (int)(bridgeView.getLayoutParams().width / f);
			bridgeHeight = (int)(bridgeView.getLayoutParams().height/ f);
			int anim_bridgeY = (int)((height - bridgeHeight)/2.);
			
		  	f = ((double) soundHole.getLayoutParams().height) / (height * .83);
		  	int soundHoleWidth = (int)(soundHole.getLayoutParams().width / f);
		  	int soundHoleHeight = (int)(soundHole.getLayoutParams().height/ f);
	  		// The sound hole stays at 20% of the width and is re-centered vertically.
	  		float soundHoleX =  width * .2f;
	  		float soundHoleY =  (height - soundHoleHeight)/2f;
			
		    // Holders sit one step apart, each step being 80% of the bridge height divided by 6.
		    // Example: a 910 px bridge gives int(728)/6 = 121, so holders start at 121, 242, … 726
		    // px below the bridge top.
		    int holderY_diff = (int)((int) (bridgeHeight * .80) / 6.);
			float holderY = (float) (holderY_diff + anim_bridgeY);
			
			for (int i = 0; i < noteViews.size(); i++) {
				String noteName = STRING_NAMES[i];
				ImageView holder = (ImageView) holderViews.get(i);
				
				// Uses each holder's measured size so that its aspect is kept while its width goes
				// to 67% of the new bridge width.
				f = ((double) holder.getWidth()) / (bridgeWidth * .67);
				int anim_holderImageWidth = (int)(holder.getWidth() / f);
				int anim_holderImageHeight = (int)(holder.getHeight() / f);
				// Only the bridge's y is animated, so its current x still centers the holders.
				float anim_holderX =  (float) (bridgeView.getX() + (bridgeWidth - anim_holderImageWidth)/2.);
			    
			    ResizeAnimation resizeAnimation = new ResizeAnimation(holder, anim_holderImageWidth, anim_holderImageHeight);
				resizeAnimation.setDuration(300);
				holder.startAnimation(resizeAnimation);
				holder.animate().setDuration(300).x(anim_holderX).y(holderY).start();
			    
			    StringView stringView = (StringView) noteViews.get(i);
			    int floatingDrawableID = getResources().getIdentifier(stringPrefix + noteName, "drawable", container.getContext().getPackageName());
			    Bitmap bitmap = BitmapFactory.decodeResource(container.getResources(), floatingDrawableID);
			    // The string runs from the holder's center to the right edge. Example: width 1000,
			    // holder x 100 and holder width 200 give stringW = 900 − 100 = 800, starting at
			    // 200 and ending at 1000.
			    f = ((double) bitmap.getWidth()) / (width - anim_holderX);
			    int stringW = (int)(bitmap.getWidth() / f - anim_holderImageWidth/2.);
			    int stringH = (int)(bitmap.getHeight() / f);
			            
			    stringView.setMinimumHeight(stringH * 3);
			    
			    // Set inside the loop so that addGuideLines, called below, sees the animated
			    // string start.
			    noteCenterX = anim_holderX + anim_holderImageWidth / 2f;
			    
			    stringView.animateImage(stringH, stringW, 300);
			    
			    // The string view's height matches the holder's height, the same as when it was
			    // created.
			    ResizeAnimation stringResizeAnimation = new ResizeAnimation(stringView, stringW, anim_holderImageHeight);
			    stringResizeAnimation.setDuration(300);
				stringView.startAnimation(stringResizeAnimation);
				stringView.animate().setDuration(300).x(noteCenterX).y(holderY).start();

				holderY += holderY_diff;
			}
			
			ResizeAnimation bridgeResizeAnimation = new ResizeAnimation(bridgeView,  bridgeWidth, bridgeHeight);
			bridgeResizeAnimation.setDuration(300);
			bridgeView.startAnimation(bridgeResizeAnimation);
			bridgeView.animate().setDuration(300).y(anim_bridgeY).start();
			
			ResizeAnimation soundHoleResizeAnimation = new ResizeAnimation(soundHole,  soundHoleWidth, soundHoleHeight);
			soundHoleResizeAnimation.setDuration(300);
			soundHole.startAnimation(soundHoleResizeAnimation);
			soundHole.animate().setDuration(300).x(soundHoleX).y(soundHoleY).start();
			
	        // Guides are added only in all-strings mode, and only once.
	        if (tuner.isAllStringsMode() && !guidesAdded){
	        	addGuideLines();
				guidesAdded = true;
	        }
	  }
	  

	  public void setReady(){
		  ready = true;
	  }

	
	 protected void addSoundHole(){
	    	Bitmap bmp = BitmapFactory.decodeResource(container.getResources(), R.drawable.sound_hole);
	        // Requires placeBridge to have run; the sound hole's height becomes 95% of the
	        // bridge's height.
	        double f = ((double) bmp.getHeight()) / (bridgeHeight * .95);
			int w = (int)(bmp.getWidth() / f);
			int h = (int)(bmp.getHeight() / f);
			
			soundHole = new ImageView(container.getContext());
			soundHole.setImageBitmap(bmp);
			soundHole.setX((float) (width * .2));
			soundHole.setY((float) ((height - h)/2.));
			container.addView(soundHole, w, h);

	 }
	  
	 protected void createStringViews(){

		    // Uses the same spacing rule as animateLayout, starting one step below the bridge top.
		    int holderY_diff = (int)((int) (bridgeHeight * .80) / 6.);
		    float holderY = (float) (holderY_diff + bridgeView.getY());
		    
		    noteViews = new ArrayList();
		    holderViews = new ArrayList();
			for (int i = 0; i < STRING_NAMES.length; i++) {

			  String noteName = STRING_NAMES[i];
			  int holderDrawableID = getResources().getIdentifier(holderPrefix + "_" + noteName, "drawable", container.getContext().getPackageName());
			  Bitmap holderBitmap = BitmapFactory.decodeResource(container.getResources(), holderDrawableID);
			  double f = ((double) holderBitmap.getWidth()) / (bridgeWidth * .67);
			  int holderImageWidth = (int)(holderBitmap.getWidth() / f);
			  int holderImageHeight = (int)(holderBitmap.getHeight() / f);
			  
				// Set string holder
			  ImageView holder = new ImageView(container.getContext()); 
			  holder.setImageBitmap(holderBitmap);
			  // Centers the holder horizontally on the bridge.
			  float holderX =  (float) (bridgeView.getX() + (bridgeWidth - holderImageWidth)/2.);
			  holder.setX(holderX);
			  holder.setY(holderY);
				
			  // Records each holder's vertical center, indexed like STRING_NAMES.
			  stringCenterYs[i] = holderY + (holderImageHeight/2f);
				
			  holderViews.add(holder);
			
			  // Set string image
			  int floatingDrawableID = getResources().getIdentifier(stringPrefix + noteName, "drawable", container.getContext().getPackageName());
			  Bitmap bitmap = BitmapFactory.decodeResource(container.getResources(), floatingDrawableID);

			  StringView stringView;
			  
			  // The string width is sized so that the string ends at the container's right edge,
			  // since the string starts at the holder's center.
			  f = ((double) bitmap.getWidth()) / (width - holderX);
			  int stringW = (int)(bitmap.getWidth() / f - holderImageWidth/2.);
			  int stringH = (int)(bitmap.getHeight() / f);
 
			  // Uses a fixed locale so the conversion to the enum name does not depend on the
			  // device's locale.
			  StringNote note = StringNote.valueOf(noteName.toUpperCase(Locale.ENGLISH));
			  stringView = new StringView(container.getContext(), note, STRING_FREQUENCIES[i]);
			  stringView.setMinimumHeight(stringH * 3);
			  
			  stringView.setImageBitmap(bitmap);
			  noteCenterX = holderX + holderImageWidth / 2f;
			  stringView.setX(noteCenterX);
			  stringView.setY(holderY);
			  stringView.setStringHeight(stringH);
			  
			  // The string is added before its holder, so the FrameLayout draws the holder on top
			  // of the string's end.
			  container.addView(stringView, stringW, holderImageHeight);
			  container.addView(holder, holderImageWidth, holderImageHeight);

				holderY += holderY_diff;

				noteViews.add(stringView);
			}
	 }


	/*
	 * LIFECYCLE METHODS
	 */
	
 	public void stopListening() {
		// The detector is null until setupTuner runs, so calls made before that do nothing.
		if (pitchMonitor != null) {
			pitchMonitor.stop();
		}
	}

	public void startListening() {
		if (pitchMonitor != null) {
			pitchMonitor.start();
		}
	}

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
        	// A host activity that does not implement the listener fails here, with a message
        	// naming that activity.
        	listener = (FragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    
    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate the layout for this fragment
    	this.container = (FrameLayout) inflater.inflate(R.layout.fragment_main, container, false);
    	// Registered so the listener runs once the container has been laid out and its size is
    	// known.
    	this.container.getViewTreeObserver().addOnGlobalLayoutListener( new MainLayoutListener(this) );
    	return this.container;
		
	}

    /*
	 * DESTRUCTOR METHODS
	 */
	
    
    @Override
	public void onDestroyView() {
		// Stops the detector before the view hierarchy it reports into is torn down.
		stopListening();
		super.onDestroyView();
	}
    
    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }
}
