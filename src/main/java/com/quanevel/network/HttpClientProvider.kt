/*
 * Lazily builds one shared OkHttpClient on first access. It has a 10-second connect timeout and
 * retries on connection failure, and it has no pings and no read timeout, so a long-lived read
 * never expires on its own.
 */
package com.quanevel.network

import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient

object HttpClientProvider {
    val client: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .pingInterval(0, TimeUnit.SECONDS) // пинг отключен
            .retryOnConnectionFailure(true)
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(0, TimeUnit.MILLISECONDS) // без таймаута чтения
            .addInterceptor { chain ->
                chain.proceed(chain.request().newBuilder().build())
            }
            .build()
    }
}
