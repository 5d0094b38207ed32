/*
 * Lets a listener implement only onTextChanged by giving the other two TextWatcher callbacks empty
 * default bodies.
 */
package galdeto.asmira.viewer.helpers;

import android.text.Editable;
import android.text.TextWatcher;

public interface SimpleTextWatcher extends TextWatcher {
	@Override
	default void beforeTextChanged(CharSequence s, int start, int count, int after) {

	}

	@Override
	default void afterTextChanged(Editable s) {

	}
}
