/*
 * An empty class that declares no fields, methods or constructors.
 */
package com.melsavo.app;

public class GcmIntentService {
}
