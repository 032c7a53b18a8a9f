package com.melsavo.app.utiles;

/**
 * A form field: Connector.getQuery URL-encodes both parts as name=value.
 */
public interface NameValuePair {

    /**
     * The raw name. getQuery encodes it, so it must not be encoded beforehand.
     */
    String getName();

    String getValue();
}
