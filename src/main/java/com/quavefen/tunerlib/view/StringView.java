/*
 * Android view for one string: a full-size image plus, in all-strings mode, red, blue and green
 * pick images sized to the view's height. Tuner calls its colour methods, which post small tasks
 * to the UI thread and share one handler and one reset task, so a flash turns back after 500 ms
 * unless markTuned cancels the reset. setRedPickFreq maps a frequency to the red pick's position
 * and the green pick's opacity. Touching the view passes it to the registered
 * StringSelectListener.
 */
package com.quavefen.tunerlib.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.quavefen.tuner.R;
import com.quavefen.tunerlib.animation.ResizeAnimation;
import com.quavefen.tunerlib.listener.StringSelectListener;

@SuppressWarnings("SuspiciousNameCombination")
public class StringView extends FrameLayout implements View.OnTouchListener {
    /**
     * Display names indexed by StringNote ordinal, so the two orders must stay aligned; the high E
     * shows as a lowercase e.
     */
    private static final String[] NOTE_NAMES = new String[]{"E", "A", "D", "G", "B", "e"};
    /**
     * Set by AnimatingListener while a red-pick animation runs.
     */
    protected boolean animating;
    ImageView stringImage;
    ImageView redPick;
    ImageView greenPick;
    /**
     * Created on the thread that builds the view; used to delay and cancel the colour reset.
     */
    Handler handler = new Handler();
    /**
     * One reset instance per view, so removeCallbacks can cancel a pending reset before it fires.
     */
    Runnable resetColorTask = new ResetColorTask(this);
    private double frequency;
    /**
     * Direction of the last posted red-pick move, used to let a reversing target interrupt a
     * running animation.
     */
    private boolean movedLeft;
    private final StringNote note;
    private boolean active = false;
    private StringSelectListener stringListener;
    private ImageView bluePick;

