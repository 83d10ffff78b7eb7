/*
 * Lists every notebook in a single-choice list, with the main notebook checked. Tapping a notebook
 * that is not main makes it main, raises the application's should_load_note_book_again flag and
 * shows a toast. Every tap then rebuilds the list from NotebookManager, so the check always
 * matches the stored state.
 */
package com.weldario.app.unit.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.weldario.app.unit.R;
import com.weldario.app.unit.YinjiApplication;
import com.weldario.mark.common.base.BaseActivity;
import com.weldario.mark.common.utils.ToastUtil;
import com.weldario.mark.model.entity.NoteBookInfo;
import com.weldario.mark.model.manager.NotebookManager;

import java.util.ArrayList;

/**
 * Lists the user's notebooks with the main (default) one checked; tapping another makes it the
 * main notebook, where new notes go unless a notebook is chosen.
 */
public class SetDefaultNotebookActivity extends BaseActivity {

	private ListView lv_notebook;
	/**
	 * This list is replaced on each load, and list positions index it directly. It must always
	 * match the names given to the current adapter.
	 */
	private ArrayList<NoteBookInfo> notebooks = new ArrayList<NoteBookInfo>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_set_default_notebook);
		((TextView) findViewById(R.id.tv_title)).setText("默认笔记本");
		findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		lv_notebook = (ListView) findViewById(R.id.lv_notebook);
		lv_notebook.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		lv_notebook.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				NoteBookInfo chosen = notebooks.get(position);
				// isMain == 1 marks the notebook that is already main. Tapping it changes nothing,
				// but the list is still reloaded.
				if (chosen.isMain != 1) {
					NotebookManager.setMainNoteBook(chosen.dataId);
					YinjiApplication.should_load_note_book_again = true;
					ToastUtil.makeText(SetDefaultNotebookActivity.this, "已设为默认笔记本");
				}
				// The reload rebuilds the adapter, so the check moves to the new main notebook, or
				// back to the old one if nothing changed.
				loadNotebooks();
			}
		});
		loadNotebooks();
	}

	private void loadNotebooks() {
		// Makes sure a main notebook exists (the built-in one by default) before listing.
		String mainId = NotebookManager.getMainNoteBook().dataId;
		notebooks = NotebookManager.getNoteBookList("");
		ArrayList<String> names = new ArrayList<String>();
		int checked = -1;
		// Names are kept in list order, and checked records the row whose dataId equals mainId.
		// For example, with three notebooks where the second is main, checked becomes 1.
		for (int i = 0; i < notebooks.size(); i++) {
			NoteBookInfo info = notebooks.get(i);
			names.add(info.bookname);
			if (info.dataId.equals(mainId)) {
				checked = i;
			}
		}
		lv_notebook.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_single_choice, names));
		// If the main notebook is not in the list, checked stays -1 and no row is checked.
		if (checked >= 0) {
			lv_notebook.setItemChecked(checked, true);
		}
	}
}
