// Stands in for ir.tgbs.android.persian.JustifiedTextView (no registry serves it): a TextView whose
// lines the platform justifies, aligned to a chosen side.
package ir.tgbs.android.persian;

import android.content.Context;
import android.graphics.Paint;
import android.os.Build;
import android.text.Layout;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

public class JustifiedTextView extends TextView {

	public JustifiedTextView(Context context) {
		super(context);
		justify();
	}

	public JustifiedTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		justify();
	}

	private void justify() {
		if (Build.VERSION.SDK_INT >= 26)
			setJustificationMode(Layout.JUSTIFICATION_MODE_INTER_WORD);
	}

	/** Extra space between lines, in pixels. */
	public void setLineSpace(int space) {
		setLineSpacing(space, 1f);
	}

	/** The side the lines align to. */
	public void setAlignment(Paint.Align align) {
		switch (align) {
		case RIGHT:
			setGravity(Gravity.RIGHT);
			break;
		case LEFT:
			setGravity(Gravity.LEFT);
			break;
		default:
			setGravity(Gravity.CENTER_HORIZONTAL);
			break;
		}
	}
}
