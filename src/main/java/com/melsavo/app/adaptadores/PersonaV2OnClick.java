/*
 * Callback given a tapped view and the id of its person.
 */
package com.melsavo.app.adaptadores;

import android.view.View;

public interface PersonaV2OnClick {
    void onClick(View view,String id);
}
