/*
 * Requests a pre-signed upload address from the backend and then sends a local file to it, logging
 * the result of each step. s3Upload is the entry point. A reply counts only when it succeeds, its
 * status is true and its data object carries pre_signed_url. In that case the file is wrapped as a
 * JPEG request body and passed to uploadFile, which starts a second coroutine in viewModelScope.
 */
package com.meldalin.ui

import android.app.Application
import androidx.lifecycle.viewModelScope
import com.bugfender.sdk.Bugfender
import com.google.gson.JsonObject
import com.meldalin.base.BaseViewModel
import com.meldalin.sdk.api.service.MeldalinService
import com.meldalin.sdk.extensions.Result
import com.meldalin.sdk.utils.Session
import java.io.File
import kotlinx.coroutines.launch
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.asRequestBody

class DashBoardViewModel(
  application: Application,
  meldalinService: MeldalinService,
  session: Session
):
  BaseViewModel<DashBoardNavigator>(application, meldalinService, session) {

  /**
   * A successful upload logs the returned string, while a failure whose exception is null is
   * dropped without any log.
   */
  private fun uploadFile(uploadUrl: String, file: RequestBody){
    viewModelScope.launch {
      when(val responseBody = meldalinService.uploadAsset(uploadUrl, file)){
        is Result.Success<String> -> {
          Bugfender.d("S3Upload",responseBody.data)
        }
        is Result.Failure<String> -> {
          responseBody.exception?.let {
            Bugfender.d("uploadFile",it.message.orEmpty())
          }
        }
      }
    }
  }



  fun s3Upload(jsonObject: JsonObject, file: File) {
    viewModelScope.launch {
      when(val baseResponse = meldalinService.getS3Upload(jsonObject)){
        is Result.Success -> {
          if(baseResponse.data.status){
            // A reply with status false, or one without the key, ends here without an upload or a
            // log.
            if (baseResponse.data.data.asJsonObject.has("pre_signed_url")){
              val uploadUrl = baseResponse.data.data.asJsonObject.get("pre_signed_url").asString
              val body = file.asRequestBody("image/jpeg".toMediaTypeOrNull())
              uploadFile(uploadUrl, body)
            }
          }
        }
        is Result.Failure -> {
          baseResponse.exception?.let {
            Bugfender.d("S3Upload",it.message.orEmpty())
          }
        }
      }
    }


  }


}
