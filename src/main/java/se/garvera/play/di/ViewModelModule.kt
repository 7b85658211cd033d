/*
 * Registers VimeoLiveViewModel, whose two constructor arguments Koin resolves from the container.
 */
package se.garvera.play.di

import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.dsl.module
import se.garvera.play.ui.player.vimeo.VimeoLiveViewModel

/**
 * Dependency injector for the ViewModel's
 */
val viewModelModule = module {
    viewModel { VimeoLiveViewModel(get(), get()) }
}
