/*
 * Declares the SDK's server endpoints as a Retrofit interface, from which Retrofit builds an
 * implementation that turns each call into an HTTP request. The verb annotation's relative path is
 * resolved against the client's base URL, @Body objects are serialized by the registered
 * converter, and @Query or @QueryMap values are appended as URL parameters. Every method returns
 * Deferred<Response<...>>, so a coroutine awaits the result, and HTTP error statuses arrive as a
 * Response to inspect rather than as exceptions. Most replies are wrapped in BaseResponse, whose
 * type argument picks the model the payload is parsed into.
 */
package com.meldalin.sdk.api.service

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.meldalin.sdk.api.response.BaseResponse
import com.meldalin.sdk.api.response.CheckoutCardsData
import com.meldalin.sdk.api.response.Config
import com.meldalin.sdk.api.response.CurrencyData
import com.meldalin.sdk.api.response.FleetData
import com.meldalin.sdk.api.response.KeepDetailsData
import com.meldalin.sdk.api.response.LiveRide
import com.meldalin.sdk.api.response.MarkerData
import com.meldalin.sdk.api.response.OffersAndPromos
import com.meldalin.sdk.api.response.ProfileDetails
import com.meldalin.sdk.api.response.ReceiptMainData
import com.meldalin.sdk.api.response.ReferralCode
import com.meldalin.sdk.api.response.RideBill
import com.meldalin.sdk.api.response.RideData
import com.meldalin.sdk.api.response.RideHistory
import com.meldalin.sdk.api.response.RideLocationData
import com.meldalin.sdk.api.response.SupportTickets
import com.meldalin.sdk.api.response.SurveyData
import com.meldalin.sdk.api.response.TransactionsData
import com.meldalin.sdk.api.response.UserDetails
import com.meldalin.sdk.api.response.VeriffRes
import com.meldalin.sdk.api.response.WalletData
import com.meldalin.sdk.ui.UIData

import kotlinx.coroutines.Deferred

import okhttp3.RequestBody

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Query
import retrofit2.http.QueryMap
import retrofit2.http.Url

/**
 * Deferred is not a return type Retrofit supports by itself, so the Retrofit instance needs a call
 * adapter factory for it, or invoking these methods fails.
 */
interface MeldalinApi {

    @GET
    fun appThemeAsync(
        @Url url: String
    ): Deferred<Response<UIData>>

    /**
     * Register, login, create-password and magic-register return UserDetails, while most other
     * account calls return a JsonElement that the caller reads field by field.
     */
    @POST("user/register")
    fun userRegisterAsync(
        @Body body: JsonObject
    ): Deferred<Response<BaseResponse<UserDetails>>>

    @POST("user/login")
    fun userLoginAsync(
        @Body body: JsonObject
    ): Deferred<Response<BaseResponse<UserDetails>>>

    @POST("user/forgot-password")
    fun userForgotPasswordAsync(
        @Body body: JsonObject
    ): Deferred<Response<BaseResponse<JsonElement>>>

    @PUT("user/create-password")
    fun userCreatePasswordAsync(
        @Body body: JsonObject
    ): Deferred<Response<BaseResponse<UserDetails>>>

    /**
     * Sends no body or query parameters, so EncryptionInterceptor, if installed, passes it through
     * unchanged.
     */
    @GET("user/verify-email")
    fun userEmailVerifyAsync(
    ): Deferred<Response<BaseResponse<JsonElement>>>

    @PUT("user/change-password")
    fun userChangePasswordAsync(
        @Body body: JsonObject
    ): Deferred<Response<BaseResponse<JsonElement>>>

    @PUT("user/verify")
    fun userVerifyAsync(
        @Body body: JsonObject
    ): Deferred<Response<BaseResponse<JsonElement>>>

    @PUT("user/verify-by-email")
    fun userVerifyByEmailAsync(
        @Body body: JsonObject
    ): Deferred<Response<BaseResponse<JsonElement>>>

    @POST("user/resend-otp")
    fun userResendOtpAsync(
        @Body body: JsonObject
    ): Deferred<Response<BaseResponse<JsonElement>>>

    @GET("user/fleets")
    fun userFleetsAsync(
    ): Deferred<Response<BaseResponse<FleetData>>>

    /**
     * The plain and multi-currency wallet calls both parse WalletData; in signature, the variant
     * differs only by the fleetId query value, e.g. ?fleetId=42.
     */
    @GET("user/wallet")
    fun userWalletAsync(
    ): Deferred<Response<BaseResponse<WalletData>>>

