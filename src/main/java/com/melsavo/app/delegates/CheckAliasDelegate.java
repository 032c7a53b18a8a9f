/*
 * Callback that receives an integer result code from an alias check.
 */
package com.melsavo.app.delegates;

public interface CheckAliasDelegate {

    void resultCheckAlias(int codigo);

}
