/*
 * Callback that delivers the outcome of a login, wrapped in an Mresponse.
 */
package com.melsavo.app.delegates;

import com.melsavo.app.gestores.Mresponse;

public interface LoginDelegate {

    void resultLogin(Mresponse mensaje);

}
