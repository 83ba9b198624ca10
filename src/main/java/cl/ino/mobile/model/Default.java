/*
 * Holds the network endpoint addresses and fixed identifiers the app reads as static strings. The
 * final constants are compile-time values fixed at build time. URL_SERVICIO_PROD is a mutable
 * base, and the second block of non-final endpoint strings is built by appending a path to it.
 * Those strings are first computed during class initialization from the default base, then
 * recomputed by setUrlServicioProd whenever a new base is supplied. Callers read the fields
 * directly, so whatever the last setter call stored is what every later read sees.
 */
package cl.ino.mobile.model;

/**
 * Every member is static, so values are read as Default.X without an instance. Static initializers
 * run top to bottom the first time the class is used, which is why each base is declared before
 * the fields that concatenate onto it.
 */
public class Default {


    public static final int FRECUENCIA_GET_BOX = 15000;
    public static final String VERSION = "3.9.4";
    public static final String APP = "INOORTODONCIA";
    public static final String OS = "ANDROID";

    /**
     * URL_GETFOTOSPACIENTE, URL_MIS_DIENTES, URL_DOCUMENTOS and URL_IMAGENES_3D hold the same
     * literal but are separate constants, so editing one leaves the other three unchanged.
     */
    public static final String URL_GETFOTOSPACIENTE = "https://wspac.clinica.example/DentImagenesMaestro-web/rest/imagenes/getFotosPaciente/";
    public static final String URL_MIS_DIENTES = "https://wspac.clinica.example/DentImagenesMaestro-web/rest/imagenes/getFotosPaciente/";
    /**
     * Shares the image service prefix with the lines above and differs only in its last path
     * segment, so it is a separate endpoint, not a variant of the fetch path.
     */
    public static final String URL_BORRAR_FOTO_DIENTES = "https://wspac.clinica.example/DentImagenesMaestro-web/rest/imagenes/deleteFotosPaciente/";
    public static final String URL_DOCUMENTOS = "https://wspac.clinica.example/DentImagenesMaestro-web/rest/imagenes/getFotosPaciente/";
    public static final String URL_IMAGENES_3D = "https://wspac.clinica.example/DentImagenesMaestro-web/rest/imagenes/getFotosPaciente/";
    /**
     * URL_PROD_IMAG equals the common prefix of the image URLs above, yet none of them is built
     * from it; each is written out in full, so changing this constant does not move them.
     */
    public static final String URL_PROD_IMAG = "https://wspac.clinica.example/DentImagenesMaestro-web/rest/imagenes/";
    /**
     * Everything after "#" in a URL is the fragment, which a browser keeps on the client side. A
     * value appended here reaches the page's client-side routing, not the server request path.
     */
    public static final String URL_PAGO_CITA = "https://pacientes.clinica.example/DentPaciente-web/#/pagoRapido/";

    public static final String PREFS_NAME = "inoPreferences";
    /**
     * URL_INOCOINS_PROD and URL_INOCOINS_QR_PROD are the two bases for the game and coin constants
     * below. Both end in "/", and every suffix appended to them starts without one, so
     * "getPaciente/" gives URL_INOCOINS_PROD + "getPaciente/" with a single separator.
     */
    public static final String URL_INOCOINS_PROD = "https://estac.clinica.example/inocoins/backend/api.php/";
    public static final String URL_INOCOINS_QR_PROD = "https://pacientes.clinica.example/DentGameInoCoins-web/api/";

    /**
     * URL_INSTAGRAM and URL_YOUTUBE hold full URLs, while URL_TWITTER, URL_FACEBOOK and URL_GOOGLE
     * hold only a handle or a digit string that is not a URL by itself.
     */
    public static final String URL_INSTAGRAM = "https://www.instagram.com/_u/clinica_demo/";
    public static final String URL_TWITTER = "clinicademo";
    public static final String URL_FACEBOOK = "000000000000000";
    public static final String URL_GOOGLE = "000000000000000000000";
    public static final String URL_YOUTUBE = "https://www.youtube.com/channel/YOUR_CHANNEL_ID";
    public static final String FONO_CONTACTO = "+56200000000";

