/*
 * Lays out child pages side by side, each at least as wide as the gallery, and moves between them
 * with horizontal drags and flings that snap to a page when the finger lifts. Children are treated
 * as PageImage, which receives vertical pans, pinch-zoom factors, taps and a mode: active for the
 * current page, prepare for its two neighbours and inactive for all others. onTouchEvent uses
 * mTouchState to choose between rest, scrolling and zooming, and the nested ScaleListener moves
 * the state into and out of zooming. Snaps are animated by a Scroller, and computeScroll commits
 * the new current page once the animation ends and then notifies the OnScreenSwitchListener.
 */
package com.solreto.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

/**
 * The ImageGallery allows the user to navigate pages via a horizontal scrolling mechanism.
 */
public class ImageGallery extends ViewGroup {
	
    // The velocity at which a fling gesture will cause us to snap to the next screen
    private static final int SNAP_VELOCITY = 1000;
    /**
     * Marks that no page is current yet, before the first onMeasure, and that no snap target is
     * pending in mNextScreen.
     */
    private static final int INVALID_SCREEN = -1;
    
    private static final int INVALID_POINTER_ID = -1;

    /**
     * Animates snaps; computeScroll copies its current x into the scroll position on each frame.
     */
    private Scroller mScroller;
    private VelocityTracker mVelocityTracker;
    
    /**
     * Set on an orientation change and by setImageMode; the next onLayout then scrolls so the
     * current page's left edge is at the view's left edge.
     */
    private boolean mResetScroll;
    private int mTouchSlop;
    private int mMaximumVelocity;
    private int mCurrentScreen;
    private int mNextScreen;
    private float mLastTouchX;
    private float mLastTouchY;
    private int mTouchState;
    /**
     * Latest clamped factor from ScaleListener.onScale, applied to the current page on each
     * ACTION_MOVE while zooming.
     */
    private float mScaleFactor;

    private static final int STATE_REST = 0;
    private static final int STATE_SCROLLING = 1;
    private static final int STATE_ZOOMING = 2;
    
    private static final int MODE_PORTRAIT = 1;
    private static final int MODE_LANDSCAPE = 2;
    /**
     * Starts at 0, matching neither orientation, so the first measure is treated as an orientation
     * change.
     */
    private int mMode;
    
    /**
     * The finger whose coordinates mLastTouchX and mLastTouchY follow; reassigned when that finger
     * lifts while another stays down.
     */
    private int mPointerId = INVALID_POINTER_ID;
    private ScaleGestureDetector mScaleDetector;
    /**
     * True from ACTION_DOWN until any pan, scroll or zoom; if it is still true at ACTION_UP, the
     * gesture counts as a tap.
     */
    private boolean mPress;
    
    /**
     * Simple constructor to use when creating a ImageGallery from code.
     * @param context The Context the ImageGallery is running in, through which it can
     *        access the current theme, resources, etc.
     */
    public ImageGallery(Context context) {
        super(context);
        init();
    }
    
