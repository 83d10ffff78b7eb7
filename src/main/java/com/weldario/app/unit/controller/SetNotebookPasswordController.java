/*
 * Supplies reLogin for the notebook password flow: after a lockout it opens LoginRegisterActivity
 * and closes the password screen.
 */
package com.weldario.app.unit.controller;

import android.content.Intent;

import com.weldario.app.unit.activity.LoginRegisterActivity;
import com.weldario.mark.common.base.BaseActivity;

public class SetNotebookPasswordController extends SetNotebookPasswordBaseController {

    public SetNotebookPasswordController(BaseActivity act) {
        super(act);
    }

    @Override
    public void reLogin() {
        Intent intent = new Intent(mActivity, LoginRegisterActivity.class);
        mActivity.startActivity(intent);
        mActivity.finish();
    }
}
