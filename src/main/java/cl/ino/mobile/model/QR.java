/*
 * Holds one QR entry built from a JSON object and passes it between screens as a Parcelable. The
 * Parcel constructor and writeToParcel must keep the same field order (nombre, descripcion,
 * inoCoins), or the values read back are shifted.
 */
package cl.ino.mobile.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

/**
 * A QR accepted by the coins game (the "data" of qr/getQR), handed to the result screen in a
 * Bundle under "datosQr".
 */
public class QR implements Parcelable {

    private String nombre;
    private String descripcion;
    private int inoCoins;

    public QR() {
    }

    /**
     * Reads in exactly the order writeToParcel writes, so a new field must go at the same position
     * in both.
     */
    protected QR(Parcel in) {
        nombre = in.readString();
        descripcion = in.readString();
        inoCoins = in.readInt();
    }

    /**
     * Missing keys give "" and 0.
     */
    public static QR build(JSONObject obj) {
        QR qr = new QR();
        qr.setNombre(obj.optString("nombre"));
        qr.setDescripcion(obj.optString("descripcion"));
        qr.setInoCoins(obj.optInt("inoCoins"));
        return qr;
    }

    /**
     * Android uses this to rebuild a QR from a Bundle; newArray only sizes an empty array.
     */
    public static final Creator<QR> CREATOR = new Creator<QR>() {
        @Override
        public QR createFromParcel(Parcel in) {
            return new QR(in);
        }

        @Override
        public QR[] newArray(int size) {
            return new QR[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(nombre);
        dest.writeString(descripcion);
        dest.writeInt(inoCoins);
    }

    public String getNombre() {
        return nombre;
    }

    public void setNombre(String nombre) {
        this.nombre = nombre;
    }

    public String getDescripcion() {
        return descripcion;
    }

    public void setDescripcion(String descripcion) {
        this.descripcion = descripcion;
    }

    public int getInoCoins() {
        return inoCoins;
    }

    public void setInoCoins(int inoCoins) {
        this.inoCoins = inoCoins;
    }
}