    /**
     * The image fills the view and is stretched with FIT_XY; the reference frequency is what
     * isTunedTo and setRedPickFreq compare against.
     */
    public StringView(Context context, StringNote note, double frequency) {
        super(context);
        addOnLayoutChangeListener(new StringLayoutListener(this));
        stringImage = new ImageView(context);
        final LayoutParams layoutParams = new LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT
        );
        layoutParams.gravity = Gravity.CENTER_VERTICAL;
        stringImage.setLayoutParams(layoutParams);
        stringImage.setScaleType(ImageView.ScaleType.FIT_XY);
        addView(stringImage);
        this.note = note;
        setFrequency(frequency);
        setOnTouchListener(this);
    }

    /**
     * Built on the first call and only reshown after that. Size and position come from the view's
     * current size, so it needs a finished layout; a zero height would give a zero-sized pick.
     */
    private void createBluePick() {
        if (bluePick == null) {
            final Bitmap bm = BitmapFactory.decodeResource(getResources(), R.drawable.blue_pick);
            bluePick = new ImageView(getContext());
            bluePick.setImageBitmap(bm);
            final float bluePickHeight = getHeight();
            // Width keeps the bitmap's aspect ratio at the view's height: a 50 by 200 bitmap in a
            // 400-pixel-high view gets a width of 100.
            final int bluePickWidth = (int) (bluePickHeight * ((double) bm.getWidth() / bm.getHeight()));
            final float bluePickX = (float) ((getWidth() - bluePickWidth) / 2.);
            final float bluePickY = ((getHeight() - bluePickHeight) / 2f);
            bluePick.setY(bluePickY);
            bluePick.setX(bluePickX);
            bluePick.setScaleType(ImageView.ScaleType.FIT_XY);
            final LayoutParams layoutParams = new LayoutParams(
                    bm.getWidth(),
                    bm.getHeight()
            );
            bluePick.setLayoutParams(layoutParams);
            addView(bluePick);
            // Layout parameters start at the bitmap size and are then overwritten with the scaled
            // size.
            bluePick.getLayoutParams().width = bluePickWidth;
            bluePick.getLayoutParams().height = (int) bluePickHeight;
        }
        bluePick.setVisibility(View.VISIBLE);
    }

    private void createGreenPick() {
        if (greenPick == null) {
            final Bitmap bm = BitmapFactory.decodeResource(getResources(), R.drawable.green_pick);
            greenPick = new ImageView(getContext());
            greenPick.setImageBitmap(bm);
            final float greenPickHeight = getHeight();
            final int greenPickWidth = (int) (greenPickHeight * ((double) bm.getWidth() / bm.getHeight()));
            final float greenPickX = (float) ((getWidth() - greenPickWidth) / 2.);
            final float greenPickY = ((getHeight() - greenPickHeight) / 2f);
            greenPick.setY(greenPickY);
            greenPick.setX(greenPickX);
            greenPick.setScaleType(ImageView.ScaleType.FIT_XY);
            final LayoutParams layoutParams = new LayoutParams(
                    bm.getWidth(),
                    bm.getHeight()
            );
            greenPick.setLayoutParams(layoutParams);
            addView(greenPick);
            greenPick.getLayoutParams().width = greenPickWidth;
            greenPick.getLayoutParams().height = (int) greenPickHeight;
        }
        greenPick.setVisibility(View.VISIBLE);
        // Starts invisible; GreenFadeTask raises the opacity as readings near the reference.
        greenPick.setAlpha(0); //fully transparent
    }

    private void createRedPick() {
        if (redPick == null) {
            final Bitmap bm = BitmapFactory.decodeResource(getResources(), R.drawable.red_pick);
            redPick = new ImageView(getContext());
            redPick.setImageBitmap(bm);
            final int redPickHeight = getHeight();
            final int redPickWidth = (int) (redPickHeight * ((double) bm.getWidth() / bm.getHeight()));
            final float redPickX = (float) ((getWidth() - redPickWidth) / 2.);
            final float redPickY = ((getHeight() - redPickHeight) / 2f);
            redPick.setY(redPickY);
            redPick.setX(redPickX);
            redPick.setScaleType(ImageView.ScaleType.FIT_XY);
            final LayoutParams layoutParams = new LayoutParams(
                    bm.getWidth(),
                    bm.getHeight()
            );
            redPick.setLayoutParams(layoutParams);
            addView(redPick);
            redPick.getLayoutParams().width = redPickWidth;
            redPick.getLayoutParams().height = redPickHeight;
            // The listener attached to this view's property animator keeps the animating flag
            // current for every later red move.
            redPick.animate().setListener(new AnimatingListener(this));
        }
        redPick.setVisibility(View.VISIBLE);
    }

    /**
     * Recentres only the x position of each existing pick, using its laid-out width.
     */
    protected void centerPicks() {
        if (redPick != null) {
            redPick.setX((float) ((getWidth() - redPick.getWidth()) / 2.));
        }
        if (bluePick != null) {
            bluePick.setX((float) ((getWidth() - bluePick.getWidth()) / 2.));
        }
        if (greenPick != null) {
            greenPick.setX((float) ((getWidth() - greenPick.getWidth()) / 2.));
        }
    }

    /**
     * Starts a ResizeAnimation on the string image only, passing width before height; the picks
     * keep their size.
     */
    public void animateImage(final int newHeight, int newWidth, long duration) {
        final ResizeAnimation resizeAnimation = new ResizeAnimation(stringImage, newWidth, newHeight);
        resizeAnimation.setDuration(duration);
        stringImage.startAnimation(resizeAnimation);
    }

    /**
     * In tune means within .35 Hz either way: for a 110 Hz reference, 109.7 counts and 109.6 does
     * not.
     */
    public boolean isTunedTo(final double curFreq) {
        return Math.abs(frequency - curFreq) <= .35;
    }

    public void markTuned() {
        // A pending flash reset is cancelled first, so it cannot clear the cyan mark after the
        // mark is set.
        handler.removeCallbacks(resetColorTask);
        post(new CyanTask(this));
    }

    /**
     * The tint changes when the posted task runs, not at call time.
     */
    public void clearColor() {
        post(new ClearColorTask(this));
    }

    public void flashRed() {
        post(new RedFlashTask(this));
    }

    public void createPickImages() {
        createRedPick();
        createBluePick();
        createGreenPick();
    }

    /**
     * Only hides the picks; they stay attached, and createPickImages shows them again.
     */
    public void hidePicks() {
        if(redPick != null) {
            redPick.setVisibility(INVISIBLE);
        }
        if(bluePick != null) {
            bluePick.setVisibility(INVISIBLE);
        }
        if(greenPick != null) {
            greenPick.setVisibility(INVISIBLE);
        }
    }

    public void flashTuned() {
        post(new CyanFlashTask(this));
    }

    public String getDisplayName() {
        return NOTE_NAMES[note.ordinal()];
    }

    public double getFrequency() {
        return frequency;
    }

    public StringNote getName() {
        return note;
    }

    public StringSelectListener getStringListener() {
        return stringListener;
    }

    /**
     * Consumes the touch only when a listener is set; every touch event delivered here, including
     * moves and releases, reports the selection again.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (stringListener != null) {
            stringListener.onStringSelected(this);
            return true;
        }
        return false;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public void setFrequency(double frequency) {
        this.frequency = frequency;
    }

    public void setImageBitmap(Bitmap bitmap) {
        stringImage.setImageBitmap(bitmap);
    }

    /**
     * Returns at once until createPickImages has built the picks.
     */
    public void setRedPickFreq(final double freq) {
        if (redPick != null) {
            //map frequency to x coordinate on View
            int newRedTargetX = 0;
            // Positive offsets map onto the right half and negative ones onto the left, both
            // scaled so that 30 Hz reaches the edge of that half.
            final double offset = freq - getFrequency();

            // With a width of 600 and a 40-pixel pick, +15 Hz gives 300 + 300 × 15 / 30 − 20 =
            // 430; the cap keeps the x at no more than 580, half a pick short of the right edge.
            if (offset > 0) {
                newRedTargetX = (int) ((double) (getWidth() / 2) +
                        ((double) (getWidth() / 2)) * offset / (getFrequency() + 30d - getFrequency()))
                        - redPick.getWidth() / 2;
                if (newRedTargetX > getWidth() - (redPick.getWidth() / 2)) {
                    newRedTargetX = getWidth() - (redPick.getWidth() / 2);
                }
            } else {
                // With the same sizes, −30 Hz gives 300 − 300 − 20 = −20, which the clamp raises
                // to 0.
                newRedTargetX = (int) ((double) (getWidth() / 2) +
                        ((double) (getWidth() / 2)) * offset / (getFrequency() - (getFrequency() - 30d)))
                        - redPick.getWidth() / 2;
                if (newRedTargetX < 0) {
                    newRedTargetX = 0;
                }
            }

            //map abs(offset) to green opacity
            // Runs on every call, even when the pick does not move.
            post(new GreenFadeTask(this, offset));

            final int finalNewRedTargetX = newRedTargetX;
            // Duration scales with the distance across the width: a 300-pixel move on a 600-pixel
            // view takes 1000 ms, and a full width takes 2000 ms.
            final int finalDuration = (int) ((Math.abs(newRedTargetX - redPick.getX()) / ((float) getWidth())) * 2000);
            //move when idle or when the direction of movement changes
            if (!animating
                    || ((!movedLeft || !(finalNewRedTargetX - redPick.getX() < 0))
                    && (movedLeft || !(finalNewRedTargetX - redPick.getX() > 0)))
                    ) {
                // Reached when no animation is running, or while one runs only if the new target
                // lies opposite to the last move's direction; an equal target posts nothing.
                if (finalNewRedTargetX != redPick.getX()) {
                    movedLeft = (finalNewRedTargetX - redPick.getX() < 0);
                    post(new RedMoveTask(this, finalNewRedTargetX, finalDuration));
                }
            }
        }
    }

    /**
     * Writes the image's layout height in place; this method does not request a layout itself.
     */
    public void setStringHeight(final int height) {
        stringImage.getLayoutParams().height = height;
    }

    public void setStringListener(StringSelectListener stringSelectListener) {
        this.stringListener = stringSelectListener;
    }
}
