package com.meldalin.ui.web

import android.app.Application
import com.meldalin.base.BaseViewModel
import com.meldalin.sdk.api.service.MeldalinService
import com.meldalin.sdk.utils.Session

/** The web page screen's model: its layout reaches [WebNavigator] through it. */
class WebViewModel(
    application: Application,
    meldalinService: MeldalinService,
    session: Session
) : BaseViewModel<WebNavigator>(application, meldalinService, session)
