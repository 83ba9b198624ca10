/*
 * Loads the chat headers for the patient file ("ficha") kept in shared preferences, lists them,
 * and opens a chat's messages when a row is tapped. onCreateView reads the token and ficha, binds
 * a ChatAdapter to cabeceraList and calls invocar, which refills that same list in place and
 * notifies the adapter. Tapping a row calls invocarDetalleChat, which fetches that chat's messages
 * into chatList and hands them in a Bundle to MainActivity.openFragmentBundle. Both requests share
 * one ProgressDialog and the token, so onCreate must set activity and the dialog before
 * onCreateView runs.
 */
package cl.ino.mobile.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import cl.ino.mobile.R;
import cl.ino.mobile.activity.MainActivity;
import cl.ino.mobile.adapter.ChatAdapter;
import cl.ino.mobile.model.CabeceraChat;
import cl.ino.mobile.model.Chat;
import cl.ino.mobile.model.Default;
import cl.ino.mobile.utils.NetworkUtil;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentBitacoraHistorico extends Fragment {

    private View rootView;
    /**
     * Created once per fragment; its ListView is looked up only when rootView is inflated, so a
     * reused rootView keeps the same reference.
     */
    private FragmentBitacoraHistorico.ViewHolder holder = new FragmentBitacoraHistorico.ViewHolder();
    private MainActivity activity;
    private ArrayList<Chat> mensajes = new ArrayList<>();
    private ChatAdapter mensajeAdapter;
    private ProgressDialog prgDialog;
    private String ls_token, ficha;
    /**
     * Set in invocar to the last header array received from the server.
     */
    private JSONArray chatArray;
    private SharedPreferences preferences;
    /**
     * The adapter holds this exact instance, so it is cleared and refilled rather than replaced;
     * tapped row positions index into it.
     */
    private ArrayList<CabeceraChat> cabeceraList = new ArrayList<>();
    /**
     * Cleared on each detail response and put in the Bundle as a Serializable.
     */
    private ArrayList<Chat> chatList = new ArrayList<>();

    static class ViewHolder {
        ListView listMensajes;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Throws ClassCastException if the host activity is not a MainActivity.
        activity = (MainActivity) getActivity();
        prgDialog = new ProgressDialog(activity);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // rootView survives until onDestroyView sets it to null, so inflation and the list lookup
        // happen only once per view lifetime.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_bitacora, container, false);
            holder.listMensajes = (ListView) rootView.findViewById(R.id.lista_chats);

        }
        // Read on every onCreateView, so a changed token or ficha is picked up; missing keys fall
        // back to the defaults given here.
        preferences = activity.getSharedPreferences("inoPreferences", Context.MODE_PRIVATE);
        ls_token = preferences.getString("token", "");
        ficha = preferences.getString("ficha", "");
        // A new adapter over the existing cabeceraList shows headers loaded earlier before invocar
        // returns.
        mensajeAdapter = new ChatAdapter(activity, cabeceraList, ficha, ls_token);
        holder.listMensajes.setAdapter(mensajeAdapter);


        activity.getSupportActionBar().setTitle("Chats");
        activity.getSupportActionBar().setSubtitle("");

        // Runs on each view creation, so coming back to this screen fetches the headers again.
        invocar();

        holder.listMensajes.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position is used directly as an index into cabeceraList, since the adapter
                // is built over that list.
                invocarDetalleChat(position);
            }
        });

        return rootView;
    }


    public void invocarDetalleChat(int position) {

        // Checked before showing the dialog, so nothing is left spinning when offline.
        if (!NetworkUtil.checkInternet(activity)) {
            NetworkUtil.mostrarDialog(activity);
            return;
        }

        prgDialog.show();
        RequestParams params = new RequestParams();
        params.put("app", "INOORTODONCIA");
        params.put("os", "ANDROID");
        params.put("version", "3.9.4");
        params.put("token", ls_token);

        // Built as base URL + idChat + "/" + ficha; for idChat 15 and ficha "A1" the path ends in
        // "15/A1".
        String direccion = Default.URL_GET_CHAT_BY_ID + cabeceraList.get(position).getIdChat() + "/" + ficha;


        AsyncHttpClient client = new AsyncHttpClient();
        // Zero retries and a 10000 ms timeout: a stalled request reaches onFailure after about ten
        // seconds.
        client.setMaxRetriesAndTimeout(0, 10000);
        client.get(direccion, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                try {
                    JSONObject reader;
                    String respuesta = null;
                    try {
                        respuesta = new String(responseBody, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    reader = new JSONObject(respuesta);
                    JSONObject peticion = reader.getJSONObject("peticion");

                    // Cleared before the exito check, so a rejected request leaves chatList empty.
                    chatList.clear();
                    if (peticion.getBoolean("exito")) {

                        // A JSON null prints as "null", so a null object skips the loop and an
                        // empty list is still passed on; a non-array value throws and is caught
                        // below.
                        if (!reader.get("object").toString().equalsIgnoreCase("null")) {
                            JSONArray chArray = reader.getJSONArray("object");
                            for (int j = 0; j < chArray.length(); j++) {
                                // Each entry is parsed on its own: with three entries and a
                                // malformed second one, two chats are kept.
                                try {
                                    Chat chat = Chat.build(chArray.getJSONObject(j));
                                    chatList.add(chat);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        Bundle args = new Bundle();
                        args.putSerializable("chatList", chatList);
                        args.putString("nombreDr",cabeceraList.get(position).getNombreDoc());
                        args.putBoolean("flagControles",false);
                        args.putInt("idChat",cabeceraList.get(position).getIdChat());
                        // The Bundle carries the messages, doctor name, idChat and flagControles
                        // false to whatever screen the activity opens for code 2006.
                        activity.openFragmentBundle(2006, args);
                    } else {
                        Toast.makeText(activity, reader.getString("message"), Toast.LENGTH_LONG).show();
                    }

                    // Reached after either exito branch; the catch below dismisses for parse
                    // errors.
                    prgDialog.dismiss();
                } catch (JSONException e) {
                    prgDialog.dismiss();

                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // Every failure status, 404, 500 or other, shows the same message.
                prgDialog.dismiss();
                if (statusCode == 404) {
                    Toast.makeText(activity, "Ocurrió un problema en el servidor.", Toast.LENGTH_LONG).show();
                } else if (statusCode == 500) {
                    Toast.makeText(activity, "Ocurrió un problema en el servidor.", Toast.LENGTH_LONG).show();
                }
                // When Http response code other than 404, 500
                else {
                    Toast.makeText(activity, "Ocurrió un problema en el servidor.", Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    public void invocar() {
        if (!NetworkUtil.checkInternet(activity)) {
            NetworkUtil.mostrarDialog(activity);
            return;

        }
        prgDialog.show();
        RequestParams params = new RequestParams();
        params.put("app", "INOORTODONCIA");
        params.put("os", "ANDROID");
        params.put("version", "3.9.4");
        params.put("token", ls_token);

        // Built as base URL + ficha + "/TRM"; no row index is involved.
        String direccion = Default.URL_GET_CHAT_BY_FICHA + ficha + "/TRM";

        AsyncHttpClient client = new AsyncHttpClient();
        client.setMaxRetriesAndTimeout(0, 10000);
        client.get(direccion, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                try {
                    JSONObject reader;
                    String respuesta = null;
                    try {
                        respuesta = new String(responseBody, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    reader = new JSONObject(respuesta);
                    JSONObject peticion = reader.getJSONObject("peticion");

                    if (peticion.getBoolean("exito")) {

                        // Cleared only when exito is true, so a rejected request keeps the
                        // previous headers on screen.
                        cabeceraList.clear();
                        // isNull is true when the key is absent or holds JSON null; the list then
                        // stays empty and the adapter is refreshed with no rows.
                        if (!reader.isNull("object")) {
                            JSONArray objectArray = reader.getJSONArray("object");
                            chatArray = objectArray;
                            int size = objectArray.length();
                            for (int i = 0; i < size; i++) {

                                CabeceraChat cDoc = CabeceraChat.build(objectArray.getJSONObject(i));
                                // Rows are added to cabeceraList, which was cleared above so
                                // earlier headers are replaced.
                                cabeceraList.add(cDoc);
                            }
                        }
                        // Must follow the list update so the ListView redraws from the changed
                        // contents.
                        mensajeAdapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(activity.getApplicationContext(), peticion.getString("mensaje"), Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    // Headers added before the parse error stay in the list and are shown.
                    mensajeAdapter.notifyDataSetChanged();
                    prgDialog.dismiss();
                    Toast.makeText(activity, "Ocurrió un problema en el servidor.", Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                }
                // Runs after every path through onSuccess, including the catch.
                prgDialog.dismiss();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // Dismissed first so the dialog closes whatever the status code.
                prgDialog.dismiss();
                if (statusCode == 404) {
                    Toast.makeText(activity, "Ocurrió un problema en el servidor.", Toast.LENGTH_LONG).show();
                } else if (statusCode == 500) {
                    Toast.makeText(activity, "Ocurrió un problema en el servidor.", Toast.LENGTH_LONG).show();
                }
                // When Http response code other than 404, 500
                else {
                    Toast.makeText(activity, "Ocurrió un problema en el servidor.", Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    private void registrarSolicitud() {
        prgDialog.setMessage("Registrando pregunta...");
        prgDialog.show();
        JSONObject requestObject = new JSONObject();

    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onDestroyView() {
        // Clearing the cached view makes the next onCreateView inflate a new layout and look up
        // the ListView again.
        rootView = null;
        super.onDestroyView();
    }
}
