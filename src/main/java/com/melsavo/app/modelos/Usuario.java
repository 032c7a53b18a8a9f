/*
 * Holds one user's profile as a mutable bean: identity, photo, location, age-range settings,
 * account and renewal values, and many string lists of profile attributes, each behind a plain
 * getter and setter. A few getters derive display text instead of returning the field. Age and age
 * bounds become strings with placeholders, and city and province are joined into one location. The
 * photo getters fall back from the photo list to the stored URL, and then to a drawable chosen by
 * gender. Setters validate nothing, so derived getters see whatever was last stored, and lists
 * handed to setters are kept by reference, not copied.
 */
package com.melsavo.app.modelos;

import com.melsavo.app.R;
import com.melsavo.app.utiles.Utiles;

import java.util.ArrayList;
import java.util.LinkedList;

public class Usuario {

	private String id;
	/**
	 * Starts as an empty string rather than null, like city, province and country.
	 */
	private String alias = "";
	/**
	 * Either an address or the marker "nophoto", which getPhotoURL swaps for a gender-based
	 * default; getPhoto returns it unchanged.
	 */
	private String photoURL;
	private int photoStatus;
	/**
	 * Only the value 1 is tested. The default-photo methods pick one drawable for 1 and the other
	 * for every other value, including 0 when never set.
	 */
	private int gender;
	/**
	 * 0 means there is no age to show: getAge and getCleanAge return an empty string for it.
	 */
	private int age;
	/**
	 * The empty default matters, because getLocalizacion compares city and province with "" and
	 * treats an empty value as absent.
	 */
	private String city = "";
	private int city_id;
	private String province = "";
	private int province_id;
	/**
	 * May hold the literal text "null", which getPresentacion turns into an empty string.
	 */
	private String presentacion;
	private String email;
	/**
	 * Split on '-' by the getBirthday* methods, which read piece 0 as day, piece 1 as month and
	 * piece 2 as year.
	 */
	private String birthday;
	private int language;
	private int seek;
	/**
	 * A value of 0 is shown as "_" by getMinAge.
	 */
	private int minAge;
	/**
	 * Both 0 and 1000 are shown as "_" by getMaxAge.
	 */
	private int maxAge;
	private int where;
	private String operator;
	private String mobile;
	private int country_id;
	private String country = "";
	private String online;
	private int via;
	private int status;
	private int percentage;
	private ArrayList<String> to;
	/**
	 * Starts empty. setFotografia appends to it, and getMainPhoto and getIdMainPhoto search it
	 * before falling back to photoURL and photoId.
	 */
	private ArrayList<Fotografia> fotografias = new ArrayList<Fotografia>();
	private boolean invisible = false;
	private int credits = 0;
	private int vip = 0;
	/**
	 * Fallback id that getIdMainPhoto returns only when fotografias is empty.
	 */
	private int photoId;
	private boolean trial = false;
	private long inicio;
	private int renewvip;
	private String renewenddate;
	private String renewdate;
	private String renewduracion;
	private String renewduraciontipo;
	private String renewCuanto;
	private String renewSuscripcion;
	private String renewPrice;
	private int renewCurrency;
	private int onlyLanguage;

	
	/**
	 * All these lists start empty, so their getters return null only after a setter was given
	 * null. Setters replace the list object, while a caller that adds to a returned list changes
	 * this user's list directly.
	 */
	private LinkedList<String> listaToPersonalData 			= new LinkedList<String>();
	private LinkedList<String> listaDETPersonality 			= new LinkedList<String>();
	private LinkedList<String> listaROMPersonality 			= new LinkedList<String>();
	private LinkedList<String> listaIRRPersonality 			= new LinkedList<String>();
	private LinkedList<String> listaCULPersonality 			= new LinkedList<String>();
	private LinkedList<String> listaEDUPersonality 			= new LinkedList<String>();
	private LinkedList<String> listaCOMPersonality 			= new LinkedList<String>();
	private LinkedList<String> listaOPTPersonality 			= new LinkedList<String>();
	private LinkedList<String> listaREFPersonality 			= new LinkedList<String>();
	private LinkedList<String> listaESPPersonality 			= new LinkedList<String>();
	private LinkedList<String> listaHUMPersonality 			= new LinkedList<String>();
	private LinkedList<String> listaCINInterests			= new LinkedList<String>();
	private LinkedList<String> listaFDEInterests			= new LinkedList<String>();
	private LinkedList<String> listaMUSInterests			= new LinkedList<String>();
	private LinkedList<String> listaAFIInterests			= new LinkedList<String>();
	private LinkedList<String> listaLFRInterests			= new LinkedList<String>();
	private LinkedList<String> listaPDEInterests			= new LinkedList<String>();
	private LinkedList<String> listaHIJDescription			= new LinkedList<String>();
	private LinkedList<String> listaIDIDescription			= new LinkedList<String>();
	private LinkedList<String> listaALTDescription			= new LinkedList<String>();
	private LinkedList<String> listaTRADescription			= new LinkedList<String>();
	private LinkedList<String> listaPRADescription			= new LinkedList<String>();
	private LinkedList<String> listaPESDescription			= new LinkedList<String>();
	private LinkedList<String> listaBEBDescription			= new LinkedList<String>();
	private LinkedList<String> listaOSXDescription			= new LinkedList<String>();
	private LinkedList<String> listaCONDescription			= new LinkedList<String>();
	private LinkedList<String> listaPARDescription			= new LinkedList<String>();
	private LinkedList<String> listaAPADescription			= new LinkedList<String>();
	private LinkedList<String> listaREGDescription			= new LinkedList<String>();
	private LinkedList<String> listaFUMDescription			= new LinkedList<String>();
	private LinkedList<String> listaESTDescription			= new LinkedList<String>();
	private LinkedList<String> listaORIDescription			= new LinkedList<String>();

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	/**
	 * Returns the stored value as is, including the "nophoto" marker; getPhotoURL gives the
	 * address to display.
	 */
	public String getPhoto() {
		return photoURL;
	}

