/*
 * Builds two Retrofit service interfaces as singletons, each with its own base URL, and registers
 * factories that get their dependencies from Koin.
 */
package se.garvera.play.di

import org.koin.dsl.module
import retrofit2.Retrofit
import se.garvera.play.config2.VimeoClient
import se.garvera.play.config2.VimeoClientImpl
import se.garvera.play.config2.VimeoLiveService
import se.garvera.play.config2.VimeoPlayerApi
import se.garvera.play.network.VimeoRepository
import se.kh.play.BuildConfig

/**
 * Dependency injector for the Vimeo clients and services
 */
val apiModule = module {

    factory { VimeoRepository(get()) }

    factory<VimeoClient> { VimeoClientImpl(get(), get()) }

    single {
        // The same Retrofit.Builder singleton is reused, so each chain must set its own baseUrl
        // before build().
        get<Retrofit.Builder>()
            .baseUrl(BuildConfig.VIMEO_PLAYER_URL)
            .build().create(VimeoPlayerApi::class.java)
    }

    single {
        get<Retrofit.Builder>()
            .baseUrl(BuildConfig.VIMEO_LIVE_URL)
            .build().create(VimeoLiveService::class.java)
    }
}
