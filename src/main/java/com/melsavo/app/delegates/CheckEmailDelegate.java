/*
 * Callback that receives an integer result code from an email check.
 */
package com.melsavo.app.delegates;

public interface CheckEmailDelegate {

    void resultCheckEmail(int code);
}
