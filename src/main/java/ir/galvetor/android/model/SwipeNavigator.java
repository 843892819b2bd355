/*
 * Turns a TextView into a swipe button that widens as it is dragged and, when released, either
 * finishes the current activity or starts the given next one. With exit false, dragging right
 * widens it and dragging left narrows it; with exit true, the directions are reversed. The width
 * at ACTION_DOWN caps growth and is restored at ACTION_UP, and navigation then happens however far
 * the finger moved.
 */
package ir.galvetor.android.model;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.view.MotionEventCompat;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import ir.galvetor.android.R;

public class SwipeNavigator
{
	Activity					activity		= null;
	Animation					animation		= null;
	Intent						nextIntent;
	public View.OnTouchListener	touchListener;
	int							rawX			= 0;
	int							startX			= 0;
	int							startWidth;
	int							deltaX			= 0;

	public SwipeNavigator(final Context context, final Class<?> next, final boolean exit)
	{
		// Throws ClassCastException unless the context is an Activity; finish and startActivity
		// are called on it.
		this.activity = (Activity) context;
		animation = AnimationUtils.loadAnimation(context, R.anim.scale_x_min);

		touchListener = new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				TextView btnSwipe = (TextView) v;
				int action = MotionEventCompat.getActionMasked(event);
				// Read again on every event, so each move adds only the step since the previous
				// event: a width of 100 and a 10 px move right with exit false gives 110.
				int currentWidth = v.getWidth();
				rawX = (int) event.getRawX();
				switch (action)
				{
					case MotionEvent.ACTION_DOWN:
					{
						startX = rawX;
						startWidth = currentWidth;
						return true;
					}
					case MotionEvent.ACTION_MOVE:
					{
						rawX = (int) event.getRawX();
						int newWidth = 0;
						if (!exit)
						{
							if (startX < rawX)
							{
								deltaX = rawX - startX;
								newWidth = currentWidth + deltaX;
							}
							else
							{
								deltaX = startX - rawX;
								newWidth = currentWidth - deltaX;
							}

						}
						else
						{
							if (rawX < startX)
							{
								deltaX = startX - rawX;
								newWidth = currentWidth + deltaX;
							}
							else
							{
								deltaX = rawX - startX;
								newWidth = currentWidth - deltaX;
							}

						}

						startX = rawX;
						// The width must stay below twice its value at touch down; with startWidth
						// 100, widths of 200 or more are not applied.
						if (newWidth < startWidth * 2)
						{
							btnSwipe.setWidth(newWidth);
						}
						return true;
					}
					case MotionEvent.ACTION_UP:
					{
						// Every ACTION_UP restores the width and navigates, even after a very
						// short drag.
						btnSwipe.setWidth(startWidth);
						if (exit)
							activity.finish();
						else
						{
							nextIntent = new Intent(context, next);
							activity.startActivity(nextIntent);
						}
						return true;
					}
				}

				return false;
			}
		};
	}
}
