package fragments;

import adapters.MainFavoriteAdapter;
import adapters.RecommendedAdapter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.velderel.R;

import items.VideoItem;

import java.util.ArrayList;

import listeners.RefreshFavorite;

import services.RecommendedService;
import services.UserService;

import utils.BackgroundMail;
import utils.SharedPref;

/**
 * Shows recommended videos one page at a time, with more pages requested from RecommendedService
 * as the user scrolls. onCreateView reads the tablet flags, registers RecommendedReceiver for the
 * "recommended" and "error" actions, and adds a scroll listener. When the last item is visible and
 * no request is pending, the listener increments channelPage and starts the service with it. The
 * receiver sets the layout on the first result and appends later pages. On error it shows the
 * no-results view and mails a bug report. loading, channelPage and firstLoading are shared by the
 * listener and the receiver.
 */
public class RecommendedFragment extends Fragment {
    /**
     * loading blocks further page requests until a page of results or an error arrives.
     */
    private boolean loading = false;
    private ProgressBar pbLoading;
    /**
     * Page 1 is the initial load. The listener increments before sending, so the first scroll
     * request asks for page 2, the next for page 3.
     */
    private int channelPage = 1;
    /**
     * Stays true until the first broadcast with a non-null video list, which chooses the layout.
     */
    private boolean firstLoading = true;
    private boolean is7Tablet, is10Tablet;
    private RecommendedReceiver receiver;
    private GridLayoutManager gridLayoutManager;
    private RecyclerView rvRecommended, rvTabletFavorites;
    private RecommendedAdapter recommendedAdapter;
    private ArrayList<VideoItem> recommendedArray = new ArrayList<>();
    private FrameLayout layoutScrolling;
    /**
     * Set only on the first result, and only when the device is not a 7-inch tablet.
     */
    private RecyclerView.LayoutManager mLayoutManager;
    private MainFavoriteAdapter mainFavoriteAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_recommended, container, false);

        is7Tablet = SharedPref.getBoolean("is7Tablet", false);
        is10Tablet = SharedPref.getBoolean("is10Tablet", false);

        receiver = new RecommendedReceiver();
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(receiver, new IntentFilter("recommended"));
        // One receiver listens on both actions, and onReceive tells them apart by the "error"
        // extra, not by the action.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(receiver, new IntentFilter("error"));

        pbLoading = view.findViewById(R.id.pbLoading);
        layoutScrolling = view.findViewById(R.id.layoutScrolling);
        rvRecommended = view.findViewById(R.id.rvRecommended);
        rvTabletFavorites = view.findViewById(R.id.rvTabletFavorites);

        recommendedAdapter = new RecommendedAdapter(getActivity(), (RefreshFavorite) getActivity());
        rvRecommended.setAdapter(recommendedAdapter);
        rvRecommended.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Only downward scrolling (positive dy) can trigger a page request.
                if (dy > 0) { //check for scroll down
                    int visibleItemCount = 0;
                    int totalItemCount = 0;
                    if (!is7Tablet && !is10Tablet) {
                        visibleItemCount = mLayoutManager.getChildCount();
                        totalItemCount = mLayoutManager.getItemCount();
                    } else {
                        visibleItemCount = gridLayoutManager.getChildCount();
                        totalItemCount = gridLayoutManager.getItemCount();
                    }
                    // The cast works for both layouts because GridLayoutManager extends
                    // LinearLayoutManager.
                    int firstVisibleItemPosition = ((LinearLayoutManager) rvRecommended.getLayoutManager()).findFirstVisibleItemPosition();

                    if (!loading) {
                        // Requests the next page once the last item is on screen. Example: 10
                        // items, first visible at position 4, 6 children gives 4+6=10 >= 10, so it
                        // requests; with first visible at 3, 9 < 10 does nothing.
                        if ((visibleItemCount + firstVisibleItemPosition) >= totalItemCount) {
                            layoutScrolling.setVisibility(View.VISIBLE);
                            pbLoading.setVisibility(View.VISIBLE);
                            // Set before the service starts, so later scroll events do not send
                            // duplicate requests. The receiver clears it on an error or when a
                            // further page arrives.
                            loading = true;
                            Intent recommended = new Intent(getContext(), RecommendedService.class);
                            channelPage++;
                            recommended.putExtra("channelPage", channelPage);
                            // Marks the request as a scroll-triggered page load rather than the
                            // initial one.
                            recommended.putExtra("scrollDownLoading", true);

                            getContext().startService(recommended);
                        }
                    }
                }
            }
        });

        return view;
    }

    // update orientation and changes on rotation
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Only 7-inch tablets change column count on rotation: 2 in portrait, 3 in landscape.
        // Other devices keep their layout.
        if (is7Tablet) {
            switch (newConfig.orientation) {
                case Configuration.ORIENTATION_PORTRAIT:
                    initOrientationColumn(2);
                    break;
                case Configuration.ORIENTATION_LANDSCAPE:
                    initOrientationColumn(3);
            }
        }
    }

    private void initOrientationColumn(int column) {
        // Replaces the gridLayoutManager field, which the scroll listener reads on tablets.
        gridLayoutManager = new GridLayoutManager(getContext(), column, GridLayoutManager.VERTICAL, false);
        rvRecommended.setLayoutManager(gridLayoutManager);
    }

    // try reset all changes in the UI
    public void refresh(){
        // On 7-inch tablets the favorites row is refreshed instead; mainFavoriteAdapter is null
        // until the first result arrives, which builds it from the stored favorites.
        if (!is7Tablet){
            recommendedAdapter.notifyDataSetChanged();
        }else if (mainFavoriteAdapter != null) {
            mainFavoriteAdapter.refresh();
        }
    }

    public class RecommendedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, final Intent intent) {
            // Null when the broadcast has no "recommendedVideos" extra, as on error broadcasts.
            recommendedArray = (ArrayList<VideoItem>) intent.getSerializableExtra("recommendedVideos");

            // 0 means no connection error. Any other code is sent as the body of the bug report.
            int connectionError = intent.getIntExtra("connectionError", 0);
            boolean error = intent.getBooleanExtra("error", false);
            boolean sqlError = intent.getBooleanExtra("SqlError", false);
            boolean noMoreResults = intent.getBooleanExtra("noMoreResults", false);

            if (error) {
                SharedPref.putBoolean("recommendedError", true);

                loading = false;
                pbLoading.setVisibility(View.GONE);
                getView().findViewById(R.id.noChannelResults).setVisibility(View.VISIBLE);

                // A connection error is checked before sqlError, so when both are set only the
                // connection report is sent. The error text changes only when the signed-in user's
                // kosher value equals one specific string.
                if (connectionError != 0){
                    bugReport("recommended connection error", connectionError + "");
                    if (UserService.userItem != null && UserService.userItem.getKosher().equals("\u05e0\u05ea\u05d9\u05d1")){
                        ((TextView) getView().findViewById(R.id.tvErrorNoResults)).setText("!\u05e9\u05d2\u05d9\u05d0\u05ea \u05d7\u05d9\u05d1\u05d5\u05e8\n\u05d9\u05e9 \u05dc\u05e4\u05e0\u05d5\u05ea \u05dc\u05e1\u05e4\u05e7 \u05d4\u05db\u05e9\u05e8\u05d5\u05ea (\u05e0\u05ea\u05d9\u05d1) \u05e2\u05dc \u05de\u05e0\u05ea \u05dc\u05e6\u05e4\u05d5\u05ea \u05d1\u05ea\u05d5\u05db\u05df");
                    }
                }else if (sqlError){
                    bugReport("recommended sql error", "recommended sql error");
                }
            }else {
                SharedPref.putBoolean("recommendedError", false);
                pbLoading.setVisibility(View.GONE);

                // Handles the first result, which needs only a non-null list, so an empty list
                // still ends firstLoading.
                if (recommendedArray != null && firstLoading) {

                    // list layout unless 7 inch tablet
                    if (!is7Tablet) {
                        mLayoutManager = new LinearLayoutManager(getContext());
                        rvRecommended.setLayoutManager(mLayoutManager);
                    } else {
                        // The starting column count follows the current orientation, landscape 3
                        // and otherwise 2, matching onConfigurationChanged.
                        initOrientationColumn(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? 3 : 2);

                        mainFavoriteAdapter = new MainFavoriteAdapter(getContext(), (RefreshFavorite) getActivity());

                        // set favorite adapter
                        rvTabletFavorites.setVisibility(View.VISIBLE);
                        rvTabletFavorites.setAdapter(mainFavoriteAdapter);
                        rvTabletFavorites.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
                    }

                    // addVideos appends to the adapter, so later pages add to the first one.
                    recommendedAdapter.addVideos(recommendedArray);
                    firstLoading = false;

                    // show and hide views
                    rvRecommended.setVisibility(View.VISIBLE);
                } else if (recommendedArray != null && recommendedArray.size() > 0 && channelPage > 1) { //load more videos
                    // Later pages are appended only when non-empty and past page 1. Clearing
                    // loading then lets the next scroll request the following page.
                    recommendedAdapter.addVideos(recommendedArray);
                    loading = false;
                }else if (noMoreResults){
                    // Reached only when neither list branch matched. loading is not cleared here,
                    // so scrolling sends no further page requests.
                    Toast.makeText(context, "\u05d0\u05d9\u05df \u05e1\u05e8\u05d8\u05d5\u05e0\u05d9\u05dd \u05e0\u05d5\u05e1\u05e4\u05d9\u05dd", Toast.LENGTH_SHORT).show();
                }

                // Runs after any success branch, hiding the no-results view, the progress bar and
                // the scroll overlay.
                getView().findViewById(R.id.noChannelResults).setVisibility(View.GONE);
                pbLoading.setVisibility(View.GONE);
                layoutScrolling.setVisibility(View.GONE);
            }
        }

        // send bug report with parms
        public void bugReport(String subject, String body) {
            // Left empty when no user is signed in, so the subject then ends with " - ".
            String username = "";
            if (UserService.userItem != null)
                username = UserService.userItem.getEmail();

            // The subject joins the report subject and the user's email, for example "recommended
            // sql error - " followed by the email; the body is the passed text.
            BackgroundMail.newBuilder(getContext())
                    .withUsername("reporter@mail.example")
                    .withPassword("YOUR_MAIL_PASSWORD")
                    .withMailto("support@mail.example")
                    .withSubject(subject + " - " + username)
                    .withBody(body)
                    .withProcessVisibility(true)
                    .send();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Removes the receiver from both actions it was registered for, so no broadcast reaches
        // the destroyed views.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiver);
    }
}