    @GET("user/wallet-for-multi-currency")
    fun userWalletMultiCurrencyAsync(
        @Query("fleetId") fleetId: String
    ): Deferred<Response<BaseResponse<WalletData>>>

    /**
     * apiVersion travels in the URL of a GET, so body encryption does not cover it.
     */
    @GET("user/load-wallet")
    fun userLoadStripeWalletAsync(
        @Query("apiVersion") apiVersion: String
    ): Deferred<Response<BaseResponse<JsonElement>>>

    @GET("user/load-wallet-for-multi-currency")
    fun userLoadStripeWalletMultiCurrencyAsync(
        @Query("apiVersion") apiVersion: String,
        @Query("fleetId") fleetId: String,
    ): Deferred<Response<BaseResponse<JsonElement>>>

    /**
     * Each add-money, deposit and promo purchase endpoint has a multi-currency twin with the same
     * signature, and the caller decides which one to use; the JsonObject body is sent as given.
     */
    @POST("user/add-money")
    fun userAddMoneyAsync(
        @Body bodyData: JsonObject
    ): Deferred<Response<BaseResponse<JsonElement>>>

    @POST("user/add-money-for-multi-currency")
    fun userAddMoneyMultiCurrencyAsync(
        @Body bodyData: JsonObject
    ): Deferred<Response<BaseResponse<JsonElement>>>

    @POST("user/add-deposit-money")
    fun userAddDepositMoneyAsync(
        @Body bodyData: JsonObject
    ): Deferred<Response<BaseResponse<JsonElement>>>

    @POST("user/add-deposit-money-for-multi-currency")
    fun userAddDepositMoneyMultiCurrencyAsync(
        @Body bodyData: JsonObject
    ): Deferred<Response<BaseResponse<JsonElement>>>

    @POST("user/store-checkout-cards")
    fun postCheckoutCardsAsync(
        @Body bodyData: JsonObject
    ): Deferred<Response<BaseResponse<CheckoutCardsData>>>

    @GET("user/get-checkout-cards")
    fun getCheckoutCardsAsync(
    ): Deferred<Response<BaseResponse<CheckoutCardsData>>>

    @POST("user/purchase-promo")
    fun userPurchasePromoAsync(
        @Body bodyData: JsonObject
    ): Deferred<Response<BaseResponse<JsonElement>>>

    @POST("user/purchase-promo-multi-currency")
    fun userPurchasePromoMultiCurrencyAsync(
        @Body bodyData: JsonObject
    ): Deferred<Response<BaseResponse<JsonElement>>>

    /**
     * All three values are sent as query strings in declaration order, e.g. fleetId=7, to=EUR,
     * from=USD gives ?fleetId=7&to=EUR&from=USD.
     */
    @GET("user/get-currency-conversion-rate")
    fun userCurrencyConvertRateAsync(
        @Query("fleetId") fleetId: String,
        @Query("to") to: String,
        @Query("from") from: String
    ): Deferred<Response<BaseResponse<JsonElement>>>

    @POST("user/check-wallet-promo-type")
    fun userCheckWalletPromoTypeAsync(
        @Body bodyData: JsonObject
        ): Deferred<Response<BaseResponse<JsonElement>>>

    /**
     * As a POST, the request values go in the JsonObject body, which the interceptor can encrypt,
     * unlike query values.
     */
    @POST("app/config")
    fun userConfigurationAsync(
        @Body jsonNode: JsonObject
    ): Deferred<Response<BaseResponse<Config>>>

    @GET("user/generate-referral-code")
    fun userGenerateReferralCodeAsync(
    ): Deferred<Response<BaseResponse<ReferralCode>>>

    @POST("check-value-availability")
    fun userCheckAvailabilityAsync(
        @Body jsonNode: JsonObject
    ): Deferred<Response<BaseResponse<JsonElement>>>

    @POST("user/join-fleet")
    fun userJoinFleetAsync(
        @Body jsonNode: JsonObject
    ): Deferred<Response<BaseResponse<JsonElement>>>

    @PUT("user/update-password")
    fun userUpdatePasswordAsync(
        @Body jsonNode: JsonObject
    ): Deferred<Response<BaseResponse<JsonElement>>>

    /**
     * PUT and GET on user/profile share a path and both parse ProfileDetails, so one handler can
     * process update and read results.
     */
    @PUT("user/profile")
    fun userProfileUpdateAsync(
        @Body jsonNode: JsonObject
    ): Deferred<Response<BaseResponse<ProfileDetails>>>

