/*
 * Stand-in for Huawei's com.huawei.hmf.tasks.Task (HMS, a device service not served by any registry
 * here): the outcome of an analysis, handed to its listeners on the main thread, after the caller has
 * added them; a listener added later is told at once.
 */
package com.huawei.hmf.tasks;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class Task<TResult> {
    private final TResult resultado;
    private final Exception error;
    private final List<OnSuccessListener<TResult>> exitos = new ArrayList<>();
    private final List<OnFailureListener> fallos = new ArrayList<>();
    private boolean avisada;

    /** A finished task: its result, or the exception (not null) that made it fail. */
    public Task(TResult resultado, Exception error) {
        this.resultado = resultado;
        this.error = error;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                avisada = true;
                avisar();
            }
        });
    }

    public Task<TResult> addOnSuccessListener(OnSuccessListener<TResult> listener) {
        exitos.add(listener);
        if (avisada) {
            avisar();
        }
        return this;
    }

    public Task<TResult> addOnFailureListener(OnFailureListener listener) {
        fallos.add(listener);
        if (avisada) {
            avisar();
        }
        return this;
    }

    private void avisar() {
        if (error == null) {
            for (OnSuccessListener<TResult> listener : exitos) {
                listener.onSuccess(resultado);
            }
        } else {
            for (OnFailureListener listener : fallos) {
                listener.onFailure(error);
            }
        }
        exitos.clear();
        fallos.clear();
    }
}
