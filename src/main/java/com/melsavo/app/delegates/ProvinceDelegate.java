/*
 * Callback that delivers province results as an array of strings.
 */
package com.melsavo.app.delegates;

public interface ProvinceDelegate {

    void resultProvince(String[] provincia);

}
