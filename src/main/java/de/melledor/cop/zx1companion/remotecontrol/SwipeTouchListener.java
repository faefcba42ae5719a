/*
 * Turns a touch gesture into one of four swipe directions by comparing the down and up points,
 * once the larger axis moves more than 100 pixels. The constructor registers the listener on the
 * view, and every swipe is reported together with that view. Touches that stay under the threshold
 * report nothing.
 */
package de.melledor.cop.zx1companion.remotecontrol;

import android.view.MotionEvent;
import android.view.View;

import java.util.Objects;

public class SwipeTouchListener implements View.OnTouchListener
{
	public enum Direction
	{
		RIGHT_TO_LEFT,          // свайп справа налево
		LEFT_TO_RIGHT,          // свайп слева направо
		TOP_TO_BOTTOM,          // свайп сверху вниз
		BOTTOM_TO_TOP,          // свайп снизу вверх
	}

	public interface SwipeListener
	{
		void onSwipe(View v, Direction direction);
	}

	private final View view;
	private float startX;
	private float startY;
	private final SwipeListener listener;

	SwipeTouchListener(View v, SwipeListener listener)
	{
		this.view = v;
		// Registration happens in the constructor, so creating the object is enough to start
		// listening.
		this.view.setOnTouchListener(this);
		Objects.requireNonNull(listener);
		this.listener = listener;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event)
	{
		switch(event.getAction())
		{
			case MotionEvent.ACTION_DOWN:
			{
				startX = event.getX();
				startY = event.getY();
				// Consuming ACTION_DOWN is what makes Android deliver the matching ACTION_UP to
				// this listener.
				return true;
			}

			case MotionEvent.ACTION_UP:
			{
				float endX = event.getX();
				float endY = event.getY();

				// Start minus end, so positive values mean movement to the left or upward.
				// Example: down at (300,200) and up at (120,230) give diffX 180 and diffY -30, so
				// the result is RIGHT_TO_LEFT.
				float diffX = startX - endX;
				float diffY = startY - endY;
				// Threshold in view pixels; a movement of exactly 100 on the dominant axis reports
				// nothing.
				float thresh = 100;

				// When both axes move the same distance, the vertical branch decides.
				if(Math.abs(diffX) > Math.abs(diffY))
				{
					if(Math.abs(diffX) > thresh)
					{
						if(diffX < 0)
						{
							triggerSwipeRight();
							return true;
						}
						else if(diffX > 0)
						{
							triggerSwipeLeft();
							return true;
						}
					}
				}
				else
				{
					if(Math.abs(diffY) > thresh)
					{
						if(diffY < 0)
						{
							triggerSwipeDown();
							// Vertical swipes are reported to the listener but return false, while
							// horizontal swipes return true.
							return false;
						}
						else if(diffY > 0)
							triggerSwipeUp();
					}
				}
			}
		}

		// Reached for ACTION_MOVE, ACTION_CANCEL, other actions and movements under the threshold.
		return false;
	}

	private void triggerSwipeUp()
	{
		listener.onSwipe(view, Direction.BOTTOM_TO_TOP);
	}

	private void triggerSwipeRight()
	{
		listener.onSwipe(view, Direction.LEFT_TO_RIGHT);
	}

	private void triggerSwipeLeft()
	{
		listener.onSwipe(view, Direction.RIGHT_TO_LEFT);
	}

	private void triggerSwipeDown()
	{
		listener.onSwipe(view, Direction.TOP_TO_BOTTOM);
	}
}