    @GET("user/profile")
    fun userProfileAsync(
    ): Deferred<Response<BaseResponse<ProfileDetails>>>

    @POST("ride/request")
    fun userRideRequestAsync(
        @Body bodyData: JsonObject
    ): Deferred<Response<BaseResponse<RideData>>>

    /**
     * A DELETE without a payload, so a body-wrapping interceptor has nothing to encrypt.
     */
    @DELETE("user/delete")
    fun userDeleteAccountAsync(
    ): Deferred<Response<BaseResponse<JsonElement>>>

    /**
     * Shares its path with the GET below: the POST returns raw JSON, while the GET returns parsed
     * SupportTickets.
     */
    @POST("system/support-ticket")
    fun userSupportTicketsAsync(
        @Body bodyData: JsonObject
    ): Deferred<Response<BaseResponse<JsonElement>>>

    @GET("system/support-ticket")
    fun userSupportTicketAsync(
    ): Deferred<Response<BaseResponse<SupportTickets>>>

    @GET("system/offers-and-promos")
    fun userOffersAndPromosAsync(
        @QueryMap request: Map<String, String>
    ): Deferred<Response<BaseResponse<OffersAndPromos>>>

    @POST("user/magic-register")
    fun userSocialRegisterAsync(
        @Body jsonNode: JsonObject
    ): Deferred<Response<BaseResponse<UserDetails>>>

    @POST("ride/reserve")
    fun userRideReserveAsync(
        @Body jsonNode: JsonObject
    ): Deferred<Response<BaseResponse<JsonElement>>>

    @POST("ride/cancel")
    fun userRideCancelAsync(
        @Body bodyData: JsonObject
    ): Deferred<Response<BaseResponse<JsonElement>>>

    @POST("ride/cancel-reservation")
    fun userRideCancelReserveAsync(
        @Body bodyData: JsonObject
    ): Deferred<Response<BaseResponse<JsonElement>>>

    @POST("ride/alarm")
    fun userRideAlarmAsync(
        @Body bodyData: JsonObject
    ): Deferred<Response<BaseResponse<JsonElement>>>

    @POST("ride/pause")
    fun userRidePauseAsync(
        @Body bodyData: JsonObject
    ): Deferred<Response<BaseResponse<JsonElement>>>

    @POST("ride/resume")
    fun userRideResumeAsync(
        @Body bodyData: JsonObject
    ): Deferred<Response<BaseResponse<JsonElement>>>

    @POST("ride/open-lock")
    fun userOpenLockAsync(
        @Body bodyData: JsonObject
    ): Deferred<Response<BaseResponse<JsonElement>>>

    @POST("ride/check-geo-fence")
    fun userRideCheckGeoFenceAsync(
        @Body bodyData: JsonObject
    ): Deferred<Response<BaseResponse<JsonElement>>>

    @POST("ride/location-tracker")
    fun userRideLocationTrackerAsync(
        @Body jsonNode: JsonObject
    ): Deferred<Response<BaseResponse<JsonElement>>>

    @GET("ride/live-ride")
    fun getLiveRideAsync(): Deferred<Response<BaseResponse<LiveRide>>>

    /**
     * Mirrors the wallet pairs: the multi-currency twin below takes the same body type and also
     * returns a raw JsonElement, differing only in path.
     */
    @POST("ride/end")
    fun userRideEndAsync(
        @Body bodyData: JsonObject
    ): Deferred<Response<BaseResponse<JsonElement>>>

    @POST("ride/end-for-multi-currency")
    fun userRideEndMultiCurrencyAsync(
        @Body bodyData: JsonObject
    ): Deferred<Response<BaseResponse<JsonElement>>>

    @POST("ride/start")
    fun userRideStartAsync(
        @Body bodyData: JsonObject
    ): Deferred<Response<BaseResponse<JsonElement>>>

    @GET("ride/history")
    fun userRideHistoryAsync(
        @QueryMap request: Map<String, String>
    ): Deferred<Response<BaseResponse<RideHistory>>>

    @POST("ride/bill")
    fun userRideBillAsync(
        @Body bodyData: JsonObject
    ): Deferred<Response<BaseResponse<RideBill>>>

    /**
     * isPolylineRoute is a String, not a Boolean, so the caller picks the literal sent, e.g.
     * "true" gives ?id=9&isPolylineRoute=true.
     */
    @GET("ride/ride-location")
    fun userRideLocationAsync(
        @Query("id") rideId: String,
        @Query("isPolylineRoute") isPolylineRoute: String
    ): Deferred<Response<BaseResponse<RideLocationData>>>

