/*
 * Starts the app's object graph: onCreate stores the instance and starts Koin with one module.
 * Koin builds each single on first request, in dependency order: the session, an HTTP client that
 * stamps each request with the session's token, the Retrofit API over that client, the service
 * that wraps the API, and two objects built from the application and two injected dependencies.
 */
package com.meldalin

import android.app.Application
import android.location.Location
import androidx.lifecycle.MutableLiveData
import com.jakewharton.retrofit2.adapter.kotlin.coroutines.CoroutineCallAdapterFactory
import com.meldalin.sdk.api.EncryptionInterceptor
import com.meldalin.sdk.api.response.BankName
import com.meldalin.sdk.api.service.MeldalinApi
import com.meldalin.sdk.api.service.MeldalinService
import com.meldalin.sdk.utils.Session
import com.meldalin.utils.MeldalinApp
import com.meldalin.utils.ViewModelProviderFactory
import okhttp3.OkHttpClient
import org.koin.android.ext.koin.androidApplication
import org.koin.android.ext.koin.androidContext
import org.koin.core.context.startKoin
import org.koin.dsl.module
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.converter.scalars.ScalarsConverterFactory

class App : Application() {

    /** The last location the location screen read; sent with the log-in's config request. */
    var latLng: Location? = null
    var currencyFleetId: String? = null
    var selectedBankName: MutableLiveData<BankName>? = null

    override fun onCreate() {
        super.onCreate()
        // Assigned before Koin starts; reading App.instance before this line throws, because the
        // property is lateinit.
        instance = this
        startKoin {
            androidContext(this@App)
            modules(appModule)
        }
    }

    companion object {
        lateinit var instance: App
            private set

        /** The backend's address and request key: system properties override the build's. */
        val baseUrl: String get() = System.getProperty("meldalin.baseUrl") ?: BuildConfig.BASE_URL
        /**
         * Both getters read on each access, but the client and Retrofit singles read them only
         * once, when first built, so an override must be set before the first injection.
         */
        val encryptionKey: String get() = System.getProperty("meldalin.encryptionKey") ?: BuildConfig.ENCRYPTION_KEY

        val appModule = module {
            single { Session(androidContext()) }
            single {
                val session = get<Session>()
                // The lambda reads session.token on each request, so a token stored after log-in
                // is sent without rebuilding the client. OkHttp runs interceptors in the order
                // they were added, so the header is already present when the encryption
                // interceptor runs.
                OkHttpClient.Builder()
                    .addInterceptor { chain ->
                        chain.proceed(chain.request().newBuilder().header("x-auth-token", session.token).build())
                    }
                    .addInterceptor(EncryptionInterceptor(encryptionKey))
                    .build()
            }
            single {
                // The base URL must end with a slash or Retrofit throws. Scalars comes first
                // because Gson's converter accepts every type and would otherwise parse String
                // bodies, such as uploadAsset's, as JSON.
                Retrofit.Builder()
                    .baseUrl(baseUrl)
                    .client(get())
                    .addCallAdapterFactory(CoroutineCallAdapterFactory())
                    .addConverterFactory(ScalarsConverterFactory.create())
                    .addConverterFactory(GsonConverterFactory.create())
                    .build()
                    .create(MeldalinApi::class.java)
            }
            single { MeldalinService(get()) }
            single { MeldalinApp(androidApplication(), get(), get()) }
            single { ViewModelProviderFactory(androidApplication(), get(), get()) }
        }
    }
}
