/*
 * Loads the chat headers for the ficha stored in shared preferences from the URL ending in /ACT
 * and shows them in a ListView through a ChatAdapter. onCreateView inflates the layout once per
 * view lifetime, rereads token and ficha, builds a new adapter over chatList and calls invocar.
 * invocar checks connectivity, shows the ProgressDialog and sends one GET request. The success
 * handler rebuilds chatList from the object array and notifies the adapter. A server-side failure,
 * a parse error and an HTTP error each end with a toast. The dialog is created in onCreate and
 * reused by every request.
 */
package cl.ino.mobile.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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

public class FragmentBase extends Fragment{

    private View rootView;
    /**
     * Static nested holder, so it keeps the ListView without holding a reference to the fragment.
     */
    private ViewHolder holder = new ViewHolder();
    private ArrayList<Chat> mensajes = new ArrayList<>();
    /**
     * Header list the adapter is built on; the success handler clears and refills it only when
     * object is present and not null.
     */
    private ArrayList<CabeceraChat> chatList = new ArrayList<>();
    private ChatAdapter mensajeAdapter;
    /**
     * Latest object array; read only inside the success handler that sets it.
     */
    private JSONArray chatArray;
    private MainActivity mainActivity;
    private ProgressDialog prgDialog;
    private SharedPreferences preferences;
    private String ls_token;
    private String ficha;

    public FragmentBase(){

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
        // The adapter receives ficha and the stored token alongside chatList; a new one is built
        // every time the view is created.
        mensajeAdapter = new ChatAdapter(mainActivity, chatList, ficha, ls_token);
        holder.listMensajes.setAdapter(mensajeAdapter);

        // Every view creation reloads the headers.
        invocar();

        return rootView;
    }

    public void invocar(){

        // Offline, a dialog is shown and nothing is requested; the list keeps its current
        // contents.
        if(!NetworkUtil.checkInternet(mainActivity)){
            NetworkUtil.mostrarDialog(mainActivity);
            return;
        }

        // No message is set here, so the dialog shows whatever text it last had.
        prgDialog.show();
        RequestParams params = new RequestParams();
        params.put("app", "INOORTODONCIA");
        params.put("os", "ANDROID");
        params.put("version", "3.9.4");
        // The token parameter is this literal, not ls_token; ls_token is only passed to the
        // adapter.
        params.put("token", "YOUR_API_TOKEN");

        // The URL is base + ficha + /ACT, e.g. ficha 123 gives the base followed by 123/ACT.
        String stringUrl = Default.URL_GET_CHAT_BY_FICHA+ficha+"/ACT";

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

                    // On failure the message is read from peticion.mensaje, not from the root.
                    peticionJson = rootGson.getJSONObject("peticion");
                    boolean flagExito = peticionJson.getBoolean("exito");

                    if(flagExito){
                        // isNull is true for a missing key or a JSON null; then chatList is not
                        // cleared, and the headers from the previous load stay visible.
                        if(!rootGson.isNull("object")){
                            JSONArray jsonArray = rootGson.getJSONArray("object");
                            chatArray = jsonArray;
                            chatList.clear();

                            int i1 = chatArray.length();
                            for(int i2=0; i2<i1; i2++){
                                // Build errors are not caught per item: one bad element jumps to
                                // the outer catch, keeping the headers added before it.
                                CabeceraChat cab = CabeceraChat.build(jsonArray.getJSONObject(i2));
                                // chatList is cleared before the loop, so each call replaces the
                                // headers loaded by earlier calls.
                                chatList.add(cab);
                            }
                        }
                        // Reached for both a filled and a null object, so the adapter is refreshed
                        // either way.
                        prgDialog.dismiss();
                        mensajeAdapter.notifyDataSetChanged();

                    } else {
                        Toast.makeText(mainActivity.getApplicationContext(),peticionJson.getString("mensaje"),Toast.LENGTH_LONG).show();
                        prgDialog.dismiss();
                    }
                } catch (JSONException e1) {
                    // Refreshing here shows whatever part of chatList was filled before the error.
                    mensajeAdapter.notifyDataSetChanged();
                    prgDialog.dismiss();
                    Toast.makeText(mainActivity, "Ocurrió un problema en el servidor.", Toast.LENGTH_LONG).show();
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
