package cl.ino.mobile.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Chat header built from JSON that carries its messages in chatDetalle.
 */
public class CabeceraChat {
    
    private int idChat;

    private int numFicha;

    private String fecChat;

    private String usrCrea;

    private String fecUpdate;

    private String estado;

    private int idAgenda;

    private String categoria, nombreDoc;

    private List<Chat> chatDetalle;
    
    
    private static final long serialVersionUID = 8525565164683643582L;

    
    
    /**
     * usrCrea and idAgenda are never read from the JSON, so built headers keep null and 0 for
     * them.
     */
    public static CabeceraChat build(final JSONObject jsonObject) {
        CabeceraChat cabeceraChat = new CabeceraChat();
        cabeceraChat.setIdChat(jsonObject.optInt("idChat"));
        cabeceraChat.setNumFicha(jsonObject.optInt("numFicha"));
        cabeceraChat.setFecChat(jsonObject.optString("fecChat"));
        cabeceraChat.setFecUpdate(jsonObject.optString("fecUpdate"));
        cabeceraChat.setEstado(jsonObject.optString("estado"));
        cabeceraChat.setCategoria(jsonObject.optString("categoria"));
        cabeceraChat.setNombreDoc(jsonObject.optString("nombreDoc"));
        // Only the first element of "chatDetalle" is parsed, so the list holds at most one Chat.
        // An empty array makes getJSONObject(0) throw JSONException, which is caught and leaves
        // the list empty. A missing "chatDetalle" key makes getJSONArray throw JSONException in
        // the same way.
        List<Chat> detalle = new ArrayList<Chat>();
        try {
            JSONArray array = jsonObject.getJSONArray("chatDetalle");
            Chat chat = Chat.build(array.getJSONObject(0));
            detalle.add(chat);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        
        // The list is set even when parsing failed, so chatDetalle is never null on a built
        // header.
        cabeceraChat.setChatDetalle(detalle);
        return cabeceraChat;
        
    }
    
    public String getNombreDoc() {
        return nombreDoc;
    }

    
    public void setNombreDoc(String nombreDoc) {
        this.nombreDoc = nombreDoc;
    }

    /**
     * @return the idChat
     */
    public int getIdChat() {
        return idChat;
    }

    
    /**
     * @param idChat
     *            the idChat to set
     */
    public void setIdChat(int idChat) {
        this.idChat = idChat;
    }

    /**
     * @return the numFicha
     */
    public int getNumFicha() {
        return numFicha;
    }

    /**
     * @param numFicha
     *            the numFicha to set
     */
    public void setNumFicha(int numFicha) {
        this.numFicha = numFicha;
    }

    /**
     * @return the fecChat
     */
    public String getFecChat() {
        return fecChat;
    }

    /**
     * @param date the fecChat to set
     */
    public void setFecChat(String date) {
        this.fecChat = date;
    }

    /**
     * @return the usrCrea
     */
    public String getUsrCrea() {
        return usrCrea;
    }


    /**
     * @param usrCrea the usrCrea to set
     */
    public void setUsrCrea(String usrCrea) {
        this.usrCrea = usrCrea;
    }

    
    /**
     * @return the fecUpdate
     */
    public String getFecUpdate() {
        return fecUpdate;
    }

    
    /**
     * @param fecUpdate the fecUpdate to set
     */
    public void setFecUpdate(String fecUpdate) {
        this.fecUpdate = fecUpdate;
    }

    
    /**
     * @return the estado
     */
    public String getEstado() {
        return estado;
    }

    
    /**
     * @param estado the estado to set
     */
    public void setEstado(String estado) {
        this.estado = estado;
    }

    
    /**
     * @return the idAgenda
     */
    public int getIdAgenda() {
        return idAgenda;
    }

    
    /**
     * @param idAgenda the idAgenda to set
     */
    public void setIdAgenda(int idAgenda) {
        this.idAgenda = idAgenda;
    }

    
    /**
     * @return the categoria
     */
    public String getCategoria() {
        return categoria;
    }

    
    /**
     * @param categoria the categoria to set
     */
    public void setCategoria(String categoria) {
        this.categoria = categoria;
    }

    
    /**
     * @return the chatDetalle
     */
    public List<Chat> getChatDetalle() {
        return chatDetalle;
    }

    
    /**
     * @param chatDetalle the chatDetalle to set
     */
    public void setChatDetalle(List<Chat> chatDetalle) {
        this.chatDetalle = chatDetalle;
    }

    
    /**
     * @return the serialversionuid
     */
    public static long getSerialVersionUID() {
        return serialVersionUID;
    }
        
}
