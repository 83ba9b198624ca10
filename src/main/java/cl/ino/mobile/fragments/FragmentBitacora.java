/*
 * Shows the chat headers for the stored ficha under the title Chats and opens the messages of a
 * chosen chat. onCreateView rereads token and ficha, builds a ChatAdapter over cabeceraList, calls
 * invocar to load the headers from the URL ending in /ACT, and sets a click listener. A click
 * passes the list position to invocarDetalleChat. That method fetches the chat's messages into
 * chatList and hands them, with the nombreDr value, the chat id and flags, to
 * MainActivity.openFragmentBundle. Both requests share one ProgressDialog created in onCreate. The
 * clicked position is resolved against cabeceraList as it stands when the detail response arrives.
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

public class FragmentBitacora extends Fragment{

    private View rootView;
    private ViewHolder holder = new ViewHolder();
    private ArrayList<Chat> mensajes = new ArrayList<>();
    /**
     * Headers shown in the list; a row's position indexes this list in invocarDetalleChat.
     */
    private ArrayList<CabeceraChat> cabeceraList = new ArrayList<>();
    /**
     * Messages of the last chat opened; cleared on every parsed detail response and put in the
     * bundle as a Serializable.
     */
    private ArrayList<Chat> chatList = new ArrayList<>();
    private ChatAdapter mensajeAdapter;
    /**
     * Latest header array; read only inside the success handler of invocar.
     */
    private JSONArray chatArray;
    private MainActivity mainActivity;
    private ProgressDialog prgDialog;
    private SharedPreferences preferences;
    private String ls_token;
    private String ficha;

    public FragmentBitacora(){

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requires a MainActivity host; any other host throws ClassCastException.
        mainActivity = (MainActivity)getActivity();
        prgDialog = new ProgressDialog(mainActivity);
    }


    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflation and lookup run only when no view is held; onDestroyView resets rootView, so
        // each new view lifetime inflates once.
        if(rootView == null){
            rootView = inflater.inflate(R.layout.fragment_bitacora,
                    container, false);
            holder.listMensajes = rootView.findViewById(R.id.lista_chats);

        }
        preferences = mainActivity.getSharedPreferences("inoPreferences",
                Context.MODE_PRIVATE);
        ls_token = preferences.getString("token", "");
        ficha = preferences.getString("ficha", "");
        // The adapter is built over cabeceraList, not chatList; invocar refills that list in
        // place.
        mensajeAdapter = new ChatAdapter(mainActivity, cabeceraList, ficha, ls_token);
        holder.listMensajes.setAdapter(mensajeAdapter);
        // The title and an empty subtitle are set on every view creation.
        mainActivity.getSupportActionBar().setTitle("Chats");
        mainActivity.getSupportActionBar().setSubtitle("");

        invocar();

        // The clicked position is used directly as the cabeceraList index.
        holder.listMensajes.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                invocarDetalleChat(i);
            }
        });

        return rootView;
    }

    /**
     * pos is final so the response handler can read it; cabeceraList is read again when the
     * response arrives, so a reload in between changes which header pos refers to.
     */
    public void invocarDetalleChat(final int pos){

        // Offline, a dialog is shown and neither the request nor the navigation happens.
        if(!NetworkUtil.checkInternet(mainActivity)){
            NetworkUtil.mostrarDialog(mainActivity);
            return;
        }

        prgDialog.show();
        RequestParams params = new RequestParams();
        params.put("app", "INOORTODONCIA");
        params.put("os", "ANDROID");
        params.put("version", "3.9.4");
        params.put("token", ls_token);

        // The URL is base + idChat + / + ficha, e.g. idChat 45 and ficha 123 give the base
        // followed by 45/123.
        String stringUrl = Default.URL_GET_CHAT_BY_ID+cabeceraList.get(pos).getIdChat()+"/"+ficha;

        AsyncHttpClient client = new AsyncHttpClient();
        // One attempt with a 10000 ms timeout, after which onFailure runs.
        client.setMaxRetriesAndTimeout(0, 10000);
        client.get(stringUrl, params, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {
                JSONObject peticionJson;
                JSONObject rootGson;
                try{
                    String str = null;
                    try {
                        str = new String(bytes, "UTF-8");
                    }catch(UnsupportedEncodingException ex){
                        ex.printStackTrace();
                    }
                    rootGson = new JSONObject(str);

                    peticionJson = rootGson.getJSONObject("peticion");

                    // Cleared before exito is checked, so even a failed request drops the messages
                    // of the previously opened chat.
                    chatList.clear();

                    boolean flagExito = peticionJson.getBoolean("exito");

                    if(flagExito){
                        // A null object skips parsing, and the detail still opens with an empty
                        // chatList; a missing object makes get throw into the outer catch.
                        if(!rootGson.get("object").toString().equalsIgnoreCase("null")) {

                            JSONArray jsonArray = rootGson.getJSONArray("object");

                            for (int i1 = 0; i1 < jsonArray.length(); i1++) {
                                try {
                                    // Each element is caught separately, so a bad one is skipped
                                    // and the rest are kept, e.g. 3 elements with one bad give 2
                                    // messages.
                                    Chat chat = Chat.build(jsonArray.getJSONObject(i1));
                                    chatList.add(chat);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }

                        // The bundle is built only when exito is true; nombreDr and idChat come
                        // from the header at pos.
                        android.os.Bundle bundle = new android.os.Bundle();
                        bundle.putSerializable("chatList", chatList);
                        bundle.putString("nombreDr", cabeceraList.get(pos).getNombreDoc());
                        bundle.putInt("idChat", cabeceraList.get(pos).getIdChat());
                        // Requested chats can still be closed from the detail screen
                        if(cabeceraList.get(pos).getEstado().equalsIgnoreCase("SOL")){
                            // For any other state the key is not put at all.
                            bundle.putBoolean("flagCerrarChat", true);
                        }
                        // flagControles is put as true for every chat opened here.
                        bundle.putBoolean("flagControles", true);

                        // Hands the bundle to MainActivity with the id 2006; the dialog is
                        // dismissed only after this call returns.
                        mainActivity.openFragmentBundle(2006, bundle);
                    } else {
                        // On failure, the text is read from the root message field here, while
                        // invocar reads peticion.mensaje.
                        Toast.makeText(mainActivity, rootGson.getString("message"), Toast.LENGTH_LONG).show();
                    }

                    prgDialog.dismiss();

                } catch (JSONException e1) {
                    // A parse error closes the dialog with no toast and no navigation.
                    prgDialog.dismiss();
                    e1.printStackTrace();
                }
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] error_data, Throwable error) {
                // The dialog is closed first; every status code shows the same text.
                prgDialog.dismiss();
                if ( i == 404) {
                    Toast.makeText(mainActivity, "Ocurrió un problema en el servidor.", Toast.LENGTH_LONG).show();
                } else if ( i == 500) {
                    Toast.makeText(mainActivity, "Ocurrió un problema en el servidor.", Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(mainActivity, "Ocurrió un problema en el servidor.", Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    public void invocar(){

        if(!NetworkUtil.checkInternet(mainActivity)){
            NetworkUtil.mostrarDialog(mainActivity);
            return;
        }

        // No message is set, so the dialog keeps the text of its last use.
        prgDialog.show();
        RequestParams params = new RequestParams();
        params.put("app", "INOORTODONCIA");
        params.put("os", "ANDROID");
        params.put("version", "3.9.4");
        // Here the stored token is sent, unlike the literal used in FragmentBase.
        params.put("token", ls_token);

        // The URL is base + ficha + /ACT, e.g. ficha 123 gives the base followed by 123/ACT.
        String stringUrl = Default.URL_GET_CHAT_BY_FICHA+ficha+"/ACT";

        AsyncHttpClient client = new AsyncHttpClient();
        client.setMaxRetriesAndTimeout(0, 10000);
        client.get(stringUrl, params, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {
                JSONObject peticionJson;
                JSONObject rootGson;
                try{
                    String str = null;
                    try {
                        str = new String(bytes, "UTF-8");
                    }catch(UnsupportedEncodingException ex){
                        ex.printStackTrace();
                    }
                    rootGson = new JSONObject(str);

                    peticionJson = rootGson.getJSONObject("peticion");
                    boolean flagExito = peticionJson.getBoolean("exito");

                    if(flagExito){
                        // Cleared only when exito is true and before the null check, so a null or
                        // missing object leaves the list empty.
                        cabeceraList.clear();
                        if(!rootGson.isNull("object")){
                            JSONArray jsonArray = rootGson.getJSONArray("object");
                            chatArray = jsonArray;

                            int i1 = chatArray.length();
                            for(int i2=0; i2<i1; i2++){
                                // There is no per-item catch: a bad element jumps to the outer
                                // catch, which still refreshes the adapter with the headers added
                                // so far.
                                CabeceraChat cab = CabeceraChat.build(jsonArray.getJSONObject(i2));
                                // cabeceraList is cleared before this loop, so a repeated call
                                // replaces the headers already loaded.
                                cabeceraList.add(cab);
                            }

                        }
                        mensajeAdapter.notifyDataSetChanged();
                        prgDialog.dismiss();
                    } else {
                        // On failure the text comes from peticion.mensaje.
                        Toast.makeText(mainActivity.getApplicationContext(),peticionJson.getString("mensaje"),Toast.LENGTH_LONG).show();
                        prgDialog.dismiss();
                    }
                } catch (JSONException e1) {
                    mensajeAdapter.notifyDataSetChanged();
                    prgDialog.dismiss();
                    // The generic toast is shown for any parse error, including a body that is not
                    // JSON.
                    Toast.makeText(mainActivity, "Ocurrió un problema en el servidor.", Toast.LENGTH_LONG).show();
                    e1.printStackTrace();
                }

            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] error_data, Throwable error) {
                prgDialog.dismiss();
                if ( i == 404) {
                    Toast.makeText(mainActivity, "Ocurrió un problema en el servidor.", Toast.LENGTH_LONG).show();
                } else if ( i == 500) {
                    Toast.makeText(mainActivity, "Ocurrió un problema en el servidor.", Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(mainActivity, "Ocurrió un problema en el servidor.", Toast.LENGTH_LONG).show();
                }
            }

        });
    }

    private void registrarSolicitud(){
        prgDialog.setMessage("Registrando pregunta...");
        prgDialog.show();

        JSONObject json = new JSONObject();

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

    }

    @Override
    public void onDestroyView() {
        // Clearing rootView makes the next onCreateView inflate a new layout instead of returning
        // this one.
        rootView = null;
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Holds the single ListView found at inflation.
     */
    static class ViewHolder{
        ListView listMensajes;
    }
}
