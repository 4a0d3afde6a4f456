/*
 * Animates a view's layout size from the width and height it has when the animation is built to a
 * target size. Each frame rewrites the view's layout params and asks for a new layout.
 */
package com.quavefen.tunerlib.animation;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class ResizeAnimation extends Animation
{
	final int targetWidth;
	private View view;
	private int startHeight;
	private int targetHeight;
	final int startWidth;
	
	public ResizeAnimation(View view, int targetWidth, int targetHeight)
	{	
	  this.view = view;
	  this.targetWidth = targetWidth;
	  this.targetHeight = targetHeight;
	  // The start size is read once, here; a view that has not been laid out yet reports 0 and
	  // grows from 0.
	  startWidth = view.getWidth();
	  startHeight = view.getHeight();
	}
	
	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t)
	{
	  // Linear interpolation, truncated by the cast: going from width 100 to 300 at
	  // interpolatedTime 0.5 gives 100 + 200 * 0.5 = 200.
	  int newWidth = (int) (startWidth + (targetWidth - startWidth) * interpolatedTime);
	  int newHeight = (int) (startHeight + (targetHeight - startHeight) * interpolatedTime);
	
	  view.getLayoutParams().width = newWidth;
	  view.getLayoutParams().height = newHeight;
	  view.requestLayout();
	}
	
	@Override
	public void initialize(int width, int height, int parentWidth, int parentHeight)
	{
		super.initialize(width, height, parentWidth, parentHeight);
	}
	
	@Override
	public boolean willChangeBounds()
	{
	  // Tells the framework that the view's bounds change during the animation.
	  return true;
	}
}
