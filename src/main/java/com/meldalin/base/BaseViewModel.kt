/*
 * Base of the view models: it holds the service and session for subclasses. It keeps the screen's
 * navigator only weakly, so a destroyed screen is not kept alive. The load method turns a pending
 * Retrofit call into LiveData.
 */
package com.meldalin.base

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.meldalin.sdk.api.service.MeldalinService
import com.meldalin.sdk.extensions.Result
import com.meldalin.sdk.extensions.awaitResult
import com.meldalin.sdk.utils.Session
import java.lang.ref.WeakReference
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.launch
import retrofit2.Response

abstract class BaseViewModel<N>(
    application: Application,
    val meldalinService: MeldalinService,
    val session: Session
) : AndroidViewModel(application) {

    private var navigatorReference: WeakReference<N>? = null

    val navigator: N?
        get() = navigatorReference?.get()

    fun setNavigator(navigator: N) {
        navigatorReference = WeakReference(navigator)
    }

    /**
     * Awaits a Retrofit call and hands its [Result] to whoever observes.
     */
    protected fun <T : Any> load(call: Deferred<Response<T>>): LiveData<Result<T>> {
        val result = MutableLiveData<Result<T>>()
        // viewModelScope runs on the main thread, so setting value here is allowed. Clearing the
        // view model cancels the wait, and the LiveData then stays empty.
        viewModelScope.launch { result.value = call.awaitResult() }
        return result
    }
}
