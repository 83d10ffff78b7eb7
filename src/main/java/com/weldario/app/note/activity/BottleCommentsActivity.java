package com.weldario.app.note.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.os.SystemClock;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.weldario.app.note.R;
import com.weldario.app.note.adapter.PushInformationAdapter;
import com.weldario.app.note.listener.EndLessOnScrollListener;
import com.weldario.app.unit.activity.WebViewActivity;
import com.weldario.app.unit.compoment.NightModeToggle;
import com.weldario.mark.common.base.BaseActivity;
import com.weldario.mark.common.utils.AsyncTaskUtils;
import com.weldario.mark.model.entity.BaseDataInfo;
import com.weldario.mark.model.entity.PushInfo;
import com.weldario.mark.model.manager.DataManager;
import com.weldario.mark.model.manager.PushManager;

import java.util.ArrayList;

public class BottleCommentsActivity extends BaseActivity {

    private final static int GET_PUSH_INFORMATION_SUCCESS = 10151;

    private RecyclerView recycle_comment;
    private ImageView iv_bg_tip;//无数据提示
    //加载更多
    private ProgressBar progressBar;
    private TextView tv_load;
    private View footView;

    public final String LOAD_MORE = "load_more";
    public final String LOAD_ALL = "load_all";

    private static int page_size = 30;
    private int pageCount = 0;

    private int nextPage = 0;

    private SwipeRefreshLayout swipeRefreshLayout;

    private PushInformationAdapter logListAdapter;

    private ArrayList<PushInfo> mGoodsList = new ArrayList<PushInfo>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTheme(NightModeToggle.getCurrentSystemTheme());
        setContentView(R.layout.act_bottle_comment);
        initView();
        initRecycleView();
        initListener();
        loadData();
    }

    private PushInformationAdapter.OnItemClickListener onItemClickListener = new PushInformationAdapter.OnItemClickListener() {
        @Override
        public void onItemClick(View view, int position) {
            PushInfo info = mGoodsList.get(position);
            if(!TextUtils.isEmpty(info.push_msg_url)){
                startCommentDetailActivity(info);
            }
        }
    };

    private void startCommentDetailActivity(PushInfo info) {
        Intent intent = new Intent(this,WebViewActivity.class);
        intent.putExtra("dataUrl",info.push_msg_url);
        intent.putExtra("dataTitle","漂流瓶");
        startActivity(intent);
    }

    private void initView(){
        initFootView();
        findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        recycle_comment = (RecyclerView) findViewById(R.id.recycle_comment);
        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
        iv_bg_tip = (ImageView) findViewById(R.id.iv_bg_tip);
    }

    private void initFootView(){
        footView = LayoutInflater.from(this).inflate(R.layout.item_list_footer, null);
        footView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        progressBar = (ProgressBar) footView.findViewById(R.id.progressBar);
        tv_load = (TextView) footView.findViewById(R.id.tv_load);
        progressBar.setVisibility(View.GONE);
        tv_load.setVisibility(View.GONE);
    }

    private void initRecycleView(){
        recycle_comment.setHasFixedSize(true);

        LinearLayoutManager mLayoutManger = new LinearLayoutManager(this);

        recycle_comment.setLayoutManager(mLayoutManger);
        recycle_comment.setItemAnimator(new DefaultItemAnimator());
        logListAdapter = new PushInformationAdapter(this,footView);

        recycle_comment.setAdapter(logListAdapter);
        logListAdapter.setOnItemClickListener(onItemClickListener);
    }

    private void initListener() {
        //swipe
        swipeRefreshLayout.setColorSchemeResources(R.color.note_main_title_bg);
        swipeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        //重新加载全部消息
                        AsyncTaskUtils.execute(new Runnable() {
                            @Override
                            public void run() {
                                initData(LOAD_ALL);
                            }
                        });
                    }
                });

        //滑动事件
        recycle_comment.addOnScrollListener(new EndLessOnScrollListener() {

            @Override
            public void onLoadMore() {
                if (nextPage == 1) {
                    loadMoreData();
                }
            }

            @Override
            public void onScrollUp() {
            }

            @Override
            public void onScrollDown() {
            }
        });
    }

    public void loadData() {
        if(swipeRefreshLayout != null){
            swipeRefreshLayout.setRefreshing(true);
            initData(LOAD_ALL);
        }
    }

    private void loadMoreData(){
        initData(LOAD_MORE);
    }

    public void initData(final String type) {
        AsyncTaskUtils.execute(new Runnable() {
            @Override
            public void run() {
                if(type.equals(LOAD_ALL)){
                    pageCount = 0;
                }else{
                    SystemClock.sleep(500);
                }

                ArrayList<PushInfo> list = PushManager.getPushInfoList(pageCount * page_size,page_size);

                for(PushInfo entity : list){
                    if(!TextUtils.isEmpty(entity.push_dataid)){
                        BaseDataInfo dataInfo = DataManager.getDataInfoById(entity.push_dataid);
                        if(dataInfo != null){
                            entity.push_msg_des = dataInfo.dataDescribe;
                        }
                    }
                }

                Object[] objects = {list,type};
                sendMainHandlerMessage(GET_PUSH_INFORMATION_SUCCESS,objects);
            }
        });
    }

    @Override
    protected void processMainHandleMessage(Message msg) {
        super.processMainHandleMessage(msg);
        switch(msg.what){
            case GET_PUSH_INFORMATION_SUCCESS:
                Object[] objects = (Object[]) msg.obj;
                getPushInfoSuccess(objects);
                break;
            default:
                break;
        }
    }

    public void getPushInfoSuccess(Object[] objects){
        swipeRefreshLayout.setRefreshing(false);
        ArrayList<PushInfo> list = (ArrayList<PushInfo>) objects[0];

        if(list == null ){
            setNoDataTip(mGoodsList);
        }else{
            if(((String)objects[1]).equals(LOAD_ALL)){
                mGoodsList.clear();
            }
            pageCount++;

            if(list.size() == page_size){
                nextPage = 1;
            }else{
                nextPage = 0;
            }
            mGoodsList.addAll(list);
            setNoDataTip(mGoodsList);
            setFootViewIsShow(nextPage,mGoodsList);
            logListAdapter.setData(mGoodsList);
        }
    }

    /**
     * 根据是否有数据，将提示图出来与否
     **/
    private void setNoDataTip(ArrayList mList){
        if(mList != null && mList.size() > 0){
            iv_bg_tip.setVisibility(View.GONE);
        }else{
            iv_bg_tip.setVisibility(View.VISIBLE);
        }
    }

    private void setFootViewIsShow(int nextPage,ArrayList mShopsList){
        if (mShopsList.size() > 5){
            progressBar.setVisibility(View.VISIBLE);
            tv_load.setVisibility(View.VISIBLE);
        }else{
            progressBar.setVisibility(View.GONE);
            tv_load.setVisibility(View.GONE);
        }

        //判断是否加载完成
        if (nextPage == 1) {
            //有下一页
            progressBar.setVisibility(View.VISIBLE);
            tv_load.setText(getResources().getString(R.string.loading_data));
        } else {
            //没有下一页
            progressBar.setVisibility(View.GONE);
            tv_load.setText(getResources().getString(R.string.no_more_data));
        }
    }
}
