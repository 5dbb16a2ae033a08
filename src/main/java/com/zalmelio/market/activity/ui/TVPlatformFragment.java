/*
 * Shows a vertical list of category entries for either apps or games, picked by a boolean
 * argument. The list view and its adapter are set up in onViewCreated, but rows are only filled
 * when BaseFragment calls onFragmentFirstVisible. initData then builds each entry into
 * platformBeans and posts message 1000, and uiHandler copies the entries into adapterBeans and
 * refreshes the adapter. Each entry carries an Intent for FenleiDetailActivity holding the
 * category's name and id.
 */
package com.zalmelio.market.activity.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zalmelio.market.activity.adapter.PlatformAdapter;
import com.zalmelio.market.activity.base.BaseFragment;
import com.zalmelio.market.activity.bean.PlatformBean;
import com.zalmelio.market.activity.utils.DataHelper;
import com.pjyxxz.vbd.R;

import java.util.ArrayList;
import java.util.List;

public class TVPlatformFragment extends BaseFragment {
    public static final String isgameString = "isgame";
    private boolean isgameBoolean;

    //UI
    private RecyclerView recyclerView;
    /**
     * Rows bound to the adapter; changed only inside uiHandler, and each change is followed by
     * notifyDataSetChanged.
     */
    private final List<PlatformBean> adapterBeans = new ArrayList<>();
    /**
     * Staging list rebuilt by initData and copied into adapterBeans by uiHandler.
     */
    private final List<PlatformBean> platformBeans = new ArrayList<>();
    private PlatformAdapter adapter;

    private String[] typeStringArray;
    private int[] typeIcon;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reads the "isgameString" key that TabMainActivity puts in the arguments: false picks the
        // app categories, true the game ones. getArguments() must be set before the fragment is
        // created, or this call fails.
        isgameBoolean = getArguments().getBoolean("isgameString");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.activity_platform, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initView(view);
    }

    private void initView(View view) {
        // Bound to the still empty adapterBeans; rows appear only once uiHandler fills that list.
        adapter = new PlatformAdapter(getActivity(), adapterBeans);

        recyclerView = (RecyclerView) (view.findViewById(R.id.swipe_target_my));
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(adapter);
        recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL));
    }

    @Override
    protected void onFragmentFirstVisible() {
        super.onFragmentFirstVisible();
        initData();
    }

    private void initData() {
        // Cleared first so that a second call replaces the entries instead of appending
        // duplicates.
        platformBeans.clear();
        if (!isgameBoolean) {//应用
            typeIcon = DataHelper.APPTypeIcons;
            typeStringArray = DataHelper.APPTypeNames;
        } else {//游戏
            typeIcon = DataHelper.GameTypeIcons;
            typeStringArray = DataHelper.GameTypeNames;
        }

        for (int i = 0; i < typeStringArray.length; i++) {
            // Each entry is split on commas: part 0 becomes the shown name and part 1 the id
            // passed to the detail screen. An entry with no comma makes typeIDs[1] throw, and
            // typeIcon[i] must hold the icon for the same index.
            String[] typeIDs = typeStringArray[i].split(",");
            String typeName = typeIDs[0];
            String typeID = typeIDs[1];

            platformBeans.add(new PlatformBean(typeName, typeIcon[i], new Intent(getActivity(), FenleiDetailActivity.class).putExtra("typeName", typeName).putExtra("typeID", typeID)));

        }

        // The adapter is not touched here; the handler does the copy, and its null check skips the
        // refresh if the view was never built.
        uiHandler.sendEmptyMessage(1000);
    }

    /**
     * Acts only on message 1000; any other what value is ignored.
     */
    Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1000:
                    if (adapter != null) {
                        adapterBeans.clear();
                        adapterBeans.addAll(platformBeans);
                        adapter.notifyDataSetChanged();
                    }

                    break;
                default:
                    break;
            }
        }
    };
}
