package com.galsario.streamer;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.ui.binding.TextOnlyBinding;

import com.galsario.utils.ui.Tip;
import com.galsario.utils.ui.TipsViewModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Home tab of the main screen: the tips panel main_panel lists the permissions entry and the
 * tips of the activity's TipsViewModel that aren't ready yet, in Tip order. A tap on a row opens
 * PermissionsConfigFragment in home_tips_container; it hides main_panel while shown and its up
 * button pops it off the activity's back stack.
 */
public class FragmentHomeTips extends Fragment {
    private StringListAdapter adapter;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_home_tips, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        RecyclerView list = view.findViewById(AppResources.Ids.main_panel);
        list.setLayoutManager(new LinearLayoutManager(requireContext()));
        adapter = new StringListAdapter() {
            @Override
            public void onBindViewHolder(@NonNull BindingViewHolder<TextOnlyBinding> holder, int position) {
                super.onBindViewHolder(holder, position);
                holder.itemView.setOnClickListener(v -> showPermissions());
            }
        };
        list.setAdapter(adapter);

        new ViewModelProvider(requireActivity()).get(TipsViewModel.class).getTips()
                .observe(getViewLifecycleOwner(), this::onTipsChanged);
    }

    private void onTipsChanged(List<Tip> tips) {
        List<Tip> sorted = new ArrayList<>(tips);
        Collections.sort(sorted);
        List<String> rows = new ArrayList<>();
        rows.add(getString(AppResources.StringIds.permissions_title));
        for (Tip tip : sorted) {
            String text = TextUtils.isEmpty(tip.getTitle()) ? tip.getContent() : tip.getTitle();
            // What is ready shows only in the permissions panel.
            if (!TextUtils.isEmpty(text) && !tip.isConfigReady()) {
                rows.add(text);
            }
        }
        adapter.setItems(rows);
    }

    private void showPermissions() {
        FragmentManager fragmentManager = getParentFragmentManager();
        // A second tap while the panel is open adds no second panel.
        if (fragmentManager.findFragmentByTag(PermissionsConfigFragment.TAG) == null) {
            fragmentManager.beginTransaction()
                    .add(R.id.home_tips_container, new PermissionsConfigFragment(), PermissionsConfigFragment.TAG)
                    .addToBackStack(null)
                    .commit();
        }
    }
}
