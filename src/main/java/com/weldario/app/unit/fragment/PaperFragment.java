/*
 * Shows the locally stored note paper templates in a three-column grid and lets the user delete
 * them. onCreate builds the filter names, layout manager and adapter before any view exists.
 * onViewCreated then binds the views, loads the templates and wires the delete listener, in that
 * order. Loading never touches the adapter directly: initData posts the list under message code
 * 201601, and processMainHandleMessage copies it into mTemplateInfoList, hands it to the adapter
 * and toggles the empty page. Deleting asks for confirmation, removes the template's folder and
 * reloads through the same path.
 */
package com.weldario.app.unit.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Message;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.weldario.app.unit.R;
import com.weldario.app.unit.adapter.PaperAdapter;
import com.weldario.mark.common.base.BaseFragment;
import com.weldario.mark.common.utils.ToastUtil;
import com.weldario.mark.model.entity.SettingInfo;
import com.weldario.mark.model.entity.TemplateInfo;
import com.weldario.mark.model.manager.ResourceManager;
import com.weldario.mark.model.manager.SettingManager;
import com.weldario.mark.model.manager.TemplateManager;

import java.io.File;
import java.util.ArrayList;

/**
 * 选择信笺界面
 */
public class PaperFragment extends BaseFragment {

    private PaperAdapter   mPaperAdapter;
    private RecyclerView.LayoutManager mLayoutManager;
    private RecyclerView container;
    private LinearLayout   page_no_data;
    private TextView       data_tips;

    /**
     * Names passed to TemplateManager.getAllNativeTemplateList on every load; filled once in
     * onCreate.
     */
    private ArrayList<String> mFilterTemplate = new ArrayList<String>();

    /**
     * List handed to the adapter; item positions reported by the adapter index into it, and only
     * the 201601 handler rewrites its contents.
     */
    private ArrayList<TemplateInfo> mTemplateInfoList = new ArrayList<TemplateInfo>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mFilterTemplate = new ArrayList<String>();
        mFilterTemplate.add("TheOne");
        mFilterTemplate.add("TheWhite");
        mFilterTemplate.add("TheClassic");

        mTemplateInfoList = new ArrayList<TemplateInfo>();
        // Built before any view exists, then attached to the RecyclerView in initView; 3 is the
        // grid's column count.
        mLayoutManager = new GridLayoutManager(getActivity(), 3);
        mPaperAdapter = new PaperAdapter(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frg_paper_manage, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        System.out.println("PaperFragment");
        // Order matters: initView attaches the adapter and finds page_no_data before initData
        // posts the list that the handler will show.
        initView(view);
        initData();
        initEvent();
    }

    private void initView(View parent) {
        container = (RecyclerView) parent.findViewById(R.id.container);
        container.setHasFixedSize(true);
        container.setLayoutManager(mLayoutManager);
        container.setAdapter(mPaperAdapter);

        page_no_data = (LinearLayout) parent.findViewById(R.id.page_no_data);
        data_tips = (TextView) parent.findViewById(R.id.data_tips);
        data_tips.setText(getActivity().getResources().getString(R.string.paper_no_data_tips));
    }

    private void initData() {
        // The list is posted whenever it is non-null, including when it is empty, so an empty
        // result still reaches the handler and shows the no-data page.
        ArrayList<TemplateInfo> templateInfoList = TemplateManager.getAllNativeTemplateList(mFilterTemplate);
        if (null != templateInfoList && templateInfoList.size() >= 0) {
            // The same code 201601 must be matched in processMainHandleMessage, or the list is
            // never shown.
            sendMainHandlerMessage(201601, templateInfoList);
        }
    }

    private void initEvent() {
        mPaperAdapter.setOnItemListener(new PaperAdapter.ItemListener() {
            @Override
            public void OnItemDelete(View view, int pos) {
                SettingInfo settingInfo = SettingManager.getInstance().getAllSetting();
                // Deletion is refused only when a current template name is set and equals the
                // tapped item's protocol_name; with no settings or an empty name, any item goes on
                // to the confirmation dialog.
                if (null != settingInfo && null != settingInfo.templateName && !settingInfo.templateName.isEmpty()) {
                    TemplateInfo info = mTemplateInfoList.get(pos);
                    if (info.protocol_name.equals(settingInfo.templateName)) {
                        ToastUtil.makeText(getActivity(), R.string.default_note_not_allow_to_del);
                        return;
                    }
                }
                itemDelete(pos);
            }
        });
    }

    @Override
    protected void processMainHandleMessage(Message msg) {
        super.processMainHandleMessage(msg);
        switch (msg.what) {
            case 201601: {
                mTemplateInfoList.clear();
                // The field is cleared and refilled rather than replaced, so it stays the same
                // instance that adapter positions index into.
                mTemplateInfoList.addAll((ArrayList<TemplateInfo>) msg.obj);
                if (null != mPaperAdapter) {
                    mPaperAdapter.setAdapterData(mTemplateInfoList);
                }

                // An empty list shows page_no_data; one or more items hide it.
                if (mTemplateInfoList.size() > 0) {
                    setPageNoDataState(false);
                } else {
                    setPageNoDataState(true);
                }
            }
            break;
            default:
                break;
        }
    }

    private void itemDelete(final int pos) {
        Resources res = getActivity().getResources();
        new AlertDialog.Builder(getActivity()).setTitle(res.getString(R.string.delete_remind))
                .setMessage(res.getString(R.string.del_paper_remind))
                .setPositiveButton(res.getString(R.string.delete), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                        // pos is read when the button is pressed, against the list as it stands at
                        // that moment.
                        TemplateInfo info = mTemplateInfoList.get(pos);
                        // The folder is TEMPLATE_PATH joined with the template's protocol_name;
                        // for protocol_name "X" this is TEMPLATE_PATH + "/X" on Android. After
                        // deletion, initData rereads the templates from disk and reposts them.
                        String path = ResourceManager.TEMPLATE_PATH + File.separator + info.protocol_name;
                        //删除文件夹
                        TemplateManager.deleteResource(path);
                        //重新加载
                        initData();
                    }
                }).setNegativeButton(res.getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        }).setCancelable(true).show();
    }

    /**
     * true shows the no-data page; false hides it with GONE so it takes no layout space.
     */
    private void setPageNoDataState(boolean suc) {
        if (suc) {
            page_no_data.setVisibility(View.VISIBLE);
        } else {
            page_no_data.setVisibility(View.GONE);
        }
    }

    @Override
    public void onSelected() {

    }
}