    /**
     * Constructor that is called when inflating a ImageGallery from XML. This is called
     * when a ImageGallery is being constructed from an XML file, supplying attributes
     * that were specified in the XML file. This version uses a default style of 0, so
     * the only attribute values applied are those in the Context's Theme and the given
     * AttributeSet.
     * @param context The Context the ImageGallery is running in, through which it can
     *        access the current theme, resources, etc.
     * @param attrs The attributes of the XML tag that is inflating the ImageGallery.
     */
    public ImageGallery(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * Initiate settings.
     */
    private void init() {
        mScroller = new Scroller(getContext());
        final ViewConfiguration configuration = ViewConfiguration.get(getContext());
        mTouchSlop = configuration.getScaledTouchSlop();
        mMaximumVelocity = configuration.getScaledMaximumFlingVelocity();
        mScaleFactor = 1.f;
        mScaleDetector = new ScaleGestureDetector(getContext(), 
        		new ScaleListener());
        mCurrentScreen = INVALID_SCREEN;
        mNextScreen = INVALID_SCREEN;
    }
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        if (widthMode != MeasureSpec.EXACTLY) {
            throw new IllegalStateException("ImageGallery can only be used in EXACTLY mode.");
        }
        final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        if (heightMode != MeasureSpec.EXACTLY) {
            throw new IllegalStateException("ImageGallery can only be used in EXACTLY mode.");
        }
        int mode;
        // Both specs carry the same EXACTLY mode bits, so comparing the raw values compares the
        // sizes.
        if (widthMeasureSpec < heightMeasureSpec) {
        	mode = MODE_PORTRAIT;
        } else {
        	mode = MODE_LANDSCAPE;
        }
        if (mMode != mode) {
        	// Runs before the children are measured, so pages with a cleared scale refit
        	// themselves to the new size during this measure.
        	resetImage();
        }
        final int childCount = getChildCount();
        final int maxHeight = MeasureSpec.getSize(heightMeasureSpec);
        final int maxWidth = MeasureSpec.getSize(widthMeasureSpec);
        for (int i = 0; i < childCount; i++) {
            View child = getChildAt(i);
            // Plain pixel sizes are passed instead of measure specs; FileImage.onMeasure uses them
            // directly as the view width and height.
            child.measure(maxWidth, maxHeight);
        }
        if (mMode != mode) {
        	// Re-activating the current page after a rotation decodes its bitmap again if it had
        	// been released.
        	resetMode();
        	mResetScroll = true;
            mMode = mode;
        }
        if (mCurrentScreen == INVALID_SCREEN) {
            mCurrentScreen = 0;
            setImageMode();
        }
    }
    
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int childLeft = 0;
        int childTop = 0;
        final int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            final View child = getChildAt(i);
            // A zoomed page is measured wider than the gallery and keeps that width. For example,
            // widths 1080, 2000 and 1080 in a 1080-wide gallery give left edges 0, 1080 and 3080.
            int childWidth = Math.max(child.getMeasuredWidth(), getWidth());
            child.layout(childLeft, childTop, childLeft + childWidth, childTop +
            		child.getMeasuredHeight());
            childLeft += childWidth;
       }
       // The scroll can only be aligned here, after the children have their new positions.
       if (mResetScroll && mCurrentScreen >= 0) {
           final int offset = getChildAt(mCurrentScreen).getLeft();
           scrollTo(offset, 0);
           mResetScroll = false;
       }
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // The detector sees every event first, so it can begin a zoom and update mScaleFactor
        // before the move is handled below.
        mScaleDetector.onTouchEvent(ev);
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }
        mVelocityTracker.addMovement(ev);
        // The mask drops the pointer index that ACTION_POINTER_UP carries for a second finger.
        final int action = ev.getAction() & MotionEvent.ACTION_MASK;
        final float x = ev.getX();
        final float y = ev.getY();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // A touch during a running snap stops the animation and keeps the scrolling state,
                // so the finger takes over the drag where the animation stopped.
                mTouchState = mScroller.isFinished() ? STATE_REST : STATE_SCROLLING;
                if (!mScroller.isFinished()) {
                    mScroller.abortAnimation();
                }
                mLastTouchX = x;
                mLastTouchY = y;
                mPointerId = ev.getPointerId(0);
                mPress = true;
                break;
            case MotionEvent.ACTION_POINTER_UP:
            	// The index of the lifting finger is packed into the action value.
            	final int pointerIndex = (ev.getAction() & 
            			MotionEvent.ACTION_POINTER_INDEX_MASK) >> 
            			MotionEvent.ACTION_POINTER_INDEX_SHIFT;
            	final int pointerId = ev.getPointerId(pointerIndex);
            	if (pointerId == mPointerId) {
            	    // Only pointer indexes 0 and 1 are considered: the other one of the pair
            	    // becomes the tracked finger.
            	    final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
            	    mLastTouchX = ev.getX(newPointerIndex);
            	    mLastTouchY = ev.getY(newPointerIndex);
            	    mPointerId = ev.getPointerId(newPointerIndex);
            	}
            	break;
            case MotionEvent.ACTION_MOVE:
            	if (!mScaleDetector.isInProgress() && 
            		mTouchState != STATE_ZOOMING) {
            		final int scrollX = getScrollX();
                    final PageImage page = ((PageImage) getChildAt(mCurrentScreen));
            		final boolean yMoved = Math.abs(y - mLastTouchY) > mTouchSlop;
            		// Vertical panning is passed on only while the current page covers the whole
            		// view horizontally. A positive dist means the finger moved up.
            		if (yMoved && scrollX >= page.getLeft() &&
            			scrollX <= page.getRight() - getWidth()) {
            			int dist = (int) (mLastTouchY - y);
            		    page.onMoveVertical(dist);
                        mLastTouchY = y;
                        mPress = false;
            		}         		
                    final boolean xMoved = Math.abs(x - mLastTouchX) > mTouchSlop;
                    if (xMoved) {
                    	mTouchState = STATE_SCROLLING;
                    }
                     if (mTouchState == STATE_SCROLLING) {
                        // Positive deltaX means the finger moved left, revealing content to the
                        // right.
                        final int deltaX = (int) (mLastTouchX - x);
                        mLastTouchX = x;
                        if (deltaX < 0) {
                            if (scrollX > 0) {
                            	// Stops the scroll at 0. For example, scrollX 50 and deltaX -80
                            	// scroll by only -50.
                            	scrollBy(Math.max(-scrollX, deltaX), 0);
                            }
                        } else if (deltaX > 0) {
                            // Room left before the last page's right edge meets the view's right
                            // edge; the scroll is capped at that amount.
                            final int availableToScroll = getChildAt(getChildCount() - 1).
                            		getRight() - scrollX - getWidth();
                            if (availableToScroll > 0) {
                        		scrollBy(Math.min(availableToScroll, deltaX), 0);
                            }
                        }
                        mPress = false;
                    }
                } else if (mTouchState == STATE_ZOOMING) {
                	final PageImage page = ((PageImage) getChildAt(mCurrentScreen));
                	// Focus point in the current page's own x coordinates.
                	final float fp =
                		getScrollX() + mScaleDetector.getFocusX() - page.getLeft();
                	if (fp > 0 && fp < page.getWidth()) {
                		if (page.onScale(mScaleFactor)) {
                			page.onMeasure(getWidth(), getHeight());
                			// Shifts the scroll by the page's growth in proportion to the focus
                			// position, keeping the point under the fingers in place. For example,
                			// a page growing from 1080 to 1620 with fp 540 scrolls by 270. The
                			// result is then clamped so the view stays inside the page.
                			int scrollX = (int) (getScrollX() +
                					(page.getMeasuredWidth() - page.getWidth()) *
                					fp / page.getWidth());
                			scrollX = Math.max(scrollX, page.getLeft());
                			scrollX = Math.min(scrollX, page.getLeft() +
                					page.getMeasuredWidth() - getWidth());
                			scrollTo(scrollX, 0);
                			// The new measured width only affects positions after the gallery lays
                			// its children out again.
                			page.requestLayout();
                			page.invalidate();
                		}
                	}
                	mPress = false;
                }
                break;
            case MotionEvent.ACTION_UP:
                if (mTouchState == STATE_SCROLLING) {
                    final VelocityTracker velocityTracker = mVelocityTracker;
                    // Units of 1000 give pixels per second. A positive velocity is a fling to the
                    // right, which moves to the previous page.
                    velocityTracker.computeCurrentVelocity(SNAP_VELOCITY, mMaximumVelocity);
                    final int velocityX = (int) velocityTracker.getXVelocity();
                    if (velocityX > SNAP_VELOCITY && mCurrentScreen > 0) {
                        snapToScreen(mCurrentScreen - 1);
                    } else if (velocityX < -SNAP_VELOCITY && mCurrentScreen < getChildCount() - 1) {
                        snapToScreen(mCurrentScreen + 1);
                    } else {
                        snapToDestination();
                    }
                    if (mVelocityTracker != null) {
                        // Released here; the next event obtains a new tracker.
                        mVelocityTracker.recycle();
                        mVelocityTracker = null;
                    }
                }
                mTouchState = STATE_REST;
                if (mPress) {
                	mPress = false;
                	final PageImage page = ((PageImage) getChildAt(mCurrentScreen));
                	// The tap x is converted to page coordinates; when the page does not consume
                	// it, the gallery's own click listener runs.
                	if (!page.onClickEvent(getScrollX() + x - page.getLeft(), y)) {
                		performClick();
                	}
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                mTouchState = STATE_REST;
                break;
        }
        return true;
    }
    
    /**
     * Walks from the current index toward the page that contains the scroll position. If less than
     * half the view width of that page remains visible, the next page is taken: with a page at
     * 0..1080, width 1080 and scroll 600, 1080 - 540 < 600 selects the next index. An index past
     * either end falls back to 0.
     */
    private int detectScreen() {
        final int scrollLeft = getScrollX();
        final int pageCount = getChildCount();
    	int index = mCurrentScreen;
        while (index >= 0 && index < pageCount) {
            final View child = getChildAt(index);
            if (scrollLeft < child.getLeft()) {
            	--index;
            } else if (scrollLeft >= child.getRight()) {
                ++index;
            } else {
                if (child.getRight() - getWidth() / 2 < scrollLeft) {
                	++index;
                }
                break;
            }
        }
        if (index < 0 || index >= pageCount) {
        	index = 0;
        }
        return index;
    }
    
    private void snapToDestination() {
        final int scrollLeft = getScrollX();
        final View child = getChildAt(mCurrentScreen);
        // Snaps only when the current page no longer covers the whole view, so panning inside a
        // zoomed page leaves it where it is.
        if (child.getLeft() > scrollLeft || getWidth() + scrollLeft > 
        	child.getRight()) {
            snapToScreen(detectScreen());
        }
    }
    
    private void snapToScreen(int whichScreen) {
      // Calls made while an animation is still running are ignored.
      if (mScroller.isFinished()) {
            whichScreen = Math.max(0, Math.min(whichScreen, getChildCount() - 1));
            mNextScreen = whichScreen;
            final View child = getChildAt(whichScreen);
            final int left = child.getLeft();
            final int right = child.getRight();
            int delta = 0;
            final int scrollX = getScrollX();
            // If the view starts left of the page, the left edges are aligned; if the view ends
            // right of the page, the right edges are aligned.
            if (scrollX <= left) {
            	delta = left - scrollX;
            } else if (right <= getWidth() + scrollX) {
            	delta = right - getWidth() - scrollX;
            } else {
            	// When the view lies fully inside a wider page, the distance from the page's left
            	// edge to the view's left edge is compared with the distance from the view's left
            	// edge to the page's right edge.
            	final int viewLeft = scrollX - left;
            	final int viewRight = right - scrollX;
            	if (viewLeft >= viewRight) {
            		delta = left - scrollX;
            	} else {
            		delta = right - getWidth() - scrollX;
            	}
            }
            // Duration is 2 ms per pixel, so a 540-pixel move takes 1080 ms.
            mScroller.startScroll(scrollX, 0, delta, 0, Math.abs(delta) * 2);
            invalidate();
        }
    }

    @Override
    public void computeScroll() {
        if (mScroller.computeScrollOffset()) {
            scrollTo(mScroller.getCurrX(), 0);
            postInvalidate();
        } else if (mNextScreen != INVALID_SCREEN) {
            mNextScreen = Math.max(0, Math.min(mNextScreen, getChildCount() - 1));
            if (mNextScreen != mCurrentScreen) {
        		mCurrentScreen = mNextScreen;
        		setImageMode();
                if (mOnScreenSwitchListener != null) {
                	mOnScreenSwitchListener.onScreenSwitched(mCurrentScreen);
                }
        	}
        	mNextScreen = INVALID_SCREEN;
        }
    }
    
    /**
     * Clears the fitted scale and offset of the current page and its neighbours so they refit at
     * the next measure. While the index is still INVALID_SCREEN, the last check resets child 0
     * whenever there is at least one child.
     */
    private void resetImage() {
    	if (mCurrentScreen > INVALID_SCREEN) {
            ((PageImage) getChildAt(mCurrentScreen)).reset();
    	}
    	if (mCurrentScreen > 0) {
    		((PageImage) getChildAt(mCurrentScreen - 1)).reset();
    	}
        if (mCurrentScreen < getChildCount() - 1) {
            ((PageImage) getChildAt(mCurrentScreen + 1)).reset();
        }
    }

    private void resetMode() {
    	if (mCurrentScreen > INVALID_SCREEN) {
            ((PageImage) getChildAt(mCurrentScreen)).setMode(PageImage.MODE_ACTIVE);
    	}
    	
    }

    /**
     * Through FileImage.setMode, neighbours decode their bitmaps ahead of time and inactive pages
     * recycle theirs. mResetScroll makes the next layout align the scroll to the current page.
     */
    private void setImageMode() {
    	mResetScroll = true;
    	final int childCount = getChildCount();
    	for (int i = 0; i < childCount; ++i) {
    		PageImage child = ((PageImage) getChildAt(i));
    		if (i == mCurrentScreen) {
    			child.setMode(PageImage.MODE_ACTIVE);
    		} else if (i == mCurrentScreen - 1 || i == mCurrentScreen + 1) {
    			child.setMode(PageImage.MODE_PREPARE);
    		} else {
    			child.setMode(PageImage.MODE_INACTIVE);
    		}
    	}
    }
    
    public int getCurrentScreen() {
        return mCurrentScreen;
    }

    /**
     * Jumps without animation and does not notify the OnScreenSwitchListener.
     */
    public void setCurrentScreen(int currentScreen) {
        currentScreen = Math.max(0, Math.min(currentScreen, getChildCount() - 1));
        scrollTo(getChildAt(currentScreen).getLeft(), 0);
        mCurrentScreen = currentScreen;
        setImageMode();
        invalidate();
    }
    
    public void setOnScreenSwitchListener(OnScreenSwitchListener 
    		onScreenSwitchListener) {
        mOnScreenSwitchListener = onScreenSwitchListener;
    }
    
    private OnScreenSwitchListener mOnScreenSwitchListener;
    
	private class ScaleListener extends
			ScaleGestureDetector.SimpleOnScaleGestureListener {
		@Override
		public boolean onScaleBegin(ScaleGestureDetector pScaleGestureDetector) {
			if (mTouchState == STATE_REST) {
	            final PageImage page = ((PageImage) getChildAt(mCurrentScreen));
	            final int scrollX = getScrollX();
	            final float fp = scrollX + mScaleDetector.getFocusX();
	            if (fp > page.getLeft() && fp < page.getRight() && 
	            	scrollX >= page.getLeft() &&
	            	scrollX + getWidth() <= page.getRight()) {
	                // Cleared so a factor left over from an earlier gesture is not applied before
	                // the first onScale of this one.
	                mScaleFactor = 1.f;
	            	mTouchState = STATE_ZOOMING;
		            return true;
	            }
			}			
			return false;
		}

		@Override
		public boolean onScale(ScaleGestureDetector pScaleGestureDetector) {
			// Because this returns true, the detector reports the change since the previous event,
			// so the page's scale builds up step by step over the moves.
			mScaleFactor = pScaleGestureDetector.getScaleFactor();
            // Don't let the object get too large.
            mScaleFactor = Math.min(mScaleFactor, 3.0f);
            // Don't let the object get too small.
            mScaleFactor = Math.max(mScaleFactor, 0.3f);
			return true;
		}

		@Override
		public void onScaleEnd(
				ScaleGestureDetector pScaleGestureDetector) {
			// Lets the page settle once the fingers lift; FileImage animates back to a width fit
			// when it has become smaller than the view in both directions.
			if (mTouchState == STATE_ZOOMING) {
	            final PageImage page = ((PageImage) getChildAt(mCurrentScreen));
	            page.onScaleFinish();
				mTouchState = STATE_REST;
			}
		}
	}
    
    /**
     * Called from computeScroll when a snap ends on a different page.
     */
    public interface OnScreenSwitchListener {
        void onScreenSwitched(int screen);
    }
}
