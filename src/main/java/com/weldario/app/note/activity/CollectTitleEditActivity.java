/*
 * Renames a collected page. onCreate takes the page from the intent, finishes at once when it is
 * missing, and fills the edit box with the current title, placing the cursor at the end. Saving
 * trims the input, rejects empty text, then on a background task re-reads the stored record by id,
 * sets the new title and passes it to FavoriteManager. The outcome comes back through the main
 * handler, which on success raises reload flags for other screens and closes.
 */
package com.weldario.app.note.activity;

import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.EditText;

import com.weldario.app.note.R;
import com.weldario.app.unit.YinjiApplication;
import com.weldario.app.unit.compoment.NightModeToggle;
import com.weldario.mark.common.base.BaseActivity;
import com.weldario.mark.common.utils.AsyncTaskUtils;
import com.weldario.mark.common.utils.CommUtils;
import com.weldario.mark.model.entity.BaseDataInfo;
import com.weldario.mark.model.entity.FavoriteInfo;
import com.weldario.mark.model.manager.DataManager;
import com.weldario.mark.model.manager.FavoriteManager;

/**
 * Renames a collected page (extra "favoriteInfo").
 */
public class CollectTitleEditActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Message codes posted from the background save to processMainHandleMessage.
	 */
	private static final int SAVE_SUCCESS = 10311;
	private static final int SAVE_FAIL = 10312;

	private BaseDataInfo favoriteInfo;
	private EditText et_collect_title;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTheme(NightModeToggle.getCurrentSystemTheme());
		setContentView(R.layout.act_collect_title_edit);
		favoriteInfo = (BaseDataInfo) getIntent().getSerializableExtra("favoriteInfo");
		if (favoriteInfo == null) {
			finish();
			// The return stops setup, since every later step reads favoriteInfo.
			return;
		}
		findViewById(R.id.tv_collect_title_cancel).setOnClickListener(this);
		findViewById(R.id.tv_collect_title_save).setOnClickListener(this);
		et_collect_title = (EditText) findViewById(R.id.et_collect_title);
		et_collect_title.setText(favoriteInfo.dataTitle);
		// Places the cursor after the existing title.
		et_collect_title.setSelection(et_collect_title.getText().length());
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.tv_collect_title_cancel) {
			finish();
		} else if (id == R.id.tv_collect_title_save) {
			// Trimming makes input of spaces only count as empty, so save shows the toast and
			// keeps the screen open.
			save(et_collect_title.getText().toString().trim());
		}
	}

	/**
	 * Writes the title into the stored page, read again so that marks saved meanwhile are kept.
	 */
	private void save(final String title) {
		if (title.isEmpty()) {
			CommUtils.showToast("标题不能为空");
			return;
		}
		// Copied into a final local so that the background Runnable can use it.
		final String dataId = favoriteInfo.dataId;
		AsyncTaskUtils.execute(new Runnable() {
			@Override
			public void run() {
				BaseDataInfo stored = DataManager.getDataInfoById(dataId);
				// Only a stored FavoriteInfo is saved. A missing record or one of another type
				// posts SAVE_FAIL, and the screen stays open with the typed title.
				if (stored instanceof FavoriteInfo) {
					stored.dataTitle = title;
					FavoriteManager.editFavoriteDelay((FavoriteInfo) stored);
					sendMainHandlerMessage(SAVE_SUCCESS, null);
				} else {
					sendMainHandlerMessage(SAVE_FAIL, null);
				}
			}
		});
	}

	@Override
	protected void processMainHandleMessage(Message msg) {
		super.processMainHandleMessage(msg);
		if (msg.what == SAVE_SUCCESS) {
			// Sets the collect list, collect folder and note viewer flags so those screens reload
			// the new title.
			YinjiApplication.should_load_collect_again = true;
			YinjiApplication.should_load_collect_book_again = true;
			NoteViewFragmentActivity.SHOULD_GET_NOTE_AGIN = true;
			CommUtils.showToast("保存成功");
			finish();
		} else if (msg.what == SAVE_FAIL) {
			CommUtils.showToast("保存失败");
		}
	}
}
