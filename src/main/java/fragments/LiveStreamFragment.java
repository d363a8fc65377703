package fragments;

import adapters.LiveStreamAdapter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.velderel.R;

import items.LiveStreamItem;

import java.util.ArrayList;

/**
 * Shows a list of live stream channels delivered by a local broadcast with action "liveStream".
 * onCreateView finds the progress bar and list and registers LiveStreamReceiver. Each broadcast
 * rebuilds the adapter from the "liveStreamChannels" extra, shows the list and hides the progress
 * bar. onDestroyView unregisters the receiver.
 */
public class LiveStreamFragment extends Fragment {

    private LiveStreamReceiver liveStreamReceiver;
    private boolean shuffleChannels;
    private ProgressBar pbLoading;
    private ArrayList<LiveStreamItem> liveStreamChannels;
    private RecyclerView rvLiveStream;
    private LiveStreamAdapter liveStreamAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_live_stream, container, false);

        // init VIEWS
        pbLoading = view.findViewById(R.id.pbLoading);
        rvLiveStream = view.findViewById(R.id.rvLiveStream);

        liveStreamReceiver = new LiveStreamReceiver();
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(liveStreamReceiver, new IntentFilter("liveStream"));

        return view;
    }

    public class LiveStreamReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Replaced on every broadcast; null when the intent carries no "liveStreamChannels"
            // extra.
            liveStreamChannels = (ArrayList<LiveStreamItem>) intent.getSerializableExtra("liveStreamChannels");

            // A fresh adapter and layout manager on each broadcast replace the earlier list
            // instead of appending to it.
            liveStreamAdapter = new LiveStreamAdapter(getActivity(), liveStreamChannels);
            rvLiveStream.setLayoutManager(new LinearLayoutManager(getContext()));
            rvLiveStream.setAdapter(liveStreamAdapter);
            rvLiveStream.setVisibility(View.VISIBLE);

            pbLoading.setVisibility(View.GONE);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Unregistered with the view it updates, since the receiver writes into rvLiveStream and
        // pbLoading.
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(liveStreamReceiver);
    }
}
