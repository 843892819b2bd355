/*
 * Shows a screen where the user picks an operator and a service type from two galleries, then
 * lists the matching service items. The select button switches between the selection panel and the
 * result panel, and `selectionOpen` records which one is showing. Each query reads `operatorId`,
 * `serviceId` and `creditOnly` and passes them to the model's `ServiceItem.createAdapter`; the
 * credit and direct buttons rerun the same query with a different `creditOnly`. Tapping a row
 * opens the item screen with that row's tag as its id.
 */
package ir.galvetor.android.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import ir.galvetor.android.R;
import ir.galvetor.android.startup.SelectorAdapter;
import ir.galvetor.android.model.AppDatabase;
import ir.galvetor.android.model.SwipeNavigator;

public class ServicesActivity extends Activity {

	View backButton;

	AppDatabase dataHelper;

	View selectLayout;
	View resultLayout;

	Gallery operatorGallery;
	Gallery serviceGallery;

	ImageView selectButton;
	View selectButtonLayout;

	ListView resultList;
	View noResultView;

	ImageButton directButton;
	ImageButton creditButton;

	TextView patternTitle;

	/**
	 * Read from the galleries' selected cells each time the result panel opens. The credit and
	 * direct buttons reuse them, so before the first open they still hold 0.
	 */
	int operatorId;
	int serviceId;

	int animTime;
	Animation fadeOutAnimation;

	/**
	 * True while the result panel is showing and the selection panel is hidden.
	 */
	boolean selectionOpen = false;
	/**
	 * Set only by the credit and direct buttons and never reset, so reopening the results keeps
	 * whichever filter was chosen last.
	 */
	boolean creditOnly = false;

	Context context;

