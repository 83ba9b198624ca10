/*
 * Lists chat headers (CabeceraChat). Each row shows a title with the chat id, the doctor name, the
 * update date and time split apart, and the first message of the header's detail list. invocar
 * fetches one chat's messages from the server using fichaPaciente, builds Chat objects from the
 * JSON array and asks MainActivity to open fragment 2006 with them. getView and invocar share the
 * position and progress-dialog fields: each bind overwrites them, so invocar acts on the most
 * recently bound row and needs getView to have run first.
 */
package cl.ino.mobile.adapter;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import cl.ino.mobile.R;
import cl.ino.mobile.activity.MainActivity;
import cl.ino.mobile.model.CabeceraChat;
import cl.ino.mobile.model.Chat;
import cl.ino.mobile.model.Default;
import cl.ino.mobile.utils.NetworkUtil;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import cz.msebera.android.httpclient.Header;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatAdapter extends BaseAdapter {

    private ArrayList<CabeceraChat> listaCabeceras = new ArrayList<>();
    /**
     * Messages of the chat last fetched by invocar; cleared on each successful response and
     * refilled from its array.
     */
    private ArrayList<Chat>chatList = new ArrayList<>();
    private LayoutInflater inflater = null;
    private Context context;
    private String fichaPaciente;
    private String tokenPaciente;
    private int position;
    private ProgressDialog prgDialog;
    private DisplayImageOptions options;
    boolean isOpen;



    public ChatAdapter(Context context , ArrayList<CabeceraChat> listaCabeceras, String fichaPaciente, String token) {

        inflater = LayoutInflater.from(context);
        this.context = context;
        this.fichaPaciente = fichaPaciente;
        this.tokenPaciente = token;
        this.listaCabeceras = listaCabeceras;


    }

    @Override
    public int getCount() {
        return listaCabeceras.size();
    }

    /**
     * getItem and getItemId return fixed values, so the headers cannot be looked up through the
     * adapter's item methods.
     */
    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        if(convertView != null && convertView.getTag() != null)
        {
            holder = (ViewHolder) convertView.getTag();
        }
        else
        {
            convertView = inflater.inflate(R.layout.adapter_chat_activo, null);
            holder= new ViewHolder();
            holder.encabezado = (TextView) convertView.findViewById(R.id.encabezado);
            holder.fecha = (TextView) convertView.findViewById(R.id.fecha_chat);
            holder.nombreDr = (TextView) convertView.findViewById(R.id.nombre_dr);
            holder.btnVerChat = (FloatingActionButton) convertView.findViewById(R.id.btn_abrir_chat);
            holder.hora = (TextView) convertView.findViewById(R.id.hora_chat_cabecera);
            holder.ultimoChat = (TextView) convertView.findViewById(R.id.texto_ultimo_chat);


            convertView.setTag(holder);
        }

        // Overwrites the shared position and dialog on every bind; invocar later reads both, so it
        // works on whichever row was bound last.
        this.position = position;
        prgDialog = new ProgressDialog(context);
        isOpen = false;
        String txtHora;
        String txtFecha;

        String fecAux;
        fecAux = listaCabeceras.get(position).getFecUpdate();

        // Update timestamp is "date time"
        String[] parts = fecAux.split(" ");
        // getFecUpdate must hold a space between the date and the time; without one, parts[1]
        // throws ArrayIndexOutOfBoundsException. Anything after a second space is ignored.
        String fec = parts[0];
        String hora = parts[1];
        txtFecha = fec;
        txtHora = hora;

        holder.fecha.setText(txtFecha);
        holder.hora.setText(txtHora);
        holder.encabezado.setText("Control de seguimiento Nº" + listaCabeceras.get(position).getIdChat());
        holder.nombreDr.setText(listaCabeceras.get(position).getNombreDoc());

        // Element 0 of the detail list is shown as the latest message; an empty list shows "Sin
        // mensajes".
        if (listaCabeceras.get(position).getChatDetalle().size() > 0)
            holder.ultimoChat.setText(listaCabeceras.get(position).getChatDetalle().get(0).getMensaje());
        else
            holder.ultimoChat.setText("Sin mensajes");


        return  convertView;
    }

    public void invocar()
    {
        // With no connection a dialog is shown and no request is made; the cast needs the context
        // to be an AppCompatActivity.
        if(!NetworkUtil.checkInternet(context)) {
            NetworkUtil.mostrarDialog((AppCompatActivity) context);
        } else {
            prgDialog.show();
            RequestParams params = new RequestParams();
            params.put("app", "INOORTODONCIA");
            params.put("os", "ANDROID");
            params.put("version", "3.9.4");
            params.put("token", "YOUR_API_TOKEN");

            // The header's chat id and fichaPaciente are appended to the base URL as two path
            // segments.
            String host = Default.URL_GET_CHAT_BY_ID + listaCabeceras.get(position).getIdChat() + "/" + fichaPaciente;
            AsyncHttpClient client = new AsyncHttpClient();
            // Zero retries and a 10000 ms timeout, so a slow server leads straight to onFailure.
            client.setMaxRetriesAndTimeout(0, 10000);
            client.get(host, params, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    String response = null;
                    try {
                        JSONObject objRespuestaJson = null;
                        try {
                            // Java always supports UTF-8, so the catch is not expected to run.
                            response = new String(responseBody, "UTF-8");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }

                        objRespuestaJson = new JSONObject(response);

                        JSONObject objPeticion = objRespuestaJson.getJSONObject("peticion");


                        // The list is cleared before exito is checked, so a response reporting
                        // failure also empties the previous messages.
                        chatList.clear();

                        if(objPeticion.getBoolean("exito"))
                        {
                            // A JSON null "object" skips the loop, and the fragment still opens
                            // with an empty list.
                            if (!objRespuestaJson.get("object").toString().equalsIgnoreCase("null")) {
                                JSONArray arreglo = objRespuestaJson.getJSONArray("object");
                                for(int i = 0; i < arreglo.length(); i++)
                                {
                                    try {
                                        // A malformed entry is skipped and the remaining entries
                                        // still load.
                                        Chat chatItem = Chat.build(arreglo.getJSONObject(i));
                                        chatList.add(chatItem);
                                    }
                                    catch (JSONException e)
                                    {
                                        e.printStackTrace();

                                    }
                                }
                            }

                            Bundle arguments = new Bundle();
                            // The messages go in as Serializable under "chatList", next to the
                            // doctor name under "nombreDr".
                            arguments.putSerializable( "chatList", chatList );
                            arguments.putString("nombreDr", listaCabeceras.get(position).getNombreDoc());

                            // The cast requires the adapter's context to be a MainActivity.
                            MainActivity act = (MainActivity) context;
                            act.openFragmentBundle(2006, arguments);
                        }
                        else
                            Toast.makeText(context.getApplicationContext(), objRespuestaJson.getString("message"), Toast.LENGTH_LONG).show();




                        // The dialog is dismissed on the success path and on the JSON-error path
                        // alike.
                        prgDialog.dismiss();

                    } catch (JSONException e) {
                        prgDialog.dismiss();
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    // Every status code ends in the same server-problem toast.
                    prgDialog.dismiss();
                    if(statusCode == 404){
                        Toast.makeText(context, "Ocurrió un problema en el servidor.", Toast.LENGTH_LONG).show();
                    }else if(statusCode == 500){
                        Toast.makeText(context, "Ocurrió un problema en el servidor.", Toast.LENGTH_LONG).show();
                    }else{
                        Toast.makeText(context, "Ocurrió un problema en el servidor.", Toast.LENGTH_LONG).show();
                    }
                }
            });
        }

    }

    static class ViewHolder
    {
        TextView encabezado;
        TextView fecha;
        TextView estado;
        TextView nombreDr;
        TextView hora;
        TextView ultimoChat;
        FloatingActionButton btnVerChat;
        FloatingActionButton btnAdjuntarFoto;
    }
}
