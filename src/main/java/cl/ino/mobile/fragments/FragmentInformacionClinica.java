/*
 * Builds a menu screen that lists nine clinic-information entries, each with an icon and a title,
 * and passes a tap on any entry to the host activity as a numeric screen id. onCreate captures the
 * host as MainActivity. onCreateView sets the action bar title, inflates the layout once, pairs
 * the titles and images arrays by index into RowItem objects, and binds them to the ListView
 * through InformacionClinicaAdapter. The click listener turns the list position back into an id
 * for MainActivity.openFragment, so list order, array order and the switch cases must stay
 * aligned.
 */
package cl.ino.mobile.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import cl.ino.mobile.R;
import cl.ino.mobile.activity.MainActivity;
import cl.ino.mobile.adapter.InformacionClinicaAdapter;
import cl.ino.mobile.model.RowItem;

import java.util.ArrayList;
import java.util.List;

public class FragmentInformacionClinica extends Fragment {

    private MainActivity mainActivity;

    private SharedPreferences preferences;
    private SharedPreferences.Editor editor;

    private View rootView;

    /**
     * Parallel to images: entry i here is shown with images[i], and its index is the position the
     * click switch receives.
     */
    public static final String[] titles = {
            "Información",
            "Galería de fotos",
            "¿Como llegar?",
            "Tips",
            "Preguntas frecuentes",
            "Videos",
            "Redes sociales",
            "Contáctenos",
            "Staff profesional",
    };

    /**
     * Must hold at least as many entries as titles, because the loop in onCreateView indexes it up
     * to the titles bound; both hold nine now.
     */
    public static final Integer[] images = {
            R.drawable.ic_icono_info40,
            R.drawable.ic_icono_galeria40,
            R.drawable.ic_icono_mapa40,
            R.drawable.ic_icono_tips40,
            R.drawable.ic_icono_preguntas40,
            R.drawable.ic_icono_videos40,
            R.drawable.ic_icono_redes_sociales40,
            R.drawable.ic_icono_contactenos40,
            R.drawable.ic_dentista,
    };

    List<RowItem> rowItemList;
    ListView listView;

    static class ViewHolder {
        TextView texto;
        ImageView iv_icon;
    }

    public FragmentInformacionClinica() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast requires the host to be MainActivity, otherwise it throws ClassCastException;
        // onCreateView relies on this field, which is set because onCreate runs before it.
        mainActivity = (MainActivity) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        mainActivity.getSupportActionBar().setTitle("Información clínica");

        preferences = mainActivity.getSharedPreferences("inoPreferences", Context.MODE_PRIVATE);

        // Inflated only on the first call for this instance; later calls, such as returning from
        // the back stack, reuse the same view and only rebuild the list and adapter.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_informacion_clinica, container, false);
        }

        // A new list on every call, so the adapter never receives rows left over from an earlier
        // pass.
        rowItemList = new ArrayList<RowItem>();
        for (int i = 0; i < titles.length; i++) {
            RowItem item = new RowItem(images[i], titles[i]);
            rowItemList.add(item);
        }

        listView = (ListView) rootView.findViewById(R.id.list);
        InformacionClinicaAdapter adapter = new InformacionClinicaAdapter(mainActivity,
                R.layout.list_item, rowItemList);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                Log.d("aers", String.valueOf(position));
                // Positions 0 to 8 follow the order of titles, e.g. tapping the fourth row gives
                // position 3 (Tips) and opens id 206; any other position does nothing.
                switch (position) {
                    case 0:
                        // Información
                        mainActivity.openFragment(208);
                        break;
                    case 1:
                        //Galería de fotos
                        mainActivity.openFragment(210);
                        break;
                    case 2:
                        //¿Cómo llegar?
                        mainActivity.openFragment(215);
                        break;
                    case 3:
                        //Tips
                        mainActivity.openFragment(206);
                        break;
                    case 4:
                        //Preguntas frecuentes
                        mainActivity.openFragment(204);
                        break;
                    case 5:
                        //Videos
                        mainActivity.openFragment(214);
                        break;
                    case 6:
                        //Redes sociales
                        mainActivity.openFragment(203);
                        break;
                    case 7:
                        //Contáctenos
                        mainActivity.openFragment(209);
                        break;
                    case 8:
                        // Staff profesional, the last row.
                        mainActivity.openFragment(201);
                        break;
                    default:
                        break;
                }

            }
        });

        return rootView;
    }
}
