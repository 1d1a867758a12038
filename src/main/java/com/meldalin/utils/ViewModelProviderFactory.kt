/*
 * Creates any requested view model by reflection. It calls the class's public constructor that
 * takes exactly (Application, MeldalinService, Session) and passes the instances held here.
 */
package com.meldalin.utils

import android.app.Application
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.meldalin.sdk.api.service.MeldalinService
import com.meldalin.sdk.utils.Session

/**
 * Creates every view model of the app: each takes (Application, MeldalinService, Session).
 */
class ViewModelProviderFactory(
    private val application: Application,
    private val meldalinService: MeldalinService,
    private val session: Session
) : ViewModelProvider.NewInstanceFactory() {

    /**
     * getConstructor throws NoSuchMethodException when the class has no public constructor with
     * that exact signature.
     */
    override fun <T : ViewModel> create(modelClass: Class<T>): T =
        modelClass.getConstructor(Application::class.java, MeldalinService::class.java, Session::class.java)
            .newInstance(application, meldalinService, session)
}
