/*
 * Builds the screen for creating or editing a notebook. It reads the mode, type and existing
 * notebook from the launching intent, fills a cover list, binds views, and checks the name as it
 * is typed. onCreate runs a fixed order: theme, layout, intent extras, cover list, view lookup,
 * listeners. Only after that does it attach one controller directly and, by reflection, a second
 * one found from the app's package name. Views and state are public fields so the controllers,
 * which receive this activity, can reach them, and the name listeners keep notebookNameAvailable
 * and the field colours in step with the text.
 */
package com.weldario.app.note.activity;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Bundle;
import androidx.viewpager.widget.ViewPager;
import androidx.recyclerview.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.weldario.app.note.R;
import com.weldario.app.note.controller.NotebookAddController;
import com.weldario.app.note.controller.NotebookEditController;
import com.weldario.app.unit.compoment.NightModeToggle;
import com.weldario.app.unit.entity.DiaryCoverModel;
import com.weldario.mark.common.base.BaseActivity;
import com.weldario.mark.common.base.BaseController;
import com.weldario.mark.common.utils.ToastUtil;
import com.weldario.mark.model.entity.BaseDataInfo;
import com.weldario.mark.model.entity.NoteBookInfo;
import com.weldario.mark.model.manager.NotebookManager;
import com.weldario.mark.model.manager.ResourceManager;

import java.io.File;
import java.lang.reflect.Constructor;
import java.util.ArrayList;

/**
 * 创建或修改笔记本页面
 */

public class NotebookActivity extends BaseActivity {
    private Context mContext;

    @Deprecated
    public ViewPager VpContainer;

    /**
     * Cover entries in display order; when editing, the cover of the notebook being edited is
     * moved to index 0.
     */
    public ArrayList<DiaryCoverModel> mDiaryCoverList = new ArrayList<>();

    public RecyclerView RvCoverContainer;
    public TextView tv_page_title;
    public TextView tvSave;
    public EditText et_notebook_name;
    public BaseDataInfo mDataInfo;
    /**
     * Defaults to true and is overwritten from the "isNew" extra, so a launch without that extra
     * opens in create mode.
     */
    private boolean isNew = true;
    public String notebookNType = "";
    /**
     * Set only by NameTextChangeListener: true while the text is non-empty and free of forbidden
     * characters, and false on a fresh screen.
     */
    public boolean notebookNameAvailable = false;

