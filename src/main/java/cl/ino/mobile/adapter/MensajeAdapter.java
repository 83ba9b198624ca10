/*
 * Renders a chat conversation from a list of Chat messages using three row layouts: patient photo
 * (tipo usuario PAC with tipo mensaje IMG), patient text (PAC with any other type) and doctor
 * (DOC). getView reuses a recycled row only when its holder class fits the message, and otherwise
 * inflates a new one. Both paths bind time, text and date, show the date only where it changes,
 * and give patient rows a read tick. Binding an unread DOC message while chatAct is true calls
 * invocarLeerMensaje, which posts to the server with the token and ficha loaded in the
 * constructor.
 */
package cl.ino.mobile.adapter;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import cl.ino.mobile.R;
import cl.ino.mobile.model.Chat;
import cl.ino.mobile.model.Default;
import cl.ino.mobile.utils.NetworkUtil;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.stfalcon.frescoimageviewer.ImageViewer;

import cz.msebera.android.httpclient.Header;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class MensajeAdapter extends BaseAdapter {

    private Context context;
    private ArrayList<Chat> chats = new ArrayList<>();
    private DisplayImageOptions options;
    /**
     * Replaced by a new ImageOverlayView on every photo tap and handed to the full-screen viewer.
     */
    private ImageOverlayView overlayView;
    private SharedPreferences preferences;
    private ProgressDialog prgDialog;
    private String token;
    private String ficha;
    /**
     * When false, unread doctor messages are bound without any read request being sent.
     */
    private Boolean chatAct;

    public MensajeAdapter(Context context, ArrayList<Chat> chats, boolean chatAct) {
        this.context = context;
        this.chats = chats;
        this.prgDialog = new ProgressDialog(context);
        // token and ficha are read once here, as an empty string when absent, so later changes to
        // the stored values are not seen by this instance; both end up in the read-request URL.
        this.preferences = context.getSharedPreferences("inoPreferences", Context.MODE_PRIVATE);
        this.token = preferences.getString("token", "");
        this.ficha = preferences.getString("ficha", "");
        this.chatAct = chatAct;

    }

    @Override
    public int getCount() {
        return chats.size();
    }

    @Override
    public Object getItem(int position) {
        return chats.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Reuse test in the condition below: PAC plus IMG needs a ViewHolderPhotoMessage tag, PAC plus
     * TXT needs a ViewHolderPatientMessage tag, and DOC needs a ViewHolderDrMessage tag, with
     * types compared ignoring case. Any other pairing goes to the inflate branch. For example, a
     * recycled doctor row offered for a patient photo fails all three tests, so a new photo layout
     * is inflated, and each cast in the reuse branch meets the holder class it expects.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        // Reuse the recycled view only when its holder matches the message type
        if (convertView != null
                && ((chats.get(position).getTipoUsuario().equalsIgnoreCase("PAC") && chats.get(position).getTipoMensaje().equalsIgnoreCase("IMG") && convertView.getTag().getClass().equals(ViewHolderPhotoMessage.class))
                || (chats.get(position).getTipoUsuario().equalsIgnoreCase("PAC") && chats.get(position).getTipoMensaje().equalsIgnoreCase("TXT") && convertView.getTag().getClass().equals(ViewHolderPatientMessage.class))
                || chats.get(position).getTipoUsuario().equalsIgnoreCase("DOC") && convertView.getTag().getClass().equals(ViewHolderDrMessage.class))) {


            if (chats.get(position).getTipoUsuario().equalsIgnoreCase("PAC")) {
                if (chats.get(position).getTipoMensaje().equalsIgnoreCase("IMG")) {
                    ViewHolderPhotoMessage viewHolderPhotoMessage = (ViewHolderPhotoMessage) convertView.getTag();
                    viewHolderPhotoMessage.hora.setText(chats.get(position).getHoraCrea());
                    viewHolderPhotoMessage.mensaje.setText(chats.get(position).getMensaje());
                    viewHolderPhotoMessage.fecha.setText(chats.get(position).getFecCrea());

                    // Leido S in any case shows the read double tick; every other value, N
                    // included, shows the single tick. Both cases are set because the recycled row
                    // may still hold the other drawable.
                    if (chats.get(position).getLeido().equalsIgnoreCase("S")) {
                        viewHolderPhotoMessage.visto.setImageDrawable(context.getDrawable(R.drawable.ic_tick_readed));
                    } else {
                        viewHolderPhotoMessage.visto.setImageDrawable(context.getDrawable(R.drawable.ic_tick));
                    }

                    // Date header rule: visible on row 0 and wherever fecCrea differs, ignoring
                    // case, from the row above. Messages dated A, A, B show it on rows 0 and 2
                    // only. The GONE branch matters because a recycled row may still have the
                    // header visible from its last use.
                    if (position > 0) {
                        if (!chats.get(position).getFecCrea().equalsIgnoreCase(chats.get(position - 1).getFecCrea())) {
                            viewHolderPhotoMessage.fecha.setVisibility(View.VISIBLE);
                        } else {
                            viewHolderPhotoMessage.fecha.setVisibility(View.GONE);
                        }
                    } else {
                        viewHolderPhotoMessage.fecha.setVisibility(View.VISIBLE);
                    }



                    // Kept in the shared options field, which the inflate path also passes to the
                    // loader. resetViewBeforeLoading blanks the recycled ImageView so the previous
                    // message's photo is not shown while getFotoChica loads.
                    options = new DisplayImageOptions.Builder()
                            .cacheInMemory(true)
                            .cacheOnDisc(true)
                            .resetViewBeforeLoading(true)
                            .build();

                    // The listeners are empty, so loading shows no progress or error feedback
                    // beyond what the options provide.
                    ImageLoader.getInstance().displayImage(chats.get(position).getFotoChica(), viewHolderPhotoMessage.imagen, options, new SimpleImageLoadingListener() {
                        @Override
                        public void onLoadingStarted(String imageUri, View view) {

                        }

                        @Override
                        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

                        }

                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        }
                    }, new ImageLoadingProgressListener() {
                        @Override
                        public void onProgressUpdate(String imageUri, View view, int current, int total) {
                        }
                    });
                    // setOnClickListener replaces the listener from the row's previous use, and
                    // position is captured now, so a tap opens getFotoGrande of the message
                    // currently bound.
                    viewHolderPhotoMessage.imagen.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The viewer takes an array of URLs; a one-element array shows only
                            // this message's large image.
                            final String[] imagen = {chats.get(position).getFotoGrande()};
                            overlayView = new ImageOverlayView(context);
                            try {
                            new ImageViewer.Builder(context,imagen)
                                    .setOverlayView(overlayView)
                                    .show();
                            } catch (NullPointerException e){

                            }
                        }
                    });

                } else {
                    // Only TXT passes the reuse test for this holder, although the inflate path
                    // builds it for any non-IMG PAC message.
                    ViewHolderPatientMessage viewHolderPatientMessage = (ViewHolderPatientMessage) convertView.getTag();
                    viewHolderPatientMessage.hora.setText(chats.get(position).getHoraCrea());
                    viewHolderPatientMessage.mensaje.setText(chats.get(position).getMensaje());
                    viewHolderPatientMessage.fecha.setText(chats.get(position).getFecCrea());

                    if (chats.get(position).getLeido().equalsIgnoreCase("S")) {
                        viewHolderPatientMessage.visto.setImageDrawable(context.getDrawable(R.drawable.ic_tick_readed));
                    } else {
                        viewHolderPatientMessage.visto.setImageDrawable(context.getDrawable(R.drawable.ic_tick));
                    }


                    if (position > 0) {
                        if (!chats.get(position).getFecCrea().equalsIgnoreCase(chats.get(position - 1).getFecCrea())) {
                            viewHolderPatientMessage.fecha.setVisibility(View.VISIBLE);
                        } else {
                            viewHolderPatientMessage.fecha.setVisibility(View.GONE);
                        }
                    } else {
                        viewHolderPatientMessage.fecha.setVisibility(View.VISIBLE);
                    }
                }
            } else {
                // Recycled doctor row: binds time, text and date only, since this layout has no
                // read tick.
                ViewHolderDrMessage viewHolderDrMessage = (ViewHolderDrMessage) convertView.getTag();
                viewHolderDrMessage.hora.setText(chats.get(position).getHoraCrea());
                viewHolderDrMessage.mensaje.setText(chats.get(position).getMensaje());
                viewHolderDrMessage.fecha.setText(chats.get(position).getFecCrea());

                if (position > 0) {
                    if (!chats.get(position).getFecCrea().equalsIgnoreCase(chats.get(position - 1).getFecCrea())) {
                        viewHolderDrMessage.fecha.setVisibility(View.VISIBLE);
                    } else {
                        viewHolderDrMessage.fecha.setVisibility(View.GONE);
                    }
                } else {
                    viewHolderDrMessage.fecha.setVisibility(View.VISIBLE);
                }

                // "N" is the receiver, so a null getLeido is treated as already read. This method
                // never changes getLeido, so each bind of an unread doctor row while chatAct is
                // true sends the read request again.
                if ("N".equalsIgnoreCase(chats.get(position).getLeido()))
                    if (chatAct)
                        invocarLeerMensaje(position);
            }


        } else {
            // No reusable view: inflate the layout for this message type, build its holder, bind
            // it and tag the row.
            if (chats.get(position).getTipoUsuario().equalsIgnoreCase("PAC")) {

                if (chats.get(position).getTipoMensaje().equalsIgnoreCase("IMG")) {
                    convertView = View.inflate(context, R.layout.mensaje_paciente_foto, null);
                    ViewHolderPhotoMessage viewHolderPhotoMessage = new ViewHolderPhotoMessage();
                    viewHolderPhotoMessage.layoutMensajePF = convertView.findViewById(R.id.layout_mensaje_foto);
                    viewHolderPhotoMessage.hora = convertView.findViewById(R.id.hora_mensaje_foto);
                    viewHolderPhotoMessage.mensaje = convertView.findViewById(R.id.mensaje_foto);
                    viewHolderPhotoMessage.imagen = convertView.findViewById(R.id.imagen_mensaje_foto);
                    // ImageViewAware with false does not check the view's measured size; this
                    // wrapper, not the bare ImageView, is what displayImage receives below.
                    ImageViewAware ivImg = new ImageViewAware(viewHolderPhotoMessage.imagen, false);
                    viewHolderPhotoMessage.fecha = convertView.findViewById(R.id.fecha_mensaje_foto);
                    viewHolderPhotoMessage.visto = convertView.findViewById(R.id.ic_leido);

                    viewHolderPhotoMessage.hora.setText(chats.get(position).getHoraCrea());
                    viewHolderPhotoMessage.mensaje.setText(chats.get(position).getMensaje());
                    viewHolderPhotoMessage.fecha.setText(chats.get(position).getFecCrea());

                    // The class of this tag is what the reuse test reads on later calls.
                    convertView.setTag(viewHolderPhotoMessage);

                    if (chats.get(position).getLeido().equalsIgnoreCase("S")) {
                        viewHolderPhotoMessage.visto.setImageDrawable(context.getDrawable(R.drawable.ic_tick_readed));
                    } else {
                        viewHolderPhotoMessage.visto.setImageDrawable(context.getDrawable(R.drawable.ic_tick));
                    }

                    // Same date-header rule as the reuse path: row 0, or a fecCrea different from
                    // the row above.
                    if (position > 0) {
                        if (!chats.get(position).getFecCrea().equalsIgnoreCase(chats.get(position - 1).getFecCrea())) {
                            viewHolderPhotoMessage.fecha.setVisibility(View.VISIBLE);
                        } else {
                            viewHolderPhotoMessage.fecha.setVisibility(View.GONE);
                        }
                    } else {
                        viewHolderPhotoMessage.fecha.setVisibility(View.VISIBLE);
                    }



                    ImageLoader.getInstance().displayImage(chats.get(position).getFotoChica(), ivImg, options, new SimpleImageLoadingListener() {
                        @Override
                        public void onLoadingStarted(String imageUri, View view) {

                        }

                        @Override
                        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

                        }

                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        }
                    }, new ImageLoadingProgressListener() {
                        @Override
                        public void onProgressUpdate(String imageUri, View view, int current, int total) {
                        }
                    });
                    // Same tap behaviour as the reuse path: opens getFotoGrande for this position
                    // full screen.
                    viewHolderPhotoMessage.imagen.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            final String[] imagen = {chats.get(position).getFotoGrande()};
                            overlayView = new ImageOverlayView(context);
                            try {
                                new ImageViewer.Builder(context,imagen)
                                        .setOverlayView(overlayView)
                                        .show();
                            } catch (NullPointerException e){

                            }
                        }
                    });
                } else {
                    // Text rows look up mensaje and hora by the photo layout's ids, so
                    // mensaje_paciente must define mensaje_foto and hora_mensaje_foto too.
                    convertView = View.inflate(context, R.layout.mensaje_paciente, null);
                    ViewHolderPatientMessage viewHolderPatientMessage = new ViewHolderPatientMessage();
                    viewHolderPatientMessage.layoutMensajeP = convertView.findViewById(R.id.layout_mensaje_paciente);
                    viewHolderPatientMessage.mensaje = convertView.findViewById(R.id.mensaje_foto);
                    viewHolderPatientMessage.hora = convertView.findViewById(R.id.hora_mensaje_foto);
                    viewHolderPatientMessage.fecha = convertView.findViewById(R.id.fecha_mensaje_paciente);
                    viewHolderPatientMessage.visto = convertView.findViewById(R.id.ic_leido);

                    viewHolderPatientMessage.hora.setText(chats.get(position).getHoraCrea());
                    viewHolderPatientMessage.mensaje.setText(chats.get(position).getMensaje());
                    viewHolderPatientMessage.fecha.setText(chats.get(position).getFecCrea());

                    if (chats.get(position).getLeido().equalsIgnoreCase("S")) {
                        viewHolderPatientMessage.visto.setImageDrawable(context.getDrawable(R.drawable.ic_tick_readed));
                    } else {
                        viewHolderPatientMessage.visto.setImageDrawable(context.getDrawable(R.drawable.ic_tick));
                    }

                    if (position > 0) {
                        if (!chats.get(position).getFecCrea().equalsIgnoreCase(chats.get(position - 1).getFecCrea())) {
                            viewHolderPatientMessage.fecha.setVisibility(View.VISIBLE);
                        } else {
                            viewHolderPatientMessage.fecha.setVisibility(View.GONE);
                        }
                    } else {
                        viewHolderPatientMessage.fecha.setVisibility(View.VISIBLE);
                    }

                    // Tagged after binding, which is harmless because nothing reads the tag during
                    // this call.
                    convertView.setTag(viewHolderPatientMessage);
                }
            } else if (chats.get(position).getTipoUsuario().equalsIgnoreCase("DOC")) {
                // Doctor rows bind only time, text and date, without a read tick.
                convertView = View.inflate(context, R.layout.mensaje_doctor, null);
                ViewHolderDrMessage viewHolderDrMessage = new ViewHolderDrMessage();
                viewHolderDrMessage.layoutMensajeDr = convertView.findViewById(R.id.layout_mensaje_dr);
                viewHolderDrMessage.hora = convertView.findViewById(R.id.hora_mesaje_dr);
                viewHolderDrMessage.mensaje = convertView.findViewById(R.id.mensaje_dr);
                viewHolderDrMessage.fecha = convertView.findViewById(R.id.fecha_mensaje_dr);

                viewHolderDrMessage.hora.setText(chats.get(position).getHoraCrea());
                viewHolderDrMessage.mensaje.setText(chats.get(position).getMensaje());
                viewHolderDrMessage.fecha.setText(chats.get(position).getFecCrea());

                if (position > 0) {
                    if (!chats.get(position).getFecCrea().equalsIgnoreCase(chats.get(position - 1).getFecCrea())) {
                        viewHolderDrMessage.fecha.setVisibility(View.VISIBLE);
                    } else {
                        viewHolderDrMessage.fecha.setVisibility(View.GONE);
                    }
                } else {
                    viewHolderDrMessage.fecha.setVisibility(View.VISIBLE);
                }

                convertView.setTag(viewHolderDrMessage);


                // Same read-report rule as the reuse path, applied after the tag is set.
                if ("N".equalsIgnoreCase(chats.get(position).getLeido()))
                    if (chatAct)
                        invocarLeerMensaje(position);
            }
        }
        return convertView;
    }

    /**
     * Reports chats[position] as read. When offline, it shows NetworkUtil's dialog instead, which
     * needs the adapter's context to be an AppCompatActivity. When online, it posts with no body
     * to URL_LEER_MENSAJE followed by idChat, secChat and ficha, with token and client fields in
     * the query string; idChat 12 and secChat 7 give 12/7/ followed by ficha. The answer arrives
     * asynchronously: success is only logged, a false peticion.exito shows the server's message,
     * and any HTTP failure shows a generic toast.
     */
    public void invocarLeerMensaje(int position) {
        if (!NetworkUtil.checkInternet(context)) {
            NetworkUtil.mostrarDialog((AppCompatActivity) context);
        } else {
            RequestParams requestParams = new RequestParams();
            requestParams.put("app", "INOORTODONCIA");
            requestParams.put("os", "ANDROID");
            requestParams.put("version", "3.9.4");
            requestParams.put("token", token);
            // Read before the request so the callback never touches chats later.
            final int idMensaje = chats.get(position).getSecChat();
            String URL = Default.URL_LEER_MENSAJE + chats.get(position).getIdChat() + "/" + idMensaje + "/" + ficha + "?token=" + token + "&app=INOORTODONCIA&os=ANDROID&version=3.9.4";
            AsyncHttpClient client = new AsyncHttpClient();
            // No retries and a 10000 ms timeout, so a slow or failed request reaches onFailure
            // once.
            client.setMaxRetriesAndTimeout(0, 10000);
            client.post(context, URL, null, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responeBody) {

                    String JSONresponse = null;
                    try {
                        JSONresponse = new String(responeBody, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }

                    try {
                        JSONObject jsonObject = new JSONObject(JSONresponse);
                        // Expects a peticion object with boolean exito and string codigo, plus
                        // top-level object and message; a missing key throws JSONException, which
                        // is only printed.
                        JSONObject peticionObject = jsonObject.getJSONObject("peticion");
                        if (peticionObject.getBoolean("exito")) {
                            // object is compared through its string form, so a JSON null, which
                            // prints as null, does not count. Success also needs codigo OK-002,
                            // compared ignoring case.
                            if (
                                    !jsonObject.get("object").toString().equalsIgnoreCase("null")
                                            && "OK-002".equalsIgnoreCase(peticionObject.getString("codigo"))) {
                                Log.i("response", "onSuccess: chat leido correctamente" + idMensaje);
                            }
                        } else {
                            // message is read from the top level of the response, not from
                            // peticion.
                            Toast.makeText(context, jsonObject.getString("message"), Toast.LENGTH_LONG).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    // 404, 500 and every other status all show the same toast.
                    if (statusCode == 404) {
                        Toast.makeText(context, "Ocurrió un problema en el servidor.", Toast.LENGTH_LONG).show();

                    } else if (statusCode == 500) {
                        Toast.makeText(context, "Ocurrió un problema en el servidor.", Toast.LENGTH_LONG).show();

                    } else {
                        Toast.makeText(context, "Ocurrió un problema en el servidor.", Toast.LENGTH_LONG).show();
                    }
                }
            });
        }
    }

    /**
     * Child views of a patient photo row; imagen also holds the full-screen tap listener.
     */
    static class ViewHolderPhotoMessage {
        LinearLayout layoutMensajePF;
        TextView hora;
        TextView mensaje;
        TextView fecha;
        ImageView imagen;
        ImageView visto;
    }

    /**
     * Child views of a patient text row.
     */
    static class ViewHolderPatientMessage {
        LinearLayout layoutMensajeP;
        TextView hora;
        TextView mensaje;
        TextView fecha;
        ImageView visto;
    }

    /**
     * Child views of a doctor row, which has no read tick.
     */
    static class ViewHolderDrMessage {
        LinearLayout layoutMensajeDr;
        TextView nombreDr;
        TextView mensaje;
        TextView hora;
        TextView fecha;
    }
}
