/*
 * Shows the FAQ screen, where two GET requests with the same app, os, version and token parameters
 * fetch video URLs and a list of questions and answers. Videos are collected into the static
 * VIDEOS list and shown through a new VideosTOAdapter. Questions are added to adapterPreguntas,
 * and tapping one hands the Pregunta to the activity. Only the FAQ request shows the progress
 * dialog, and any unsuccessful FAQ reply ends the session.
 */
package cl.ino.mobile.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import cl.ino.mobile.R;
import cl.ino.mobile.activity.MainActivity;
import cl.ino.mobile.adapter.ListPreguntasAdapter;
import cl.ino.mobile.adapter.VideosTOAdapter;
import cl.ino.mobile.model.Default;
import cl.ino.mobile.model.Pregunta;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentFAQ extends Fragment {

    /**
     * Public and static, so it is shared by all instances. It is replaced wholesale each time a
     * successful video reply arrives.
     */
    public static ArrayList<String> VIDEOS;
     private SharedPreferences preferences;
    private View rootView;

    private String ls_token, ficha;
    private ProgressDialog prgDialog;

    private MainActivity mainActivity;
    private ListPreguntasAdapter adapterPreguntas;
    private Bundle bundle;

    /**
     * Holds the two ListViews. It is filled when rootView is first inflated and reused for as long
     * as that cached view lives.
     */
    private ViewHolder holder = new ViewHolder();

    @Override
    public void onDestroyView() {
        super.onDestroyView();

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        mainActivity = (MainActivity) getActivity();

        // Created once per fragment instance. invocarFAQTO shows it, and both FAQ callbacks
        // dismiss it.
        prgDialog = new ProgressDialog(mainActivity);
        prgDialog.setMessage("Cargando...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The view is inflated only while rootView is null, and only onDestroy clears it, so a
        // view kept across onDestroyView is reused. The requests below are still sent on every
        // onCreateView.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_faq, container, false);

            holder.videosTO = (ListView) rootView.findViewById(R.id.listVideosTO);
            holder.preguntasFAQ = (ListView) rootView.findViewById(R.id.listFaqTO);
        }

        preferences = mainActivity.getSharedPreferences(
                "inoPreferences", Context.MODE_PRIVATE);

        ls_token = preferences.getString("token", "");
        ficha = preferences.getString("ficha", "");
        // One params object is shared by both requests, and the token is read from preferences
        // again here.
        RequestParams params = new RequestParams();
        params.put("app", "INOORTODONCIA");
        params.put("os", "ANDROID");
        params.put("version", "3.9.4");
        params.put("token", preferences.getString("token", ""));

        invocarVideosTO(params);
        invocarFAQTO(params);

        // A fresh empty adapter is set on every view creation. FAQ replies add to whichever
        // adapter this field holds when they arrive.
        adapterPreguntas = new ListPreguntasAdapter(mainActivity, new ArrayList<Pregunta>());

        holder.preguntasFAQ.setAdapter(adapterPreguntas);
        // Each tap wraps the tapped Pregunta in a new bundle under the key below and asks the
        // activity to open screen 2005 with it.
        holder.preguntasFAQ.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> a, View v, int position, long id) {
                bundle = new Bundle();
                Pregunta item = (Pregunta) adapterPreguntas.getItem(position);
                bundle.putSerializable("cl.ino.mobile.FRAGMENT_PREGUNTAS_KEY", item);
                mainActivity.openFragmentBundle(2005, bundle);

            }
        });
        return rootView;
    }


    /**
     * Fetches the questions with zero retries and 5000 ms timeouts, so a single slow or failed
     * attempt goes straight to onFailure.
     */
    public void invocarFAQTO(RequestParams params) {

        prgDialog.show();
        AsyncHttpClient client = new AsyncHttpClient();
        client.setMaxRetriesAndTimeout(0, 5000);
        client.setTimeout(5000);
        client.get(Default.URL_FAQ_TO
                , params, new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                        prgDialog.dismiss();

                        String apiResponse = null;
                        try {
                            apiResponse = new String(response, "UTF-8");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }

                        try {
                            JSONObject obj = new JSONObject(apiResponse);
                            JSONObject peticion = obj.getJSONObject("peticion");
                            boolean exito = peticion.getBoolean("exito");
                            if (exito) {
                                // Each entry needs "pregunta" and "respuesta" strings. Its id is
                                // its position in the array, so the first question gets 0, and the
                                // list is refreshed once after all entries are added.
                                JSONArray arrayPreguntas = obj.getJSONArray("object");

                                int totalPreguntas = arrayPreguntas.length();
                                for (int i = 0; i < totalPreguntas; i++) {
                                    JSONObject pregunta = arrayPreguntas.getJSONObject(i);
                                    Log.d("aers",pregunta.toString());
                                    Pregunta faq = new Pregunta(i,
                                            pregunta.getString("pregunta"),
                                            pregunta.getString("respuesta"));
                                    adapterPreguntas.addItem(faq);

                                }
                                adapterPreguntas.notifyDataSetChanged();
                            } else {

                                // Any unsuccessful FAQ reply shows the server message and logs the
                                // user out, without checking an error code.
                                Toast.makeText(mainActivity.getApplicationContext(),
                                        peticion.getString("mensaje"),
                                        Toast.LENGTH_LONG).show();
                                mainActivity.cerrarSesion();
                            }

                        } catch (JSONException e) {
                            // Parse errors show the exception text appended to the toast.
                            Toast.makeText(mainActivity.getApplicationContext(),
                                    "Error al intentar autenticar." + e.toString(),
                                    Toast.LENGTH_LONG).show();
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                        prgDialog.dismiss();

                        // All three branches show the same message, whatever the status code.
                        if (statusCode == 404) {
                            Toast.makeText(mainActivity.getApplicationContext(),
                                    "Ocurrió un problema en el servidor.",
                                    Toast.LENGTH_LONG).show();

                        } else if (statusCode == 500) {
                            Toast.makeText(mainActivity.getApplicationContext(),
                                    "Ocurrió un problema en el servidor.",
                                    Toast.LENGTH_LONG).show();

                        } else {
                            Toast.makeText(mainActivity.getApplicationContext(),
                                    "Ocurrió un problema en el servidor.",
                                    Toast.LENGTH_LONG).show();

                        }
                    }
                }
        );
    }



    /**
     * Fetches the video URLs with the same timeouts as the FAQ call but without the progress
     * dialog.
     */
    public void invocarVideosTO(RequestParams params) {

        AsyncHttpClient client = new AsyncHttpClient();
        client.setMaxRetriesAndTimeout(0, 5000);
        client.setTimeout(5000);
        client.get(Default.URL_VIDEOS_TO
                , params, new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] response) {

                        String apiResponse = null;
                        try {
                            apiResponse = new String(response, "UTF-8");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }

                        try {
                            JSONObject obj = new JSONObject(apiResponse);
                            JSONObject peticion = obj.getJSONObject("peticion");
                            boolean exito = peticion.getBoolean("exito");
                            if (exito) {
                                // VIDEOS is replaced before the null check. A reply whose "object"
                                // is JSON null therefore leaves an empty list and does not touch
                                // the video ListView.
                                VIDEOS = new ArrayList<String>();
                                // Comparing the text with "null" detects a JSON null in "object".
                                if(!obj.get("object").toString().equalsIgnoreCase("null")){
                                    JSONArray objBodas = obj.getJSONArray("object");
                                    Log.d("aers", objBodas.toString());

                                    // Each group in "object" holds a "datos" array whose rows
                                    // carry a "url", and all of them are flattened in order. For
                                    // example, groups of 2 rows and 1 row give 3 URLs.
                                    for (int i = 0; i < objBodas.length(); i++) {

                                        JSONObject vod = objBodas.getJSONObject(i);
                                        JSONArray array = vod.getJSONArray("datos");

                                        for (int j = 0; j < array.length(); j++) {
                                            JSONObject fila = array.getJSONObject(j);
                                            VIDEOS.add(fila.getString("url"));
                                        }

                                    }
                                    // A new adapter over VIDEOS is set on each reply instead of
                                    // updating an existing one.
                                    holder.videosTO.setAdapter(new VideosTOAdapter(mainActivity,VIDEOS));
                                    holder.videosTO.deferNotifyDataSetChanged();
                                }else{
                                    Log.d("peticion", "!obj.elseelseelseelse(");
                                }
                            } else {
                                Toast.makeText(mainActivity.getApplicationContext(),
                                        peticion.getString("mensaje"),
                                        Toast.LENGTH_LONG).show();
                                // Unlike the FAQ call, this closes the session only when the code
                                // is ERR-001. Other refusals just show the message.
                                if(peticion.getString("codigo").equalsIgnoreCase("ERR-001")){
                                    mainActivity.cerrarSesion();
                                }
                            }

                        } catch (JSONException e) {

                            // Malformed video replies are only printed, with no toast.
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {

                        // The three failure messages differ only by a trailing marker, which tells
                        // 404, 500 and other statuses apart.
                        if (statusCode == 404) {
                            Toast.makeText(mainActivity.getApplicationContext(),
                                    "Ocurrió un problema en el servidor."+"1",
                                    Toast.LENGTH_LONG).show();

                        } else if (statusCode == 500) {
                            Toast.makeText(mainActivity.getApplicationContext(),
                                    "Ocurrió un problema en el servidor."+"2",
                                    Toast.LENGTH_LONG).show();

                        } else {
                            Toast.makeText(mainActivity.getApplicationContext(),
                                    "Ocurrió un problema en el servidor3.",
                                    Toast.LENGTH_LONG).show();

                        }
                    }
                }
        );
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onDestroy() {
        // The cached view is cleared here rather than in onDestroyView, which is what lets a view
        // survive a back-stack return and be reused.
        rootView = null;
        super.onDestroy();
    }

    /**
     * Static, so the holder keeps no reference to the fragment. The fragment reads its fields
     * directly.
     */
    static class ViewHolder {
        private ListView preguntasFAQ;
        private ListView videosTO;
    }
}
