/*
 * Shows and edits the signed-in user's profile: nickname, signature, gender, constellation,
 * profession and head image. Each resume loads the profile on a worker thread and hands it to the
 * main handler, which binds listeners and views through initView and setContent. Signature,
 * profession, gender and constellation edits change the in-memory profileInfo and set the static
 * isEdited flag. Those edits are written through ProfileManager when the user leaves via backSave,
 * or on the next rebind. Nickname edits instead go to the shared UserInfo and are sent to the
 * server on a background task, while a picked head image is copied, optionally cropped, and saved
 * at once.
 */
package com.weldario.app.unit.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.text.InputFilter;
import android.text.Selection;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.weldario.app.unit.R;
import com.weldario.app.unit.compoment.NightModeToggle;
import com.weldario.mark.common.base.BaseActivity;
import com.weldario.mark.common.utils.AsyncTaskUtils;
import com.weldario.mark.common.utils.CommUtils;
import com.weldario.mark.common.utils.FileUtils;
import com.weldario.mark.model.entity.ProfileInfo;
import com.weldario.mark.model.entity.UserInfo;
import com.weldario.mark.model.manager.NetManager;
import com.weldario.mark.model.manager.ProfileManager;
import com.weldario.mark.model.manager.ResourceManager;
import com.weldario.mark.model.manager.UserManager;
import com.weldario.multiphoto.GlideImageLoader;
import com.weldario.multiphoto.crop.CropImageActivity;

import java.io.File;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

