/*
 * Defines integer codes for the twelve zodiac signs as plain constants rather than an enum,
 * numbered 1 to 12 in calendar order starting from Capricorn.
 */
package com.melsavo.app.modelos;

public class ZodiacTypes {

	public static final int CAPRICORN = 1; // capricornio
	public static final int AQUARIUS = 2; // acuario
	public static final int PISCES = 3; // piscis
	public static final int ARIES = 4; // aries
	public static final int TAURUS = 5; // tauro
	public static final int GEMINI = 6; // geminis
	public static final int CANCER = 7; // cancer
	public static final int LEO = 8; // leo
	public static final int VIRGO = 9; // virgo
	public static final int LIBRA = 10; // libra
	public static final int SCORPIO = 11; // escorpio
	public static final int SAGITTARIUS = 12; // sagitario

	/**
	 * Private, so the class only holds constants and cannot be instantiated.
	 */
	private ZodiacTypes() {
	}
}
