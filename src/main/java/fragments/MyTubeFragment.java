/*
 * Builds a personal area screen. The favorite and history tiles open LikedHistoryActivity with
 * "type" 1 or 2, contact opens ContactActivity, and settings opens SettingsActivity and finishes
 * the host activity. Icons are tinted with the night icon color when the "isNightMode" preference
 * is true. Saved playlists are read from shared preferences in updatePlayListsLV. onResume calls
 * it, so the list is rebuilt each time the fragment resumes, for example after returning from
 * another activity.
 */
package fragments;

import adapters.PlaylistsAdapter;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.velderel.ContactActivity;
import com.velderel.LikedHistoryActivity;
import com.velderel.R;
import com.velderel.SettingsActivity;

import utils.SharedPref;

public class MyTubeFragment extends Fragment {

    private LinearLayout favorite, history;
    private PlaylistsAdapter playlistsAdapter;
    private RecyclerView rvPlaylists;
    /**
     * Kept as a field because updatePlayListsLV looks up the empty-state views after onCreateView
     * has returned.
     */
    private View mView;
    private ImageView ivFavorite, ivHistory, ivMail, ivSettings;

    public MyTubeFragment(){}

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_mytube, container, false);

        // init views
        ivHistory = mView.findViewById(R.id.ivHistory);
        ivFavorite = mView.findViewById(R.id.ivFavorite);
        ivMail = mView.findViewById(R.id.ivMail);
        ivSettings = mView.findViewById(R.id.ivSettings);
        history = mView.findViewById(R.id.history);
        favorite = mView.findViewById(R.id.favorite);

        // The tint is applied only in night mode; otherwise the icons keep the colors from the
        // layout.
        if (SharedPref.getBoolean("isNightMode", false)){
            ivHistory.setColorFilter(getContext().getResources().getColor(R.color.nightIcons));
            ivFavorite.setColorFilter(getContext().getResources().getColor(R.color.nightIcons));
            ivMail.setColorFilter(getContext().getResources().getColor(R.color.nightIcons));
            ivSettings.setColorFilter(getContext().getResources().getColor(R.color.nightIcons));
        }

        favorite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(getActivity(), LikedHistoryActivity.class);
                // The favorite tile sends 1 and the history tile sends 2; LikedHistoryActivity
                // reads "type" to tell them apart.
                i.putExtra("type", 1);
                startActivity(i);
            }
        });

        history.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent i = new Intent(getActivity(), LikedHistoryActivity.class);
                i.putExtra("type", 2);
                startActivity(i);
            }
        });

        mView.findViewById(R.id.contact).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(getActivity(), ContactActivity.class);
                startActivity(i);
            }
        });

        mView.findViewById(R.id.settings).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), SettingsActivity.class);
                startActivity(intent);
                // Finishing the host activity removes it from the back stack, so leaving settings
                // does not return to this screen.
                getActivity().finish();
            }
        });

        rvPlaylists = mView.findViewById(R.id.rvPlaylists);
        // The layout manager is set once here, while updatePlayListsLV replaces the adapter on
        // every call.
        rvPlaylists.setLayoutManager(new LinearLayoutManager(getActivity()));

        return mView;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        // Depends on mView and rvPlaylists, which onCreateView sets; it runs before onResume, so
        // both are ready here.
        updatePlayListsLV();
        super.onResume();
    }

    public void updatePlayListsLV(){

        // Reads the list stored under "playlists", passing null as the default when nothing has
        // been saved yet.
        playlistsAdapter = new PlaylistsAdapter(getActivity(), SharedPref.getArrayListHashMap("playlists", null));
        // Zero playlists shows both the empty-state text and image; any other count hides both.
        // Both states are set every time, so the view stays correct after playlists are added or
        // removed.
        if (playlistsAdapter.getItemCount() == 0){
            mView.findViewById(R.id.tvNoPlaylist).setVisibility(View.VISIBLE);
            mView.findViewById(R.id.ivNoPlaylist).setVisibility(View.VISIBLE);
        }else {
            mView.findViewById(R.id.tvNoPlaylist).setVisibility(View.GONE);
            mView.findViewById(R.id.ivNoPlaylist).setVisibility(View.GONE);
        }

        rvPlaylists.setAdapter(playlistsAdapter);
    }
}