public class UserInfoActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Message code posted by the onResume worker thread once the profile is loaded; its obj is the
     * loaded ProfileInfo.
     */
    private static final int GET_USER_INFO_OK = 65;
    /**
     * Request code for CropImageActivity; the gallery picker itself uses request code 1.
     */
    private static final int CROP_IMAGE = 66;
    /**
     * Message code whose obj is the edited UserInfo; handling it pushes the nickname to the server
     * off the main thread.
     */
    private static final int USER_NICK_NAME_MODIFY = 1003;

    /**
     * Looked up in initView, which first runs when the profile load arrives, so these stay null
     * until then.
     */
    private TextView tv_user_name, tv_user_sign, tv_user_sex, tv_user_constellation, tv_user_profession;
    private TextView tv_title;
    private ImageView iv_user_image, iv_user_sex, iv_user_constellation;

    /**
     * Bitmap decoded from the copied head image in onActivityResult; here it is only used to read
     * the image size, and onDestroy recycles it.
     */
    private Bitmap bitmap;

    /**
     * The sex or constellation selector shown last; setSex and setConstellation dismiss whichever
     * dialog this field holds.
     */
    private AlertDialog dialog;

    /**
     * Null until the first GET_USER_INFO_OK message or a head image result fills it; a reload
     * replaces it only when no edits are pending.
     */
    private ProfileInfo profileInfo;
    /**
     * Static, so the flag is shared by every instance of this screen and outlives any one of them.
     * A profile load in onResume resets it to false unless edits are pending, and a head image change clears it because
     * setHeadImg has already saved.
     */
    private static boolean isEdited = false;

    /**
     * File path of the picked image, resolved from the picker's Uri; a null path aborts the head
     * image update.
     */
    private String picturePath;
    /**
     * The field editor built most recently by doEdit; the dialog callbacks read this field rather
     * than a local variable.
     */
    private EditText editText;
    private Context mContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        // The theme is chosen before setContentView so the inflated layout uses it; views are not
        // looked up here but after the profile arrives.
        if (NightModeToggle.getState())
            setTheme(R.style.NightTheme);
        else
            setTheme(R.style.DayTheme);
        setContentView(R.layout.act_user_info_unit);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Every resume reloads the profile and rebinds all views, including after returning from
        // the picker or the crop screen. Edits made in memory but not yet saved are kept and are
        // saved when the views are rebound.
        new Thread() {
            public void run() {
                // Runs off the main thread; the result is handed back with sendMainHandlerMessage
                // and handled in processMainHandleMessage, so views are only touched on the UI
                // thread.
                ProfileInfo info = ProfileManager.getProfile();
                sendMainHandlerMessage(GET_USER_INFO_OK, info);
            }

        }.start();
    }

    private void showKeyboard() {
        if (editText != null) {
            //设置可获得焦点
            editText.setFocusable(true);
            editText.setFocusableInTouchMode(true);
            //请求获得焦点
            editText.requestFocus();
            //调用系统输入法
            InputMethodManager inputManager = (InputMethodManager) editText
                    .getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.showSoftInput(editText, 0);
        }
    }

    private void showKbTwo(EditText edit) {
        SystemClock.sleep(200);
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputMethodManager != null) {
            inputMethodManager.showSoftInputFromInputMethod(edit.getWindowToken(), 0);
        }
    }

    /**
     * Runs on every profile load, so click listeners and view lookups are repeated on each resume;
     * it ends by filling the views through setContent.
     */
    private void initView() {
        findViewById(R.id.iv_back).setOnClickListener(this);
        findViewById(R.id.rl_user_name).setOnClickListener(this);
        findViewById(R.id.rl_user_sign).setOnClickListener(this);
        findViewById(R.id.rl_user_sex).setOnClickListener(this);
        findViewById(R.id.rl_user_constellation).setOnClickListener(this);
        findViewById(R.id.rl_user_profession).setOnClickListener(this);

        tv_user_name = (TextView) findViewById(R.id.tv_user_name);
        tv_user_sign = (TextView) findViewById(R.id.tv_user_sign);
        tv_user_sex = (TextView) findViewById(R.id.tv_user_sex);
        tv_user_constellation = (TextView) findViewById(R.id.tv_user_constellation);
        tv_user_profession = (TextView) findViewById(R.id.tv_user_profession);
        tv_title = (TextView) findViewById(R.id.tv_title);
        tv_title.setText(R.string.title_personal_information);
        tv_title.setVisibility(View.VISIBLE);

        iv_user_image = (ImageView) findViewById(R.id.iv_user_image);
        iv_user_sex = (ImageView) findViewById(R.id.iv_user_sex);
        iv_user_constellation = (ImageView) findViewById(R.id.iv_user_constellation);
        iv_user_image.setOnClickListener(this);
        setContent();
    }

    /**
     * onResume's handler keeps pending edits and leaves isEdited set, so the save at the top
     * stores them before the views are rebound.
     */
    private void setContent() {
        if (UserInfoActivity.isEdited)
            ProfileManager.editProfile(profileInfo);
        if (profileInfo != null) {
            // Name shown by priority: the account's nickname if non-empty, else the profile's
            // nickName if non-empty, else the login name. For example nickname "" with nickName
            // "Sky" shows "Sky" in a normal typeface.
            UserInfo userInfo = UserManager.getInstance().getUserInfo();
            if (userInfo.nickname != null && !userInfo.nickname.equals("")) {
                tv_user_name.setText(userInfo.nickname);
            } else if (!profileInfo.nickName.equals("")) {
                tv_user_name.setText(profileInfo.nickName);
                tv_user_name.setTypeface(null, Typeface.NORMAL);
            } else {
                tv_user_name.setText(userInfo.loginname);
            }

            // An empty intro clears the text and shows a prompt hint instead; the text stays
            // empty, so subMitUserInfo reads back "" rather than the hint.
            if (profileInfo.intro != null) {
                if (profileInfo.intro.length() < 1) {
                    tv_user_sign.setText("");
                    tv_user_sign.setHint(R.string.set_personal_signature);
                } else {
                    tv_user_sign.setText(profileInfo.intro);
                    tv_user_sign.setTypeface(null, Typeface.NORMAL);
                }
            }

            // The head image is drawn from disk only when the stored path names an existing
            // regular file; a missing file or null path shows the default picture.
            if (profileInfo.headImg != null) {
                if ((new File(profileInfo.headImg)).isFile()) {
                    GlideImageLoader.displayImage("file://" + profileInfo.headImg, iv_user_image);
                } else {
                    iv_user_image.setImageResource(R.mipmap.pic_icon_user_default);
                }
            } else {
                iv_user_image.setImageResource(R.mipmap.pic_icon_user_default);
            }

            // An empty gender displays the keep-the-secret string, which subMitUserInfo later
            // stores as the gender text.
            if (profileInfo.gender != null) {
                if (profileInfo.gender.length() < 1) {
                    tv_user_sex.setText(R.string.keep_the_secret);
                } else {
                    tv_user_sex.setText(profileInfo.gender);
                    tv_user_sex.setTypeface(null, Typeface.NORMAL);
                    selectSex();
                }
            }

            if (profileInfo.profession != null) {
                if (profileInfo.profession.length() < 1) {
                    tv_user_profession.setText("");
                    tv_user_profession.setHint(R.string.set_personal_profession);
                } else {
                    tv_user_profession.setText(profileInfo.profession);
                }
            }

            // An empty star shows the constellation_meat string without changing the icon; a
            // non-empty star also picks the matching icon.
            if (profileInfo.star != null) {
                if (profileInfo.star.length() < 1) {
                    tv_user_constellation.setText(R.string.constellation_meat);
                } else {
                    tv_user_constellation.setText(profileInfo.star);
                    tv_user_constellation.setTypeface(null, Typeface.NORMAL);
                    selectConstellation();
                }
            }
            // The profile's userName is overwritten with the current login name on each bind, so a
            // later save carries it.
            profileInfo.userName = UserManager.getInstance().getUserInfo().loginname;
        }
    }

    /**
     * Runs on the main thread for messages posted with sendMainHandlerMessage.
     */
    protected void processMainHandleMessage(Message msg) {
        super.processMainHandleMessage(msg);
        switch (msg.what) {
            case GET_USER_INFO_OK:
                // A fresh load replaces profileInfo only when nothing is pending; with pending
                // edits the in-memory copy wins and setContent saves it.
                if (profileInfo == null || !isEdited) {
                    profileInfo = (ProfileInfo) msg.obj;
                    isEdited = false;
                }
                initView();
                break;
            // Message code 100 carries a String that is shown directly as the name.
            case 100:
                tv_user_name.setText((String) msg.obj);
                break;
            case USER_NICK_NAME_MODIFY:
                final UserInfo userInfo = (UserInfo) msg.obj;
                // UserManager.modifyUserInfo is called only when NetManager.updateUserInfo returns
                // true; an IOException is printed and skips the local update.
                AsyncTaskUtils.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (NetManager.updateUserInfo(userInfo)) {
                                UserManager.modifyUserInfo(userInfo);
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                });
                break;
        }
    }

    /**
     * Copies what the five text views show, trimmed, into profileInfo and saves it. Because it
     * reads display text, placeholders become data: a gender shown as the keep-the-secret string
     * or a constellation shown as the constellation_meat string is stored as that string, and
     * nickName receives whichever name setContent chose, even the login name.
     */
    private void subMitUserInfo() {
        profileInfo.nickName = tv_user_name.getText().toString().trim();
        profileInfo.intro = tv_user_sign.getText().toString().trim();
        profileInfo.gender = tv_user_sex.getText().toString().trim();
        profileInfo.star = tv_user_constellation.getText().toString().trim();
        profileInfo.profession = tv_user_profession.getText().toString().trim();
        ProfileManager.editProfile(profileInfo);
    }

    @Override
    public void onClick(View v) {

        int clickId = v.getId();
        // Row clicks open an editor or selector, the back arrow saves and finishes, and the head
        // image opens the picker only when CommUtils reports an SD card.
        if (clickId == R.id.rl_user_name) {
            doEdit(mContext.getResources().getString(R.string.input_nickname), "nickName",
                    tv_user_name.getText().toString().trim());
        } else if (clickId == R.id.rl_user_sign) {
            doEdit(mContext.getResources().getString(R.string.input_personal_signature), "intro",
                    tv_user_sign.getText().toString().trim());
        } else if (clickId == R.id.rl_user_constellation) {
            showConstellationSelectorDialog();
        } else if (clickId == R.id.rl_user_sex) {
            showSexSelectorDialog();
        } else if (clickId == R.id.rl_user_profession) {
            doEdit(mContext.getResources().getString(R.string.input_personal_profession), "profession",
                    tv_user_profession.getText().toString().trim());
        } else if (clickId == R.id.iv_back) {
            backSave();
        } else if (clickId == R.id.iv_user_image) {
            if (CommUtils.hasSDCard()) {
                selectPicForUser();
            } else {
                CommUtils.showToast(R.string.sdcard_un_mount);
            }
        }
        // Every click also passes through the constellation handler, because initDialogListener
        // registers this activity on the selector's buttons; ids that are not constellation
        // buttons match nothing there.
        selectConstellationOnClick(v);
    }

    /**
     * Opens a one-line text dialog for one field. dataSave names the field and must be "nickName",
     * "intro" or "profession"; with any other value OK only hides the keyboard and closes the
     * dialog.
     */
    private void doEdit(final String hint, final String dataSave, String text) {
        editText = new EditText(this);
        editText.setBackgroundColor(Color.TRANSPARENT);
        editText.setHint(hint);
        editText.setFocusable(true);
        editText.setClickable(true);
        editText.requestFocus();
        // Prefilled text gets the cursor at its end; "Sky" places it at index 3.
        if (!text.isEmpty()) {
            editText.setText(text);
            Selection.setSelection(editText.getText(), text.length());
        }
        editText.setTextSize(17);
        editText.setPadding(30, 40, 20, 10);
        editText.setSingleLine();
        // Input is capped at 32 characters, so longer pasted text is cut by the filter.
        editText.setFilters(new InputFilter[]{
                new InputFilter.LengthFilter(32)
        });

        new MaterialDialog.Builder(this)
                .positiveText(R.string.ok)
                .positiveColor(getResources().getColor(R.color.grass_green))
                .negativeText(R.string.cancel)
                .customView(editText, false)
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        super.onPositive(dialog);
                        // The nickname is set on the shared UserInfo and sent for upload without
                        // touching isEdited. Intro and profession change profileInfo and set
                        // isEdited, so the change is saved on back or on the next rebind.
                        switch (dataSave) {
                            case "nickName":
                                UserInfo userInfo = UserManager.getInstance().getUserInfo();
                                userInfo.nickname = editText.getText().toString().trim();
                                tv_user_name.setText(userInfo.nickname);
                                sendMainHandlerMessage(USER_NICK_NAME_MODIFY, userInfo);
                                break;
                            case "intro":
                                profileInfo.intro = editText.getText().toString().trim();
                                if (profileInfo.intro != null) {
                                    if (profileInfo.intro.length() < 1) {
                                        tv_user_sign.setText("");
                                        tv_user_sign.setHint(R.string.set_personal_signature);
                                    } else {
                                        tv_user_sign.setText(profileInfo.intro);
                                    }
                                }
                                isEdited = true;
                                break;
                            case "profession":
                                profileInfo.profession = editText.getText().toString().trim();
                                if (profileInfo.profession != null) {
                                    if (profileInfo.profession.length() < 1) {
                                        tv_user_profession.setText("");
                                        tv_user_profession.setHint(R.string.set_personal_profession);
                                    } else {
                                        tv_user_profession.setText(profileInfo.profession);
                                    }
                                }
                                isEdited = true;
                                break;
                        }
                        CommUtils.hintKbTwo(editText);
                        dialog.dismiss();
                    }

                    @Override
                    public void onNegative(MaterialDialog dialog) {
                        super.onNegative(dialog);
                        CommUtils.hintKbTwo(editText);
                    }
                })
                .show();
        // The keyboard is requested through KeyBoard, which waits 300 ms, after the dialog has
        // been shown.
        if (editText != null)
            KeyBoard(editText, "open");
    }

    /**
     * Shows the soft keyboard for status "open" and hides it for any other status, after a 300 ms
     * delay on a Timer thread; each call creates a new Timer.
     */
    public void KeyBoard(final EditText txtSearchKey, final String status) {

        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                InputMethodManager m = (InputMethodManager) txtSearchKey
                        .getContext().getSystemService(
                                Context.INPUT_METHOD_SERVICE);
                if (status.equals("open")) {
                    m.showSoftInput(txtSearchKey,
                            InputMethodManager.SHOW_FORCED);
                } else {
                    m.hideSoftInputFromWindow(txtSearchKey.getWindowToken(), 0);
                }
            }

        }, 300);

    }

    /**
     * The thirteen constellation buttons report to this activity's onClick, which forwards every
     * click to selectConstellationOnClick.
     */
    private void initDialogListener(View dialogView) {
        dialogView.findViewById(R.id.btn_picaquarius).setOnClickListener(this);
        dialogView.findViewById(R.id.btn_picaries).setOnClickListener(this);
        dialogView.findViewById(R.id.btn_piccancer).setOnClickListener(this);
        dialogView.findViewById(R.id.btn_piccapricorn).setOnClickListener(this);
        dialogView.findViewById(R.id.btn_picgemini).setOnClickListener(this);
        dialogView.findViewById(R.id.btn_picleo).setOnClickListener(this);
        dialogView.findViewById(R.id.btn_piclibra).setOnClickListener(this);
        dialogView.findViewById(R.id.btn_picmeat).setOnClickListener(this);
        dialogView.findViewById(R.id.btn_picpisces).setOnClickListener(this);
        dialogView.findViewById(R.id.btn_picsagittarius).setOnClickListener(this);
        dialogView.findViewById(R.id.btn_picscorpio).setOnClickListener(this);
        dialogView.findViewById(R.id.btn_pictaurus).setOnClickListener(this);
        dialogView.findViewById(R.id.btn_picvirgo).setOnClickListener(this);
    }

    /**
     * Sets CropImageActivity's static crop_need_back flag, which onDestroy resets, then opens the
     * gallery picker with request code 1.
     */
    private void selectPicForUser() {
        CropImageActivity.crop_need_back = true;
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(intent, 1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Picker result: resolve a file path, copy the file into app storage, then either use the
        // copy directly or send it to the cropper.
        if (requestCode == 1 && resultCode == RESULT_OK && null != data) {
            Uri selectedImage = data.getData();
            if (selectedImage == null)
                return;

            // The path comes from the MediaStore DATA column. With no cursor the Uri's own path is
            // used, and an empty cursor or a missing column gives null, which ends the update.
            String[] filePathColumns = {MediaStore.Images.Media.DATA};
            Cursor c = this.getContentResolver().query(selectedImage, filePathColumns, null, null, null);
            if (c == null) {
                picturePath = selectedImage.getPath();
            } else {
                int columnIndex = c.getColumnIndex(filePathColumns[0]);
                picturePath = c.moveToFirst() && columnIndex >= 0 ? c.getString(columnIndex) : null;
                c.close();
            }
            if (picturePath == null)
                return;
            // The copy keeps the source file's extension, or ".png" when the source file can't be
            // found. A file name with no dot also gets ".png".
            String suffix = ".png";
            File file = new File(picturePath);
            if (file.exists() && file.isFile()) {
                String picName = file.getName();
                // For "IMG_01.jpg" lastIndexOf returns 6, so the suffix becomes ".jpg".
                int dot = picName.lastIndexOf(".");
                if (dot >= 0)
                    suffix = picName.substring(dot);
            }
            // The copy is named by the current time in milliseconds plus the suffix, such as
            // <millis>.jpg, so each pick makes a new file under
            // ResourceManager.FILES_ABSOLUTE_PATH.
            long copyPicTime = System.currentTimeMillis();
            String copyPicSrc = ResourceManager.FILES_ABSOLUTE_PATH + File.separator + copyPicTime + suffix;
            File copy_pic = new File(copyPicSrc);
            // A failed createNewFile is only printed; the copy is still attempted.
            if (!copy_pic.exists()) {
                try {
                    //noinspection ResultOfMethodCallIgnored
                    copy_pic.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            FileUtils.fileChannelCopy(new File(picturePath), copy_pic);
            // The decoded bitmap is kept in the field so onDestroy can recycle it.
            bitmap = CommUtils.getBitmapTo2(copyPicSrc);

            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            // The profile may not be loaded yet when this result arrives, so it is fetched here if
            // needed.
            if (profileInfo == null)
                profileInfo = ProfileManager.getProfile();
            // Only an image that is square and under 300 pixels on each side skips cropping:
            // 200x200 is used as is, while 200x250 or 300x300 goes to the cropper.
            if (width < 300 && height < 300 && width == height) {
                profileInfo.headImg = copyPicSrc;
                setHeadImg(copyPicSrc);
            } else {
                // The cropper reads and writes the same copied file, with a fixed 100:100 aspect
                // and scaleUpIfNeeded set to false.
                Intent intent = new Intent(this, CropImageActivity.class).putExtra("image-source-file", copyPicSrc).putExtra("image-dest-file",
                        copyPicSrc).putExtra("scale", true).putExtra("scaleUpIfNeeded", false).putExtra("aspectX", 100).putExtra("aspectY", 100).putExtra("isFixedProportion", true);
                startActivityForResult(intent, CROP_IMAGE);
            }
        }

        // A result code of 10014, whatever the request code, opens the picker again.
        if (resultCode == 10014)
            selectPicForUser();

        // A crop result is taken whenever data carries an image-dest-file path; resultCode is not
        // checked here.
        if (requestCode == CROP_IMAGE) {
            if (data != null) {
                String path = data.getStringExtra("image-dest-file");
                if (path != null) {
                        if (profileInfo == null)
                            profileInfo = ProfileManager.getProfile();
                        profileInfo.headImg = path;
                        setHeadImg(path);
                }
            }
        }
    }

    /**
     * Saves the whole profileInfo at once, so pending text edits in it are stored too, then shows
     * the image if the path is a file or the default picture otherwise. isEdited is cleared even
     * when the null guard skips the save.
     */
    private void setHeadImg(String path) {
        if (profileInfo != null && path != null) {
            ProfileManager.editProfile(profileInfo);
            if (iv_user_image != null && (new File(path)).isFile())
                GlideImageLoader.displayImage("file://" + profileInfo.headImg, iv_user_image);
            else if (iv_user_image != null)
                iv_user_image.setImageResource(R.mipmap.pic_icon_user_default);
        }
        isEdited = false;
    }

    /**
     * Each of the three choices stores a localized string in profileInfo.gender, so the saved
     * value depends on the app language; setSex then updates the row and closes the dialog.
     */
    private void showSexSelectorDialog() {
        View dialogView = View.inflate(this, R.layout.dialog_sex_selector_unit, null);
        dialogView.findViewById(R.id.genderman).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                profileInfo.gender = getResources().getString(R.string.gender_male);
                setSex();
            }
        });
        dialogView.findViewById(R.id.gendersecrecy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                profileInfo.gender = getResources().getString(R.string.keep_the_secret);
                setSex();
            }
        });
        dialogView.findViewById(R.id.genderwoman).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                profileInfo.gender = getResources().getString(R.string.gender_female);
                setSex();
            }

        });
        dialog = new AlertDialog.Builder(this).create();
        dialog.show();
        dialog.getWindow().setContentView(dialogView);
    }

    /**
     * Picks the gender icon by comparing the displayed text with the localized male and female
     * strings; any other text, including the keep-the-secret string, gets the secrecy icon.
     */
    private void selectSex() {
        if (tv_user_sex.getText().toString().equals(getResources().getString(R.string.gender_male))) {
            iv_user_sex.setImageResource(R.mipmap.btn_gender_man);
        } else if (tv_user_sex.getText().toString().equals(getResources().getString(R.string.gender_female))) {
            iv_user_sex.setImageResource(R.mipmap.btn_gender_woman);
        } else {
            iv_user_sex.setImageResource(R.mipmap.btn_gender_secrecy);
        }
    }
    /**
     * Marks the profile edited even when gender is null, and dismisses the dialog held in the
     * dialog field.
     */
    private void setSex() {
        if (profileInfo != null && profileInfo.gender != null) {
            if (profileInfo.gender.length() < 1) {
                tv_user_sex.setText(R.string.keep_the_secret);
            } else {
                tv_user_sex.setText(profileInfo.gender);
                tv_user_sex.setTypeface(null, Typeface.NORMAL);
                selectSex();
            }
        }
        isEdited = true;
        dialog.dismiss();
    }
    private void showConstellationSelectorDialog() {
        View dialogView = View.inflate(this, R.layout.dialog_constellation_selector_unit, null);
        initDialogListener(dialogView);
        dialog = new AlertDialog.Builder(this).create();
        dialog.show();
        dialog.getWindow().setContentView(dialogView);
    }

    /**
     * Maps the displayed constellation text to its icon by comparing it with each localized name;
     * text that matches none leaves the current icon in place.
     */
    private void selectConstellation() {
        String constellation = tv_user_constellation.getText().toString();
        if (getResources().getString(R.string.constellation_aries).equals(constellation)) {
                iv_user_constellation.setImageResource(R.mipmap.btn_picaries);
            } else if (getResources().getString(R.string.constellation_gemini).equals(constellation)) {
                iv_user_constellation.setImageResource(R.mipmap.btn_picgemini);
            } else if (getResources().getString(R.string.constellation_leo).equals(constellation)) {
                iv_user_constellation.setImageResource(R.mipmap.btn_picleo);
            } else if (getResources().getString(R.string.constellation_libra).equals(constellation)) {
                iv_user_constellation.setImageResource(R.mipmap.btn_piclibra);
            } else if (getResources().getString(R.string.constellation_sagittarius).equals(constellation)) {
                iv_user_constellation.setImageResource(R.mipmap.btn_picsagittarius);
            } else if (getResources().getString(R.string.constellation_aquarius).equals(constellation)) {
                iv_user_constellation.setImageResource(R.mipmap.btn_picaquarius);
            } else if (getResources().getString(R.string.constellation_meat).equals(constellation)) {
                iv_user_constellation.setImageResource(R.mipmap.btn_picmeat);
            } else if (getResources().getString(R.string.constellation_taurus).equals(constellation)) {
                iv_user_constellation.setImageResource(R.mipmap.btn_pictaurus);
            } else if (getResources().getString(R.string.constellation_cancer).equals(constellation)) {
                iv_user_constellation.setImageResource(R.mipmap.btn_piccancer);
            } else if (getResources().getString(R.string.constellation_virgo).equals(constellation)) {
                iv_user_constellation.setImageResource(R.mipmap.btn_picvirgo);
            } else if (getResources().getString(R.string.constellation_scorpio).equals(constellation)) {
                iv_user_constellation.setImageResource(R.mipmap.btn_picscorpio);
            } else if (getResources().getString(R.string.constellation_capricorn).equals(constellation)) {
                iv_user_constellation.setImageResource(R.mipmap.btn_piccapricorn);
            } else if (getResources().getString(R.string.constellation_pisces).equals(constellation)) {
                iv_user_constellation.setImageResource(R.mipmap.btn_picpisces);
            }
    }

    /**
     * Like setSex: an empty star shows the constellation_meat string, a non-empty one updates the
     * text and icon, and either way isEdited is set and the dialog closes.
     */
    private void setConstellation() {
        if (profileInfo != null && profileInfo.star != null) {
            if (profileInfo.star.length() < 1) {
                tv_user_constellation.setText(R.string.constellation_meat);
            } else {
                tv_user_constellation.setText(profileInfo.star);
                tv_user_constellation.setTypeface(null, Typeface.NORMAL);
                selectConstellation();
            }
        }
        isEdited = true;
        dialog.dismiss();
    }

    /**
     * Called for every click; only the thirteen constellation button ids change profileInfo.star,
     * each to its localized name.
     */
    private void selectConstellationOnClick(View v) {
        int clickId = v.getId();
        if (clickId == R.id.btn_picaquarius) {
            profileInfo.star = getResources().getString(R.string.constellation_aquarius);
            setConstellation();
        } else if (clickId == R.id.btn_picaries) {
            profileInfo.star = getResources().getString(R.string.constellation_aries);
            setConstellation();
        } else if (clickId == R.id.btn_piccancer) {
            profileInfo.star = getResources().getString(R.string.constellation_cancer);
            setConstellation();
        } else if (clickId == R.id.btn_piccapricorn) {
            profileInfo.star = getResources().getString(R.string.constellation_capricorn);
            setConstellation();
        } else if (clickId == R.id.btn_picgemini) {
            profileInfo.star = getResources().getString(R.string.constellation_gemini);
            setConstellation();
        } else if (clickId == R.id.btn_picleo) {
            profileInfo.star = getResources().getString(R.string.constellation_leo);
            setConstellation();
        } else if (clickId == R.id.btn_piclibra) {
            profileInfo.star = getResources().getString(R.string.constellation_libra);
            setConstellation();
        } else if (clickId == R.id.btn_picmeat) {
            profileInfo.star = getResources().getString(R.string.constellation_meat);
            setConstellation();
        } else if (clickId == R.id.btn_picpisces) {
            profileInfo.star = getResources().getString(R.string.constellation_pisces);
            setConstellation();
        } else if (clickId == R.id.btn_picsagittarius) {
            profileInfo.star = getResources().getString(R.string.constellation_sagittarius);
            setConstellation();
        } else if (clickId == R.id.btn_picscorpio) {
            profileInfo.star = getResources().getString(R.string.constellation_scorpio);
            setConstellation();
        } else if (clickId == R.id.btn_pictaurus) {
            profileInfo.star = getResources().getString(R.string.constellation_taurus);
            setConstellation();
        } else if (clickId == R.id.btn_picvirgo) {
            profileInfo.star = getResources().getString(R.string.constellation_virgo);
            setConstellation();
        }
    }

    @Override
    public void onDestroy() {
        // crop_need_back is reset so the flag set by selectPicForUser does not outlive this
        // screen, and the decoded bitmap is recycled if it is still live.
        super.onDestroy();
        CropImageActivity.crop_need_back = false;
        // 释放图片资源
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
            System.gc();
        }
    }

    /**
     * Saves through subMitUserInfo only when isEdited is set, then finishes. Nickname changes do
     * not pass through here; they were sent when confirmed.
     */
    private void backSave() {
        if (isEdited) {
            subMitUserInfo();
        }
        finish();
    }

    @Override
    public void onBackPressed() {
        // The base back handling runs first, then backSave saves pending edits and calls finish.
        super.onBackPressed();
        backSave();
    }
}
