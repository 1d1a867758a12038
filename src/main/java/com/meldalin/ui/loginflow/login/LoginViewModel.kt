/*
 * Signs a user in and, when the server answers 200, stores the token and deposit flag in the
 * session before requesting user configuration with the device coordinates. The login outcome
 * reaches observers only through callBackLogin. Error states are posted straight from the login
 * call. The success state is posted only after the configuration request ends, so the calls always
 * run login first, then configuration, then the post.
 */
package com.meldalin.ui.loginflow.login

import android.app.Application

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope

import com.bugfender.sdk.Bugfender
import com.google.gson.JsonObject
import com.meldalin.App
import com.meldalin.base.BaseViewModel
import com.meldalin.sdk.api.response.BaseResponse
import com.meldalin.sdk.api.response.UserDetails
import com.meldalin.sdk.api.service.MeldalinService
import com.meldalin.sdk.extensions.Result
import com.meldalin.sdk.ui.SignIn
import com.meldalin.sdk.utils.Session
import com.meldalin.utils.StateData

import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class LoginViewModel(application: Application, meldalinService: MeldalinService, session: Session) : BaseViewModel<LoginNavigator>(application, meldalinService, session) {

    /**
     * Taken from the session's UI data when present, otherwise a fresh SignIn.
     */
    var signIn: SignIn = session.uiData?.signIn ?: SignIn()

    /**
     * Each attempt posts at most one state here, because a login failure whose exception is null
     * posts nothing.
     */
    val callBackLogin = MutableLiveData<StateData<UserDetails?>>()

    fun userLogin(jsonObject: JsonObject) {
        Bugfender.d("Login", "User Login")
        viewModelScope.launch {
            // Success means a response arrived with any status, so the server code is checked
            // inside.
            when (val result: Result<BaseResponse<UserDetails?>> = meldalinService.userLogin(jsonObject)) {
                is Result.Success -> {
                    when (result.data.code) {
                        200 -> {
                            Bugfender.d("Login", "User Login Success")
                            // If a 200 response lacks data, auth or token, these assertions throw
                            // inside the coroutine and no state is posted.
                            session.token = result.data.data!!.auth!!.token!!
                            session.isDepositPaid = result.data.data.auth!!.isDepositPaid
                            val obj = JsonObject()
                            // When no location is known, an empty object is sent to the
                            // configuration call.
                            App.instance.latLng?.run {
                                obj.addProperty("latitude", latitude)
                                obj.addProperty("longitude", longitude)
                            }
                            userConfiguration(obj, result.data.data)
                        }
                        403 -> {
                            Bugfender.d("Login", "User Login 403 ::${result.data.message}")
                            // The 403 code is passed along so observers can tell it apart from
                            // other errors.
                            callBackLogin.postValue(
                                    StateData<UserDetails>().error(result.data.message, 403))
                        }
                        else -> {
                            Bugfender.d("Login", "User Login Error:${result.data.message}")
                            callBackLogin.postValue(StateData<UserDetails>().error(result.data.message))
                        }
                    }
                }
                is Result.Failure -> {
                    if (null != result.exception) {
                        Bugfender.d("Login", "User Login Error ::${result.exception.message}")
                        callBackLogin.postValue(
                                StateData<UserDetails>().error(result.exception.message.orEmpty()))
                    }
                }
            }

        }
    }

    private fun userConfiguration(jsonObject: JsonObject, userDetails: UserDetails?) {
        Bugfender.d("Login", "User Configuration")
        viewModelScope.launch {
            when (val result = meldalinService.userConfiguration(jsonObject)) {
                is Result.Success -> {
                    // A non-200 configuration still reports login success, and session.config
                    // stays unchanged.
                    if (result.data.code == 200) {
                        Bugfender.d("Login", "User Configuration Success")
                        session.config = result.data.data
                        App.instance.currencyFleetId = result.data.data!!.defaultFleet
                    }
                    callBackLogin.postValue(StateData<UserDetails>().success(userDetails))
                }
                is Result.Failure -> {
                    if (null != result.exception) {
                        Bugfender.d("Login", "User Configuration Failure ::${result.exception.message}")
                        // A configuration failure does not block login, because the same success
                        // state is posted.
                        callBackLogin.postValue(StateData<UserDetails>().success(userDetails))
                    }
                }
            }
        }
    }

    fun onDestroy() {
        // Once cancelled, later launches in this scope never run, so the ViewModel cannot log in
        // again.
        viewModelScope.cancel()

    }


}
