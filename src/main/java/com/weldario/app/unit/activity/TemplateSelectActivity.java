/*
 * Lets the user pick a template, or a theme skin, from a grid with sticky headers and returns the
 * choice to the caller through setResult. The "mBaseTheme" extra chooses the mode: when it is
 * present the theme list is fetched, otherwise the template list, and DownloadManager.isTheme
 * records the mode for later steps. The async fetch posts its result to the main handler, where
 * processMainHandleMessage flattens the category maps and writes a protocol-name-to-category
 * properties file before filling the adapter. Static fields expose the current activity, the
 * selected name and the theme id to other code. A ShareTemplateLock refresh reloads the list.
 */
package com.weldario.app.unit.activity;

import android.app.ProgressDialog;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.weldario.app.unit.R;
import com.weldario.app.unit.compoment.ShareTemplateLock;
import com.weldario.app.unit.util.ShareContentUtils;
import com.weldario.mark.common.base.BaseActivity;
import com.weldario.mark.common.net.ICallBack;
import com.weldario.mark.common.utils.AsyncTaskUtils;
import com.weldario.mark.model.entity.TemplateConfigInfo;
import com.weldario.mark.model.entity.TemplateInfo;
import com.weldario.mark.model.entity.UserInfo;
import com.weldario.mark.model.manager.TemplateManager;
import com.weldario.mark.model.manager.UserManager;
import com.weldario.webeditor.downloadmanager.DownloadManager;
import com.weldario.webeditor.manager.EditorTemplateManager;
import com.weldario.webeditor.utils.EditorConst;
import com.tencent.tauth.Tencent;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersSimpleArrayAdapter;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

public class TemplateSelectActivity extends BaseActivity {
	private ArrayList<TemplateInfo> list = new ArrayList<TemplateInfo>();	//模板或换肤数据

	private StickyGridHeadersSimpleArrayAdapter adapter;

	/**
	 * The message code used by both fetch paths to hand the loaded list to
	 * processMainHandleMessage.
	 */
	private final static int GET_ALL_TEMPLATE_FINSH = 1002;

	private GridView gv_template;
	/**
	 * Static fields are overwritten each time onCreate runs, so they reflect the latest instance.
	 */
	public static TemplateSelectActivity activity;
	private TextView tv_template_save;
	public static String templateName;
	public static String mBaseTheme;
	private boolean isBrower;
	/**
	 * Keeps the name passed in at start, so exitTemplate can return it when the user cancels.
	 */
	private String firstTemplateName;

	/**
	 * Lets onResume skip the first resume, which follows onCreate directly.
	 */
	private boolean isFirstLoad = true;
	public static boolean should_notify_again = false;
	private int sysTheme;
	public ShareTemplateLock shareTemplateLock;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A "theme" extra of 0, or none at all, keeps the activity's default theme.
		sysTheme = getIntent().getIntExtra("theme",0);
		if (sysTheme != 0) {
			setTheme(sysTheme);
		}
		activity = this;
		setContentView(R.layout.act_template_mark_select);
		templateName = getIntent().getStringExtra("templateName");
		isBrower = getIntent().getBooleanExtra("isBrower", false);
		mBaseTheme = getIntent().getStringExtra("mBaseTheme");
		firstTemplateName = templateName;
		shareTemplateLock = new ShareTemplateLock(this);
		initView();
		initListener();

		// The dialog is not cancelable and is dismissed when the list message arrives or the load
		// fails.
		showLoadTemplateDialog();
		// The adapter must exist before the fetch starts, because processMainHandleMessage calls
		// it as soon as the list arrives.
		setTemplateAdapter();

