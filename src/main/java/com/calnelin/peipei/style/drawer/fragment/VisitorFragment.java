/*
 * Shows the people who visited the user as a paged RecyclerView with pull-to-refresh, twenty items
 * per page. The view tree, adapter and list are built once on the first onCreateView and reused
 * afterwards. The first build asks for page 1, and scrolling asks for later pages unless a refresh
 * is running. A refresh raises refreshCount and asks for page 1 again. VisitorListLoader captures
 * refreshCount when created, drops answers from older generations, and clears the list before
 * appending when the answer completes a refresh.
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
import com.calnelin.peipei.adapter.VisitorAdapter;
import com.calnelin.peipei.api.VisitorListCallback;
import com.calnelin.peipei.tools.DensityUtil;
import com.calnelin.peipei.helper.toast.ToastHelper;
import com.calnelin.peipei.material.widget.CircularProgress;
import com.calnelin.peipei.model.Visitors;
import com.calnelin.peipei.ui.widget.LoadMoreListener;
import com.calnelin.peipei.ui.widget.SpacingItemDecoration;

import java.util.ArrayList;
import java.util.List;

public class VisitorFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {

    private View rootView;
    private RecyclerView recyclerView;
    private VisitorAdapter adapter;
    private SwipeRefreshLayout swipeRefresh;
    private CircularProgress progressBar;
    private TextView emptyView;
    private List<Visitors> visitors;
    /**
     * Bumped by each refresh. A loader whose copy differs from it ignores its answer.
     */
    private int refreshCount;

    LoadMoreListener loadMoreListener = new LoadMoreListener() {
        @Override
        public void onLoadMore(final int page) {
            // While a refresh runs no further page is fetched, because the refresh answer replaces
            // the list.
            if (!swipeRefresh.isRefreshing()) {
                new VisitorListLoader().request(page, 20);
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
        // The spinner covers the wait for the first answer, and both success and error hide it.
        progressBar.setVisibility(View.VISIBLE);
        // This layout's empty view has its own id, not_visitors_data.
        emptyView = (TextView) rootView.findViewById(R.id.not_visitors_data);
        emptyView.setVisibility(View.GONE);
    }

    private void setListeners() {
        swipeRefresh.setOnRefreshListener(this);
        recyclerView.addOnScrollListener(loadMoreListener);
    }

    private void loadInitialData() {
        setupAdapterAndLoad();
    }

    public void setupAdapterAndLoad() {
        visitors = new ArrayList<>();
        adapter = new VisitorAdapter(visitors);
        recyclerView.setAdapter(adapter);
        // First page, twenty items. The page size must match the one used in onLoadMore and
        // onRefresh.
        new VisitorListLoader().request(1, 20);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // Built once: later calls skip setup and the initial request and return the same view with
        // its list.
        if (rootView == null) {
            // Because attachToRoot is true, the returned root is the new FrameLayout wrapper, not
            // the inflated layout.
            rootView = inflater.inflate(R.layout.fragment_visitors, new FrameLayout(getActivity()), true);
            initViews();
            setListeners();

            loadInitialData();
        }
        ViewGroup parent = (ViewGroup) rootView.getParent();
        // The cached wrapper may still hang under an earlier container and is detached before
        // being handed back.
        if (parent != null) {
            parent.removeView(rootView);
        }
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle("访客");
        return rootView;
    }

    @Override
    public void onRefresh() {

        refreshCount++;
        // Page counting in the listener starts over after page 1 is reloaded.
        loadMoreListener.reset();
        new VisitorListLoader().request(1, 20);
    }

    class VisitorListLoader extends VisitorListCallback {
        // A page asked for before the latest refresh is stale: its answer is dropped.
        private final int refresh = refreshCount;

        @Override
        public void onError(String description) {
            // A refresh began after this request, so the error belongs to outdated data and is
            // ignored.
            if (refresh != refreshCount) return;
            swipeRefresh.setRefreshing(false);
            progressBar.setVisibility(View.GONE);
            ToastHelper.show(description);
        }

        @Override
        public void onSuccess(List<Visitors> values) {

            if (refresh != refreshCount) return;
            // A current answer while refreshing is the reloaded page 1, so the old rows are
            // cleared before appending.
            if (swipeRefresh.isRefreshing()) {
                swipeRefresh.setRefreshing(false);
                visitors.clear();
                adapter.notifyDataSetChanged();
            }

            progressBar.setVisibility(View.GONE);

            if (values != null && values.size() > 0) {
                visitors.addAll(values);
                // Example: 20 rows shown and 20 arrive, so the size becomes 40 and the inserted
                // range starts at 40 - 20 = 20 with a count of 20.
                adapter.notifyItemRangeInserted(visitors.size() - values.size(), values.size());
            }

            //判断随着数据为空
            emptyView.setVisibility(View.GONE);
            // The empty view only appears when no rows remain after this answer, so an empty later
            // page leaves the list as it is.
            if (visitors == null || visitors.size() == 0) {
                emptyView.setVisibility(View.VISIBLE);
            }
        }
    }
}
