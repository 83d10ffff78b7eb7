/*
 * Shows a voice-usage statement screen: it sets the title, fills the statement by formatting a
 * string resource with the app name, and sends the back icon to onBackPressed. After the views are
 * built, it tries to load "<package>.controller.VoiceDeclareController" by reflection, build it
 * with this activity and add it to otherControllers. Any failure there is only printed, and the
 * screen keeps working without the controller.
 */
package com.weldario.app.unit.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.weldario.app.unit.R;
import com.weldario.mark.common.base.BaseActivity;
import com.weldario.mark.common.base.BaseController;

import java.lang.reflect.Constructor;

public class VoiceDeclareActivity extends BaseActivity
{
	public TextView tv_title;
	public TextView voice_declare;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_voice_declare);

		tv_title = (TextView) findViewById(R.id.tv_title);
		tv_title.setText(R.string.title_voice_declare);
		tv_title.setVisibility(View.VISIBLE);
		voice_declare = (TextView)findViewById(R.id.voice_declare);
		String appName = getResources().getString(R.string.app_mark);
		// The app name is the format argument, so the same content string works for any app label.
		String declare = getResources().getString(R.string.voice_declare_content, appName);
		voice_declare.setText(declare);
		findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				onBackPressed();
			}
		});
    	String packageName = this.getPackageName();
    	if (!packageName.equals("")){
        	try {
    			Class<?> controller = Class.forName(packageName.concat(".controller.VoiceDeclareController"));
    			Constructor<?> constructor = controller.getConstructor(VoiceDeclareActivity.class);
    			Object weldaRioController = constructor.newInstance(this);
				BaseController baseController = (BaseController)weldaRioController;
				otherControllers.add(baseController);
    		} catch (Exception e) {
    			e.printStackTrace();
    		}
    	}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
}
