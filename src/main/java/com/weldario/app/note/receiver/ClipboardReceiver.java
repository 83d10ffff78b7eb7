/*
 * Shows a non-cancelable dialog offering to collect the url from a received intent as a favorite,
 * but only when UserManager has user info whose userid differs from the device id. The dialog's
 * buttons, a one-second Timer and a Handler all share this receiver's fields. The timer thread
 * posts countdown messages to the handler, which updates the ignore label and dismisses the dialog
 * at zero. Ignoring, timing out and confirming each store the url's md5 under "spCollectUrlMD5".
 * Confirming also calls FavoriteManager.addFavorite and relays its result through the handler as a
 * toast.
 */
package com.weldario.app.note.receiver;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.weldario.app.note.R;
import com.weldario.mark.common.base.BaseActivity;
import com.weldario.mark.common.base.BaseFragmentActivity;
import com.weldario.mark.common.net.ICallBack;
import com.weldario.mark.common.utils.CommUtils;
import com.weldario.mark.common.utils.ToastUtil;
import com.weldario.mark.model.entity.UserInfo;
import com.weldario.mark.model.manager.FavoriteManager;
import com.weldario.mark.model.manager.UserManager;

import java.util.Timer;
import java.util.TimerTask;

public class ClipboardReceiver extends BroadcastReceiver {

    private MaterialDialog materialDialog;

    /**
     * 剪切板管理类
     */
    private ClipboardManager mClipManager;
    private Context mContext;
    private TextView tv_ok;
    private TextView tv_cancel;
    private TextView tv_content;

    private Timer mTimer;
    private CountDownTask mTimerTask;
    /**
     * Held per receiver instance, so dialogDismiss acts only on the dialog this receiver showed.
     */
    private AlertDialog dialog;

    /**
     * Message codes shared by the favorite callbacks, CountDownTask and handler; their values only
     * need to be distinct.
     */
    private final int COLLECTION_FAILED = -1;
    private final int COLLECTION_SUCCESS = 1;
    private final int COLLECTION_TIME_COUNT_DOWN = 2;
    private final int COLLECTION_TIME_STOP = 3;
    private String url;
    /**
     * onReceive overwrites this only when the intent carries an "instance" extra, so a broadcast
     * without it keeps whatever value this receiver instance last held.
     */
    private String instance = "baseFrag";

    @Override
    public void onReceive(Context context, Intent intent) {
        // Kept in fields because the click listeners, timer task and handler read them after
        // onReceive returns.
        mContext = context;
        url = intent.getStringExtra("url");
        String instanceExtra = intent.getStringExtra("instance");
        if (instanceExtra != null)
            instance = instanceExtra;
        UserInfo userInfo = UserManager.getInstance().getUserInfo();
        // With no user info, nothing is shown.
        if (userInfo != null && !userInfo.userid.equals(CommUtils.getDeviceId()))
            showAlertDialog(context, url);
    }

    @Deprecated
    private void showMaterialDialog(Context ctx, String url) {
        MaterialDialog.Builder builder =
                new MaterialDialog.Builder(ctx);
        builder.content(url)
                .positiveText(com.weldario.app.unit.R.string.ok)
                .positiveColor(ctx.getResources().getColor(R.color.grass_green))
                .negativeText(com.weldario.app.unit.R.string.cancel)
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        super.onPositive(dialog);
                        dialog.dismiss();
                    }

