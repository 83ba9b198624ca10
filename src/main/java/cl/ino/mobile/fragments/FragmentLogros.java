/*
 * Shows the user's achievements in a list loaded page by page from a remote API, fetching the next
 * page when the list comes to rest on its last row. paginaActual is the page to request, and
 * paginaFinal is the page count reported by the latest reply; invocar sends a request only while
 * the first does not exceed the second. Loaded items accumulate in totalLogros, which outlives
 * view recreation, so the first page is requested only when that list is empty. A reply whose
 * status is not "success" shows its message and ends the session.
 */
package cl.ino.mobile.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import cl.ino.mobile.R;
import cl.ino.mobile.activity.MainActivity;
import cl.ino.mobile.adapter.LogrosAdapter;
import cl.ino.mobile.model.Logro;
import cl.ino.mobile.utils.Alert;
import cl.ino.mobile.utils.NetworkUtil;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentLogros extends Fragment {

    private MainActivity mainActivity;
    private View rootView;
    private ProgressDialog prgDialog;
    private LogrosAdapter logrosAdapter;
    /**
     * Next page to request, starting at 1; isScrollCompleted advances it.
     */
    private int paginaActual;
    /**
     * Page count from the latest reply. It stays 1 until the first page arrives, which lets that
     * first request through.
     */
    private int paginaFinal;
    private SharedPreferences preferences;

    private String ls_token;
    /**
     * Scroll values recorded by the listener; isScrollCompleted reads only totalItem,
     * currentLastVisibleItem and currentScrollState.
     */
    private int currentFirstVisibleItem;
    private int currentVisibleItemCount;
    private int totalItem;
    private int currentScrollState;
    private int currentLastVisibleItem;
    private int posicionAnterior;

    private ListView listaLogros;

    /**
     * Every loaded item, in page order; the adapter reads this list directly.
     */
    private ArrayList<Logro> totalLogros = new ArrayList<>();
    /**
     * Items from the latest page only, replaced on each reply.
     */
    private Logro[] logros 	= null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mainActivity 	= (MainActivity) getActivity();
        paginaActual = 1;
        paginaFinal = 1;
    }

   @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
       // The view, dialog and list are cached across calls, but a fresh adapter over totalLogros
       // is attached each time, so items already loaded show again without a new request.
       if (rootView == null) {
           rootView = inflater.inflate(R.layout.fragment_logros, container, false);
           listaLogros = (ListView) rootView.findViewById(R.id.listalogros);
           prgDialog = new ProgressDialog(mainActivity);
       }
        logrosAdapter = new LogrosAdapter(mainActivity, totalLogros);
        listaLogros.setAdapter(logrosAdapter);
       mainActivity.getSupportActionBar().setTitle(R.string.titulo_logros);

       preferences   = mainActivity.getSharedPreferences("inoPreferences", Context.MODE_PRIVATE);
       ls_token = preferences.getString("token", "");

       listaLogros.setOnScrollListener(new AbsListView.OnScrollListener() {
           @Override
           public void onScroll(AbsListView view, int first, int visibleItem,int total){currentFirstVisibleItem=first;
               currentLastVisibleItem = view.getLastVisiblePosition();
               currentVisibleItemCount=visibleItem;
               totalItem = total;
           }

           @Override
           public void onScrollStateChanged(AbsListView view, int state) {
               currentScrollState=state;
               // The page check runs only when the scroll state changes, not on every scroll step.
               FragmentLogros.this.isScrollCompleted();
           }
       });

       if (totalLogros.isEmpty()) {
           invocar();
       }

       mainActivity.backInit();
       return rootView;
    }

    /**
     * Builds and shows a one-button notice whose button has no click action.
     */
    public void mostrarProximamente(){
        Alert alert = new Alert(getContext(), "alerta");
        alert.setTitle("Lo sentimos");
        alert.setMessage("Esta sección se encontrará disponible próximamente");
        alert.setPositiveButton("Ok");
        alert.setBtnOkListener(null);
        alert.show();
    }

    /**
     * Requests page paginaActual with the stored token and appends it to the list. With no
     * connection it shows a dialog and sends nothing.
     */
    public void invocar(){
        if (!NetworkUtil.checkInternet(mainActivity))
        {

            NetworkUtil.mostrarDialog(mainActivity);
            return;
        }
        // Past the last known page, no request is sent and the dialog is only dismissed.
        if (paginaActual <= paginaFinal){
            prgDialog.show();
            String url = "https://logros.clinic.example/coins/backend/api.php/getLogros/"+ls_token+"/"+paginaActual;
            final AsyncHttpClient client = new AsyncHttpClient();

            // No retries for this request.
            client.setMaxRetriesAndTimeout(0, 10000);
            client.get(url, new AsyncHttpResponseHandler() {

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                    try {
                        String response_s = null;
                        try{
                            response_s = new String(responseBody, "UTF-8");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }

                        JSONObject jsonObject = new JSONObject(response_s);

                        if ("success".equalsIgnoreCase(jsonObject.getString("status"))) {

                            if (!jsonObject.get("data").toString().equalsIgnoreCase("null"))

                            {
                                JSONArray array = jsonObject.getJSONObject("data").getJSONArray("listado");
                                // paginaFinal is updated from every reply, so later pages are
                                // requested only up to the count the server last reported.
                                paginaFinal=jsonObject.getJSONObject("data").getInt("paginas");

                                logros = new Logro[array.length()];
                                for(int i = 0; i< array.length(); i++){
                                    try {
                                        // An element that fails to build is logged, and the
                                        // remaining elements still build.
                                        Logro logro = Logro.build(array.getJSONObject(i));
                                        logros[i]=logro;
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }

                                // Appends the items in server order and refreshes the adapter,
                                // which already holds totalLogros.
                                totalLogros.addAll(Arrays.asList(logros));
                                logrosAdapter.notifyDataSetChanged();
                                listaLogros.setDivider(null);
                                listaLogros.setDividerHeight(0);

                                // The dialog is dismissed 1000 ms after the list updates, through
                                // a Handler created in this callback.
                                Handler handler = new Handler();
                                handler.postDelayed(new Runnable() {
                                    public void run() {
                                        prgDialog.dismiss();
                                    }
                                }, 1000);

                            } else {
                                prgDialog.dismiss();
                            }

                        } else {
                            // Any status other than "success" shows the reply's message and then
                            // ends the session.
                            Toast.makeText(mainActivity.getApplicationContext(),jsonObject.getString("message"), Toast.LENGTH_LONG).show();
                            mainActivity.cerrarSesion();
                        }
                    } catch (JSONException e) {
                        // A malformed reply only dismisses the dialog; nothing is added to the
                        // list.
                        prgDialog.dismiss();
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    // After the dialog closes, every status code gets the same toast.
                    prgDialog.dismiss();

                    if(statusCode == 404){
                        Toast.makeText(mainActivity.getApplicationContext(), "Ocurrió un problema en el servidor.", Toast.LENGTH_LONG).show();
                    }

                    else if(statusCode == 500){
                        Toast.makeText(mainActivity.getApplicationContext(), "Ocurrió un problema en el servidor.", Toast.LENGTH_LONG).show();
                    }

                    else{
                        Toast.makeText(mainActivity.getApplicationContext(), "Ocurrió un problema en el servidor.", Toast.LENGTH_LONG).show();
                    }
                }
            });
        }else{
            prgDialog.dismiss();
        }
    }

    /**
     * These lifecycle overrides only call the superclass.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private void isScrollCompleted() {
        // True when the row at index total-1 is the bottom visible one and scrolling has stopped.
        // Example: 20 items with last visible position 19 gives 20 == 19 + 1, so the next page is
        // requested.
        if (totalItem == currentLastVisibleItem + 1 && currentScrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
            // Al terminar el scroll sobre el ultimo elemento se carga la siguiente pagina
            paginaActual=paginaActual+1;
            invocar();
        }


    }

}
