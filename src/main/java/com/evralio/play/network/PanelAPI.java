package com.evralio.play.network;

/**
 * Retrofit interface of the panel. RetrofitClient creates it; the panel calls go through
 * PanelHttp and ActivationCodeHelper.
 */
public interface PanelAPI {
}
