// Stand-in for React Native's OkHttpClientProvider: the network module's client comes from the
// factory the app set, else from the plain builder.
package com.facebook.react.modules.network;

import android.content.Context;

import okhttp3.OkHttpClient;

public final class OkHttpClientProvider {
  private static OkHttpClientFactory factory;

  private OkHttpClientProvider() {}

  public static void setOkHttpClientFactory(OkHttpClientFactory clientFactory) {
    factory = clientFactory;
  }

  public static OkHttpClient.Builder createClientBuilder(Context context) {
    return new OkHttpClient.Builder();
  }

  public static OkHttpClient createClient(Context context) {
    return factory != null ? factory.createNewNetworkModuleClient() : createClientBuilder(context).build();
  }
}