    public View notebook_under_line;
    public LinearLayout ll_add_password,ll_forgot_password,ll_change_password,ll_del_notebook;
    public View divider_below_gallery,grey_area_bottom;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme is chosen before setContentView so the inflated layout picks up the day or
        // night style attributes.
        if(NightModeToggle.getState()){
            setTheme(R.style.NightTheme);
        }else {
            setTheme(R.style.DayTheme);
        }
        setContentView(R.layout.act_notebook);
        mContext = this;
        // May be null when the intent lacks "nType"; initView checks for that before comparing.
        notebookNType = getIntent().getStringExtra("nType");
        isNew = getIntent().getBooleanExtra("isNew", true);
        // When not null this must be a NoteBookInfo, because initViewPagerData casts it.
        mDataInfo = (BaseDataInfo) getIntent().getSerializableExtra("DataInfo");
        // The cover list is built before views are bound, and listeners are attached after
        // initView because they use et_notebook_name and notebook_under_line.
        initViewPagerData();
        initView();
        initListener();
        // Each branch sets baseController to a directly constructed controller, then tries to add
        // a second instance looked up by name under the app package to otherControllers.
        if (isNew) {
            baseController = new NotebookAddController(this);
            String packageName = this.getPackageName();
            // 实例化相应的Controller
            if (!packageName.equals("")) {
                try {
                    // Any failure here (no such class, no public constructor taking
                    // NotebookActivity, or an instance that is not a BaseController) is caught and
                    // printed, leaving otherControllers unchanged while baseController stays set.
                    Class<?> activityClass = Class.forName(packageName.concat(".controller.NotebookAddController"));
                    // 在获取Constructor的时候要包含所有的参数类型，包括内部类
                    Constructor<?> constructor = activityClass
                            .getConstructor(NotebookActivity.class);
                    Object instance = constructor.newInstance(this);
                    otherControllers.add((BaseController) instance);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            baseController = new NotebookEditController(this);
            String packageName = this.getPackageName();
            // 实例化相应的Controller
            if (!packageName.equals("")) {
                try {
                    Class<?> activityClass = Class.forName(packageName.concat(".controller.NotebookEditController"));
                    // 在获取Constructor的时候要包含所有的参数类型，包括内部类
                    Constructor<?> constructor = activityClass
                            .getConstructor(NotebookActivity.class);
                    Object instance = constructor.newInstance(this);
                    otherControllers.add((BaseController) instance);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Rebuilds mDiaryCoverList from the cover files; clearing first makes repeated calls start
     * from an empty list.
     */
    private void initViewPagerData() {
        mDiaryCoverList.clear();
        ArrayList<File> list = NotebookManager.getCoverList();
        ArrayList<NoteBookInfo> noteBookInfoArrayList = NotebookManager.getNotebookListAll();
        DiaryCoverModel addFirst = null;
        for (int i = 0; i < list.size(); i++) {
            DiaryCoverModel dcm = new DiaryCoverModel();
            dcm.isSelect = false;
            dcm.file = list.get(i);
            // property becomes 1 when any existing notebook uses a cover file with the same name.
            for (NoteBookInfo item : noteBookInfoArrayList) {
                if (item.coverInfo.fileInfo.filename.equals(dcm.file.getName())) {
                    dcm.property = 1;
                }
            }
            // Runs after the notebook check, so a name found in NOTEBOOK_COVER_LIST ends with
            // property 2 even if a notebook also uses it; a file matching neither keeps the
            // model's default.
            for (String coverName : ResourceManager.NOTEBOOK_COVER_LIST) {
                if (dcm.file.getName().equals(coverName)) {
                    dcm.property = 2;
                }
            }
            // The edited notebook's current cover is held back here and inserted at the front
            // afterwards; for example, with files a, b, c and the notebook using b, the list ends
            // as b, a, c.
            if (mDataInfo != null && ((NoteBookInfo) mDataInfo).coverInfo != null && ((NoteBookInfo) mDataInfo).coverInfo.fileInfo.filename.equals(dcm.file.getName())) {
                addFirst = dcm;
            } else {
                mDiaryCoverList.add(dcm);
            }
        }
        if (addFirst != null) {
            mDiaryCoverList.add(0, addFirst);
        }

    }

    private void initView() {
        et_notebook_name = (EditText) findViewById(R.id.et_notebook_name);
        notebook_under_line = findViewById(R.id.notebook_name_under_line);
        tvSave = (TextView) findViewById(R.id.tv_diary_book_save);
        tv_page_title = (TextView) findViewById(R.id.tv_page_title);
        VpContainer = (ViewPager) findViewById(R.id.view_pager_container);
        RvCoverContainer = (RecyclerView) findViewById(R.id.notebook_cover_container);
        ll_add_password = (LinearLayout) findViewById(R.id.ll_add_password);
        ll_forgot_password = (LinearLayout) findViewById(R.id.ll_forgot_password);
        ll_change_password = (LinearLayout) findViewById(R.id.ll_change_password);
        ll_del_notebook = (LinearLayout) findViewById(R.id.ll_del_notebook);
        divider_below_gallery = (View) findViewById(R.id.divider_below_gallery);
        grey_area_bottom = (View) findViewById(R.id.grey_area_bottom);


        // Only the "favorite" type changes the hint; any other or missing type keeps the layout's
        // hint.
        if (notebookNType != null && notebookNType.equals("favorite")) {
            et_notebook_name.setHint("输入收藏本名称");
        }
    }

    private void initListener() {
        et_notebook_name.setOnFocusChangeListener(new NotebookNameFocusChangeListener());
        et_notebook_name.addTextChangedListener(new NameTextChangeListener());
        findViewById(R.id.tv_back).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Updates notebookNameAvailable after every edit and colours the field crimson while a
     * forbidden character is present.
     */
    class NameTextChangeListener implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @TargetApi(16)
        @Override
        public void afterTextChanged(Editable s) {
            // Empty text counts as unavailable but is drawn in the neutral colours, so a blank
            // name is not shown as an error.
            if (s.length() > 0 && !s.toString().isEmpty()) {
                if (!isHasNotAvailableChar(s.toString())) {
                    notebookNameAvailable = true;
                    notebook_under_line.setBackgroundResource(R.color.silver_white);
                    et_notebook_name.setTextColor(mContext.getResources().getColor(R.color.slate_grey));
                } else {
                    notebookNameAvailable = false;
                    notebook_under_line.setBackgroundResource(R.color.crimson);
                    et_notebook_name.setTextColor(mContext.getResources().getColor(R.color.crimson));
                }
            } else {
                notebookNameAvailable = false;
                notebook_under_line.setBackgroundResource(R.color.silver_white);
                et_notebook_name.setTextColor(mContext.getResources().getColor(R.color.slate_grey));
            }
        }
    }

    /**
     * Recolours the field on every focus change; when focus is lost with a forbidden character it
     * also shakes the field and shows a toast.
     */
    class NotebookNameFocusChangeListener implements View.OnFocusChangeListener {

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            String name = et_notebook_name.getText().toString();
            if (name.isEmpty()) {
                notebook_under_line.setBackgroundResource(R.color.silver_white);
                et_notebook_name.setTextColor(mContext.getResources().getColor(R.color.slate_grey));

            } else {
                if (isHasNotAvailableChar(name)) {
                    notebook_under_line.setBackgroundResource(R.color.crimson);
                    et_notebook_name.setTextColor(mContext.getResources().getColor(R.color.crimson));
                } else {
                    notebook_under_line.setBackgroundResource(R.color.silver_white);
                    et_notebook_name.setTextColor(mContext.getResources().getColor(R.color.slate_grey));
                }
            }

            if (!hasFocus) {
                if (isHasNotAvailableChar(name)) {
                    Animation shakeAnimation = AnimationUtils.loadAnimation(mContext, R.anim.shake);
                    et_notebook_name.startAnimation(shakeAnimation);
                    ToastUtil.makeText(mContext, "笔记本名称不能包含以下字符：\n\t\\ / : " + "*" + " ? < > | ");
                }
                // Runs last whenever focus is lost, so the underline ends alice_white even after
                // the crimson set above, while the text keeps its colour.
                notebook_under_line.setBackgroundResource(R.color.alice_white);
            }
        }

    }

    // 检测文件名是否包含非法字符
    private boolean isHasNotAvailableChar(String text) {
        // Scans characters in order and returns true at the first one of ? " : / \ > < | *, while
        // an empty string gives false; for "a:b" it returns true on reaching ':'.
        boolean result = false;
        char[] pwdChars = text.toCharArray();
        for (char ch : pwdChars) {
            switch (ch) {
                case '?':
                case '"':
                case ':':
                case '/':
                case '\\':
                case '>':
                case '<':
                case '|':
                case '*':
                    result = true;
                    return result;
            }
        }
        return result;
    }

}
