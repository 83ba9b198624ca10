/*
 * Shows a teleorthodontics screen with an embedded YouTube player and a button that asks
 * MainActivity to open screen 217. The player is registered as a lifecycle observer of this
 * fragment when the view is first inflated. A listener loads a fixed video from the start once the
 * player reports it is ready.
 */
package cl.ino.mobile.fragments;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;

import cl.ino.mobile.R;
import cl.ino.mobile.activity.MainActivity;
import cl.ino.mobile.adapter.SolicitudAdapter;

import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayer;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.AbstractYouTubePlayerListener;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.views.YouTubePlayerView;

public class FragmentTeleortodoncia extends Fragment {

    private MainActivity mainActivity;
    private SharedPreferences.Editor editor;
    private SharedPreferences preferences;
    private View rootView;

    private YouTubePlayerView youTubePlayerView;

    private Button botonAgendarTeleortodoncia;
    private SolicitudAdapter solicitudAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mainActivity=(MainActivity)getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        mainActivity.getSupportActionBar().setTitle("Teleortodoncia");
        // rootView is never cleared in this class, so the inflated view is reused for as long as
        // this instance lives.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_teleortodoncia, container, false);
            youTubePlayerView = rootView.findViewById(R.id.youtube_player_view);
            botonAgendarTeleortodoncia = rootView.findViewById(R.id.boton_agendar_teleortodoncia);
            // Lets the player follow this fragment's lifecycle; placing this inside the inflate
            // branch adds the observer once per cached view.
            getLifecycle().addObserver(youTubePlayerView);
        }

        // Set again on each onCreateView, replacing the previous click listener on the same
        // button.
        botonAgendarTeleortodoncia.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mainActivity.openFragment(217);
            }
        });


        preferences = mainActivity.getSharedPreferences("inoPreferences", mainActivity.MODE_PRIVATE);
        editor = preferences.edit();

        // Unlike the lifecycle observer, this listener is added on every onCreateView call,
        // including when the cached rootView is reused.
        youTubePlayerView.addYouTubePlayerListener(new AbstractYouTubePlayerListener() {
            @Override
            public void onReady(YouTubePlayer youTubePlayer) {
                String videoId = "_DIZym0nDo0";
                // The second argument is the start time in seconds, so playback starts at the
                // beginning.
                youTubePlayer.loadVideo(videoId, 0);
            }
        });



        return rootView;
    }


}
