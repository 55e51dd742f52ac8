/*
 * One forecast day, read from the JSON keys date, high, low and conditions.
 */
package com.callavia.android.mainactivity.model

data class DailyWeather(val date: String, val high: Int, val low: Int, val conditions: String)
