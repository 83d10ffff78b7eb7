/*
 * Supplies the re-login step for the notebook password screen: reLogin opens StoryLoginActivity
 * and finishes the current activity, and all other behaviour comes from
 * SetNotebookPasswordBaseController.
 */
package com.weldario.app.story.controller;

import android.content.Intent;

import com.weldario.app.story.activity.StoryLoginActivity;
import com.weldario.app.unit.activity.SetNotebookPasswordActivity;
import com.weldario.app.unit.controller.SetNotebookPasswordBaseController;

public class SetNotebookPasswordController extends SetNotebookPasswordBaseController {
    public SetNotebookPasswordController(SetNotebookPasswordActivity act) {
        super(act);
    }

    @Override
    public void reLogin() {
        Intent intent = new Intent(mActivity, StoryLoginActivity.class);
        mActivity.startActivity(intent);
        mActivity.finish();
    }
}
