/*
 * Shows song channels in a list that is filled by local broadcasts on the "action_channels"
 * action. Each broadcast carries its list under "songsChannels" and a failure flag under
 * "songsError". The receiver keeps that list, shuffles it when the saved sort order is "random",
 * attaches a new ChannelAdapter and hides the progress overlay. refresh() builds an adapter only
 * if none exists yet, then signals a data change. The host activity is cast to RefreshFavorite for
 * every adapter, so it must implement that interface.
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

public class SongsFragment extends Fragment {

    private RecyclerView rvChannels;
    /**
     * Null until the first successful broadcast or the first refresh() call.
     */
    public ChannelAdapter channelAdapter;
    /**
     * Each broadcast replaces this reference with the list it carries, which is null when the
     * extra is absent.
     */
    private ArrayList<ChannelItem> songsChannel = new ArrayList<>();
    private FrameLayout layoutProgrssbar;
    private ChannelReceiver receiver;
    private FastScroller fastScroller;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_channels, container, false);

        // The receiver is registered for each created view and unregistered in onDestroyView.
        receiver = new ChannelReceiver();
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(receiver, new IntentFilter("action_channels"));

        layoutProgrssbar =  view.findViewById(R.id.layoutProgrssbar);
        rvChannels = view.findViewById(R.id.rvChannels);

        fastScroller = view.findViewById(R.id.fastscroll);

            // Binds the fast scroller to the list; if binding throws, onCreateView returns no
            // view.
            try {
                fastScroller.setRecyclerView(rvChannels);
            }  catch (Exception e)  {
                return null;
            }

        return view;
    }


    /**
     * An existing adapter is reused and is not handed the current songsChannel, so after a
     * broadcast this only asks that adapter to redraw.
     */
    public void refresh() {
        if (channelAdapter == null) {
            channelAdapter = new ChannelAdapter(getContext(),
                    (RefreshFavorite) getActivity(),
                    songsChannel);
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

            // Unchecked cast of the serialized extra.
            songsChannel = (ArrayList<ChannelItem>) intent.getSerializableExtra("songsChannels");

            boolean error = intent.getBooleanExtra("songsError", false);
            // A missing preference counts as "random", so the list is shuffled by default.
            boolean randomSort = SharedPref.getString("sortBy", "random").equals("random");

            // On failure the flag is saved and the no-results view is shown, while the previous
            // adapter stays attached.
            if (error) {
                SharedPref.putBoolean("songsError", true);
                getView().findViewById(R.id.noChannelResults).setVisibility(View.VISIBLE);
            } else {
                SharedPref.putBoolean("songsError", false);

                // Shuffles in place, so the order can differ on each broadcast; a null list is
                // left unshuffled.
                if (songsChannel != null && randomSort) {
                    Collections.shuffle(songsChannel);
                }

                // Each successful broadcast sets a new layout manager and adapter rather than
                // updating the old ones.
                rvChannels.setLayoutManager(new LinearLayoutManager(getContext()));

                channelAdapter = new ChannelAdapter(getContext(),
                        (RefreshFavorite) getActivity(),
                        songsChannel);

                rvChannels.setAdapter(channelAdapter);

                getView().findViewById(R.id.noChannelResults).setVisibility(View.GONE);
            }
            // Runs in both branches, so the overlay goes away on success and on failure.
            layoutProgrssbar.setVisibility(View.GONE);
        }
    }


}
