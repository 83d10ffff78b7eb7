/*
 * Shows the stored feedback entries in a list and opens the screen for adding new feedback. Each
 * resume reloads the entries from FeedbackManager and posts GET_FEED_LIST_OK, whose handler builds
 * a fresh adapter and toggles the empty-state label, so the list is rebuilt whenever the user
 * comes back from the add screen.
 */
package com.weldario.app.unit.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import androidx.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.weldario.app.unit.R;
import com.weldario.app.unit.activity.FeedBackAddActivity;
import com.weldario.app.unit.adapter.FeedBackListAdapter;
import com.weldario.mark.common.base.BaseFragment;
import com.weldario.mark.model.entity.DataInfo;
import com.weldario.mark.model.manager.FeedbackManager;

import java.util.List;

public class FeedBackFragment extends BaseFragment implements View.OnClickListener {
    private Activity activity;
    private TextView feedback_add;
    private TextView tv_feedback_null;
    private ListView lv_feed_back_list;
    private ImageView iv_back;
    private List<DataInfo> mFeedBackList;
    /**
     * A message code used only by this fragment's handler; the same number in FeedBackAddFragment
     * is a separate code.
     */
    private static final int GET_FEED_LIST_OK = 88;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = getActivity();
    }

    @Override
    public void onSelected() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.frg_feed_back, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        lv_feed_back_list = (ListView) view.findViewById(R.id.lv_feed_back_list);
        iv_back = (ImageView) view.findViewById(R.id.iv_back);
        feedback_add = (TextView) view.findViewById(R.id.feedback_add);
        tv_feedback_null = (TextView) view.findViewById(R.id.tv_feedback_null);
        iv_back.setOnClickListener(this);
        feedback_add.setOnClickListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        initData();
    }

    @Override
    public void refresh() {
    }

    /**
     * Runs on every resume, not only the first display, so the list is refreshed after returning
     * from another screen.
     */
    private void initData() {
        mFeedBackList = FeedbackManager.getAllFeedback();
        sendMainHandlerMessage(GET_FEED_LIST_OK, null);
    }

    @Override
    protected void processMainHandleMessage(Message msg) {
        super.processMainHandleMessage(msg);
        switch (msg.what) {
            case GET_FEED_LIST_OK:
                // A null list leaves the list and the label as they were; an empty list shows the
                // label. The adapter is replaced on each message rather than updated.
                if (mFeedBackList != null) {
                    tv_feedback_null.setVisibility(((mFeedBackList.size()==0)?View.VISIBLE:View.GONE));
                    FeedBackListAdapter adapter = new FeedBackListAdapter(mFeedBackList, activity);
                    lv_feed_back_list.setAdapter(adapter);
                }

                break;
        }
    }

    @Override
    public void onClick(View v) {
        int i = v.getId();
        if (i == R.id.iv_back) {
            activity.onBackPressed();
        } else if (i == R.id.feedback_add) {
            // Started with no extras and no request code, so no result comes back; the reload in
            // onResume is what refreshes the list afterwards.
            Intent intent = new Intent(activity, FeedBackAddActivity.class);
            activity.startActivity(intent);
        }

    }

}
