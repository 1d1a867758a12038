package com.meldalin.ui.wallet

import android.app.Application
import android.graphics.Color
import androidx.lifecycle.LiveData
import com.google.gson.JsonElement
import com.meldalin.base.BaseViewModel
import com.meldalin.sdk.api.response.BaseResponse
import com.meldalin.sdk.api.response.WalletData
import com.meldalin.sdk.api.service.MeldalinService
import com.meldalin.sdk.extensions.Result
import com.meldalin.sdk.ui.AddMoney
import com.meldalin.sdk.utils.Session
import kotlinx.coroutines.Deferred
import retrofit2.Response

/**
 * The top-up screen's calls and colours; the screen picks the endpoint (plain or multi-currency).
 */
class WalletViewModel(
    application: Application,
    meldalinService: MeldalinService,
    session: Session
) : BaseViewModel<WalletNavigator>(application, meldalinService, session) {

    /** The served colours of this screen, or the app's own when none were served. */
    val addMoney: AddMoney = session.uiData?.addMoney ?: AddMoney()

    /** Parses a served colour such as "#1E88E5". */
    fun getColor(color: String): Int = Color.parseColor(color)

    fun getUserWallet(call: Deferred<Response<BaseResponse<WalletData>>>): LiveData<Result<BaseResponse<WalletData>>> =
        load(call)

    fun onAddMoney(call: Deferred<Response<BaseResponse<JsonElement>>>): LiveData<Result<BaseResponse<JsonElement>>> =
        load(call)
}
