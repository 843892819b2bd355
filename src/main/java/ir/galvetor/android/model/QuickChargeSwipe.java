/*
 * Lets the user drag a view to the right and, when it is released far enough along, starts a
 * quick-charge purchase from entries kept in shared preferences. The touch listener keeps a
 * running offset across events. ACTION_DOWN records the start position; ACTION_MOVE adds each step
 * to dragOffset and shifts the view's left margin. ACTION_UP compares the offset with half the
 * layout width, opens ShopConfirmActivity with the saved entries or shows a toast, then snaps the
 * view back and resets the offset.
 */
package ir.galvetor.android.model;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.view.MotionEventCompat;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import ir.galvetor.android.R;
import ir.galvetor.android.activity.ShopConfirmActivity;

public class QuickChargeSwipe
{
	Context						context		= null;
	SharedPreferences			prefs		= null;
	LinearLayout.LayoutParams	layoutParams;
	Intent						chargeIntent;
	public View.OnTouchListener	touchListener;
	int							rawX		= 0;
	int							startX		= 0;
	/**
	 * Largest left margin the inner view can take: with layoutWidth 400 and innerLayoutWidth 100
	 * this is 300, and halfWidth is 200.
	 */
	int							maxOffset;
	int							halfWidth;
	int							deltaX		= 0;
	int							dragOffset	= 0;

	public QuickChargeSwipe(Context context, int layoutWidth, int innerLayoutWidth)
	{
		this.context = context;
		prefs = this.context.getSharedPreferences("eways_pref", Context.MODE_PRIVATE);
		halfWidth = layoutWidth / 2;
		maxOffset = layoutWidth - innerLayoutWidth;
		touchListener = new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				// The view must sit in a LinearLayout, otherwise this cast throws.
				layoutParams = (LinearLayout.LayoutParams) v.getLayoutParams();

				int action = MotionEventCompat.getActionMasked(event);
				rawX = (int) event.getRawX();
				switch (action)
				{
					case MotionEvent.ACTION_DOWN:
					{
						startX = rawX;
						return true;
					}
					case MotionEvent.ACTION_MOVE:
					{
						deltaX = rawX - startX;

						startX = rawX;
						// The offset keeps accumulating even outside the allowed range; the margin
						// follows only while the offset is strictly between 0 and maxOffset.
						dragOffset += deltaX;
						if (dragOffset < maxOffset && dragOffset > 0)
						{
							layoutParams.setMargins(dragOffset, 0, 0, 0);
							v.setLayoutParams(layoutParams);
						}

						return true;
					}
					case MotionEvent.ACTION_UP:
					{

						// With the widths above, releasing after a 250 px drag triggers the
						// charge, but 150 px does not.
						if (dragOffset > halfWidth)
						{
							// The count is read from "quickChargelenght", and the entries from
							// "qcharge0" up to "qcharge" plus count minus one; a missing entry
							// becomes "".
							int quickChargeCount = prefs.getInt("quickChargelenght", 0);
							if (quickChargeCount != 0)
							{
								String[] shopDataList = new String[quickChargeCount];
								for (int i = 0; i < quickChargeCount; i++)
								{
									shopDataList[i] = prefs.getString("qcharge" + i, "");
								}
								chargeIntent = new Intent(QuickChargeSwipe.this.context, ShopConfirmActivity.class);
								chargeIntent.putExtra("shop_confirm_data", shopDataList);
								chargeIntent.putExtra("is_quich_charge", true);
								QuickChargeSwipe.this.context.startActivity(chargeIntent);
							}
							else
								Toast.makeText(QuickChargeSwipe.this.context, R.string.quickcharge_notconfirm, Toast.LENGTH_LONG).show();
						}

						// Runs whatever the outcome, so the view always returns to margin 0 and
						// the next drag starts from zero.
						layoutParams.setMargins(0, 0, 0, 0);
						v.setLayoutParams(layoutParams);

						dragOffset = 0;

						return true;
					}
				}

				return false;
			}
		};
	}
}
