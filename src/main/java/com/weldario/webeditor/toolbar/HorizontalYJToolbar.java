package com.weldario.webeditor.toolbar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.weldario.webeditor.R;

/**
 * The editor's toolbar: a row of ImageButtons (each a child, or inside a child) declared in the
 * layout. Children 0 to 4 are voice, font, picture, template and emoji, in that order (the theme
 * editor hides those its page doesn't offer by index); the keyboard button follows. A button is
 * known by its id: iv_edit_record_select, iv_edit_size_and_color_select, iv_edit_pic_select,
 * iv_edit_emoj_select and iv_edit_board_select; any other button is the template button.
 */
public class HorizontalYJToolbar extends LinearLayout implements ToolbarListener {

	private YjToolbarListener listener;

	public HorizontalYJToolbar(Context context) {
		this(context, null);
	}

	public HorizontalYJToolbar(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Set in code, so any orientation given in the layout is overridden.
		setOrientation(HORIZONTAL);
	}

	@Override
	public void setToolbarListener(YjToolbarListener listener) {
		this.listener = listener;
		// Only buttons that are children at this moment get a click listener.
		bindButtons(this);
	}

	private void bindButtons(ViewGroup group) {
		for (int i = 0; i < group.getChildCount(); i++) {
			View child = group.getChildAt(i);
			if (child instanceof ImageButton) {
				// dispatch tells buttons apart by id alone; a button without a known id falls to
				// the template branch.
				if (child.getId() == View.NO_ID) {
					// the editors look the button up again by this id
					child.setId(View.generateViewId());
				}
				child.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						dispatch(v.getId());
					}
				});
			} else if (child instanceof ViewGroup) {
				// A button nested at any depth is reached.
				bindButtons((ViewGroup) child);
			}
		}
	}

	private void dispatch(int id) {
		// Taps before a listener is set do nothing.
		if (listener == null) {
			return;
		}
		if (id == R.id.iv_edit_record_select) {
			listener.showSelectRecord(id);
		} else if (id == R.id.iv_edit_size_and_color_select) {
			listener.showSelectSizeAndColor(id);
		} else if (id == R.id.iv_edit_pic_select) {
			listener.showSelectPic(id);
		} else if (id == R.id.iv_edit_emoj_select) {
			listener.showSelectEmoj(id);
		} else if (id == R.id.iv_edit_board_select) {
			listener.showBoardKey(id);
		} else {
			// Every id not matched above opens the template panel.
			listener.showSelectTemplate(id);
		}
	}
}