	SwipeNavigator touchHandler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.services);
		this.overridePendingTransition(R.anim.translate_right_second,
				R.anim.stay);

		// initializing
		context = this;
		dataHelper = new AppDatabase(this);

		// initializing constants
		animTime = getResources()
				.getInteger(R.integer.anim_time_btn);

		// initializing animations
		fadeOutAnimation = AnimationUtils.loadAnimation(this, R.anim.fade_out);

		// initializing view object
		this.backButton = findViewById(R.id.services_back_btn);

		operatorGallery = (Gallery) findViewById(R.id.services_select_operator_gallery);

		selectLayout = findViewById(R.id.services_select_layout);
		resultLayout = findViewById(R.id.services_result_layout);
		serviceGallery = (Gallery) findViewById(R.id.services_select_service_gallery);

		selectButton = (ImageView) findViewById(R.id.services_select_btn);

		resultList = (ListView) findViewById(R.id.services_result_list);
		noResultView = findViewById(R.id.services_result_noresult);
		directButton = (ImageButton) findViewById(R.id.services_result_btn_operator_direct);
		creditButton = (ImageButton) findViewById(R.id.services_result_btn_operator_credit);

		selectButtonLayout = findViewById(R.id.services_select_btn_ll);

		patternTitle = (TextView) findViewById(R.id.services_result_pattern_title);

		// initializing animations
		Animation backAnim = AnimationUtils.loadAnimation(this, R.anim.fade);
		backAnim.setStartOffset(animTime);


		// setting animations to view object
		backButton.setAnimation(backAnim);


		operatorGallery.setAdapter(new SelectorAdapter(context, 4, 0));

		serviceGallery.setAdapter(new SelectorAdapter(context, 5, 0));

		// set Navigation listeners
		touchHandler = new SwipeNavigator(context, null, true);
		backButton.setOnTouchListener(touchHandler.touchListener);

		// Each row's tag carries the item id, which is passed on as a string extra.
		resultList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View view, int arg2,
					long arg3) {

				// The unqualified `ServiceItem` is the class in this package, used as the target
				// screen; the model class of the same name is written out in full where the
				// adapters are built.
				Intent createIntent = new Intent(ServicesActivity.this.context,
						ServiceItem.class);

				createIntent.putExtra("service_item_id", view.getTag()
						.toString());
				ServicesActivity.this.startActivity(createIntent);

			}
		});

		selectButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View arg0) {

				// Opening: capture the current selection, run the query and show the results.
				// Closing: show the galleries again and leave the list as it was.
				if (!selectionOpen) {

					selectionOpen = true;

					selectButton
							.setImageResource(R.drawable.services_select_btn_edit_xml);

					selectButtonLayout
							.setBackgroundResource(R.drawable.services_select_btn_ll);

					selectLayout.setVisibility(View.GONE);
					resultLayout.setVisibility(View.VISIBLE);
					// The placeholder is hidden first and shown again below only if the new query
					// returns no rows.
					noResultView.setVisibility(View.GONE);

					// The selected gallery cell's tag holds its numeric id; a tag of "2" gives 2.
					operatorId = Integer.parseInt(operatorGallery
							.getSelectedView().getTag().toString());
					serviceId = Integer.parseInt(serviceGallery
							.getSelectedView().getTag().toString());

					resultList
							.setAdapter(ir.galvetor.android.model.ServiceItem
									.createAdapter(context, operatorId,
											creditOnly, serviceId));

					// Service ids 1 to 3 each have a heading; any other id leaves the previous
					// heading in place.
					switch (serviceId) {
					case 1:
						patternTitle
								.setText(R.string.services_pattern_call);
						break;
					case 2:
						patternTitle
								.setText(R.string.services_pattern_gprs);
						break;
					case 3:
						patternTitle
								.setText(R.string.services_pattern_other);
						break;

					}

					if (resultList.getCount() == 0) {

						noResultView.setVisibility(View.VISIBLE);

					}

				} else {

					selectionOpen = false;

					selectButton
							.setImageResource(R.drawable.services_select_btn_show_xml);

					selectButtonLayout
							.setBackgroundResource(android.R.color.transparent);

					selectLayout.setVisibility(View.VISIBLE);
					resultLayout.setVisibility(View.GONE);

				}

			}
		});

		creditButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View arg0) {

				// The old placeholder is cleared so it does not linger when the new query has
				// rows.
				noResultView.setVisibility(View.GONE);

				creditOnly = true;

				creditButton
						.setImageResource(R.drawable.services_btn_op_credit_enable);

				directButton
						.setImageResource(R.drawable.services_btn_op_direct_disable);

				resultList.setAdapter(ir.galvetor.android.model.ServiceItem
						.createAdapter(context, operatorId, creditOnly,
								serviceId));

				if (resultList.getCount() == 0) {

					noResultView.setVisibility(View.VISIBLE);

				}

			}
		});

		directButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View arg0) {

				noResultView.setVisibility(View.GONE);

				creditOnly = false;

				creditButton
						.setImageResource(R.drawable.services_btn_op_credit_disable);

				directButton
						.setImageResource(R.drawable.services_btn_op_direct_enable);

				resultList.setAdapter(ir.galvetor.android.model.ServiceItem
						.createAdapter(context, operatorId, creditOnly,
								serviceId));

				if (resultList.getCount() == 0) {

					noResultView.setVisibility(View.VISIBLE);

				}

			}
		});



	}

	@Override
	protected void onStop() {

		// Sets the slide-out transition used when this screen leaves the foreground; `onPause`
		// sets the same pair.
		this.overridePendingTransition(R.anim.translate_left_second,
				R.anim.translate_left_first);

		super.onStop();

	}

	@Override
	protected void onPause() {

		this.overridePendingTransition(R.anim.translate_left_second,
				R.anim.translate_left_first);

		super.onPause();
	}



	@Override
	public void onBackPressed() {

		// The fade is started just before `super` finishes the activity, so it runs only as the
		// screen closes.
		backButton.setAnimation(fadeOutAnimation);
		backButton.startAnimation(fadeOutAnimation);

		
		super.onBackPressed();

	}

}
