package biz.velnovia.wa_lib.service;

import java.util.Locale;

/**
 * Distanze scritte (es. "850 m", "1.2 km") e pronunciate in italiano (es. "850 metri",
 * "1,2 chilometri").
 */
public class Costants {

	public static String writeDistance(float m){
		int metres = Math.round(m);
		if(metres < 1000)
			return metres + " m";
		return String.format(Locale.US, "%.1f km", m / 1000f);
	}

	public static String speakDistance(float m){
		int metres = Math.round(m);
		if(metres < 1000)
			return metres == 1 ? "1 metro" : metres + " metri";
		int tenths = Math.round(m / 100f); // decimi di chilometro
		if(tenths % 10 != 0)
			return (tenths / 10) + "," + (tenths % 10) + " chilometri";
		return tenths == 10 ? "1 chilometro" : (tenths / 10) + " chilometri";
	}
}
