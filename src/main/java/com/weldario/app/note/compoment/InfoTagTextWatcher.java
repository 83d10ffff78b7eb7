package com.weldario.app.note.compoment;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Watches the "add tag" box: a tag is one word, and tags are stored wrapped in single quotes and
 * split on spaces, so white space and quote characters are taken out as they are typed.
 */
public class InfoTagTextWatcher implements TextWatcher {

	public InfoTagTextWatcher() {
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged(Editable s) {
		// Deleting re-enters this method; the second pass finds nothing left to remove.
		for (int i = s.length() - 1; i >= 0; i--) {
			char c = s.charAt(i);
			// Any white space counts, tabs and line breaks too, and so do both quote characters;
			// typing or pasting "a b" leaves "ab".
			if (Character.isWhitespace(c) || c == '\'' || c == '"') {
				s.delete(i, i + 1);
				return;
			}
		}
	}
}
