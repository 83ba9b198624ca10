/*
 * Stand-in for Estimote's requirements wizard (com.estimote.mustard.rx_goodness.rx_requirements_wizard,
 * not served by any registry here): checks what beacon scanning needs (a Bluetooth adapter that is on,
 * the location permission, location turned on) and calls back the caller's functions with the outcome.
 * It only checks; it asks the user for nothing.
 */
package com.estimote.mustard.rx_goodness.rx_requirements_wizard;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;

import androidx.core.content.ContextCompat;
import androidx.core.location.LocationManagerCompat;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

public class RequirementsWizard {

    public void fulfillRequirements(Activity activity, Function0<Unit> onRequirementsFulfilled,
                                    Function1<List<? extends Requirement>, Unit> onRequirementsMissing,
                                    Function1<Throwable, Unit> onError) {
        List<Requirement> faltantes = new ArrayList<>();
        try {
            BluetoothManager bluetooth = (BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE);
            BluetoothAdapter adaptador = bluetooth == null ? null : bluetooth.getAdapter();
            if (adaptador == null) {
                faltantes.add(Requirement.BLUETOOTH_NOT_SUPPORTED);
            } else if (!adaptador.isEnabled()) {
                faltantes.add(Requirement.BLUETOOTH_DISABLED);
            }
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED) {
                faltantes.add(Requirement.LOCATION_PERMISSION_DENIED);
            }
            LocationManager ubicacion = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
            if (ubicacion == null || !LocationManagerCompat.isLocationEnabled(ubicacion)) {
                faltantes.add(Requirement.LOCATION_DISABLED);
            }
        } catch (RuntimeException e) {
            onError.invoke(e);
            return;
        }
        if (faltantes.isEmpty()) {
            onRequirementsFulfilled.invoke();
        } else {
            onRequirementsMissing.invoke(faltantes);
        }
    }
}
