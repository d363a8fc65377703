/*
 * Shows a horizontal row of three fixed category headers and, once a local broadcast with action
 * "action_channels" delivers them, a vertical list of channels. onCreateView builds the header row
 * and registers ChannelReceiver. Each broadcast fills rvChannels from the "general" extra,
 * shuffles it when the "sortBy" preference is "random", and toggles the no-results view and the
 * progress overlay. refresh() redraws the channel list from generalChannel, which every broadcast
 * overwrites.
 */
package fragments;

import adapters.ChannelAdapter;
import adapters.GeneralHeaderAdapter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.velderel.R;

import items.ChannelItem;
import items.GeneralHeaderItem;

import java.util.ArrayList;
import java.util.Collections;

import listeners.RefreshFavorite;

import utils.SharedPref;

public class GeneralFragment extends Fragment{

    private ArrayList<GeneralHeaderItem> generalHeaderArray = new ArrayList<>();
    /**
     * Latest channel list from a broadcast, read again by refresh(); null after a broadcast that
     * carries no "general" extra.
     */
    private ArrayList<ChannelItem> generalChannel = new ArrayList<>();

    private RecyclerView rvChannels, rvHeaderGeneral;
    private ChannelReceiver receiver;
    private FrameLayout layoutProgrssbar;
    private ChannelAdapter channelAdapter;
    private GeneralHeaderAdapter generalHeaderAdapter;

    public GeneralFragment(){}

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_general, container, false);

        // The list is a field that outlives the view, so clearing it first keeps each recreated
        // view at three headers instead of appending three more.
        generalHeaderArray.clear();
        // Labels are escaped Unicode text; the second argument is a short key per header.
        generalHeaderArray.add(new GeneralHeaderItem("\u05e1\u05e8\u05d8\u05d5\u05e0\u05d9\u05dd \u05dc\u05d9\u05dc\u05d3\u05d9\u05dd", "kids"));
        generalHeaderArray.add(new GeneralHeaderItem("\u05de\u05ea\u05db\u05d5\u05e0\u05d9\u05dd", "recipes"));
        generalHeaderArray.add(new GeneralHeaderItem("\u05e7\u05d5\u05e8\u05e1\u05d9\u05dd", "course"));

        receiver = new ChannelReceiver();
        // Registered with the view and unregistered in onDestroyView, so no broadcast reaches
        // views that are gone.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(receiver, new IntentFilter("action_channels"));
        rvChannels = view.findViewById(R.id.rvChannels);

        rvHeaderGeneral= view.findViewById(R.id.rvHeaderGeneral);

        layoutProgrssbar = view.findViewById(R.id.layoutProgrssbar);

        generalHeaderAdapter = new GeneralHeaderAdapter(getContext(), generalHeaderArray);
        rvHeaderGeneral.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        rvHeaderGeneral.setAdapter(generalHeaderAdapter);

        return view;
    }

    public class ChannelReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Replaces the field wholesale; it is null when the intent has no "general" extra.
            generalChannel = (ArrayList<ChannelItem>) intent.getSerializableExtra("general");
            boolean generalError = intent.getBooleanExtra("generalError", false);
            // An unset "sortBy" preference defaults to "random", so shuffling is on unless another
            // value was stored.
            boolean random = SharedPref.getString("sortBy", "random").equals("random");

            if (!generalError){
                // Records the outcome of the latest broadcast in shared preferences under
                // "generalError"; the error branch stores true.
                SharedPref.putBoolean("generalError", false);

                // shuffle array if sort by random
                if (generalChannel != null && random){
                    // Shuffles in place, so refresh() later shows this same shuffled order.
                    Collections.shuffle(generalChannel);
                }

                rvChannels.setLayoutManager(new LinearLayoutManager(getContext()));
                // A new layout manager and adapter are built on every successful broadcast,
                // replacing earlier ones. The cast requires the host activity to implement
                // RefreshFavorite.
                channelAdapter = new ChannelAdapter(getContext(), (RefreshFavorite) getActivity());
                channelAdapter.add(generalChannel);
                rvChannels.setAdapter(channelAdapter);

                rvHeaderGeneral.setVisibility(View.VISIBLE);

                getView().findViewById(R.id.noChannelResults).setVisibility(View.GONE);
            }else {
                SharedPref.putBoolean("generalError", true);
                getView().findViewById(R.id.noChannelResults).setVisibility(View.VISIBLE);
            }

            // Runs in both branches, so the progress overlay is hidden whether or not the
            // broadcast reported an error.
            layoutProgrssbar.setVisibility(View.GONE);
        }
    }

    // reload ui changes...
    public void refresh(){
        // Before any successful broadcast, the adapter is built here from generalChannel, which is
        // then still the empty list from the field initializer.
        if (channelAdapter == null){
            channelAdapter = new ChannelAdapter(getContext(), (RefreshFavorite) getActivity(), generalChannel);
            rvChannels.setAdapter(channelAdapter);
        }

        channelAdapter.notifyDataSetChanged();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(receiver);
    }
}
