package com.pririrex.libs.app_widgets.weather.receivers;

/**
 * The weather widget.
 */
public class WeatherAppWidgetProvider extends BaseWeatherAppWidgetProvider {
}
