package cl.ino.mobile.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import cl.ino.mobile.R;
import cl.ino.mobile.activity.MainActivity;
import cl.ino.mobile.model.Default;

/**
 * The clinic's social networks. Each row opens its page in the app that handles it, or the
 * browser. URL_TWITTER and URL_FACEBOOK hold only the handle and the page id, so their addresses
 * are built here.
 */
public class FragmentRedesSociales extends Fragment {

    private MainActivity mainActivity;
    private View rootView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mainActivity = (MainActivity) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_redes_sociales, container, false);
            abrirAlPulsar(R.id.tv_instagram, Default.URL_INSTAGRAM);
            abrirAlPulsar(R.id.tv_twitter, "https://twitter.com/" + Default.URL_TWITTER);
            abrirAlPulsar(R.id.tv_facebook, "https://www.facebook.com/" + Default.URL_FACEBOOK);
            abrirAlPulsar(R.id.tv_youtube, Default.URL_YOUTUBE);
        }
        mainActivity.getSupportActionBar().setTitle("Redes sociales");
        return rootView;
    }

    private void abrirAlPulsar(int idVista, final String url) {
        rootView.findViewById(idVista).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            }
        });
    }
}
