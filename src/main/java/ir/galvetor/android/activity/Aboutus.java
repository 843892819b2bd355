/*
 * Shows the about screen; the activity only inflates its layout on creation and adds no behaviour.
 */
package ir.galvetor.android.activity;

import android.app.Activity;
import android.os.Bundle;

import ir.galvetor.android.R;

public class Aboutus extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.aboutus);
	}
}
