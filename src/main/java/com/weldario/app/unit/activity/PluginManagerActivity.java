/*
 * Reports the voice plugin's state for this device's CPU and lets the user load a plugin file that
 * is already present. The state comes from three shared sources: the DownLoadPlugin.isDownloading
 * flag, the plugin file on disk, and PluginResource.plugInfo. It is recomputed on resume and after
 * every tap.
 */
package com.weldario.app.unit.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.weldario.app.unit.R;
import com.weldario.mark.common.base.BaseActivity;
import com.weldario.mark.common.plugin.DownLoadPlugin;
import com.weldario.mark.common.plugin.PluginManager;
import com.weldario.mark.common.plugin.PluginResource;

import java.io.File;

/**
 * Plugin manager: shows the voice plugin that PluginManager names for this CPU and its state.
 * When the plugin file is on the device but not loaded, tapping the row loads it.
 */
public class PluginManagerActivity extends BaseActivity implements View.OnClickListener {

	private TextView tv_plugin_desc;
	private TextView tv_plugin_state;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_plugin_manager);
		((TextView) findViewById(R.id.tv_title)).setText("插件管理");
		tv_plugin_desc = (TextView) findViewById(R.id.tv_plugin_desc);
		tv_plugin_state = (TextView) findViewById(R.id.tv_plugin_state);
		findViewById(R.id.iv_back).setOnClickListener(this);
		findViewById(R.id.ll_plugin_voice).setOnClickListener(this);
	}

	/**
	 * A download may finish or a load may happen while this screen is away, so the state is
	 * rebuilt each time it returns.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		showState();
	}

	/**
	 * The path is rebuilt on each call: the app-private "plugin_opt" directory, plus the CPU name
	 * followed by PluginManager.PLUGIN_LAST_NAME.
	 */
	private File pluginFile() {
		return new File(getDir("plugin_opt", MODE_PRIVATE), PluginManager.getPhoneCPU() + PluginManager.PLUGIN_LAST_NAME);
	}

	/**
	 * The checks run in priority order. A download in progress wins even if the file already
	 * exists. After that, a missing file means not installed, and a file with null plugInfo means
	 * present but not loaded.
	 */
	private void showState() {
		tv_plugin_desc.setText("语音输入与录音，适用于 " + PluginManager.getPhoneCPU());
		String state;
		if (DownLoadPlugin.isDownloading) {
			state = "下载中";
		} else if (!pluginFile().exists()) {
			state = "未安装";
		} else if (PluginResource.plugInfo == null) {
			state = "未加载，点击加载";
		} else {
			state = "已加载";
		}
		tv_plugin_state.setText(state);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.iv_back) {
			finish();
		} else if (id == R.id.ll_plugin_voice) {
			// Loading is tried only in the "present but not loaded" state. In every other state
			// the tap just refreshes the label.
			if (!DownLoadPlugin.isDownloading && pluginFile().exists() && PluginResource.plugInfo == null) {
				PluginResource.getInstance().initPluginResource(this);
				// If plugInfo is still null after initPluginResource, the file could not be
				// loaded, and the user is told so.
				if (PluginResource.plugInfo == null) {
					toast("插件文件无法读取");
				}
			}
			showState();
		}
	}
}
