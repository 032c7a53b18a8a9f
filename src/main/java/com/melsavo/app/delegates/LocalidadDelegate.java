/*
 * Callback that delivers a localidad result as an array of strings.
 */
package com.melsavo.app.delegates;

public interface LocalidadDelegate {

    void resultLocalidad(String[] localidad);

}
