/*
 * Shows the patient's teleorthodontics area as five tabs over a ViewPager, but only once the
 * server confirms the patient has that treatment. onCreateView reads the record number ("ficha")
 * and token from the "inoPreferences" store and calls invocarEsPacienteTO. That method sends an
 * asynchronous GET, and its callback builds the tabs, the pager adapter and the tab listener on
 * success. Otherwise it sends the user to another screen or ends the session. The progress dialog
 * made in onCreate is shown before the request and dismissed by every callback path.
 */
package cl.ino.mobile.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import cl.ino.mobile.R;
import cl.ino.mobile.activity.MainActivity;
import cl.ino.mobile.adapter.PagerAdapter;
import cl.ino.mobile.model.Default;
import cl.ino.mobile.utils.Alert;

import com.google.android.material.tabs.TabLayout;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public class FragmentPacienteTeleortodoncia extends Fragment {

    private MainActivity mainActivity;
    private View rootView;
    private ProgressDialog prgDialog;
    private TabLayout tabLayout;
    private ViewPager fragmentView;

    //Referencia del pager
    private PagerAdapter pagerAdapter;

    /**
     * Icons for the selected state, indexed by tab position 0 to 4; they pair with
     * icons_unselected below by index.
     */
    private static int[] icons = {R.drawable.ic_dentista,R.drawable.ic_home,R.drawable.ic_delivery,R.drawable.ic_pregunta_teleortodoncia,R.drawable.ic_3d};
    private static int[] icons_unselected = {R.drawable.ic_dentista_unselected,R.drawable.ic_home_unselected,R.drawable.ic_delivery_unselected,R.drawable.ic_pregunta_teleortodoncia_unselected,R.drawable.ic_3d_unselected};
    private static String[] tabTitles = {"Bitácora","Resumen","Alineadores","Preguntas","3D"};
    private static String[] titles = {"Bitácora","Resumen","Mis alineadores","Preguntas","3D"};

    private SharedPreferences preferences;
    private String ficha;
    private String ls_token;

    private LayoutInflater inflate;

    private Boolean fromFotoMisDientes;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The host must be a MainActivity, since the cast fails otherwise. The single
        // ProgressDialog made here is reused by every request this fragment sends.
        mainActivity = (MainActivity) getActivity();
        prgDialog = new ProgressDialog(mainActivity);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Hides the activity's coin counter while this screen is shown.
        mainActivity.findViewById(R.id.cantidad_coins).setVisibility(View.GONE);

        preferences = mainActivity.getSharedPreferences("inoPreferences",Context.MODE_PRIVATE);

        fromFotoMisDientes = false;

        // The root view and its tab layout survive view recreation, so inflation and lookups run
        // only the first time. Later calls reuse the same TabLayout, which still holds its tabs.
        if (rootView == null) {
            inflate = inflater;
            rootView = inflater.inflate(R.layout.fragment_paciente_teleortodoncia, container, false);
            tabLayout = (TabLayout) rootView.findViewById(R.id.tab_teleortodoncia);
            fragmentView = (ViewPager) rootView.findViewById(R.id.viewpagerteleortodoncia);
        }
        // Both values are reread on every view creation and default to an empty string when
        // missing. An empty ficha leaves the URL ending at the base path.
        ficha = preferences.getString("ficha","");
        ls_token = preferences.getString("token","");
        invocarEsPacienteTO();
        return rootView;
    }


    /**
     * Asks the server whether the patient has a teleorthodontics treatment. It relies on ficha,
     * ls_token, tabLayout and fragmentView having been set by onCreateView first.
     */
    public void invocarEsPacienteTO()
    {
        prgDialog.setMessage("Cargando...");
        prgDialog.show();

        RequestParams rp = new RequestParams();

        rp.put("app", "INOORTODONCIA");
        rp.put("os", "ANDROID");
        rp.put("version", "3.9.4");
        rp.put("token",ls_token);

        AsyncHttpClient client = new AsyncHttpClient();
        // Zero retries and a 5000 ms timeout, so a slow server fails after about five seconds with
        // a single attempt.
        client.setMaxRetriesAndTimeout(0,5000);
        client.setTimeout(5000);

        // The record number is appended to the URL path, and app, os, version and token travel as
        // query parameters.
        client.get(Default.URL_GET_ES_PACIENTE_TO+ficha,rp,new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {
                // The response can arrive after the fragment has been detached; then only the
                // dialog is closed and no view or activity work is done.
                if (getContext() == null) {
                    prgDialog.dismiss();
                    return;
                }
                try {
                    String response = null;
                    try {
                        response = new String(bytes, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    JSONObject jsonObject = new JSONObject(response);
                    JSONObject jsonObjectPeticion = jsonObject.getJSONObject("peticion");

                    String codigo = jsonObjectPeticion.getString("codigo");
                    String mensaje = jsonObjectPeticion.getString("mensaje");
                    Boolean exito = jsonObjectPeticion.getBoolean("exito");

                    // Three outcomes: exito with code "OK-002" builds the tabs; exito with any
                    // other code means no treatment; no exito shows the server message.
                    if(exito)
                    {
                        if("OK-002".equalsIgnoreCase(codigo))
                        {

                            // These local arrays shadow the static ones; here tab 0 is labelled
                            // "Chats", and this array also feeds the action bar title on
                            // selection.
                            final String[] titles = {"Chats","Resumen","Alineadores","Preguntas","3D"};
                            int[] icons = {R.drawable.ic_dentista, R.drawable.ic_home, R.drawable.ic_delivery, R.drawable.ic_pregunta_teleortodoncia, R.drawable.ic_3d};

                            // Skips tab creation when the reused TabLayout already has tabs, so a
                            // second load does not append five more.
                            if (tabLayout.getTabCount() < 1) {
                                for (int idxTab = 0; idxTab < 5; idxTab++) {
                                    TabLayout.Tab tab = tabLayout.newTab();
                                    // Only tab 0 starts with the selected icon; tabs 1 to 4 get
                                    // their unselected variants.
                                    if (idxTab == 0) {
                                        tab.setIcon(mainActivity.getDrawable(icons[idxTab]));

                                    } else {
                                        tab.setIcon(mainActivity.getDrawable(icons_unselected[idxTab]));
                                    }
                                    tab.setText(titles[idxTab]);
                                    tabLayout.addTab(tab);
                                }
                            }
                            // The adapter page count comes from the tab count, so pages and tabs
                            // stay aligned at five.
                            pagerAdapter = new PagerAdapter(getChildFragmentManager(), tabLayout.getTabCount(),
                                    "teleortodoncia","no");
                            // The pager does not save or restore its own state, so the visible
                            // page is set only by the selection logic below.
                            fragmentView.setSaveEnabled(false);
                            fragmentView.setAdapter(pagerAdapter);

                            tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                                @Override
                                public void onTabSelected(TabLayout.Tab tab) {
                                    // Selecting a tab moves the pager, sets the action bar title
                                    // from the local titles (e.g. position 0 gives "Chats"), and
                                    // swaps in the selected icon.
                                    fragmentView.setCurrentItem(tab.getPosition());
                                    mainActivity.getSupportActionBar().setTitle("" + titles[tab.getPosition()]);
                                    tab.setIcon(mainActivity.getDrawable(icons[tab.getPosition()]));
                                }

                                @Override
                                public void onTabUnselected(TabLayout.Tab tab) {
                                    // Leaving tab 3 ("Preguntas") replaces the adapter, on the
                                    // same child manager as the first one.
                                    if (tab.getPosition() == 3) {
                                        pagerAdapter = null;
                                        pagerAdapter = new PagerAdapter(getChildFragmentManager(),
                                                tabLayout.getTabCount(), "teleortodoncia", "no");
                                        fragmentView.setAdapter(pagerAdapter);
                                    }
                                    // The icon is reset for every tab that loses selection,
                                    // including tab 3 after its adapter swap.
                                    tab.setIcon(mainActivity.getDrawable(icons_unselected[tab.getPosition()]));
                                }

                                @Override
                                public void onTabReselected(TabLayout.Tab tab) {
                                }
                            });

                            Bundle args = new Bundle();
                            Bundle bundle = getArguments();
                            // With arguments present, tab 3 opens only when "fromTeleortodoncia"
                            // is true; with no arguments, tab 0 is selected.
                            if (bundle != null) {
                                if (bundle.getBoolean("fromTeleortodoncia")) {
                                    fragmentView.setCurrentItem(3);
                                    tabLayout.getTabAt(3).select();
                                }
                            } else {
                                tabLayout.getTabAt(0).select();
                            }

                            prgDialog.dismiss();
                        }else
                        {
                            // The success flag is set but the code is not OK-002, so the patient
                            // has no treatment. The alert is shown, then the activity switches to
                            // its screen number 10.
                            Alert alert = new Alert(getContext(), "alerta");
                            alert.setTitle("Lo sentimos");
                            alert.setMessage("Paciente no posee tratamiento de Teleortodoncia");
                            alert.setPositiveButton("Ok");

                            alert.setBtnOkListener(null);

                            alert.show();

                            mainActivity.openFragment(10);
                            prgDialog.dismiss();
                        }

                    }
                    else
                    {
                        // The server message is always shown; code "ERR-001" additionally ends the
                        // session.
                        Toast.makeText(mainActivity.getApplicationContext(),mensaje,Toast.LENGTH_LONG).show();
                        if (codigo.equalsIgnoreCase("ERR-001")) {
                            mainActivity.cerrarSesion();
                            prgDialog.dismiss();
                        }
                    }
                } catch (JSONException e) {
                    Toast.makeText(mainActivity.getApplicationContext(),
                            "Ocurrió un problema en el servidor.",
                            Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                }
                // Reached after every branch and after a JSON error, so the dialog never stays
                // open once a response has been parsed.
                prgDialog.dismiss();
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                // Every HTTP failure, including 404, 500 and timeouts, closes the dialog and shows
                // the same server-problem message.
                prgDialog.dismiss();

                if (i == 404) {
                    Toast.makeText(mainActivity.getApplicationContext(), "Ocurrió un problema en el servidor.", Toast.LENGTH_LONG).show();
                } else if (i == 500) {
                    Toast.makeText(mainActivity.getApplicationContext(), "Ocurrió un problema en el servidor.", Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(mainActivity.getApplicationContext(), "Ocurrió un problema en el servidor.", Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }
}
