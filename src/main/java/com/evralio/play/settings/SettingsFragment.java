/*
 * Shows a two-entry menu beside a content list. Depending on the entry, the content list gets
 * either the hide adapter or the move adapter, both over rows from CategorySettingsListBuilder.
 * The menu adapter calls showSection with the chosen index, and section 0 is shown when the view
 * is created.
 */
package com.evralio.play.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evralio.play.R;
import com.evralio.play.helper.PreferenceHelper;

import java.util.Arrays;

/**
 * Category settings: a menu to hide categories or to order them, over the rows of every type.
 */
public class SettingsFragment extends Fragment {

    /**
     * Kept as a field because showSection swaps its adapter whenever a menu entry is picked.
     */
    private RecyclerView rvContent;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_settings, container, false);

        RecyclerView rvMenu = v.findViewById(R.id.rv_settings_menu);
        rvContent = v.findViewById(R.id.rv_settings_content);
        rvMenu.setLayoutManager(new LinearLayoutManager(requireContext()));
        rvContent.setLayoutManager(new LinearLayoutManager(requireContext()));

        rvMenu.setAdapter(new SettingsMenuAdapter(
                Arrays.asList("Ocultar categorias", "Ordenar categorias"), this::showSection));
        showSection(0);
        return v;
    }

    /**
     * Rows are rebuilt from the stored preferences on every switch, so each section shows changes
     * made in the other. Any position other than 0 opens the ordering section.
     */
    private void showSection(int position) {
        PreferenceHelper prefs = new PreferenceHelper(requireContext());
        if (position == 0) {
            rvContent.setAdapter(new HideCategoryAdapter(requireContext(),
                    CategorySettingsListBuilder.build(requireContext(), prefs)));
        } else {
            rvContent.setAdapter(new MoveCategoryAdapter(requireContext(),
                    CategorySettingsListBuilder.build(requireContext(), prefs)));
        }
    }
}
