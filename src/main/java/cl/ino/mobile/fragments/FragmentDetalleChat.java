/*
 * Shows one chat conversation as a scrolling list and keeps it in sync with the server. onCreate
 * takes the message list, the chat id, the doctor name and two visibility flags from the fragment
 * arguments. onCreateView binds the views, reads the token and ficha from shared preferences and
 * starts a Timer that every 4 seconds posts invocarChatDetalleBySec to the main thread. That
 * method also runs on resume, on the refresh button and after a message is sent; it trims the
 * shared chatList and appends what the server returns, and the adapter over the same list redraws
 * it. Sending a message and closing the chat are POST requests, and onDetach restores the
 * activity's buttons and menu and stops the timer.
 */
package cl.ino.mobile.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import cl.ino.mobile.R;
import cl.ino.mobile.activity.MainActivity;
import cl.ino.mobile.adapter.MensajeAdapter;
import cl.ino.mobile.model.Chat;
import cl.ino.mobile.model.Default;
import cl.ino.mobile.utils.Alert;
import cl.ino.mobile.utils.NetworkUtil;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentDetalleChat extends Fragment {
    private View rootView;
    private ProgressDialog prgDialog;
    private SharedPreferences preferences;

    /**
     * Created once per fragment instance and filled by onCreateView only when rootView is null, so
     * the cached view references are reused while the layout is kept.
     */
    private ViewHolder holder = new ViewHolder();

    /**
     * ls_token and ficha are read from the inoPreferences store in onCreateView and default to an
     * empty string; every request below puts both in its URL or parameters.
     */
    private String ls_token;
    private String ficha;

    private JSONArray chatArray;
    private MensajeAdapter mensajeAdapter;
    /**
     * The same list instance is handed to MensajeAdapter, so changes made by
     * invocarChatDetalleBySec appear after notifyDataSetChanged. onCreate replaces it with the
     * argument list when arguments exist.
     */
    private ArrayList<Chat> chatList = new ArrayList<Chat>();
    private MainActivity mainActivity;
    /**
     * Set in onCreate to the secChat of the last message, or 0 for an empty list; the success
     * handler in invocarChatDetalleBySec declares its own local with this name instead.
     */
    private int idSec;
    private int idChat;
    private String nombreDr;
    /**
     * flagControles shows or hides the input controls and is also passed to the adapter;
     * flagCerrarChat shows or hides the close button.
     */
    Boolean flagControles;
    Boolean flagCerrarChat;

    /**
     * Non-null only between start() and stop(); start() checks this field so it never creates a
     * second timer.
     */
    private Timer timer;

    /**
     * Runs the refresh task at once (delay 0) and then every 4000 ms. It returns early if a timer
     * already exists, because onCreateView calls it each time it runs.
     */
    public void start() {
        if (timer != null) {
            return;
        }
        //Tiempo de refresco
        timer = new Timer();
        timer.schedule(timerTask, 0, 4000);

    }

    /**
     * Cancels the timer and clears the field so a later start() gets past its guard. It
     * dereferences timer directly, so it must come after a start().
     */
    public void stop() {
        timer.cancel();
        timer = null;
    }

    /**
     * Bound to the main looper, so work posted from the Timer's background thread runs on the UI
     * thread.
     */
    Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Timer runs this on its own thread. The network call and the later changes to chatList and
     * the adapter are handed to mainHandler so they happen on the UI thread; a zero delay makes
     * postDelayed act like a plain post.
     */
    private TimerTask timerTask = new TimerTask() {
        @Override
        public void run() {
            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    invocarChatDetalleBySec();
                }
            }, 0L);

        }
    };

    /**
     * Holds the looked-up views so they are found once per inflation rather than on every
     * onCreateView.
     */
    static class ViewHolder {
        ListView listMensajes;
        LinearLayout layoutControles;
        FloatingActionButton btnEnviar;
        TextView nombreDr;
        EditText chatText;
        FloatingActionButton btnActualizar;
        FloatingActionButton llamado;
        FloatingActionButton btnAdjuntarFoto;
        Button btnCerrarChat;
    }


    /**
     * Reads the chat state from the arguments. For example, if the last of three messages has
     * secChat 37, idSec becomes 37. The progress dialog is created here against the activity so
     * that the send and refresh paths can show or dismiss it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mainActivity = (MainActivity) getActivity();
        if (getArguments() != null) {
            chatList = (ArrayList<Chat>) getArguments().getSerializable("chatList");
            nombreDr = getArguments().getString("nombreDr");
            flagControles = getArguments().getBoolean("flagControles");
            flagCerrarChat = getArguments().getBoolean("flagCerrarChat");
            idChat = getArguments().getInt("idChat");

            if (this.chatList.size() < 1) {
                this.idSec = 0;
            } else {
                idSec = chatList.get(chatList.size() - 1).getSecChat();
            }

        }


        prgDialog = new ProgressDialog(mainActivity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // Inflates and binds only the first time, or again after onDestroyView clears rootView;
        // the rest of the method runs on every call.
        if (null == rootView) {
            rootView = inflater.inflate(R.layout.detalle_chat, container, false);

            holder.listMensajes = (ListView) rootView.findViewById(R.id.lista_mensajes);
            holder.layoutControles = (LinearLayout) rootView.findViewById(R.id.layout_controles_chat);
            holder.btnEnviar = (FloatingActionButton) rootView.findViewById(R.id.btn_enviar_mensaje_chat);
            holder.chatText = (EditText) rootView.findViewById(R.id.edit_chat);
            // The refresh and alert buttons are looked up in the activity's layout, not this
            // fragment's, which is why onDetach has to reset them.
            holder.btnActualizar = (FloatingActionButton)  mainActivity.findViewById(R.id.actualizar_chat);
            holder.llamado = (FloatingActionButton) mainActivity.findViewById(R.id.fab_alerta);
            holder.btnAdjuntarFoto = (FloatingActionButton) rootView.findViewById(R.id.btn_adjuntar_foto);
            holder.btnCerrarChat = (Button)rootView.findViewById(R.id.btn_cerrar_chat);


        }
        preferences = mainActivity.getSharedPreferences("inoPreferences", Context.MODE_PRIVATE);
        ls_token = preferences.getString("token", "");
        ficha = preferences.getString("ficha", "");
        ficha = preferences.getString("ficha", "");

        mainActivity.backInit();
        mainActivity.getSupportActionBar().setTitle("Chat");
        mainActivity.getSupportActionBar().setSubtitle(nombreDr);




        holder.listMensajes.setDividerHeight(5);
        mensajeAdapter = new MensajeAdapter(mainActivity, chatList,flagControles);
        holder.listMensajes.setAdapter(mensajeAdapter);
        mensajeAdapter.notifyDataSetChanged();
        if (flagControles==true){
            holder.layoutControles.setVisibility(View.VISIBLE);
        }else{
            holder.layoutControles.setVisibility(View.GONE);
        }

        // Keeps the list anchored at the newest messages at the bottom as items are appended.
        holder.listMensajes.setStackFromBottom(true);

        holder.btnActualizar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                invocarChatDetalleBySec();
            }
        });

        // Hidden while the chat is open; onDetach shows it again.
        holder.llamado.hide();
        // Opens the activity's screen 2007 and passes only this chat's idChat in the bundle.
        holder.btnAdjuntarFoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Bundle bundle= new Bundle();
                bundle.putInt("idChat",idChat);
                mainActivity.openFragmentBundle(2007,bundle);
            }
        });
        holder.btnEnviar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                invocarEnviarMensajeText();


            }
        });


     // Asks for confirmation first, so invocarCerrarChat runs only from the Si button. The dialog
     // is dismissed right after the request starts, without waiting for the reply.
     holder.btnCerrarChat.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View view) {
             Alert mAlert = new Alert(mainActivity, "error");
             mAlert.setTitle("Cerrar chat");
             mAlert.setIcon(getResources().getDrawable(R.drawable.ic_alerta));
             mAlert.setMessage("¿Está seguro que desea terminar la conversación?");
             mAlert.setBtnOkText("Si");
             mAlert.setBtNoText("No");
             mAlert.setBtNoListener(null);
             mAlert.setBtnOkListener(new View.OnClickListener() {
                 @Override
                 public void onClick(View view) {
                     invocarCerrarChat();
                     mAlert.dismiss();
                 }
             });
             mAlert.show();
         }
     });
        if(flagCerrarChat==true){
            holder.btnCerrarChat.setVisibility(View.VISIBLE);
        }else{
            holder.btnCerrarChat.setVisibility(View.GONE);
        }
        // Begins polling. Because the first delay is zero, a refresh is posted right away, in
        // addition to the one onResume makes.
        start();

        return rootView;
    }


    /**
     * Asks the server to close this chat as the patient. With no connection it only shows the
     * network dialog. The POST carries no body; token, app, os and version travel in the query
     * string after idChat, the PAC segment and ficha.
     */
    public void invocarCerrarChat() {
        if (!NetworkUtil.checkInternet(mainActivity)) {
            NetworkUtil.mostrarDialog(mainActivity);
        } else {
            RequestParams params = new RequestParams();
            params.put("app", "INOORTODONCIA");
            params.put("os", "ANDROID");
            params.put("version", "3.9.4");
            params.put("token", ls_token);
            String url = Default.URL_CERRAR_CHAT + idChat + "/PAC/" + ficha + "?token=" + ls_token + "&app=INOORTODONCIA&os=ANDROID&version=" + "3.9.4";

            AsyncHttpClient client = new AsyncHttpClient();
            // No retries and a 10 second timeout; the other two requests use the same settings.
            client.setMaxRetriesAndTimeout(0, 10000);

            client.post(mainActivity, url, null, new AsyncHttpResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers,
                                              byte[] response) {
                            String s = null;
                            try {
                                s = new String(response, "UTF-8");

                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }

                            try {

                                // Each reply is read as an envelope: peticion.exito decides
                                // success, object must not be JSON null, and peticion.codigo
                                // OK-002 marks the action as done.
                                JSONObject jsonRootObject = new JSONObject(s);
                                JSONObject jsonpeticion = jsonRootObject.getJSONObject("peticion");
                                Boolean exito = jsonpeticion.getBoolean("exito");

                                if (exito) {

                                    if (!jsonRootObject.get("object").toString().equalsIgnoreCase("null")) {

                                        // A completed close leaves this screen through the
                                        // activity's back handling, which detaches the fragment
                                        // and stops polling.
                                        if ("OK-002".equalsIgnoreCase(jsonpeticion.getString("codigo"))){
                                                    mainActivity.onBackPressed();
                                        }

                                    }



                                } else {


                                    // When exito is false, the server's top-level message is shown
                                    // as it is.
                                    Toast.makeText(mainActivity, jsonRootObject.getString("message"), Toast.LENGTH_LONG).show();


                                }


                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        // Every status code, whether 404, 500 or other, gets the same message; the
                        // branches differ only in their comments.
                        @Override
                        public void onFailure(int statusCode, Header[] headers, byte[]
                                errorResponse, Throwable e) {
                            // When Http response code is '404'
                            if (statusCode == 404) {
                                Toast.makeText(mainActivity, "Ocurrió un problema en el servidor.", Toast.LENGTH_LONG).show();
                            }
                            // When Http response code is '500'
                            else if (statusCode == 500) {
                                Toast.makeText(mainActivity, "Ocurrió un problema en el servidor.", Toast.LENGTH_LONG).show();
                            }
                            // When Http response code other than 404, 500
                            else {
                                Toast.makeText(mainActivity, "Ocurrió un problema en el servidor.", Toast.LENGTH_LONG).show();

                            }
                        }
                    }
            );
        }

    }



    /**
     * Refreshes the messages from a chosen starting point and splices the server's answer into
     * chatList. The scan below picks the index j to cut from and the number sec that is sent in
     * the URL.
     */
    public void invocarChatDetalleBySec() {
        if (!NetworkUtil.checkInternet(mainActivity)) {
            NetworkUtil.mostrarDialog(mainActivity);
        } else {
            RequestParams params = new RequestParams();
            params.put("app", "INOORTODONCIA");
            params.put("os", "ANDROID");
            params.put("version", "3.9.4");
            params.put("token", ls_token);
                // j is the index from which messages are dropped before the reply is appended. b
                // becomes 1 once an unread patient message is found, which stops the scan at the
                // first one.
                int j = -1;
                int b =0;
                 int i = 0;
                int sec = 0;

                // Reload from the first unread patient message, or else from the last message
                while(i < chatList.size() && b==0) {

                    // Example: if index 2 is the first message with leido N and tipoUsuario PAC
                    // and its secChat is 12, then j is 2 and sec is 11, one below that message.
                    if ("N".equalsIgnoreCase(chatList.get(i).getLeido()) && "PAC".equalsIgnoreCase(chatList.get(i).getTipoUsuario())) {
                        b=1;
                        sec = (chatList.get(i).getSecChat()-1);
                        j  = i;
                    }

                    i++;
                }
                // When no such message exists, j is the last index and sec is the list size minus
                // one, which is a count rather than a secChat value: five messages give j = 4 and
                // sec = 4. An empty list gives j = -1 and sec = -1.
                if(b==0){
                    j  = chatList.size() -1 ;
                    sec = (chatList.size() -1);
                }

            // The path carries idChat, sec and ficha; the GET adds the params to it as a query
            // string.
            String url = Default.URL_GET_CHAT_DETALLE_BY_POST_SEC + idChat+"/"+sec +"/"+ ficha;

            AsyncHttpClient client = new AsyncHttpClient();
            client.setMaxRetriesAndTimeout(0, 10000);

            // Copied to a final local so the anonymous handler can read it.
            int finalJ = j;
            client.get(url, params, new AsyncHttpResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers,
                                              byte[] response) {
                            String s = null;
                            try {
                                s = new String(response, "UTF-8");

                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }

                            try {

                                JSONObject jsonRootObject = new JSONObject(s);
                                JSONObject jsonpeticion = jsonRootObject.getJSONObject("peticion");
                                Boolean exito = jsonpeticion.getBoolean("exito");

                                if (exito) {

                                    if (!jsonRootObject.get("object").toString().equalsIgnoreCase("null")) {


                                      JSONObject json_object = jsonRootObject.getJSONObject("object");
                                      JSONArray jsonArray = json_object.getJSONArray("chatDetalle");
                                      // The list size taken before any removal; this local shadows
                                      // the idSec field.
                                      int idSec = chatList.size();



                                      // Removes size minus j items, always at index j, because
                                      // each removal shifts the next item down. With 5 items and j
                                      // = 2, indexes 2, 3 and 4 go and 2 remain. With j = -1
                                      // nothing is removed and the whole reply is appended.
                                      if(finalJ >-1){
                                          for (int  x= finalJ ; x < idSec; x++ ){
                                              chatList.remove(finalJ);
                                          }
                                      }

                                         // Each returned item is built with Chat.build. An item
                                         // that fails to parse is skipped, and the rest are still
                                         // added in server order.
                                         for(int i = 0; i < jsonArray.length(); i++)
                                    {
                                        try {
                                             Chat chat = Chat.build(jsonArray.getJSONObject(i));

                                            chatList.add(chat);
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                        // Redraws once after the whole splice, so the list is
                                        // never shown half trimmed.
                                        mensajeAdapter.notifyDataSetChanged();

                                    }



                                } else {


                                    Toast.makeText(mainActivity, jsonRootObject.getString("message"), Toast.LENGTH_LONG).show();


                                }


                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        // Dismisses the shared progress dialog, which the send path may have
                        // shown, then shows the common server message for any status.
                        @Override
                        public void onFailure(int statusCode, Header[] headers, byte[]
                                errorResponse, Throwable e) {
                            // Hide Progress Dialog
                            prgDialog.dismiss();

                            // When Http response code is '404'
                            if (statusCode == 404) {
                                Toast.makeText(mainActivity, "Ocurrió un problema en el servidor.", Toast.LENGTH_LONG).show();
                            }
                            // When Http response code is '500'
                            else if (statusCode == 500) {
                                Toast.makeText(mainActivity, "Ocurrió un problema en el servidor.", Toast.LENGTH_LONG).show();
                            }
                            // When Http response code other than 404, 500
                            else {
                                Toast.makeText(mainActivity, "Ocurrió un problema en el servidor.", Toast.LENGTH_LONG).show();

                            }
                        }
                    }
            );
        }

    }

    /**
     * Refreshes on every resume, so coming back from another screen, such as the one opened by
     * btnAdjuntarFoto, picks up new messages.
     */
    @Override
    public void onResume() {
        super.onResume();
        invocarChatDetalleBySec();

    }


    private void registrarSolicitud() {
        prgDialog.setMessage("Registrando pregunta...");
        prgDialog.show();

        JSONObject jsonRootObject = new JSONObject();


    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

    }

    /**
     * Clearing rootView makes the next onCreateView inflate a new layout and rebind holder,
     * instead of returning a view from the destroyed hierarchy.
     */
    @Override
    public void onDestroyView() {

        rootView = null; // now cleaning up!
        super.onDestroyView();
    }

    /**
     * Undoes what onCreateView changed in the activity: it restores the menu, shows the alert
     * button, hides the refresh button and then stops polling. holder still points at the
     * activity's buttons, so they can be reached here after the view is gone.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        mainActivity.menuInit();
        holder.llamado.show();
        holder.btnActualizar.hide();
        stop();

    }

    /**
     * Sends the typed text to this chat as the patient. It shows the progress dialog, which the
     * handlers below dismiss on success, on a parse error and on failure.
     */
    public void invocarEnviarMensajeText() {

        if (!NetworkUtil.checkInternet(mainActivity)) {
            NetworkUtil.mostrarDialog(mainActivity);
        } else {
            prgDialog.show();

            RequestParams params = new RequestParams();
            params.put("app", "INOORTODONCIA");
            params.put("os", "ANDROID");
            params.put("version", "3.9.4");
            params.put("token", ls_token);

            // The text is sent as it is; an empty field is not checked for here.
            String mensajeEnviar = holder.chatText.getText().toString();
            // The body is form-urlencoded, so the text must be encoded
            try {
                mensajeEnviar = URLEncoder.encode(mensajeEnviar, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            StringEntity str = null;

            // Example: hola mundo becomes the body mensaje=hola+mundo, because URLEncoder turns
            // spaces into plus signs.
            str = new StringEntity("mensaje="+mensajeEnviar, "UTF-8");

            // Same path shape as the close request: idChat, the PAC segment and ficha, with token,
            // app, os and version in the query string.
            String url= Default.URL_ENVIAR_MENSAJE + idChat +"/PAC/" + ficha+"?token=" + ls_token + "&app=INOORTODONCIA&os=ANDROID&version=" + "3.9.4";



            AsyncHttpClient client = new AsyncHttpClient();
            client.setMaxRetriesAndTimeout(0, 10000);

            // The content type matches the hand-built form body, so the server reads mensaje as a
            // form field.
            client.post(this.mainActivity, url, str, "application/x-www-form-urlencoded", new AsyncHttpResponseHandler() {

                        @Override
                        public void onSuccess(int statusCode, Header[] headers, byte[] response) {

                            String s = null;
                            try {
                                s = new String(response, "UTF-8");

                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }

                            try {
                                JSONObject jsonResponse = new JSONObject(s);

                                JSONObject jsonRootObject = jsonResponse.getJSONObject("peticion");

                                Boolean exito = jsonRootObject.getBoolean("exito");

                                if (exito) {

                                    if (!jsonResponse.get("object").toString().equalsIgnoreCase("null")) {



                                        // The list is refreshed and the input cleared only on
                                        // OK-002, so after any other outcome the typed text stays
                                        // in the field for another try.
                                        if ("OK-002".equalsIgnoreCase(jsonRootObject.getString("codigo"))){

                                            invocarChatDetalleBySec();
                                            hideKeyboard();
                                            holder.chatText.setText("");
                                            // Clearing focus after hiding the keyboard keeps the
                                            // edit field from reopening it.
                                            View focusedView = mainActivity.getCurrentFocus();
                                            if (focusedView != null) {
                                                focusedView.clearFocus();
                                            }
                                        }

                                    }

                                } else {

                                    Toast.makeText(mainActivity, jsonResponse.getString("message"), Toast.LENGTH_LONG).show();
                                }


                                prgDialog.dismiss();

                            } catch (JSONException e) {

                                prgDialog.dismiss();
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                            prgDialog.dismiss();

                            //Error 404
                            if (statusCode == 404) {
                                Toast.makeText(mainActivity, "Ocurrió un problema en el servidor.", Toast.LENGTH_LONG).show();
                            }
                            // Server Internal Error
                            else if (statusCode == 500) {
                                Toast.makeText(mainActivity, "Ocurrió un problema en el servidor.", Toast.LENGTH_LONG).show();
                            }
                            // Handle Unexpected Errors
                            else {
                                Toast.makeText(mainActivity, "Ocurrió un problema en el servidor.", Toast.LENGTH_LONG).show();
                            }
                        }
                    }
            );

        }

    }
    /**
     * Uses the focused view's window token; when nothing has focus, the keyboard is left as it is.
     */
    private void hideKeyboard() {
        View view = mainActivity.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) mainActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

}