	/**
	 * Replaces the "nophoto" marker with getDefaultPhotoUrl(); any other value is returned
	 * untouched.
	 */
	public String getPhotoURL() {

		if (this.photoURL.equals("nophoto")) {
			return getDefaultPhotoUrl();
		} else {
			return this.photoURL;
		}
	}

	public String getDefaultPhotoUrl() {
		if (this.gender == 1) {
			return "drawable://2131230978";
		} else {
			return "drawable://2131230962";
		}
	}

	/**
	 * Returns an R.drawable id instead of a URL string, chosen by the same gender == 1 test as
	 * getDefaultPhotoUrl.
	 */
	public int getDefaultPhotoResId() {
		if (this.gender == 1) {
			return R.drawable.detalle_persona_big;
		} else {
			return R.drawable.detalle_mujer_big;
		}
	}


	public void setPhotoURL(String photoURL) {
		this.photoURL = photoURL;
	}

	public int getGender() {
		return gender;
	}

	public void setGender(int gender) {
		this.gender = gender;
	}

	/**
	 * Raw numeric age; getAge and getCleanAge give its text forms.
	 */
	public int getEdad() {
		return this.age;
	}

	/**
	 * Formats the age as a suffix for other text: age 25 gives ", 25". Age 0 gives "", so no
	 * separator is left behind when there is no age.
	 */
	public String getAge() {
		String a;
		
		if (age == 0) {
			a = "";
		} else {
			a = ", " + age;
		}
		
		return a;
	}
	/**
	 * Same as getAge but without the leading comma: 25 gives "25", and 0 gives "".
	 */
	public String getCleanAge() {
		String a;
		
		if (age == 0) {
			a = "";
		} else {
			a = "" + age;
		}
		
		return a;
	}

	public void setAge(int age) {
		this.age = age;
	}
	
	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public int getCity_id() {
		return city_id;
	}

	public void setCity_id(int city_id) {
		this.city_id = city_id;
	}

	public String getProvince() {
		return province;
	}

	public void setProvince(String province) {
		this.province = province;
	}

	public int getProvince_id() {
		return province_id;
	}

