package cl.ino.mobile.model;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * Serializable; every field is a String or an int.
 */
public class Chat implements Serializable{
    
    private int idChat;
    
    private int secChat;
    
    private String mensaje;
    
    private String tipoUsuario;
    
    private String leido;
    
    private String fecLeido;
    
    private String tipoMensaje;
    
    /**
     * Creation date and time come from separate JSON keys and are kept as separate strings.
     */
    private String fecCrea, horaCrea;
    
    private String fotoChica, fotoGrande;
    
    /**
     * @return the fotoChica
     */
    public String getFotoChica() {
        return fotoChica;
    }

    
    /**
     * @param fotoChica the fotoChica to set
     */
    public void setFotoChica(String fotoChica) {
        this.fotoChica = fotoChica;
    }

    
    /**
     * @return the fotoGrande
     */
    public String getFotoGrande() {
        return fotoGrande;
    }

    
    /**
     * @param fotoGrande the fotoGrande to set
     */
    public void setFotoGrande(String fotoGrande) {
        this.fotoGrande = fotoGrande;
    }

    /**
     * Missing scalar keys become "" or 0 through the opt* reads. When "fotoVO" is absent,
     * optJSONObject returns null and both photo fields stay null.
     */
    public static Chat build(final JSONObject jsonObject) {
        Chat chat = new Chat();
        chat.setIdChat(jsonObject.optInt("idChat"));
        chat.setSecChat(jsonObject.optInt("secChat"));
        chat.setMensaje(jsonObject.optString("mensaje"));
        chat.setTipoUsuario(jsonObject.optString("tipoUsuario"));
        chat.setLeido(jsonObject.optString("leido"));
        chat.setFecCrea(jsonObject.optString("fecCrea"));
        chat.setFecLeido(jsonObject.optString("fecLeido"));
        chat.setHoraCrea(jsonObject.optString("horaCrea"));
        chat.setTipoMensaje(jsonObject.optString("tipoMensaje"));
        JSONObject fotoVO = jsonObject.optJSONObject("fotoVO");
        JSONObject tamanio = fotoVO != null ? fotoVO.optJSONObject("tamanio") : null;
        // Without "tamanio" both photo fields stay null. fotoGrande is read from the "foto" key,
        // not "fotoGrande".
        if (tamanio != null) {
            chat.setFotoChica(tamanio.optString("fotoChica"));
            chat.setFotoGrande(tamanio.optString("foto"));            
        }
        return chat;
        
    }
    
    /**
     * @return the idChat
     */
    public int getIdChat() {
        return idChat;
    }

    
    /**
     * @param idChat the idChat to set
     */
    public void setIdChat(int idChat) {
        this.idChat = idChat;
    }

    
    /**
     * @return the secChat
     */
    public int getSecChat() {
        return secChat;
    }

    
    /**
     * @param secChat the secChat to set
     */
    public void setSecChat(int secChat) {
        this.secChat = secChat;
    }

    
    /**
     * @return the mensaje
     */
    public String getMensaje() {
        return mensaje;
    }

    
    /**
     * @param mensaje the mensaje to set
     */
    public void setMensaje(String mensaje) {
        this.mensaje = mensaje;
    }

    
    /**
     * @return the tipoUsuario
     */
    public String getTipoUsuario() {
        return tipoUsuario;
    }

    
    /**
     * @param tipoUsuario the tipoUsuario to set
     */
    public void setTipoUsuario(String tipoUsuario) {
        this.tipoUsuario = tipoUsuario;
    }

    
    /**
     * @return the leido
     */
    public String getLeido() {
        return leido;
    }

    
    /**
     * @param leido the leido to set
     */
    public void setLeido(String leido) {
        this.leido = leido;
    }

    
    /**
     * @return the fecLeido
     */
    public String getFecLeido() {
        return fecLeido;
    }

    
    /**
     * @param fecLeido the fecLeido to set
     */
    public void setFecLeido(String fecLeido) {
        this.fecLeido = fecLeido;
    }

    
    /**
     * @return the tipoMensaje
     */
    public String getTipoMensaje() {
        return tipoMensaje;
    }

    
    /**
     * @param tipoMensaje the tipoMensaje to set
     */
    public void setTipoMensaje(String tipoMensaje) {
        this.tipoMensaje = tipoMensaje;
    }

    
    /**
     * @return the fecCrea
     */
    public String getFecCrea() {
        return fecCrea;
    }

    
    /**
     * @param fecCrea the fecCrea to set
     */
    public void setFecCrea(String fecCrea) {
        this.fecCrea = fecCrea;
    }

    
    /**
     * @return the horaCrea
     */
    public String getHoraCrea() {
        return horaCrea;
    }

    
    /**
     * @param horaCrea the horaCrea to set
     */
    public void setHoraCrea(String horaCrea) {
        this.horaCrea = horaCrea;
    }

}
