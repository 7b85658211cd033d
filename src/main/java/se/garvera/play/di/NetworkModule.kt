/*
 * Provides one shared OkHttpClient, Gson and Retrofit.Builder; the builder stays unbuilt so other
 * modules add a base URL.
 */
package se.garvera.play.di

import com.google.gson.GsonBuilder
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import org.koin.dsl.module
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.util.concurrent.TimeUnit

/**
 * Each of the connect, read and write timeouts is 2000 ms.
 */
const val TIMEOUT_MILLIS = 2000L

val networkModule = module {
    single {
        OkHttpClient.Builder()
            .connectTimeout(TIMEOUT_MILLIS, TimeUnit.MILLISECONDS)
            .readTimeout(TIMEOUT_MILLIS, TimeUnit.MILLISECONDS)
            .writeTimeout(TIMEOUT_MILLIS, TimeUnit.MILLISECONDS)
            .addInterceptor(HttpLoggingInterceptor().setLevel(HttpLoggingInterceptor.Level.BODY))
            .build()
    }

    single {
        Retrofit.Builder()
            .client(get())
            .addConverterFactory(GsonConverterFactory.create(get()))
    }

    // Declared after the builder; Koin resolves get() only when the builder is first requested.
    single { GsonBuilder().create() }
}
