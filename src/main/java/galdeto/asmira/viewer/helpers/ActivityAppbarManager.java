/*
 * Holds one activity and, when setupToolbar is called after its content view is set, installs the
 * layout's Toolbar as its action bar.
 */
package galdeto.asmira.viewer.helpers;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import galdeto.asmira.viewer.R;

/**
 * Makes the layout's Toolbar (R.id.toolbar) the activity's support action bar.
 */
public class ActivityAppbarManager {
	private final AppCompatActivity activity;

	public ActivityAppbarManager(AppCompatActivity activity) {
		this.activity = activity;
	}

	public void setupToolbar() {
		// findViewById gives null if the layout has no such id.
		Toolbar toolbar = activity.findViewById(R.id.toolbar);
		activity.setSupportActionBar(toolbar);
	}
}
