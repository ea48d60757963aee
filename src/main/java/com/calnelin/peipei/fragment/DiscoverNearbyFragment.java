package com.calnelin.peipei.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.calnelin.peipei.R;
import com.calnelin.peipei.activity.ProfileActivity;
import com.calnelin.peipei.adapter.UserRowAdapter;
import com.calnelin.peipei.api.UserListCallback;
import com.calnelin.peipei.helper.toast.ToastHelper;
import com.calnelin.peipei.material.widget.CircularProgress;
import com.calnelin.peipei.model.User;

import java.util.ArrayList;
import java.util.List;

/**
 * Users to meet from the users list call; a tap opens the user's profile.
 */
public class DiscoverNearbyFragment extends Fragment {
    private View rootView;
    private CircularProgress progressBar;
    private TextView emptyView;
    private final List<User> users = new ArrayList<>();
    private UserRowAdapter<User> adapter;

    private void initViews() {
        RecyclerView recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerview);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        adapter = new UserRowAdapter<User>(users) {
            @Override
            protected void bind(Holder holder, final User user) {
                holder.show(user.avatarUrl, user.nickname, user.signature);
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startActivity(new Intent(getContext(), ProfileActivity.class).putExtra("user_id", user.uid));
                    }
                });
            }
        };
        recyclerView.setAdapter(adapter);
        progressBar = (CircularProgress) rootView.findViewById(R.id.progressBar);
        emptyView = (TextView) rootView.findViewById(R.id.empty_view);
        emptyView.setText(R.string.no_nearby_data);
        emptyView.setVisibility(View.GONE);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_list, new FrameLayout(getActivity()), true);
            initViews();
            new NearbyLoader().request();
        }
        ViewGroup parent = (ViewGroup) rootView.getParent();
        if (parent != null) {
            parent.removeView(rootView);
        }
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle("附近");
        return rootView;
    }

    class NearbyLoader extends UserListCallback {
        @Override
        public void onError(String description) {
            progressBar.setVisibility(View.GONE);
            ToastHelper.show(description);
        }

        @Override
        public void onSuccess(List<User> values) {
            progressBar.setVisibility(View.GONE);
            if (values != null) {
                users.addAll(values);
                adapter.notifyDataSetChanged();
            }
            emptyView.setVisibility(users.isEmpty() ? View.VISIBLE : View.GONE);
        }
    }
}