    // DATOS USUARIOS
    public static final String URL_GET_CANJE_ACTIVO_PACIENTE = URL_INOCOINS_PROD+"getCanjeActivoPaciente/";
    /**
     * URL_INOCOINS_PROD is a final String with a literal initializer, so this concatenation is a
     * constant expression and a compile-time constant. The compiler copies the value into every
     * class that references it: changing it requires recompiling those classes, and
     * setUrlServicioProd has no effect on it.
     */
    public static final String URL_GET_PACIENTE = URL_INOCOINS_PROD+"getPaciente/";

    // INOCOINS
    public static final String URL_GET_CATALOGO = URL_INOCOINS_PROD+"getProductos/";
    public static final String URL_GET_DETALLE_PRODUCTO = URL_INOCOINS_PROD+"getProducto/";
    public static final String URL_REALIZAR_CANJE = URL_INOCOINS_PROD+"confirmarCanje/";
    /**
     * This group mixes both bases. URL_GET_QR_GANADOR and URL_GET_UBICACION_BY_BEACON use
     * URL_INOCOINS_QR_PROD while their neighbours use URL_INOCOINS_PROD, so check which base an
     * endpoint belongs to before adding one here.
     */
    public static final String URL_GET_QR_GANADOR = URL_INOCOINS_QR_PROD+"qr/getQRGanador/";
    public static final String URL_GET_UBICACION_BY_BEACON = URL_INOCOINS_QR_PROD+"clinica/getUbicacionByBeacon/";

    public static final String URL_GET_MIS_CANJES = URL_INOCOINS_PROD+"getMisCanjes/";
    public static final String URL_GET_MIS_LOGROS = URL_INOCOINS_PROD+"getMisLogros/";
    public static final String URL_GET_LOGROS = URL_INOCOINS_PROD+"getLogros/";
    /**
     * "Ñ" is a legal Java identifier character, so these names compile as written; the path itself
     * uses the ASCII spelling "Anios".
     */
    public static final String URL_GET_AÑOS_CANJES = URL_INOCOINS_PROD+"getAniosMisCanjes/";
    public static final String URL_GET_AÑOS_LOGROS = URL_INOCOINS_PROD+"getAniosMisLogros/";
    /**
     * Unlike most neighbours, this value has no trailing slash, so anything appended joins the
     * last segment directly.
     */
    public static final String URL_REGISTRAR_PACIENTE_JUEGO = URL_INOCOINS_QR_PROD+"paciente/registrar";
    public static final String URL_VERIFICAR_TERMINOS= URL_INOCOINS_QR_PROD+"paciente/getPaciente/";
    public static final String URL_VERIFICAR_QR= URL_INOCOINS_QR_PROD+"qr/getQR/";

    //VALIDACION QR GAME
    public static final String URL_VALIDAR_PUEDE_JUGAR= URL_INOCOINS_QR_PROD+"paciente/puedeJugar/";

    //INOPARK
    public static final String URL_SERVICIO_INOPARK_PROD = "https://estac.clinica.example/estacionamiento/backend/";
    public static final String tokenInoPark="YOUR_INOPARK_TOKEN";
    /**
     * Each InoPark endpoint appends a suffix beginning with "/api.php/" to
     * URL_SERVICIO_INOPARK_PROD. Like the other final constants, these are fixed at compile time.
     */
    public static final String URL_SET_PATENTES = URL_SERVICIO_INOPARK_PROD + "/api.php/setVehiculos/";
    public static final String URL_DELETE_PATENTE= URL_SERVICIO_INOPARK_PROD + "/api.php/eliminarPatente/";
    public static final String URL_GET_PATENTES= URL_SERVICIO_INOPARK_PROD+"/api.php/getVehiculosByFicha/";
    public static final String URL_GET_DISPONIBILIDAD= URL_SERVICIO_INOPARK_PROD + "/api.php/getDisponibilidadHoy/";

    //DISPONIBLE
    public static final String URL_SERVICIO_TEST = "https://testssl.clinica.example/DentMovil-Rest-web/";
    /**
     * URL_SERVICIO_PROD is the only non-final base and must stay declared above every field that
     * reads it. Moving it below one of them makes that initializer an illegal forward reference,
     * which fails to compile. Its value must end in "/", because every suffix built on it starts
     * with "api/".
     */
    public static String URL_SERVICIO_PROD = "https://pacientes.clinica.example/DentMovil-Rest-web/";