		getTemplateList();
	}
	
	private void getTemplateList() {
		// DownloadManager.isTheme is static, and getTemplateName and processMainHandleMessage both
		// read it, so it has to be set here before either runs.
		if (mBaseTheme != null) {
			DownloadManager.isTheme = true;
			initTheme();
		} else {
			DownloadManager.isTheme = false;
			initTemplate();
		}
	}

	private void initView() {
		findViewById(R.id.tv_template_no).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View view) {
						exitTemplate();
						finish();
					}
				});
		gv_template = (GridView) findViewById(R.id.gv_template);
		tv_template_save = (TextView) findViewById(R.id.tv_template_save);
	}

	/**
	 * 初始化时的列表刷新回调函数
	 */

	private void initListener() {
		tv_template_save.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				saveTemplate();
			}
		});
		
		// A lock refresh reruns the whole fetch, and the new list replaces the adapter contents
		// through the main handler again.
		shareTemplateLock.setRefreshTemplateLockListener(new ShareTemplateLock.RefreshTemplateLockListener() {
			
			@Override
			public void refreshTemplateLock() {
				getTemplateList();
			}
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back sets the result to the original name and finishes, and then the key still goes to
		// super.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			exitTemplate();
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * 保存选中的模板
	 */
	private void saveTemplate() {
		getTemplateName(templateName);
	}

	/**
	 * 退出模板选择界面
	 */
	private void exitTemplate() {

		// If the selection is unchanged, finish is called but the method still continues into
		// getTemplateName. Either way, the result carries firstTemplateName.
		if (firstTemplateName != null && firstTemplateName.equals(templateName)){
			finish();
		}

		getTemplateName(firstTemplateName);
	}

	/**
	 * 返回选中的模板名称
	 * 
	 * @param templateName
	 */
	private void getTemplateName(final String templateName) {
		// The templateName parameter hides the static field of the same name. Theme mode returns
		// mBaseTheme and mThemeName with EditorTemplateManager.GET_THEME_NAME. Template mode
		// returns template_save_name with result code 1120.
		Intent intent = new Intent();
		if (DownloadManager.isTheme) {
			intent.putExtra("mBaseTheme", mBaseTheme);
			intent.putExtra("mThemeName", templateName);
			setResult(EditorTemplateManager.GET_THEME_NAME, intent);
		} else {
			intent.putExtra("template_save_name", templateName);
			setResult(1120, intent);
		}
		finish();
	}

	private ProgressDialog mTaskDialog;

	private void showLoadTemplateDialog() {
		mTaskDialog = new ProgressDialog(TemplateSelectActivity.this);
		mTaskDialog.setCancelable(false);
		mTaskDialog.setMessage("模板加载中...");
		mTaskDialog.show();
	}

	private void dismissLoadTemplateDialog() {
		// The check lets this run safely when the dialog was never shown or was already dismissed.
		if (mTaskDialog != null && mTaskDialog.isShowing()) {
			mTaskDialog.dismiss();
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// As on the detail screen, every result goes to the Tencent SDK, and request 10100 with
		// result 10103, 10104 or 11103 also goes through handleResultData.
		Tencent.onActivityResultData(requestCode, resultCode, data,  ShareContentUtils.QQShareListener);
		if (requestCode == 10100 &&
				(resultCode == 10103 || resultCode == 10104 || resultCode == 11103)){
			Tencent.handleResultData(data, ShareContentUtils.QQShareListener);
		}
		
	}

	private void initTemplate() {

    	UserInfo userinfo = UserManager.getInstance().getUserInfo();
		// The first argument of onSuccess is posted to the main handler; a failure only closes the
		// loading dialog.
		TemplateManager.asyncGetTemplateList(userinfo,new ICallBack() {
			@Override
			public void onSuccess(Object... msg) {
				// msg[0] must be the list of category maps, because processMainHandleMessage casts
				// it to that type.
				sendMainHandlerMessage(GET_ALL_TEMPLATE_FINSH,msg[0]);
			}

			@Override
			public void onFailed(Object... msg) {
				runOnUiThread(new Runnable() {
					public void run() {
						dismissLoadTemplateDialog();
					}
				});
			}
		});
	}

	private void initTheme() {
		// Theme mode fetches by the theme id from the Intent and reports through the same message
		// code.
		TemplateManager.asyncGetTemplateListByThemeId(mBaseTheme,new ICallBack() {

			@Override
			public void onSuccess(final Object... msg) {

				sendMainHandlerMessage(GET_ALL_TEMPLATE_FINSH,msg[0]);

			}

			@Override
			public void onFailed(final Object... msg) {
				runOnUiThread(new Runnable() {
					public void run() {
						dismissLoadTemplateDialog();
					}
				});
			}
		});
	}

	/**
	 * 保存模板属性数据
	 */
	private void saveTemplateProperty(
			ArrayList<HashMap<String, ArrayList<TemplateInfo>>> listTemplate,
			String path) {

		// Writes one property per template, mapping protocol_name to its category key, in UTF-8.
		// For each map, the key is the first one in its key set. For example, {"Business": [A, B]}
		// writes A.protocol_name=Business and B.protocol_name=Business. A repeated protocol_name
		// keeps the last category written. An IOException is only printed.
		Properties prop = new Properties();
		try {
			OutputStreamWriter out = new OutputStreamWriter(new FileOutputStream(path), "UTF-8");
			for (int i = 0; i < listTemplate.size(); i++) {
				HashMap<String, ArrayList<TemplateInfo>> map = listTemplate.get(i);

				// 在map中遍历获取某个确定key对应的value。
				Iterator<Map.Entry<String, ArrayList<TemplateInfo>>> entries = map.entrySet().iterator();
				while (entries.hasNext()) {
					Map.Entry<String, ArrayList<TemplateInfo>> entry = entries.next();
					ArrayList<TemplateInfo> value = entry.getValue();

					for (TemplateInfo templateInfo : value) {
						Iterator<String> it = map.keySet().iterator();
						if (it.hasNext()) {
							String key = (String) it.next();

							prop.setProperty(templateInfo.protocol_name, key);
						}
					}
				}
			}
			prop.store(out, "Template classify Information!");

			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}


	@SuppressWarnings("unchecked")
	@Override
	protected void processMainHandleMessage(Message msg) {
		super.processMainHandleMessage(msg);
		switch (msg.what) {

			case GET_ALL_TEMPLATE_FINSH : {

				// The unchecked cast relies on the fetch callbacks posting this exact structure.
				ArrayList<HashMap<String, ArrayList<TemplateInfo>>> templateList = (ArrayList<HashMap<String, ArrayList<TemplateInfo>>>) msg.obj;

				if (list != null) {
					list.clear();
				}

				// Download state from any earlier list is dropped before the new one is shown.
				clearDownloadInfoMap();

				// Theme mode shows the flattened list in reverse order, so [A, B, C] becomes [C,
				// B, A]. Template mode puts configured-type copies in front.
				if (DownloadManager.isTheme) {
					saveTemplateProperty(templateList, EditorConst.THEME_PROPERTY_PATH);
					list.addAll(sortTemplate(templateList));

					Collections.reverse(list);

				} else {
					saveTemplateProperty(templateList, EditorConst.TEMPLATE_PROPERTY_PATH);
					list.addAll(sortTemplate(templateList));
					// This has to run after the addAll above, because getNewTemplateInfo scans
					// list. For example, with a config type "new" and list [A(type "new"), B], the
					// result is [A', A, B], where A' is a copy of A and A's own type becomes "".
					list.addAll(0, getNewTemplateInfo());
				}

				dismissLoadTemplateDialog();
				// The selected position is set from the current templateName before the list is
				// handed over.
				adapter.setSelectPosition(templateName);
				adapter.setTemplateList(list);

				break;
			}
			default :
				break;
		}
	}

	/**
	 * 清除当前DownloadInfo列表
	 */
	private void clearDownloadInfoMap() {
		if (DownloadManager.getInstance().downloadInfoMap != null) {
			DownloadManager.getInstance().downloadInfoMap.clear();
		}
	}

	/**
	 * 获得新配置模版
	 */
	private ArrayList<TemplateInfo> getNewTemplateInfo() {
		ArrayList<TemplateConfigInfo> configlist = TemplateManager
				.getTemplateConfig();

		ArrayList<TemplateInfo> list1 = new ArrayList<TemplateInfo>();
		for (TemplateConfigInfo templateConfigInfo : configlist) {
			// Clearing templateInfo.type after a match means each template is copied at most once,
			// even if several config entries share its type. Templates with a null or empty type
			// are never copied.
			for (TemplateInfo templateInfo : list) {
				if (templateInfo.type != null && !templateInfo.type.isEmpty()) {
					if (templateConfigInfo.type.equals(templateInfo.type)) {
						TemplateInfo info = new TemplateInfo();
						info.theme_id = templateInfo.theme_id;
						info.template_id = templateInfo.template_id;
						info.template_name = templateInfo.template_name;
						info.down_url = templateInfo.down_url;
						info.templateSize = templateInfo.templateSize;
						info.thumbnail_url = templateInfo.thumbnail_url;
						info.protocol_name = templateInfo.protocol_name;
						info.down_js = templateInfo.down_js;
						info.size = templateInfo.size;
						info.update = templateInfo.update;
						info.order = templateInfo.order;
						info.font = templateInfo.font;
						info.lock = templateInfo.lock;
						info.type = templateInfo.type;
						info.type_name = templateInfo.type_name;
						templateInfo.type = "";
						list1.add(info);
					}
				}
			}
		}
		return list1;
	}

	/**
	 * 将各分类下的模板合并为一个列表
	 */
	@SuppressWarnings("rawtypes")
	private ArrayList sortTemplate(
			ArrayList<HashMap<String, ArrayList<TemplateInfo>>> listTemplate) {
		// Despite its name, this only joins the lists, keeping the outer list's order. Within each
		// map, the order is whatever HashMap iteration gives.
		ArrayList<TemplateInfo> arrayList = new ArrayList<TemplateInfo>();
		for (int i = 0; i < listTemplate.size(); i++) {
			HashMap<String, ArrayList<TemplateInfo>> map = listTemplate.get(i);
			// 在map中遍历获取某个确定key对应的value。
			Iterator<Map.Entry<String, ArrayList<TemplateInfo>>> entries = map
					.entrySet().iterator();
			while (entries.hasNext()) {
				Map.Entry<String, ArrayList<TemplateInfo>> entry = entries.next();
				ArrayList<TemplateInfo> value = entry.getValue();
				arrayList.addAll(value);
			}
		}
		return arrayList;
	}

	/**
	 * 设置模板列表adpter
	 */
	private void setTemplateAdapter() {
		// Images in the grid use a default DisplayImageOptions with nothing configured.
		adapter = new StickyGridHeadersSimpleArrayAdapter<TemplateInfo>(this,
				R.layout.header, R.layout.item_template, new DisplayImageOptions.Builder().build());
		gv_template.setAdapter(adapter);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The first resume is skipped because the initial fetch was already started in onCreate.
		if(isFirstLoad){
			isFirstLoad = false;
			return;
		}
		
		// Every later resume rechecks the share binding state. The lock check runs on a worker
		// thread after a 500 ms sleep.
		shareTemplateLock.bindOAuthResume();
		shareTemplateLock.showIsBind();
		
		AsyncTaskUtils.execute(new Runnable() {

			@Override
			public void run() {
				SystemClock.sleep(500);
				shareTemplateLock.checkIsLock();
			}
		});
		
		// The flag is cleared only once the adapter exists.
		if (should_notify_again) {
			if (adapter != null) {
				should_notify_again = false;
			}

		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The download info map is cleared when the screen is destroyed, as it is before each new
		// list.
		clearDownloadInfoMap();
		// The grid's cells, shown and recycled, stop following the downloads.
		ArrayList<View> cells = new ArrayList<View>();
		// reclaimViews moves all of the grid's child views and recycled views into cells. The tag
		// of each one must be a DownloadObserver or null, or the cast throws.
		gv_template.reclaimViews(cells);
		for (View cell : cells) {
			DownloadManager.getInstance().unregisterDownloadObserver((DownloadManager.DownloadObserver) cell.getTag());
		}
	}
}