                    @Override
                    public void onNegative(MaterialDialog dialog) {
                        super.onNegative(dialog);
                    }
                });
        materialDialog = builder.build();
        materialDialog.getWindow().setType(
                WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        materialDialog.show();
    }

    private void showAlertDialog(Context ctx, String collUrl) {
        // initView runs first so the label views and listeners exist before the timer can post
        // updates to tv_cancel.
        View view = View.inflate(ctx, R.layout.dialog_collection, null);
        initView(view);
        // A BadTokenException from show, raised when the owner activity's window can't host a
        // dialog, is swallowed and skips initCountDown, so no timer starts.
        try {
            AlertDialog.Builder builder;
            // A missing instance extra keeps the "baseFrag" default; any value other than
            // "baseFrag" selects BaseActivity.instance as the dialog owner.
            if (instance.equals("baseFrag"))
                builder = new AlertDialog.Builder(BaseFragmentActivity.instance);
            else
                builder = new AlertDialog.Builder(BaseActivity.instance);
            dialog = builder.create();
            dialog.setCancelable(false);
            dialog.show();
            // The custom view is set after show, so the AlertDialog's own layout, installed when
            // it is first shown, doesn't replace it.
            dialog.getWindow().setContentView(view);
            initCountDown();
        } catch (WindowManager.BadTokenException e) {
        }
    }

    private void initView(View view) {
        tv_ok = (TextView) view.findViewById(R.id.tv_ok);
        tv_cancel = (TextView) view.findViewById(R.id.tv_cancel);
        tv_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Marks this url as handled; the ignore and timeout paths write the same key.
                CommUtils.savePreference("spCollectUrlMD5", CommUtils.md5(url));
                // Cancelling before dismissing stops further countdown messages from acting on a
                // dialog that is already gone.
                if (mTimer != null) {
                    mTimer.cancel();
                    mTimer = null;
                }
                dialogDismiss();
                ToastUtil.makeText(mContext, mContext.getResources().getString(R.string.collecting));
                // Results go through handler so the toasts run on the handler's looper; each
                // callback expects at least one argument in msg.
                FavoriteManager.addFavorite(url, "", new ICallBack() {
                    @Override
                    public void onSuccess(Object... msg) {
                        Message message = Message.obtain();
                        message.what = COLLECTION_SUCCESS;
                        message.obj = msg[0];
                        handler.sendMessage(message);
                    }

                    @Override
                    public void onFailed(Object... msg) {
                        Message message = Message.obtain();
                        message.what = COLLECTION_FAILED;
                        message.obj = msg[0];
                        handler.sendMessage(message);
                    }
                });
            }
        });
        tv_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CommUtils.savePreference("spCollectUrlMD5", CommUtils.md5(url));
                if (mTimer != null) {
                    mTimer.cancel();
                    mTimer = null;
                }
                dialogDismiss();
            }
        });
        tv_content = (TextView) view.findViewById(R.id.tv_content);
        tv_content.setText(url);
        // The first label reads 5, matching CountDownTask's starting i.
        tv_cancel.setText(mContext.getString(R.string.collection_ignore, 5));
    }

    private void initCountDown() {
        // The null check keeps one timer per receiver; the ok, cancel and timeout paths cancel it
        // and reset it to null.
        if (mTimer == null) {
            mTimer = new Timer();
            mTimerTask = new CountDownTask();
            mTimer.schedule(mTimerTask, 0, 1000);
        }
    }

    private void dialogDismiss() {
        // Exceptions from dismiss are swallowed so a window that is already detached doesn't crash
        // the listener or handler calling this.
        try {
            if (dialog != null && dialog.isShowing())
                dialog.dismiss();
        }catch (Exception e) {

        }
    }

    /**
     * Runs on the Timer thread every 1000 ms from the moment it is scheduled. i counts 5,4,3,2,1
     * with countdown messages, so the sixth run, about five seconds in, sees i == 0 and sends the
     * stop message.
     */
    class CountDownTask extends TimerTask {

        Message message;
        int i = 5;
        @Override
        public void run() {
            message = Message.obtain();
            if (i == 0) {
                CommUtils.savePreference("spCollectUrlMD5", CommUtils.md5(url));
                message.what = COLLECTION_TIME_STOP;
                message.obj = i;
                handler.sendMessage(message);
                // Cancelling from inside the task ends further runs; i still decrements once more,
                // but the task is never run again.
                mTimer.cancel();
                mTimer = null;
            }else {
                message.what = COLLECTION_TIME_COUNT_DOWN;
                message.obj = i;
                handler.sendMessage(message);
            }
            i--;
        }
    }

    private String ignoreText;
    /**
     * Bound to the looper of the thread that constructs the receiver, so the TextView updates and
     * dismissals posted from the timer thread run there.
     */
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            int notice;
            switch (msg.what) {
                case COLLECTION_FAILED:
                    ToastUtil.makeText(mContext, "收藏失败");
                    break;
                case COLLECTION_SUCCESS:
                    ToastUtil.makeText(mContext, "收藏成功");
                    break;
                case COLLECTION_TIME_COUNT_DOWN:
                    notice = (Integer) msg.obj;
                    tv_cancel.setText(mContext.getString(R.string.collection_ignore, notice));
                    break;
                case COLLECTION_TIME_STOP:
                    // The stop message carries 0, so the label reads zero just before the dialog
                    // closes.
                    notice = (Integer) msg.obj;
                    tv_cancel.setText(mContext.getString(R.string.collection_ignore, notice));
                    dialogDismiss();
                    break;
            }
            // Returning false lets Handler.handleMessage run as well, which does nothing in a
            // plain Handler.
            return false;
        }
    });

}
