/*
 * Displays a live channel banner with a logo, name and sub line, the current and next programme
 * titles, and a seek bar showing how far the current programme has run. Callers push data through
 * bindChannel and bindEpg. Calls made before onViewCreated or after onDestroyView are ignored,
 * because each view field is null-checked. bindEpg stores the start and end times that
 * updateProgress reads, and onResume refreshes the bar, but nothing in this class refreshes it on
 * a timer, so a moving bar needs the caller to call updateProgress repeatedly.
 */
package com.evralio.play.player;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.evralio.play.R;
import com.squareup.picasso.Picasso;

public class OnlyTvChannelInfoFragment extends Fragment {

    private ImageView imageView12;

    private TextView textView75;   // nome
    private TextView textView65;   // nome
    private TextView textView66;   // sub
    private TextView textView68;   // prog atual
    private TextView textView69;   // próximo título

    /**
     * A maximum of 1000 gives progress steps of one tenth of a percent.
     */
    private SeekBar seekBarMovies;

    /**
     * Epoch milliseconds, where 0 means no programme is known; updateProgress then shows an empty
     * bar.
     */
    private long programStart = 0L;
    private long programEnd   = 0L;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_only_tv_channel_info, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View v, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);

        imageView12 = v.findViewById(R.id.imageView12);

        textView75 = v.findViewById(R.id.textView75);
        textView65 = v.findViewById(R.id.textView65);
        textView66 = v.findViewById(R.id.textView66);
        textView68 = v.findViewById(R.id.textView68);
        textView69 = v.findViewById(R.id.textView69);

        seekBarMovies = v.findViewById(R.id.seekBar_movies);
        if (seekBarMovies != null) {
            seekBarMovies.setMax(1000);
            seekBarMovies.setProgress(0);
        }
    }

    /** Atualiza cabeçalho do canal (nome, sub e logo); o segundo parâmetro não é exibido */
    public void bindChannel(String name, String secondary, String sub, String logoUrl) {
        // The name is written into both header text views.
        if (textView75 != null) textView75.setText(!TextUtils.isEmpty(name) ? name : "");
        if (textView65 != null) textView65.setText(!TextUtils.isEmpty(name) ? name : "");
        if (textView66 != null) textView66.setText(!TextUtils.isEmpty(sub) ? sub : "");

        if (imageView12 != null) {
            if (!TextUtils.isEmpty(logoUrl)) {
                // Picasso loads the logo asynchronously and shows the default logo if the load
                // fails.
                Picasso.get()
                        .load(logoUrl)
                        .fit()
                        .centerInside()
                        .error(R.drawable.default_channel_svg)
                        .into(imageView12);
            } else {
                // logo padrão
                imageView12.setImageResource(R.drawable.default_channel_svg);
            }
        }
    }

    /** Atualiza programa atual (título, início e fim em epoch ms) e o próximo título */
    public void bindEpg(String currentTitle,
                        long startMillis,
                        long stopMillis,
                        String nextTitle) {
        // Missing titles show "-" instead of blank text.
        if (textView68 != null) textView68.setText(!TextUtils.isEmpty(currentTitle) ? currentTitle : "-");
        if (textView69 != null) textView69.setText(!TextUtils.isEmpty(nextTitle) ? nextTitle : "-");

        this.programStart = startMillis;
        this.programEnd   = stopMillis;

        updateProgress();
    }

    @Override
    public void onResume() {
        super.onResume();
        updateProgress();
    }

    /** Atualiza a seekbar baseado em currentTime */
    public void updateProgress() {
        if (seekBarMovies == null) return;

        // Needs a positive start and an end after it, otherwise the bar resets. For example, start
        // 1000, end 5000 and now 2000 give 1000/4000 = 0.25, which is progress 250. Times before
        // the start or after the end clamp to 0 or 1000.
        if (programStart > 0 && programEnd > programStart) {
            long now = System.currentTimeMillis();
            long duration = programEnd - programStart;
            float pct = (now - programStart) / (float) duration;
            pct = Math.max(0f, Math.min(1f, pct)); // 0..1
            seekBarMovies.setProgress((int) (pct * 1000f));
        } else {
            seekBarMovies.setProgress(0);
        }
    }

    /**
     * Drops the view references so that later bind calls become no-ops.
     */
    @Override public void onDestroyView() {
        super.onDestroyView();
        imageView12 = null;
        textView75 = textView65 = textView66 = textView68 = textView69 = null;
        seekBarMovies = null;
    }
}
