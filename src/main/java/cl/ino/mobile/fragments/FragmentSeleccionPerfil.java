/*
 * Builds a tappable list of patient profiles from the user JSON stored in shared preferences. On a
 * tap, it records the chosen patient and moves the app on. onCreateView reads "tipoUsuario" and
 * "usuario", deserializes them with Jackson into a Paciente or a TutorPaciente kept in fields, and
 * fills the adapter. ingresoPaciente later reuses those same fields and tipoUsuario, so it depends
 * on onCreateView having run first. The choice is written back as "ficha" and an updated "usuario"
 * JSON, MainActivity's menu and appointment data are refreshed, and fragment 10 is opened.
 */
package cl.ino.mobile.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import com.google.android.material.navigation.NavigationView;

import cl.ino.mobile.R;
import cl.ino.mobile.activity.MainActivity;
import cl.ino.mobile.adapter.SeleccionPerfilAdapter;
import cl.ino.mobile.model.Paciente;
import cl.ino.mobile.model.Perfil;
import cl.ino.mobile.model.TutorPaciente;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class FragmentSeleccionPerfil extends Fragment {

    private MainActivity mainActivity;
    private SharedPreferences preferences;
    /**
     * Created in onCreateView; ingresoPaciente queues its writes here and commits them
     * synchronously.
     */
    private SharedPreferences.Editor editor;
    private View rootView;
    private ListView perfilesList;
    private SeleccionPerfilAdapter adapter;
    private String jsonPacientes;
    private Bundle bundle;
    String tipoUsuario;
    /**
     * Replaced by the deserialized user in onCreateView when tipoUsuario is Paciente;
     * ingresoPaciente reads its tutelados and fichas by row position.
     */
    Paciente paciente = new Paciente();
    /**
     * Replaced by the deserialized user when tipoUsuario is Tutor; its tutelados list maps one to
     * one onto the rows.
     */
    TutorPaciente tutorPaciente = new TutorPaciente();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mainActivity = (MainActivity) getActivity();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // rootView is kept across view recreation, so it is detached from its old parent here; a
        // View can have only one parent, and re-adding it to a new container while still attached
        // would fail.
        if (rootView != null) {
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null) {
                parent.removeView(rootView);
            }
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        bundle = getArguments();
        preferences = mainActivity.getSharedPreferences("inoPreferences", Context.MODE_PRIVATE);
        editor = preferences.edit();


        // The layout is inflated only once; on later calls the retained rootView and ListView are
        // reused, but a fresh empty adapter is set so rows are rebuilt from preferences rather
        // than appended to old ones.
        if (rootView == null) {

            rootView = inflater.inflate(R.layout.fragment_seleccion_perfil, container, false);
            perfilesList = (ListView) rootView.findViewById(R.id.perfileslist);
            adapter = new SeleccionPerfilAdapter(mainActivity, new ArrayList<Perfil>());
            perfilesList.setAdapter(adapter);

        } else {
            adapter = new SeleccionPerfilAdapter(mainActivity, new ArrayList<Perfil>());
            perfilesList.setAdapter(adapter);
        }


        //obtener los pacientes de las preferencias
        tipoUsuario = preferences.getString("tipoUsuario", "");
        ObjectMapper objectMapper = new ObjectMapper();
        String usuarioPreferences = preferences.getString("usuario", "");


        try {

            // Any other tipoUsuario, including the empty default, leaves the list empty; a parse
            // error is only printed, leaving the list empty.
            if (tipoUsuario.equals("Paciente")) {

                paciente = objectMapper.readValue(usuarioPreferences, Paciente.class);

                if (paciente.getTutelados() != null) {
                    List<Paciente> tutelados = paciente.getTutelados();


                    // Dependents are added first, so for a patient with N tutelados, positions 0
                    // to N-1 are dependents and position N is the account holder; ingresoPaciente
                    // relies on this order.
                    for (Paciente pa : tutelados) {
                        adapter.addItem(new Perfil(pa.getNombres() + " " + pa.getApellidoPaterno(), pa.getUrlFoto()));
                        adapter.notifyDataSetChanged();
                    }

                }

                // The holder is appended last in every Paciente case; when getTutelados() is null
                // it is the only row, at position 0.
                adapter.addItem(new Perfil(paciente.getNombres() + " " + paciente.getApellidoPaterno(), paciente.getUrlFoto()));
                adapter.notifyDataSetChanged();


            } else if (tipoUsuario.equals("Tutor")) {
                // A tutor gets only the dependents' rows, so row i maps directly to
                // getTutelados().get(i).
                tutorPaciente = objectMapper.readValue(usuarioPreferences, TutorPaciente.class);
                List<Paciente> tutelados = tutorPaciente.getTutelados();

                for (Paciente pa : tutelados) {
                    adapter.addItem(new Perfil(pa.getNombres() + " " + pa.getApellidoPaterno(), pa.getUrlFoto()));
                    adapter.notifyDataSetChanged();
                }

            }

        } catch (IOException e1) {
            e1.printStackTrace();
        }


        //en onItemClick verifica si es tutor o paciente, para saber que paciente seleccionó
        perfilesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                ingresoPaciente(position);

            }
        });


        return rootView;


    }


    //se llama desde onItemClick de ListView perfilesList.setOnItemClickListener
    public void ingresoPaciente(int position) {

        try {

            ObjectMapper objectMapper = new ObjectMapper();
            //si es paciente:
            if (tipoUsuario.equals("Paciente")) {
                // The ficha is taken by position from getFichasPacientesSeleccionables(), which
                // must list the same people in the same order as the rows: dependents first,
                // holder last.
                editor.putString("ficha", paciente.getFichasPacientesSeleccionables().get(position));

                // Example with 2 tutelados: the holder is at position 2, and 2 > 2 - 1 takes the
                // holder branch, while positions 0 and 1 fall to the dependent branch. Without
                // tutelados, the only row is the holder.
                if (paciente.getTutelados() == null) {

                    //actualizar nombre paciente seleccionado en menú
                    mainActivity.actualizarPacienteSeleccionadoMenu(paciente.getNombres() + " " + paciente.getApellidoPaterno());
                    mainActivity.actualizarProximaCita(paciente.getFechaProximaCita());

                    //seleccionar el paciente
                    paciente.setPacienteSeleccionado(paciente.getFicha());
                    //guardar la lista de tutorados actualizados
                    editor.putString("usuario", objectMapper.writeValueAsString(paciente));

                    mainActivity.actualizarDatosPacienteSeleccionado(paciente);

                } else if (position > paciente.getTutelados().size() - 1) { //si el paciente seleccionó al paciente titular
                    //actualizar nombre paciente seleccionado en menú
                    mainActivity.actualizarPacienteSeleccionadoMenu(paciente.getNombres() + " " + paciente.getApellidoPaterno());
                    mainActivity.actualizarProximaCita(paciente.getFechaProximaCita());

                    //seleccionar el paciente
                    paciente.setPacienteSeleccionado(paciente.getFicha());
                    //guardar la lista de tutorados actualizados
                    editor.putString("usuario", objectMapper.writeValueAsString(paciente));

                    mainActivity.actualizarDatosPacienteSeleccionado(paciente);


                } else { //si por el contrario tiene tutelados, y el paciente los escogió
                    //actualizar nombre paciente seleccionado en menú
                    mainActivity.actualizarPacienteSeleccionadoMenu(paciente.getTutelados().get(position).getNombres() + " " + paciente.getTutelados().get(position).getApellidoPaterno());
                    mainActivity.actualizarProximaCita(paciente.getTutelados().get(position).getFechaProximaCita());

                    //seleccionar el paciente
                    paciente.setPacienteSeleccionado(paciente.getTutelados().get(position).getFicha());
                    //guardar la lista de tutorados actualizados
                    editor.putString("usuario", objectMapper.writeValueAsString(paciente));

                    // Menu and appointment data come from the chosen dependent, while the stored
                    // usuario JSON stays the holder's object with only its selected patient
                    // changed.
                    mainActivity.actualizarDatosPacienteSeleccionado(paciente.getTutelados().get(position));

                }


                // commit writes synchronously, so ficha and usuario are already stored before
                // openFragment runs below.
                editor.commit();

            } else if (tipoUsuario.equals("Tutor")) {//tutor

                //actualizar nombre paciente seleccionado en menú
                mainActivity.actualizarPacienteSeleccionadoMenu(tutorPaciente.getTutelados().get(position).getNombres() + " " + tutorPaciente.getTutelados().get(position).getApellidoPaterno());
                mainActivity.actualizarProximaCita(tutorPaciente.getTutelados().get(position).getFechaProximaCita());

                //seleccionar el paciente
                tutorPaciente.setPacienteSeleccionado(tutorPaciente.getTutelados().get(position).getFicha());
                //guardar la lista de tutorados actualizados
                editor.putString("usuario", objectMapper.writeValueAsString(tutorPaciente));

                // As in the patient case, the ficha list is indexed by row position.
                editor.putString("ficha", tutorPaciente.getFichasPacientesSeleccionables().get(position));
                mainActivity.actualizarDatosPacienteSeleccionado(tutorPaciente.getTutelados().get(position));
                editor.commit();

            }


            // Only when the logueado flag reads TRUE (any letter case) is the activity switched to
            // the side-menu layout; the toolbarMenu flag is then stored as TRUE.
            if ("TRUE".equalsIgnoreCase(preferences.getString("logueado", ""))) {
                // setContentView discards the activity's previous views, so drawer and
                // navigationView must be looked up again on the new layout and the listener
                // re-registered.
                mainActivity.setContentView(R.layout.menu_lateral);
                mainActivity.drawer = (DrawerLayout) mainActivity.findViewById(R.id.menuLateral);
                mainActivity.navigationView = (NavigationView) mainActivity.findViewById(R.id.nav_view);
                mainActivity.navigationView.setNavigationItemSelectedListener(mainActivity);

                editor.putString("toolbarMenu", "TRUE"); //TRUE: si es usuario registrado
                editor.commit();
            }


            // Runs after either branch, and also when tipoUsuario matches neither; an exception
            // anywhere above skips it and is only printed.
            mainActivity.openFragment(10);


        } catch (Exception e) {
            e.printStackTrace();
        }

    }


}