	public void setProvince_id(int province_id) {
		this.province_id = province_id;
	}

	public String getOnline() {
		return online;
	}

	public void setOnline(String online) {
		this.online = online;
	}

	public int getVia() {
		return via;
	}
	public void setVia(int via) {
		this.via = via;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public int getPhotoStatus() {
		return photoStatus;
	}

	public void setPhotoStatus(int photoStatus) {
		this.photoStatus = photoStatus;
	}	
	
	public int getPercentage() {
		return percentage;
	}

	public void setPercentage(int percentage) {
		this.percentage = percentage;
	}

	/**
	 * Turns the literal string "null" into "" and writes that back to the field, so later calls
	 * see the empty string. Other values pass through unchanged.
	 */
	public String getPresentacion() {
		
		if (presentacion.equals("null")) {
			presentacion = "";
		}
		
		return presentacion;
	}

	public void setPresentacion(String presentacion) {
		this.presentacion = presentacion;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getBirthday() {
		return birthday;
	}

	/**
	 * Reads piece 2 of the birthday split at '-', so "05-03-1990" gives "1990". A birthday with
	 * fewer than three pieces makes the array index fail.
	 */
	public String getBirthdayY() {
		return Utiles.split(birthday, "-")[2];
	}

	/**
	 * Piece 1 of the split: "05-03-1990" gives "03".
	 */
	public String getBirthdayM() {
		return Utiles.split(birthday, "-")[1];
	}

	/**
	 * Piece 0 of the split: "05-03-1990" gives "05".
	 */
	public String getBirthdayD() {
		return Utiles.split(birthday, "-")[0];
	}
	
	public void setBirthday(String birthday) {
		this.birthday = birthday;
	}

	public int getLanguage() {
		return language;
	}

	public void setLanguage(int language) {
		this.language = language;
	}

	public int getSeek() {
		return seek;
	}

	public void setSeek(int seek) {
		this.seek = seek;
	}

	/**
	 * Unlike the attribute lists, this field has no initial value, so it is null until setTo is
	 * called.
	 */
	public ArrayList<String> getTo() {
		return to;
	}

	public void setTo(ArrayList<String> to) {
		this.to = to;
	}

	/**
	 * Returns the placeholder "_" when minAge is 0; otherwise it returns the number as text, so 18
	 * gives "18".
	 */
	public String getMinAge() {

		String a;
		
		if (minAge == 0) {
			a = "_";
		} else {
			a = "" + minAge;
		}
		
		return a;
	}

	public void setMinAge(int minAge) {
		this.minAge = minAge;
	}

	/**
	 * Both 1000 and 0 map to the placeholder "_", so either one displays like an unset minimum; 40
	 * gives "40".
	 */
	public String getMaxAge() {
			
		String a;
		
		if (maxAge == 1000) {
			a = "_";
		} else if (maxAge == 0) {
			a = "_";
		} else {
			a = "" + maxAge;
		}

		return a;
	}

	public void setMaxAge(int maxAge) {
		this.maxAge = maxAge;
	}

	public int getWhere() {
		return where;
	}

	public void setWhere(int where) {
		this.where = where;
	}

	public String getOperator() {
		return operator;
	}
	
	public void setOperator(String operator) {
		this.operator = operator;
	}

	public String getMobile() {
		return mobile;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	public int getCountry_id() {
		return country_id;
	}

	public void setCountry_id(int country_id) {
		this.country_id = country_id;
	}

	public LinkedList<String> getListaToPersonalData() {
		return listaToPersonalData;
	}

	public void setListaToPersonalData(LinkedList<String> listaToPersonalData) {
		this.listaToPersonalData = listaToPersonalData;
	}

	public LinkedList<String> getListaDETPersonality() {
		return listaDETPersonality;
	}

	public void setListaDETPersonality(LinkedList<String> listaDETPersonality) {
		this.listaDETPersonality = listaDETPersonality;
	}

	public LinkedList<String> getListaROMPersonality() {
		return listaROMPersonality;
	}

	public void setListaROMPersonality(LinkedList<String> listaROMPersonality) {
		this.listaROMPersonality = listaROMPersonality;
	}

	public LinkedList<String> getListaIRRPersonality() {
		return listaIRRPersonality;
	}

	public void setListaIRRPersonality(LinkedList<String> listaIRRPersonality) {
		this.listaIRRPersonality = listaIRRPersonality;
	}

	public LinkedList<String> getListaCULPersonality() {
		return listaCULPersonality;
	}

	public void setListaCULPersonality(LinkedList<String> listaCULPersonality) {
		this.listaCULPersonality = listaCULPersonality;
	}

	public LinkedList<String> getListaEDUPersonality() {
		return listaEDUPersonality;
	}

	public void setListaEDUPersonality(LinkedList<String> listaEDUPersonality) {
		this.listaEDUPersonality = listaEDUPersonality;
	}

	public LinkedList<String> getListaCOMPersonality() {
		return listaCOMPersonality;
	}

	public void setListaCOMPersonality(LinkedList<String> listaCOMPersonality) {
		this.listaCOMPersonality = listaCOMPersonality;
	}

	public LinkedList<String> getListaOPTPersonality() {
		return listaOPTPersonality;
	}

	public void setListaOPTPersonality(LinkedList<String> listaOPTPersonality) {
		this.listaOPTPersonality = listaOPTPersonality;
	}

	public LinkedList<String> getListaREFPersonality() {
		return listaREFPersonality;
	}

	public void setListaREFPersonality(LinkedList<String> listaREFPersonality) {
		this.listaREFPersonality = listaREFPersonality;
	}

	public LinkedList<String> getListaESPPersonality() {
		return listaESPPersonality;
	}

	public void setListaESPPersonality(LinkedList<String> listaESPPersonality) {
		this.listaESPPersonality = listaESPPersonality;
	}

	public LinkedList<String> getListaHUMPersonality() {
		return listaHUMPersonality;
	}

	public void setListaHUMPersonality(LinkedList<String> listaHUMPersonality) {
		this.listaHUMPersonality = listaHUMPersonality;
	}

	public LinkedList<String> getListaCINInterests() {
		return listaCINInterests;
	}

	public void setListaCINInterests(LinkedList<String> listaCINInterests) {
		this.listaCINInterests = listaCINInterests;
	}

	public LinkedList<String> getListaFDEInterests() {
		return listaFDEInterests;
	}

	public void setListaFDEInterests(LinkedList<String> listaFDEInterests) {
		this.listaFDEInterests = listaFDEInterests;
	}

	public LinkedList<String> getListaMUSInterests() {
		return listaMUSInterests;
	}

	public void setListaMUSInterests(LinkedList<String> listaMUSInterests) {
		this.listaMUSInterests = listaMUSInterests;
	}

	public LinkedList<String> getListaAFIInterests() {
		return listaAFIInterests;
	}
	
	public void setListaAFIInterests(LinkedList<String> listaAFIInterests) {
		this.listaAFIInterests = listaAFIInterests;
	}

	public LinkedList<String> getListaLFRInterests() {
		return listaLFRInterests;
	}

	public void setListaLFRInterests(LinkedList<String> listaLFRInterests) {
		this.listaLFRInterests = listaLFRInterests;
	}

	public LinkedList<String> getListaPDEInterests() {
		return listaPDEInterests;
	}

	public void setListaPDEInterests(LinkedList<String> listaPDEInterests) {
		this.listaPDEInterests = listaPDEInterests;
	}

	public LinkedList<String> getListaHIJDescription() {
		return listaHIJDescription;
	}

	public void setListaHIJDescription(LinkedList<String> listaHIJDescription) {
		this.listaHIJDescription = listaHIJDescription;
	}

	public LinkedList<String> getListaIDIDescription() {
		return listaIDIDescription;
	}

	public void setListaIDIDescription(LinkedList<String> listaIDIDescription) {
		this.listaIDIDescription = listaIDIDescription;
	}

	public LinkedList<String> getListaALTDescription() {
		return listaALTDescription;
	}

	public void setListaALTDescription(LinkedList<String> listaALTDescription) {
		this.listaALTDescription = listaALTDescription;
	}

	public LinkedList<String> getListaTRADescription() {
		return listaTRADescription;
	}

	public void setListaTRADescription(LinkedList<String> listaTRADescription) {
		this.listaTRADescription = listaTRADescription;
	}

	public LinkedList<String> getListaPRADescription() {
		return listaPRADescription;
	}

	public void setListaPRADescription(LinkedList<String> listaPRADescription) {
		this.listaPRADescription = listaPRADescription;
	}

	public LinkedList<String> getListaPESDescription() {
		return listaPESDescription;
	}

	public void setListaPESDescription(LinkedList<String> listaPESDescription) {
		this.listaPESDescription = listaPESDescription;
	}

	public LinkedList<String> getListaBEBDescription() {
		return listaBEBDescription;
	}

	public void setListaBEBDescription(LinkedList<String> listaBEBDescription) {
		this.listaBEBDescription = listaBEBDescription;
	}

	public LinkedList<String> getListaOSXDescription() {
		return listaOSXDescription;
	}

	public void setListaOSXDescription(LinkedList<String> listaOSXDescription) {
		this.listaOSXDescription = listaOSXDescription;
	}

	public LinkedList<String> getListaCONDescription() {
		return listaCONDescription;
	}

	public void setListaCONDescription(LinkedList<String> listaCONDescription) {
		this.listaCONDescription = listaCONDescription;
	}

	public LinkedList<String> getListaPARDescription() {
		return listaPARDescription;
	}

	public void setListaPARDescription(LinkedList<String> listaPARDescription) {
		this.listaPARDescription = listaPARDescription;
	}

	public LinkedList<String> getListaAPADescription() {
		return listaAPADescription;
	}

	public void setListaAPADescription(LinkedList<String> listaAPADescription) {
		this.listaAPADescription = listaAPADescription;
	}

	public LinkedList<String> getListaREGDescription() {
		return listaREGDescription;
	}

	public void setListaREGDescription(LinkedList<String> listaREGDescription) {
		this.listaREGDescription = listaREGDescription;
	}

	public LinkedList<String> getListaFUMDescription() {
		return listaFUMDescription;
	}

	public void setListaFUMDescription(LinkedList<String> listaFUMDescription) {
		this.listaFUMDescription = listaFUMDescription;
	}

	public LinkedList<String> getListaESTDescription() {
		return listaESTDescription;
	}

	public void setListaESTDescription(LinkedList<String> listaESTDescription) {
		this.listaESTDescription = listaESTDescription;
	}

	public LinkedList<String> getListaORIDescription() {
		return listaORIDescription;
	}

	public void setListaORIDescription(LinkedList<String> listaORIDescription) {
		this.listaORIDescription = listaORIDescription;
	}

	/**
	 * Returns the live list, not a copy, so changes made by the caller affect the main-photo
	 * lookups.
	 */
	public ArrayList<Fotografia> getFotografias() {
		return fotografias;
	}

	public void setFotografias(ArrayList<Fotografia> fotografias) {
		this.fotografias = fotografias;
	}

	public boolean isInvisible() {
		return invisible;
	}

	public void setInvisible(boolean invisible) {
		this.invisible = invisible;
	}	
	
	/**
	 * Joins city and province and leaves out whichever is empty. ("Toledo","") gives "Toledo",
	 * ("","Castilla") gives "Castilla", both set gives "Toledo, Castilla", and both empty gives
	 * "".
	 */
	public String getLocalizacion() {
		
		String localizacion;
		
		// Checked first so that two empty parts give "" instead of ", ".
		if (getCity().equals("")&&getProvince().equals("")) {
			localizacion = "";
		} else {
			if (!getCity().equals("")&&getProvince().equals("")) {
				localizacion = getCity();
			} else {
				if (getCity().equals("")&&!getProvince().equals("")) {
					localizacion = getProvince();
				} else {
					localizacion = getCity() + ", " + getProvince();
				}
			}
		}

		return localizacion;
	}
	
	/**
	 * Returns the URL of the first photo in list order whose getMain() is 1, without checking
	 * getValida(). If the list is empty or has no such photo, it falls back to getPhotoURL(),
	 * which maps "nophoto" to the gender default.
	 */
	public String getMainPhoto() {
		
		String mainPhoto = getPhotoURL();
		
		if (fotografias.size() != 0) {
			for (int i = 0; i < fotografias.size(); i++) {
				if (fotografias.get(i).getMain() == 1) {
					return fotografias.get(i).getUrl();
				}
			}
			mainPhoto = getPhotoURL();
		} else {
			mainPhoto = getPhotoURL();
		}
		
		return mainPhoto;
	}

	/**
	 * Returns the id of the first photo with both getMain() and getValida() equal to 1. The
	 * fallbacks differ: an empty list returns the stored photoId, while a non-empty list with no
	 * main valid photo returns 0, not photoId.
	 */
	public int getIdMainPhoto() {
		
		int mainPhoto = 0;

		
		if (fotografias.size() != 0) {
			for (int i = 0; i < fotografias.size(); i++) {
				if (fotografias.get(i).getMain() == 1 && fotografias.get(i).getValida() == 1) {
					return fotografias.get(i).getId();
				}
			}
			mainPhoto = 0;
		} else {
			mainPhoto = getPhotoId();
		}
		
		return mainPhoto;
	}

	/**
	 * Appends rather than replaces, so calling it once per photo builds the list. When several
	 * photos are marked main, the earlier entries win in both main-photo searches.
	 */
	public void setFotografia(Fotografia f) {
		fotografias.add(f);
	}

	public int getCredits() {
		return credits;
	}

	public void setCredits(int credits) {
		this.credits = credits;
	}

	public int getVip() {
		return vip;
	}

	public void setVip(int vip) {
		this.vip = vip;
	}

	public void setPhotoId(int photoId) {
		this.photoId = photoId;
	}

	public int getPhotoId() {
		return photoId;
	}

	public boolean isTrial() {
		return trial;
	}

	public void setTrial(boolean trial) {
		this.trial = trial;
	}

	public long getInicio() {
		return inicio;
	}

	public void setInicio(long inicio) {
		this.inicio = inicio;
	}

	public int getRenewvip() {
		return renewvip;
	}

	public void setRenewvip(int renewvip) {
		this.renewvip = renewvip;
	}

	public String getRenewenddate() {
		return renewenddate;
	}

	public void setRenewenddate(String renewenddate) {
		this.renewenddate = renewenddate;
	}

	public String getRenewdate() {
		return renewdate;
	}

	public void setRenewdate(String renewdate) {
		this.renewdate = renewdate;
	}

	public void setRenewDuracion(String duracion) {
		this.renewduracion = duracion;
	}

	public String getRenewDuracion() {
		return this.renewduracion;
	}

	public String getRenewDuracionTipo() {
		return this.renewduraciontipo;
	}

	public void setRenewDuracionTipo(String tipo) {
		this.renewduraciontipo = tipo;
	}

	public String getRenewCuanto() {
		return renewCuanto;
	}

	public void setRenewCuanto(String renewCuanto) {
		this.renewCuanto = renewCuanto;
	}

	public void setRenewPrice(String renewPrice) {
		this.renewPrice = renewPrice;
	}

	public String getRenewPrice() {
		return this.renewPrice;
	}

	public void setRenewSuscripcion(String renewSuscripcion) {
		this.renewSuscripcion = renewSuscripcion;
	}

	public String getRenewSuscripcion() {
		return this.renewSuscripcion;
	}

	public void setRenewCurrency(int renewCurrency) {
		this.renewCurrency = renewCurrency;
	}

	public int getRenewCurrency() {
		return renewCurrency;
	}

	public void setOnlyLanguage(int onlyLanguage) {
		this.onlyLanguage = onlyLanguage;
	}

	public int getOnlyLanguage() {
		return onlyLanguage;
	}

	/**
	 * Starts as "" but, unlike city and province, is not part of getLocalizacion.
	 */
	public String getCountry() {
		return country;
	}

	public void setCountry(String country) {
		this.country = country;
	}


}
