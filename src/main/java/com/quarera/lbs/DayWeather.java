/*
 * Plain holder of one day's weather; the parser fills only type and fengli.
 */
package com.quarera.lbs;

public class DayWeather {
	public String date;
	public String high;
	public String low;
	public String fengli;

	public String type;
	public String fengxiang;

	public String fl;
	public String fx;
	
}
