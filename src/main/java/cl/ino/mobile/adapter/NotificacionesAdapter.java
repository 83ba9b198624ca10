/*
 * Shows notifications as list rows with a message, a date and a read checkbox, and tells a web
 * service when the user marks one as read. Rows reuse a ViewHolder; whether the box is checked
 * comes from the notification's leida flag plus the ids in the leidas set, which the touch
 * listener fills when a box is ticked. Each tick posts the session token from the "inoPreferences"
 * shared preferences to the read endpoint for that id, and the result is shown as a toast. An
 * ERR-001 code in the response ends the session when the host activity is a MainActivity.
 */
package cl.ino.mobile.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import cl.ino.mobile.R;
import cl.ino.mobile.activity.MainActivity;
import cl.ino.mobile.model.Default;
import cl.ino.mobile.model.Notificacion;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificacionesAdapter extends BaseAdapter {
    private List<Notificacion> notificaciones;
    private LayoutInflater inflater = null;
    private AppCompatActivity activity;
    private SharedPreferences preferences;
    /**
     * Ids, as strings, of notifications ticked through this adapter; they keep rows checked after
     * scrolling because the Notificacion objects themselves are not updated. Held only in memory,
     * so a new adapter starts with it empty.
     */
    private Set<String> leidas = new HashSet<>();

    public NotificacionesAdapter(AppCompatActivity activity, ArrayList<Notificacion> notificaciones) {
        this.activity = activity;
        this.notificaciones = notificaciones;
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Only its "token" entry is read, to send with each read request.
        preferences = this.activity.getSharedPreferences("inoPreferences", Context.MODE_PRIVATE);
    }

    /**
     * Appends to the list passed to the constructor; the caller must call notifyDataSetChanged for
     * the list view to show the new row.
     */
    public void addItem(Notificacion notificacion) {
        notificaciones.add(notificacion);
    }

    @Override
    public int getCount() {
        return notificaciones.size();
    }

    @Override
    public Object getItem(int position) {
        return notificaciones.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are row positions, so an item's id changes if items are inserted before it.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        // Unlike the other adapters here, any recycled view is taken to carry a ViewHolder tag.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.listview_item_notificaciones, null);

            holder = new ViewHolder();

            holder.mnsje = (TextView) convertView.findViewById(R.id.listNotificacion_item_mensaje);
            holder.fecha = (TextView) convertView.findViewById(R.id.listNotificacion_item_fecha);
            holder.cb_leida = (CheckBox) convertView.findViewById(R.id.checkNotify);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }


        final Notificacion notificacion = notificaciones.get(position);
        holder.mnsje.setText(notificacion.getMensaje());
        holder.fecha.setText(notificacion.getFecha());
        // The touch listener reads the id from this tag when it fires, so it sends the id of the
        // notification the row shows at that moment.
        holder.cb_leida.setTag(notificacion.getId());

        // "SI" in any case, or an id already marked from this list, means already read: checked
        // and disabled so it cannot be sent again.
        // Otherwise the box is re-enabled, because a recycled view may carry the disabled state.
        if(notificacion.getLeida().equalsIgnoreCase("SI") || leidas.contains(String.valueOf(notificacion.getId()))){
            holder.cb_leida.setChecked(true);
            holder.cb_leida.setEnabled(false);
        }else{
            holder.cb_leida.setChecked(false);
            holder.cb_leida.setEnabled(true);
        }

        convertView.setOnClickListener(null);
        convertView.setOnLongClickListener(null);
        // Must follow the line above: setting a long-click listener, even a null one, makes a view
        // long-clickable, and this turns that back off.
        convertView.setLongClickable(false);

        // A touch listener rather than a check-change listener: returning true consumes every
        // touch, so the CheckBox never toggles itself and the user cannot uncheck it. The first
        // event of a gesture on an unchecked box does the work; later events of the same gesture
        // find it checked and do nothing.
        holder.cb_leida.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (!holder.cb_leida.isChecked()) {
                    holder.cb_leida.setChecked(true);
                    // Disabled right away so repeated touches on this row cannot send a second
                    // request.
                    holder.cb_leida.setEnabled(false);

                    RequestParams params = new RequestParams();
                    params.put("app", "INOORTODONCIA");
                    params.put("os", "ANDROID");
                    params.put("version", "3.9.4");
                    params.put("token", preferences.getString("token", ""));

                    // Recorded before the request is sent, so rebinding keeps the row checked
                    // whatever the server answers.
                    leidas.add(holder.cb_leida.getTag().toString());
                    invocarWS(params, holder.cb_leida.getTag().toString());

                }
                return true;
            }
        });
        return convertView;

    }

    /**
     * Posts to Default.URL_LECTURA_NOTIFICACION with the id and "?" appended, using a new client
     * on each call. The handler expects JSON shaped as {"peticion": {"exito": ..., "mensaje": ...,
     * "codigo": ...}}.
     */
    public void invocarWS(RequestParams params, String id) {
        AsyncHttpClient client = new AsyncHttpClient();
        // No retries, so a failed post goes straight to onFailure; setTimeout on the next line
        // limits waits to 5 seconds.
        client.setMaxRetriesAndTimeout(0, 5000);
        client.setTimeout(5000);
        client.post(Default.URL_LECTURA_NOTIFICACION + id + "?", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                Log.d("aers", String.valueOf(statusCode));
                String cabecera = null;
                try {
                    try {
                        cabecera = new String(response, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    JSONObject pobj = new JSONObject(cabecera);
                    JSONObject jsonObject = pobj.getJSONObject("peticion");
                    if (jsonObject.getBoolean("exito")) {
                        Toast.makeText(activity, "Notificación leida", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(activity.getApplicationContext(), jsonObject.getString("mensaje"), Toast.LENGTH_LONG).show();

                        // If "mensaje" is missing, getString throws before any toast and only the
                        // generic error toast appears; if only "codigo" is missing, the server's
                        // message shows first and then the generic toast follows.
                        if (jsonObject.getString("codigo").equalsIgnoreCase("ERR-001")) {
                            if (activity instanceof MainActivity) {
                                MainActivity mainActivity = (MainActivity) activity;
                                mainActivity.cerrarSesion();
                            }
                        }
                    }
                } catch (JSONException e) {
                    Toast.makeText(activity.getApplicationContext(), "Ocurrió un error al intentar ingresar. Intente nuevamente", Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                Log.d("onFailure", String.valueOf(e));
                // Each branch shows the same message, so every failure, whatever its status, gets
                // the same toast.
                if (statusCode == 404) {
                    Toast.makeText(activity.getApplicationContext(), "Ocurrió un problema en el servidor.", Toast.LENGTH_LONG).show();
                } else if (statusCode == 500) {
                    Toast.makeText(activity.getApplicationContext(), "Ocurrió un problema en el servidor.", Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(activity.getApplicationContext(), "Ocurrió un problema en el servidor.", Toast.LENGTH_LONG).show();
                }
            }
        });
    }


    static class ViewHolder {
        TextView mnsje;
        TextView fecha;
        CheckBox cb_leida;
    }
}
