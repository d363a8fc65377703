/*
 * Shows Tora channels in a list filled by local broadcasts on "action_channels", reading the list
 * from "toraChannels" and a failure flag from "toraError". The song list listens on the same
 * action, so one broadcast reaches both fragments while their views exist, and each reads only its
 * own extras. The receiver keeps the list, shuffles it when the saved sort is "random", sets a new
 * ChannelAdapter and hides the progress overlay. refresh() creates an adapter only when none
 * exists, then notifies it.
 */
package fragments;

import adapters.ChannelAdapter;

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
import com.futuremind.recyclerviewfastscroll.FastScroller;

import items.ChannelItem;

import java.util.ArrayList;
import java.util.Collections;

import listeners.RefreshFavorite;

import utils.SharedPref;

public class ToraFragment extends Fragment {

    private RecyclerView rvChannels;
    private ChannelAdapter channelAdapter;
    /**
     * Swapped for the broadcast's list on each receive; null when "toraChannels" is absent.
     */
    private ArrayList<ChannelItem> toraChannel = new ArrayList<>();
    private FrameLayout layoutProgrssbar;
    private ChannelReceiver receiver;
    private FastScroller fastScroller;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_channels, container, false);

        layoutProgrssbar =  view.findViewById(R.id.layoutProgrssbar);

        // Registered on each view creation and unregistered in onDestroyView.
        receiver = new ChannelReceiver();
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(receiver,
                new IntentFilter("action_channels"));

        rvChannels = view.findViewById(R.id.rvChannels);

        fastScroller = view.findViewById(R.id.fastscroll);
        // Links the fast scroller to the list; any exception here makes onCreateView return no
        // view.
        try {
            fastScroller.setRecyclerView(rvChannels);
        }
        catch (Exception e) {
            return null;
        }

        return view;
    }

    /**
     * Does not give an existing adapter the current toraChannel; it only triggers a redraw of
     * whatever adapter is set.
     */
    public void refresh() {


        if (channelAdapter == null) {
            channelAdapter = new ChannelAdapter(getContext(),
                    (RefreshFavorite) getActivity(),
                    toraChannel);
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


    public class ChannelReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            toraChannel = (ArrayList<ChannelItem>) intent.getSerializableExtra("toraChannels");

            boolean error = intent.getBooleanExtra("toraError", false);
            // With no saved preference the default is "random", so the list is shuffled.
            boolean randomSort = SharedPref.getString("sortBy", "random").equals("random");

            // The failure flag is persisted and the no-results view shown; the earlier adapter
            // stays in place.
            if (error) {
                SharedPref.putBoolean("toraError", true);
                getView().findViewById(R.id.noChannelResults).setVisibility(View.VISIBLE);
            } else {
                SharedPref.putBoolean("toraError", false);

                if (toraChannel != null && randomSort) {
                    // In-place shuffle, skipped for a null list.
                    Collections.shuffle(toraChannel);
                }

                rvChannels.setLayoutManager(new LinearLayoutManager(getContext()));

                channelAdapter = new ChannelAdapter(getContext(),
                        (RefreshFavorite) getActivity(),
                        toraChannel);

                rvChannels.setAdapter(channelAdapter);

                getView().findViewById(R.id.noChannelResults).setVisibility(View.GONE);
            }
            // Hidden on both success and failure.
            layoutProgrssbar.setVisibility(View.GONE);
        }
    }


}
