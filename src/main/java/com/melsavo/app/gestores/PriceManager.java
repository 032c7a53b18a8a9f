/*
 * Keeps two shared price lists in memory: elements is searched by payment method or id, and
 * elementsc by payment method and a credits amount compared with getId(). It also turns
 * purchase-result JSON into updates on a Usuario. Each result parser reads the "result" object,
 * copies credits or an end date onto the user, and clears the premium purchase state held by
 * AppMelsavo (empty map, purchase type -1, empty premium type). Parse errors are logged and the
 * user passed in is still returned. getInstance creates the instance lazily, and any constructor
 * call replaces the shared reference.
 */
package com.melsavo.app.gestores;

import com.melsavo.app.modelos.Price;
import com.melsavo.app.modelos.Usuario;
import com.melsavo.app.utiles.Log;
import com.melsavo.app.vistas.inicio.AppMelsavo;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public class PriceManager {
    private ArrayList<Price> elements;
    private ArrayList<Price> elementsc;
    private static PriceManager manager;

    public PriceManager() {
        elements = new ArrayList<Price>();
        elementsc = new ArrayList<Price>();
        manager = this;
    }

    public static PriceManager getInstance() {
        if (manager == null) {
            manager = new PriceManager();
        }
        return manager;
    }


    /**
     * Returns the first price in elements whose payment method equals t, or null; later prices
     * with the same method are reached only through getAllFromTipo.
     */
    public Price getPrice(String t) {
        Price p;
        for (int i = 0; i < elements.size(); i++) {
            p = elements.get(i);
            if (p.getPaymentMethod().equals(t)) {
                return p;
            }
        }
        return null;
    }

    /**
     * Collects every price in elements with payment method t in list order; returns an empty list,
     * never null, when none match.
     */
    public ArrayList<Price> getAllFromTipo(String t) {
        ArrayList<Price> precios = new ArrayList<Price>();
        Price p;
        for (int i = 0; i < elements.size(); i++) {
            p = elements.get(i);
            if (p.getPaymentMethod().equals(t)) {
                precios.add(p);
            }
        }
        return precios;
    }

    /**
     * Same filter as getAllFromTipo, applied to the elementsc list.
     */
    public ArrayList<Price> getAllFromTipoC(String t) {
        ArrayList<Price> precios = new ArrayList<Price>();
        Price p;
        for (int i = 0; i < elementsc.size(); i++) {
            p = elementsc.get(i);
            if (p.getPaymentMethod().equals(t)) {
                precios.add(p);
            }
        }
        return precios;
    }

    /**
     * Both conditions must hold: the payment method must equal t and getId() must equal credits.
     * For ("x", 100), only an elementsc entry with method "x" and id 100 matches; otherwise the
     * result is null.
     */
    public Price getPriceC(String t, int credits) {
        Price p;
        for (int i = 0; i < elementsc.size(); i++) {
            p = elementsc.get(i);
            if (p.getPaymentMethod().equals(t) && p.getId() == credits) {
                return p;
            }
        }
        return null;
    }

    /**
     * Empties both lists in place, so any list a caller got from getAll or getAllC, or passed in
     * through a setter, is emptied too.
     */
    public void clean() {
        elements.clear();
        elementsc.clear();
    }

    /**
     * Replaces elementsc with the caller's list reference; getAllFromTipoC and getPriceC search it
     * from then on.
     */
    public void SetElementsC(ArrayList<Price> elements) {
        this.elementsc = elements;
    }

    public void SetElements(ArrayList<Price> elements) {
        this.elements = elements;
    }

    public ArrayList<Price> getAllC() {
        return elementsc;
    }

    public ArrayList<Price> getAll() {
        return elements;
    }

    /**
     * Searches only elements and not elementsc, matching by int id.
     */
    public Price getElementById(int id) {
        for (int i = 0; i < elements.size(); i++) {
            if (elements.get(i).getId() == id)
                return elements.get(i);
        }
        return null;
    }

  /**
   * Expects JSON shaped like {"result": {"credits": n}}; a missing key or a non-integer value
   * throws, which skips both the user update and the premium reset.
   */
  public Usuario procesarResultCreditsPayPal(String result, Usuario user) {
    try {
      JSONObject objJson = new JSONObject(result);
      JSONObject res = objJson.getJSONObject("result");
      user.setCredits(res.getInt("credits"));
      // Stores the updated user in AppMelsavo before the premium purchase state is reset.
      AppMelsavo.getInstance().setUsuario(user);

      AppMelsavo.getInstance().setMapPremium(new HashMap<String, String>());
      AppMelsavo.getInstance().setTipoCompraPremium(-1);
      AppMelsavo.getInstance().setTipoPremium("");
    } catch (Exception e) {
      Log.e("Error al procesar pago creditos paypal " + e.toString());
    }
    return user;
  }



  /**
   * Applies only when result.items has "endDate"; without it the user and premium state are left
   * untouched, but no error is logged.
   */
  public Usuario procesarResultVipPayPal(String result, Usuario user) {
    try {
      JSONObject objJson = new JSONObject(result);
      JSONObject res = objJson.getJSONObject("result");
      JSONObject obj = res.getJSONObject("items");
      if (obj.has("endDate")) {
        user.setRenewenddate(obj.getString("endDate"));
        AppMelsavo.getInstance().setUsuario(user);

        AppMelsavo.getInstance().setMapPremium(new HashMap<String, String>());
        AppMelsavo.getInstance().setTipoCompraPremium(-1);
        AppMelsavo.getInstance().setTipoPremium("");
      }
    } catch (Exception e) {
      Log.e("Error al procesar pago vip paypal " + e.toString());
    }
    return user;
  }

  /**
   * Treats the literal text "null" in endDate as absent, so that case leaves the user and premium
   * state unchanged.
   */
  public Usuario procesarResultVipGoogle(String result, Usuario user) {
    try {
      JSONObject objJson = new JSONObject(result);
      JSONObject res = objJson.getJSONObject("result");
      JSONObject obj = res.getJSONObject("items");
      if (obj.has("endDate") && !obj.getString("endDate").equals("null")) {
        user.setRenewenddate(obj.getString("endDate"));
        AppMelsavo.getInstance().setUsuario(user);

        AppMelsavo.getInstance().setMapPremium(new HashMap<String, String>());
        AppMelsavo.getInstance().setTipoCompraPremium(-1);
        AppMelsavo.getInstance().setTipoPremium("");
      }
    } catch (Exception e) {
      Log.e("Error al procesar pago vip google " + e.toString());
    }
    return user;
  }

  /**
   * Sets credits and resets the premium state like the PayPal variant, but does not call
   * setUsuario, so the caller receives the updated user and must store it.
   */
  public Usuario procesarResultCreditsGoogle (String result, Usuario user) {
    try {
      JSONObject objJson = new JSONObject(result);
      JSONObject res = objJson.getJSONObject("result");
      user.setCredits(res.getInt("credits"));
      AppMelsavo.getInstance().setMapPremium(new HashMap<String, String>());
      AppMelsavo.getInstance().setTipoCompraPremium(-1);
      AppMelsavo.getInstance().setTipoPremium("");
    } catch (Exception e) {
      Log.e("Error al procesar pago creditos Google " + e.toString());
    }
    return user;
  }
}
