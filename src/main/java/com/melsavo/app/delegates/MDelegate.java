/*
 * General callback that hands an Mresponse result to its implementer.
 */
package com.melsavo.app.delegates;

import com.melsavo.app.gestores.Mresponse;

public interface MDelegate {

    void result(Mresponse mensaje);

}
