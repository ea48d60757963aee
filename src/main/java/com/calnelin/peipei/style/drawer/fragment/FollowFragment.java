/*
 * Shows the user's follow list as a paged RecyclerView with pull-to-refresh. The view tree is
 * built once and reused; building it fetches page 1 with ten items, and scrolling fetches later
 * pages through LoadMoreListener. A refresh bumps refreshCount and asks for page 1 again. Each
 * FollowListLoader copies refreshCount when it is created, so answers to requests made before the
 * latest refresh are ignored. A current answer that arrives while refreshing clears the list
 * first, and every other answer is appended.
 */
package com.calnelin.peipei.style.drawer.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.calnelin.peipei.R;
import com.calnelin.peipei.adapter.FollowAdapter;
import com.calnelin.peipei.api.FollowListCallback;
import com.calnelin.peipei.tools.DensityUtil;
import com.calnelin.peipei.helper.toast.ToastHelper;
import com.calnelin.peipei.material.widget.CircularProgress;
import com.calnelin.peipei.model.Follow;
import com.calnelin.peipei.ui.widget.LoadMoreListener;
import com.calnelin.peipei.ui.widget.SpacingItemDecoration;

import java.util.ArrayList;
import java.util.List;

public class FollowFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {

    private View rootView;
    private RecyclerView recyclerView;
    private FollowAdapter adapter;
    private SwipeRefreshLayout swipeRefresh;
    private CircularProgress progressBar;
    private TextView emptyView;
    private List<Follow> follows;
    /**
     * Generation number of the list. Each pull-to-refresh raises it, which marks every request
     * still in flight as stale.
     */
    private int refreshCount;

    LoadMoreListener loadMoreListener = new LoadMoreListener() {
        @Override
        public void onLoadMore(final int page) {
            // Paging is skipped during a refresh, since the refresh answer clears the list anyway.
            if (!swipeRefresh.isRefreshing()) {
                new FollowListLoader().request(page, 10);
            }
        }
    };

    private void initViews() {
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerview);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.addItemDecoration(new SpacingItemDecoration(getContext(), 1, DensityUtil.dip2px(getContext(), 12.0F), DensityUtil.dip2px(getContext(), 12.0F)));
        swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.swiperefresh);
        swipeRefresh.setColorSchemeResources(android.R.color.holo_blue_bright, android.R.color.holo_green_light,
                android.R.color.holo_orange_light, android.R.color.holo_red_light);


        progressBar = (CircularProgress) rootView.findViewById(R.id.progressBar);
        // The spinner stays visible until the first answer arrives, whether it succeeds or fails.
        progressBar.setVisibility(View.VISIBLE);
        emptyView = (TextView) rootView.findViewById(R.id.no_support_data);
        emptyView.setVisibility(View.GONE);

    }

    private void setListeners() {
        swipeRefresh.setOnRefreshListener(this);
        recyclerView.addOnScrollListener(loadMoreListener);
    }

    private void setupAdapterAndLoad() {
        follows = new ArrayList<>();
        adapter = new FollowAdapter(follows);
        recyclerView.setAdapter(adapter);
        // Pages are numbered from 1, ten items per page, matching the size used for refreshes and
        // scrolling.
        new FollowListLoader().request(1, 10);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        if (rootView == null) {
            // With attachToRoot true, inflate returns the temporary FrameLayout, so rootView is
            // that wrapper.
            rootView = inflater.inflate(R.layout.fragment_follow, new FrameLayout(getActivity()), true);
            // Setup runs only on the first call. Later calls reuse the same views, list and
            // adapter, with no new request.
            initViews();
            setListeners();
            setupAdapterAndLoad();
        }
        ViewGroup parent = (ViewGroup) rootView.getParent();
        // A reused rootView may still be attached to the container of an earlier view, and
        // returning it while it has a parent would make the new attach throw.
        if (parent != null) {
            parent.removeView(rootView);
        }
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle("关注");
        return rootView;
    }

    @Override
    public void onRefresh() {

        refreshCount++;
        // Resetting the listener restarts its page counting after the reloaded page 1.
        loadMoreListener.reset();
        new FollowListLoader().request(1, 10);
    }

    class FollowListLoader extends FollowListCallback {
        // A page asked for before the latest refresh is stale: its answer is dropped.
        private final int refresh = refreshCount;

        @Override
        public void onError(String description) {
            // Stale: a refresh began after this request was made, so its error is not shown.
            if (refresh != refreshCount) return;
            swipeRefresh.setRefreshing(false);
            progressBar.setVisibility(View.GONE);
            ToastHelper.show(description);
        }

        @Override
        public void onSuccess(List<Follow> values) {

            if (refresh != refreshCount) return;
            // A current answer that comes in while refreshing belongs to the refresh's page 1. The
            // old rows are cleared before the new ones are appended.
            if (swipeRefresh.isRefreshing()) {
                swipeRefresh.setRefreshing(false);
                follows.clear();
                adapter.notifyDataSetChanged();
            }

            progressBar.setVisibility(View.GONE);

            if (values != null && values.size() > 0) {


                follows.addAll(values);
                // Example: 10 rows already shown and 10 arrive, so the size becomes 20 and the
                // inserted range starts at 20 - 10 = 10 with a count of 10.
                adapter.notifyItemRangeInserted(follows.size() - values.size(), values.size());
            }

            //判断随着数据为空
            emptyView.setVisibility(View.GONE);
            // The empty view only shows when the list has no rows after this answer, so an empty
            // later page leaves earlier rows visible.
            if (follows == null || follows.size() == 0) {
                emptyView.setVisibility(View.VISIBLE);
            }
        }
    }
}