    /**
     * The only endpoint here whose payload is parsed as ReceiptMainData.
     */
    @POST("user/transfer-amount")
    fun userTransferAmountAsync(
        @Body bodyData: JsonObject
    ): Deferred<Response<BaseResponse<ReceiptMainData>>>

    @GET("user/transactions-list")
    fun userTransactionsListAsync(
        @QueryMap request: Map<String, String>
    ): Deferred<Response<BaseResponse<TransactionsData>>>

    @GET("organisation/currency-list")
    fun userCurrencyListAsync(
    ): Deferred<Response<BaseResponse<CurrencyData>>>

    @POST("ride/feedback")
    fun userRideFeedbackAsync(
        @Body bodyData: JsonObject
    ): Deferred<Response<BaseResponse<JsonElement>>>

    /**
     * All five map endpoints post a JsonObject and share MarkerData as the reply type, so one
     * parser serves markers, stations, vehicles, geofences and zones.
     */
    @POST("map/get-markers")
    fun userMarkerAsync(
        @Body jsonNode: JsonObject
    ): Deferred<Response<BaseResponse<MarkerData>>>

    @POST("map/get-stations")
    fun getStationsAsync(
        @Body jsonNode: JsonObject
    ): Deferred<Response<BaseResponse<MarkerData>>>

    @POST("map/get-vehicles")
    fun getVehiclesAsync(
        @Body jsonNode: JsonObject
    ): Deferred<Response<BaseResponse<MarkerData>>>

    @POST("map/get-geofences")
    fun getGeofencesAsync(
        @Body jsonNode: JsonObject
    ): Deferred<Response<BaseResponse<MarkerData>>>

    @POST("map/get-zones")
    fun getZonesAsync(
        @Body jsonNode: JsonObject
    ): Deferred<Response<BaseResponse<MarkerData>>>

    @GET("survey/survey-details")
    fun getSurveyAsync(): Deferred<Response<BaseResponse<SurveyData>>>

    @POST("survey/add-survey-answers")
    fun submitSurveyDataAsync(@Body bodyData: JsonObject): Deferred<Response<BaseResponse<JsonElement>>>

    /**
     * Takes a full URL and an X-AUTH-CLIENT header, and parses VeriffRes directly without
     * BaseResponse; if EncryptionInterceptor is installed, a URL containing api.veriff.me keeps
     * this body as plain JSON.
     */
    @POST
    fun getVeriffSessionAsync(@Url url: String,
                              @Header("X-AUTH-CLIENT") xToken:String,
                              @Body jsonNode: JsonObject): Deferred<Response<VeriffRes>>

    /**
     * PUTs a ready-made RequestBody to a caller-supplied URL; if EncryptionInterceptor is
     * installed and the URL contains amazonaws.com, the bytes go out unchanged.
     */
    @PUT
    fun uploadAssetAsync(
        @Url uploadUrl: String,
        @Body file: RequestBody
    ): Deferred<Response<String>>

    @POST("identification/add-user-token")
    fun getAddUserTokenAsync(@Body body: JsonObject): Deferred<Response<BaseResponse<JsonElement>>>

    /**
     * Unlike uploadAssetAsync, this uses a relative path under the base URL and the BaseResponse
     * wrapper.
     */
    @POST("s3/upload")
    fun getS3UploadAsync(@Body body: JsonObject): Deferred<Response<BaseResponse<JsonElement>>>

    @POST("user/gaiyo-register")
    fun getGaiyoRegisterAsync(@Body body: JsonObject): Deferred<Response<BaseResponse<JsonElement>>>

    @POST("keep/reserve")
    fun getKeepReserveAsync(@Body body: JsonObject): Deferred<Response<BaseResponse<JsonElement>>>

    /**
     * The only call parsed into KeepDetailsData; keep/reserve above returns untyped JSON.
     */
    @POST("keep/get-details")
    fun getKeepDetailsAsync(@Body body: JsonObject): Deferred<Response<BaseResponse<KeepDetailsData>>>

    /**
     * Like ride/cancel, this returns an untyped JsonElement payload, so the caller inspects the
     * reply fields itself.
     */
    @POST("ride/cancel-confirm-pay")
    fun rideCancelConfirmPayAsync(@Body body: JsonObject): Deferred<Response<BaseResponse<JsonElement>>>
}
