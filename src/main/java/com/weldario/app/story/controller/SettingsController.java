/*
 * Drives account deletion on the settings screen through a two-step bottom panel. A click on the
 * delete button shows a warning panel, and its action button posts a message to the main handler,
 * which swaps in a confirmation panel. Confirming hides the panel, checks the network and asks the
 * user manager to delete the account. The callback results come back as handler messages. Success
 * switches to the device-id user and opens the login screen, while failure shows the returned text
 * as a toast.
 */
package com.weldario.app.story.controller;

import android.content.Intent;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.weldario.app.story.R;
import com.weldario.app.story.activity.StoryLoginActivity;
import com.weldario.app.unit.YinjiApplication;
import com.weldario.app.unit.activity.SettingsActivity;
import com.weldario.app.unit.util.BiscuitsToast;
import com.weldario.mark.common.base.BaseController;
import com.weldario.mark.common.net.ICallBack;
import com.weldario.mark.common.utils.CommUtils;
import com.weldario.mark.common.utils.ToastUtil;
import com.weldario.mark.model.entity.UserInfo;
import com.weldario.mark.model.manager.UserManager;

public class SettingsController extends BaseController {

    //删除账号
    private static final int ACCOUNT_DELETE_CONFIRM = 18;

    private static final int ACCOUNT_DELETE_SUCCESS = 19;

    private static final int ACCOUNT_DELETE_FAILED = 20;

    /**
     * Panel category for the first, warning panel; it is only shown from the delete button.
     */
    private static final int ACCOUNT_CANCELLATION = 111;

    private SettingsActivity mActivity;
    /**
     * Measured height of the panel last placed in the bottom layout; the close buttons and the
     * final animation call read it, so it must be set after each addView and before bottomAnim.
     */
    private int height = 0;

    public SettingsController(SettingsActivity act) {
        super(act);
    }

    @Override
    protected void initView() {
        // initEventListener and every panel step dereference mActivity, so they rely on this
        // assignment having happened first.
        mActivity = (SettingsActivity) currAct;
    }

    @Override
    protected void initData() {

    }

    @Override
    protected void initEventListener() {
        mActivity.delete_user.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.delete_user:
                //删除账号按钮点击之后，弹出提示menu
                UserInfo userInfo = UserManager.getInstance().getUserInfo();
                // A missing user, or one whose id equals the device id, gets no panel; only other
                // ids can start deletion.
                if (userInfo != null && !userInfo.userid.equals(CommUtils.getDeviceId())) {
                    setBottomLayout(ACCOUNT_CANCELLATION, true);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Replaces the bottom layout's content with the panel for category, measures it, wires its two
     * buttons and then animates the layout with that height. With isShow false the content is left
     * as is and the layout is hidden using the last measured height.
     */
    private void setBottomLayout(final int category, boolean isShow) {
        if (isShow) {
            switch (category) {
                case ACCOUNT_CANCELLATION:
                    View cancelView = View.inflate(mActivity, R.layout.layout_setting_account_cancellation, null);
                    TextView tv_operate = (TextView) cancelView.findViewById(R.id.tv_operate);
                    TextView tv_cancel = (TextView) cancelView.findViewById(R.id.tv_cancel);
                    mActivity.layout_bottom_action.removeAllViews();
                    mActivity.layout_bottom_action.addView(cancelView);
                    // Measured after addView so the value reflects the new panel; the confirm
                    // panel later overwrites this with its own height.
                    height = CommUtils.getMeasureHeight(mActivity.layout_bottom_action);

                    tv_operate.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Goes through the main handler instead of calling setBottomLayout
                            // directly; processMainHandleMessage turns this code into the
                            // confirmation panel.
                            sendMainHandlerMessage(ACCOUNT_DELETE_CONFIRM, null);
                        }
                    });

                    tv_cancel.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            mActivity.bottomAnim(false, height);
                        }
                    });
                    break;
                case ACCOUNT_DELETE_CONFIRM:
                    View confirmView = View.inflate(mActivity, R.layout.layout_setting_account_cancellation_confirm, null);
                    TextView tv_operate0 = (TextView) confirmView.findViewById(R.id.tv_operate);
                    TextView tv_cancel0 = (TextView) confirmView.findViewById(R.id.tv_cancel);
                    mActivity.layout_bottom_action.removeAllViews();
                    mActivity.layout_bottom_action.addView(confirmView);
                    height = CommUtils.getMeasureHeight(mActivity.layout_bottom_action);

                    tv_operate0.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The panel is hidden before the network check, so it closes even when
                            // no request is sent.
                            mActivity.bottomAnim(false, height);

                            if (!CommUtils.isNetAvailable(mActivity)) {
                                ToastUtil.makeText(mActivity, R.string.net_error);
                                return;
                            }

                            UserManager.getInstance().deleteUser(new ICallBack() {
                                @Override
                                public void onSuccess(Object... msg) {
                                    sendMainHandlerMessage(ACCOUNT_DELETE_SUCCESS, null);
                                }

                                @Override
                                public void onFailed(Object... msg) {
                                    // Only the first callback argument is forwarded; the handler
                                    // casts it to String for the toast.
                                    sendMainHandlerMessage(ACCOUNT_DELETE_FAILED, msg[0]);
                                }
                            });
                        }
                    });

                    tv_cancel0.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            mActivity.bottomAnim(false, height);
                        }
                    });
                    break;
                default:
                    break;
            }
        }

        mActivity.bottomAnim(isShow, height);
    }

    @Override
    public void processMainHandleMessage(Message msg) {
        super.processMainHandleMessage(msg);

        switch (msg.what) {
            case ACCOUNT_DELETE_CONFIRM:
                setBottomLayout(ACCOUNT_DELETE_CONFIRM, true);
                break;
            case ACCOUNT_DELETE_SUCCESS:
                logout();
                break;
            case ACCOUNT_DELETE_FAILED:
                // msg.obj must be a String, as posted from the deleteUser failure callback, or the
                // cast throws.
                ToastUtil.makeText(mActivity, (String) msg.obj);
                break;
        }
    }

    private void logout() {
        // Makes the device-id identity the current user before leaving, so the deleted account is
        // no longer active.
        UserManager.getInstance().swapUser(CommUtils.getDeviceId(), false);

        // 显示提示
        BiscuitsToast.makeText(mActivity, mActivity.getResources().getString(R.string.delete_user));

        // 重置是否需要重新加载笔记本列表和故事
        YinjiApplication.should_load_note_book_again = true;
        YinjiApplication.should_load_story_again = true;

        Intent intent = new Intent(mActivity, StoryLoginActivity.class);
        mActivity.startActivity(intent);
        // Finishing removes the settings screen from the back stack once login has been started.
        mActivity.finish();
    }
}
