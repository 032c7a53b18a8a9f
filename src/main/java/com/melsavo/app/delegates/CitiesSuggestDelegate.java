/*
 * Callback that receives the City list produced by a city suggestion request.
 */
package com.melsavo.app.delegates;

import com.melsavo.app.modelos.City;

import java.util.ArrayList;

public interface CitiesSuggestDelegate {

    void resultCitiesSuggest(ArrayList<City> list);

}