    public static void setUrlServicioProd(String urlServicioProd) {
        URL_SERVICIO_PROD = urlServicioProd;
        // Values ending in "?" stop where a URL query string begins, and those ending in "/" stop
        // where another path segment would follow. The suffix on each line must match its field's
        // initializer below so that a reset reproduces the same path shape.
        URL_LOGIN= URL_SERVICIO_PROD + "api/loginRemote/?";
        URL_FORGOT_PW= URL_SERVICIO_PROD + "api/forgotPassword/";
        URL_EDITAR_PW= URL_SERVICIO_PROD + "api/updatePassword/";
        URL_GETMISDATOS = URL_SERVICIO_PROD + "api/paciente/getMisDatos/";
        URL_VERIFICARVINCULOFB= URL_SERVICIO_PROD + "api/verificarFacebook/";
        // URL_CHECKSMSCODE and URL_CHANGE_PASSWORD end with no "/" or "?", so whatever is appended
        // joins the final segment directly.
        URL_CHECKSMSCODE = URL_SERVICIO_PROD+"api/checkSMSCode";
        URL_FORGOT_PSW_SMS = URL_SERVICIO_PROD + "api/paciente/getCellPhoneForgotPassword/";
        URL_FORGOT_PSW_EMAIL = URL_SERVICIO_PROD + "api/paciente/getEmailForgotPassword/";
        URL_ENVIAR_CODIGO = URL_SERVICIO_PROD + "api/forgotPasswordSMS/";
        URL_GET_COUNTDOWN = URL_SERVICIO_PROD + "api/getSMSCodeTime/";
        URL_CHANGE_PASSWORD = URL_SERVICIO_PROD + "api/changePassword";
        URL_NOTIFICACIONES = URL_SERVICIO_PROD + "api/paciente/getNotificaciones/";
        URL_LECTURA_NOTIFICACION= URL_SERVICIO_PROD + "api/paciente/setLecturaNotificacion/";
        URL_STAFF_PROFESIONAL= URL_SERVICIO_PROD + "api/clinica/getStaffDoctores/?";
        URL_SETMISDATOS= URL_SERVICIO_PROD + "api/paciente/setMisDatos/?";
        URL_NUEVO_USUARIO= URL_SERVICIO_PROD + "api/paciente/nuevo";
        URL_CITAS= URL_SERVICIO_PROD + "api/paciente/getCitas/";
        URL_CITAS_BY_ID= URL_SERVICIO_PROD + "api/paciente/getCitaById/";
        URL_CITA_COMPLETA = URL_SERVICIO_PROD + "api/paciente/getCitaCompletaById/";
        URL_VERIFICAR_ATENCION= URL_SERVICIO_PROD + "api/paciente/getLlamadoAtencion/";
        URL_PAGOS = URL_SERVICIO_PROD + "api/paciente/getPagos/";
        URL_BOX= URL_SERVICIO_PROD + "api/paciente/getBox/";
        URL_FAQ= URL_SERVICIO_PROD + "api/clinica/getPreguntasFrecuentes/?";
        URL_FAQ_TO= URL_SERVICIO_PROD + "api/clinica/getPreguntasFrecuentesTO/?";
        URL_TIPS= URL_SERVICIO_PROD + "api/clinica/getTips/?";
        URL_DATOS_CLINICA= URL_SERVICIO_PROD + "api/clinica/getDatosClinica/?";
        URL_FOTOS_CLINICA= URL_SERVICIO_PROD + "api/clinica/getFotosClinica/?";
        URL_CONTACTENOS= URL_SERVICIO_PROD + "api/clinica/getContacto/?";
        // The final segment "MOVIL" is fixed here, so every request built from URL_3D carries it.
        URL_3D= URL_SERVICIO_PROD + "api/paciente/getFotosPaciente/MOVIL/";
        URL_ENVIO_FOTO= URL_SERVICIO_PROD + "api/uploadFile/";
        URL_VIDEOS= URL_SERVICIO_PROD + "api/clinica/getVideos/?";
        URL_VIDEOS_TO= URL_SERVICIO_PROD + "api/clinica/getVideosTO/?";
        URL_ANULAR_CITA= URL_SERVICIO_PROD + "api/cita/anularCita/?";
        URL_EVALUACION= URL_SERVICIO_PROD + "api/cita/setEncuesta/?";
        URL_REGISTRAR_SOLICITUD_TO= URL_SERVICIO_PROD + "api/paciente/registrarSolicitudTeleortodoncia/?";
        URL_GET_SOLICITUDES_TO= URL_SERVICIO_PROD + "api/paciente/getSolicitudesTO/";
        URL_GET_ALINEADORES_TERMINADOS= URL_SERVICIO_PROD + "api/paciente/getAlineadoresTerminados/";
        URL_GET_CITAS_INICIALES= URL_SERVICIO_PROD + "api/cita/getCitasIniciales?";
        URL_COBROS= URL_SERVICIO_PROD + "api/paciente/getCobros/";
        URL_SALDO= URL_SERVICIO_PROD + "api/paciente/getDeuda/";
        URL_HORAS_DISPONIBLES= URL_SERVICIO_PROD + "api/cita/getHorasDisponibles?";
        URL_BLOQUEO_HORA= URL_SERVICIO_PROD + "api/cita/bloqueoHora/?";
        URL_POSEE_HORA= URL_SERVICIO_PROD + "api/cita/poseeHoras/?";
        // URL_GET_CATEGORIAS_CITA uses the same path as URL_GET_CITAS_INICIALES but without the
        // trailing "?", so the two strings differ only in that character.
        URL_GET_CATEGORIAS_CITA= URL_SERVICIO_PROD + "api/cita/getCitasIniciales";
        URL_CONFIRMAR_HORA= URL_SERVICIO_PROD + "api/cita/confirmarCita/?";
        URL_GET_RESUMEN_TO = URL_SERVICIO_PROD + "api/paciente/getResumenTO/";
        URL_GET_ES_PACIENTE_TO= URL_SERVICIO_PROD + "api/paciente/esPacienteTeleOrtodoncia/";
        URL_GET_ESTADO_ALINEADOR= URL_SERVICIO_PROD + "api/paciente/getEstadoAlineador/";
        URL_CONFIRMAR_ASISTENCIA= URL_SERVICIO_PROD + "api/cita/confirmarAsistencia/";
        URL_REGISTRAR_INGRESO = URL_SERVICIO_PROD + "api/cita/registrarIngreso/";
        URL_REGISTRAR_INGRESO_GPS = URL_SERVICIO_PROD + "api/cita/registrarIngresoUbi?";
        URL_CODIGO_AREA= URL_SERVICIO_PROD + "api/codigosArea?";
        URL_GET_CIUDADES= URL_SERVICIO_PROD + "api/getCiudades?";
        URL_GET_COMUNAS= URL_SERVICIO_PROD + "api/getComunas/";
        URL_GET_UBICACION_BY_ID= URL_SERVICIO_PROD + "api/clinica/getUbicacionById/";
        URL_REGISTRAR_SOLICITUD= URL_SERVICIO_PROD + "api/paciente/registrarSolicitud/?";
        URL_UBICACION_PACIENTE= URL_SERVICIO_PROD + "api/paciente/getUbicacionFisica/";
        URL_BASE_PACIENTE= URL_SERVICIO_PROD + "api/urlBaseDentPaciente?";
        // URL_UNIDADES and URL_UNIDADES_NUEVA carry a literal "U" segment before the "?", fixed as
        // part of the path.
        URL_UNIDADES= URL_SERVICIO_PROD + "api/clinica/getUnidades/U?";
        URL_TIPOS_CITA_X_UNIDAD= URL_SERVICIO_PROD + "api/cita/getTiposCitaPorUnidad/";
        URL_UNIDADES_NUEVA= URL_SERVICIO_PROD + "api/clinica/getUnidadesReserva/U?";
        URL_TIPOS_CITA_X_UNIDAD_NUEVA= URL_SERVICIO_PROD + "api/cita/getTiposCitaPorUnidadReserva/";
        URL_NOTICIAS= URL_SERVICIO_PROD + "api/clinica/getCampania/";
        URL_GET_CITA_HOY= URL_SERVICIO_PROD + "api/cita/getCitaHoyByFicha/";
        URL_TOKEN_FOTOS= URL_SERVICIO_PROD + "api/clinica/getTokenApp/maestroImagenes";
        URL_CONFIRMACION= URL_SERVICIO_PROD + "api/clinica/confirmarCampania/?";
        URL_ENVIAR_IMAGENES_CORREO= URL_SERVICIO_PROD + "api/enviarImagenes/";
        URL_VINCULAR_FACEBOOK= URL_SERVICIO_PROD + "api/vincularFacebook/";
        URL_DESVINCULAR_FACEBOOK= URL_SERVICIO_PROD + "api/eliminarVinculoFacebook/";
        URL_INTRO_SLIDER= URL_SERVICIO_PROD + "api/getSlides/";
        URL_GET_CHAT_DETALLE_BY_POST_SEC= URL_SERVICIO_PROD + "api/chat/getChatDetalleByPostSec/";
        URL_GET_CHAT_BY_ID = URL_SERVICIO_PROD + "api/chat/getChatDetalleByIdChat/";
        URL_GET_CHAT_BY_FICHA = URL_SERVICIO_PROD+"api/chat/getChatByFicha/";
        URL_ENVIAR_MENSAJE = URL_SERVICIO_PROD+"api/chat/enviarMensajeText/";
        URL_LEER_MENSAJE = URL_SERVICIO_PROD+"api/chat/leerMensaje/";
        URL_CERRAR_CHAT = URL_SERVICIO_PROD+"api/chat/cerrarChat/";
        // Last line of the mirrored list. Its order carries no meaning beyond matching the field
        // declarations below for easy comparison.
        URL_ENVIAR_MENSAJE_FOTO = URL_SERVICIO_PROD+"api/chat/enviarMensajeImg/";
    }

