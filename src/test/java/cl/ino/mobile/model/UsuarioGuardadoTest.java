package cl.ino.mobile.model;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * The logged-in user as FragmentLogin stores it under "usuario" (from the server's "usuario"
 * object) and as AppPacientes and MainActivity read it back.
 */
public class UsuarioGuardadoTest {

    private final ObjectMapper objectMapper = new ObjectMapper();

    @Test
    public void pacienteConTuteladosSobreviveAlGuardado() throws Exception {
        String datoUsuario = """
            {"tipoUsuario":"Paciente","rut":"11111111-1","ficha":"100","nombres":"Ana","apellidoPaterno":"Rojas",
             "apellidoMaterno":"Soto","edad":41,"direccion":{"idCiudad":13,"idComuna":131,"calle":"Los Leones 12","comuna":"Providencia"},
             "tutelados":[{"rut":"22222222-2","ficha":"200","nombres":"Luis","apellidoPaterno":"Rojas","apellidoMaterno":"Soto"}]}""";
        Paciente pacienteFP = objectMapper.readValue(datoUsuario, Paciente.class);
        for (Paciente p : pacienteFP.getTutelados()) {
            pacienteFP.getFichasPacientesSeleccionables().add(p.getFicha());
        }
        pacienteFP.getFichasPacientesSeleccionables().add(pacienteFP.getFicha());
        pacienteFP.setPacienteSeleccionado("200");
        String usuario = objectMapper.writeValueAsString(pacienteFP);

        Paciente paciente = objectMapper.readValue(usuario, Paciente.class);
        Paciente tutelado = paciente.getTutelados().get(0);
        assertEquals(paciente.getPacienteSeleccionado(), tutelado.getFicha());
        assertEquals("Luis Rojas Soto", tutelado.getNombres() + " " + tutelado.getApellidoPaterno() + " " + tutelado.getApellidoMaterno());
        assertEquals(Arrays.asList("200", "100"), paciente.getFichasPacientesSeleccionables());
        assertEquals("41", paciente.getEdad());
        assertEquals(Long.valueOf(131), paciente.getDireccion().getIdComuna());
    }

    @Test
    public void tutorSobreviveAlGuardado() throws Exception {
        String datoUsuario = """
            {"tipoUsuario":"Tutor","rut":"33333333-3","nombres":"Eva","apellidoPaterno":"Mora","email":"eva@correo.cl",
             "tutelados":[{"ficha":"300","nombres":"Pia","apellidoPaterno":"Mora"},{"ficha":"301","nombres":"Tom","apellidoPaterno":"Mora"}]}""";
        TutorPaciente tutorFP = objectMapper.readValue(datoUsuario, TutorPaciente.class);
        for (Paciente p : tutorFP.getTutelados()) {
            tutorFP.getFichasPacientesSeleccionables().add(p.getFicha());
        }
        String usuario = objectMapper.writeValueAsString(tutorFP);

        TutorPaciente tutor = objectMapper.readValue(usuario, TutorPaciente.class);
        assertEquals("33333333-3", tutor.getRut());
        assertEquals("Tom", tutor.getTutelados().get(1).getNombres());
        assertEquals(Arrays.asList("300", "301"), tutor.getFichasPacientesSeleccionables());
    }
}