    /**
     * Evaluated once during class initialization from the default URL_SERVICIO_PROD. These
     * expressions match the ones in setUrlServicioProd, so before any call the fields hold what
     * calling the setter with the default base would produce. Because they are non-final, they are
     * not inlined, and readers always see the current value.
     */
    public static String URL_LOGIN= URL_SERVICIO_PROD + "api/loginRemote/?";
    public static String URL_FORGOT_PW= URL_SERVICIO_PROD + "api/forgotPassword/";
    public static String URL_EDITAR_PW= URL_SERVICIO_PROD + "api/updatePassword/";
    public static String URL_GETMISDATOS = URL_SERVICIO_PROD + "api/paciente/getMisDatos/";
    public static String URL_VERIFICARVINCULOFB= URL_SERVICIO_PROD + "api/verificarFacebook/";
    public static String URL_CHECKSMSCODE = URL_SERVICIO_PROD+"api/checkSMSCode";
    public static String URL_FORGOT_PSW_SMS = URL_SERVICIO_PROD + "api/paciente/getCellPhoneForgotPassword/";
    public static String URL_FORGOT_PSW_EMAIL = URL_SERVICIO_PROD + "api/paciente/getEmailForgotPassword/";
    public static String URL_ENVIAR_CODIGO = URL_SERVICIO_PROD + "api/forgotPasswordSMS/";
    public static String URL_GET_COUNTDOWN = URL_SERVICIO_PROD + "api/getSMSCodeTime/";
    public static String URL_CHANGE_PASSWORD = URL_SERVICIO_PROD + "api/changePassword";
    public static String URL_NOTIFICACIONES = URL_SERVICIO_PROD + "api/paciente/getNotificaciones/";
    public static String URL_LECTURA_NOTIFICACION= URL_SERVICIO_PROD + "api/paciente/setLecturaNotificacion/";
    public static String URL_STAFF_PROFESIONAL= URL_SERVICIO_PROD + "api/clinica/getStaffDoctores/?";
    public static String URL_SETMISDATOS= URL_SERVICIO_PROD + "api/paciente/setMisDatos/?";
    public static String URL_NUEVO_USUARIO= URL_SERVICIO_PROD + "api/paciente/nuevo";
    public static String URL_CITAS= URL_SERVICIO_PROD + "api/paciente/getCitas/";
    public static String URL_CITAS_BY_ID= URL_SERVICIO_PROD + "api/paciente/getCitaById/";
    public static String URL_CITA_COMPLETA = URL_SERVICIO_PROD + "api/paciente/getCitaCompletaById/";
    public static String URL_VERIFICAR_ATENCION= URL_SERVICIO_PROD + "api/paciente/getLlamadoAtencion/";
    public static String URL_PAGOS = URL_SERVICIO_PROD + "api/paciente/getPagos/";
    public static String URL_BOX= URL_SERVICIO_PROD + "api/paciente/getBox/";
    public static String URL_FAQ= URL_SERVICIO_PROD + "api/clinica/getPreguntasFrecuentes/?";
    public static String URL_FAQ_TO= URL_SERVICIO_PROD + "api/clinica/getPreguntasFrecuentesTO/?";
    public static String URL_TIPS= URL_SERVICIO_PROD + "api/clinica/getTips/?";
    public static String URL_DATOS_CLINICA= URL_SERVICIO_PROD + "api/clinica/getDatosClinica/?";
    public static String URL_FOTOS_CLINICA= URL_SERVICIO_PROD + "api/clinica/getFotosClinica/?";
    public static String URL_CONTACTENOS= URL_SERVICIO_PROD + "api/clinica/getContacto/?";
    public static String URL_3D= URL_SERVICIO_PROD + "api/paciente/getFotosPaciente/MOVIL/";
    public static String URL_ENVIO_FOTO= URL_SERVICIO_PROD + "api/uploadFile/";
    public static String URL_VIDEOS= URL_SERVICIO_PROD + "api/clinica/getVideos/?";
    public static String URL_VIDEOS_TO= URL_SERVICIO_PROD + "api/clinica/getVideosTO/?";
    public static String URL_ANULAR_CITA= URL_SERVICIO_PROD + "api/cita/anularCita/?";
    public static String URL_EVALUACION= URL_SERVICIO_PROD + "api/cita/setEncuesta/?";
    public static String URL_REGISTRAR_SOLICITUD_TO= URL_SERVICIO_PROD + "api/paciente/registrarSolicitudTeleortodoncia/?";
    public static String URL_GET_SOLICITUDES_TO= URL_SERVICIO_PROD + "api/paciente/getSolicitudesTO/";
    public static String URL_GET_ALINEADORES_TERMINADOS= URL_SERVICIO_PROD + "api/paciente/getAlineadoresTerminados/";
    public static String URL_GET_CITAS_INICIALES= URL_SERVICIO_PROD + "api/cita/getCitasIniciales?";
    public static String URL_COBROS= URL_SERVICIO_PROD + "api/paciente/getCobros/";
    public static String URL_SALDO= URL_SERVICIO_PROD + "api/paciente/getDeuda/";
    public static String URL_HORAS_DISPONIBLES= URL_SERVICIO_PROD + "api/cita/getHorasDisponibles?";
    public static String URL_BLOQUEO_HORA= URL_SERVICIO_PROD + "api/cita/bloqueoHora/?";
    public static String URL_POSEE_HORA= URL_SERVICIO_PROD + "api/cita/poseeHoras/?";
    /**
     * Declared with the same path as URL_GET_CITAS_INICIALES minus its "?". Keep the setter's copy
     * identical, so a reset does not change which of the two forms the field holds.
     */
    public static String URL_GET_CATEGORIAS_CITA= URL_SERVICIO_PROD + "api/cita/getCitasIniciales";
    public static String URL_CONFIRMAR_HORA= URL_SERVICIO_PROD + "api/cita/confirmarCita/?";
    public static String URL_GET_RESUMEN_TO = URL_SERVICIO_PROD + "api/paciente/getResumenTO/";
    public static String URL_GET_ES_PACIENTE_TO= URL_SERVICIO_PROD + "api/paciente/esPacienteTeleOrtodoncia/";
    public static String URL_GET_ESTADO_ALINEADOR= URL_SERVICIO_PROD + "api/paciente/getEstadoAlineador/";
    public static String URL_CONFIRMAR_ASISTENCIA= URL_SERVICIO_PROD + "api/cita/confirmarAsistencia/";
    public static String URL_REGISTRAR_INGRESO = URL_SERVICIO_PROD + "api/cita/registrarIngreso/";
    public static String URL_REGISTRAR_INGRESO_GPS = URL_SERVICIO_PROD + "api/cita/registrarIngresoUbi?";
    public static String URL_CODIGO_AREA= URL_SERVICIO_PROD + "api/codigosArea?";
    public static String URL_GET_CIUDADES= URL_SERVICIO_PROD + "api/getCiudades?";
    public static String URL_GET_COMUNAS= URL_SERVICIO_PROD + "api/getComunas/";
    public static String URL_GET_UBICACION_BY_ID= URL_SERVICIO_PROD + "api/clinica/getUbicacionById/";
    public static String URL_REGISTRAR_SOLICITUD= URL_SERVICIO_PROD + "api/paciente/registrarSolicitud/?";
    public static String URL_UBICACION_PACIENTE= URL_SERVICIO_PROD + "api/paciente/getUbicacionFisica/";
    public static String URL_BASE_PACIENTE= URL_SERVICIO_PROD + "api/urlBaseDentPaciente?";
    public static String URL_UNIDADES= URL_SERVICIO_PROD + "api/clinica/getUnidades/U?";
    public static String URL_TIPOS_CITA_X_UNIDAD= URL_SERVICIO_PROD + "api/cita/getTiposCitaPorUnidad/";
    public static String URL_UNIDADES_NUEVA= URL_SERVICIO_PROD + "api/clinica/getUnidadesReserva/U?";
    public static String URL_TIPOS_CITA_X_UNIDAD_NUEVA= URL_SERVICIO_PROD + "api/cita/getTiposCitaPorUnidadReserva/";
    public static String URL_NOTICIAS= URL_SERVICIO_PROD + "api/clinica/getCampania/";
    public static String URL_GET_CITA_HOY= URL_SERVICIO_PROD + "api/cita/getCitaHoyByFicha/";
    public static String URL_TOKEN_FOTOS= URL_SERVICIO_PROD + "api/clinica/getTokenApp/maestroImagenes";
    public static String URL_CONFIRMACION= URL_SERVICIO_PROD + "api/clinica/confirmarCampania/?";
    public static String URL_ENVIAR_IMAGENES_CORREO= URL_SERVICIO_PROD + "api/enviarImagenes/";
    public static String URL_VINCULAR_FACEBOOK= URL_SERVICIO_PROD + "api/vincularFacebook/";
    public static String URL_DESVINCULAR_FACEBOOK= URL_SERVICIO_PROD + "api/eliminarVinculoFacebook/";
    public static String URL_INTRO_SLIDER= URL_SERVICIO_PROD + "api/getSlides/";
    public static String URL_GET_CHAT_DETALLE_BY_POST_SEC= URL_SERVICIO_PROD + "api/chat/getChatDetalleByPostSec/";
    public static String URL_GET_CHAT_BY_ID = URL_SERVICIO_PROD + "api/chat/getChatDetalleByIdChat/";
    public static String URL_GET_CHAT_BY_FICHA = URL_SERVICIO_PROD+"api/chat/getChatByFicha/";
    public static String URL_ENVIAR_MENSAJE = URL_SERVICIO_PROD+"api/chat/enviarMensajeText/";
    public static String URL_LEER_MENSAJE = URL_SERVICIO_PROD+"api/chat/leerMensaje/";
    public static String URL_CERRAR_CHAT = URL_SERVICIO_PROD+"api/chat/cerrarChat/";
    /**
     * End of the derived block. A field declared after this line is still initialized after
     * URL_SERVICIO_PROD, but it is rebuilt only if setUrlServicioProd assigns it too.
     */
    public static String URL_ENVIAR_MENSAJE_FOTO = URL_SERVICIO_PROD+"api/chat/enviarMensajeImg/";


}
