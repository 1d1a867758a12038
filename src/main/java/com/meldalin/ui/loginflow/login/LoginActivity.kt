/*
 * Starts on the login form, or skips it for a stored token. A debounced tap sends the email and
 * password to LoginViewModel, and callBackLogin answers. Success stores auth and opens the
 * dashboard, while any other status shows the error. The button is colored from the view model's
 * signIn colours.
 */
package com.meldalin.ui.loginflow.login

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import androidx.lifecycle.ViewModelProvider
import com.google.gson.JsonObject
import com.meldalin.R
import com.meldalin.base.BaseActivity
import com.meldalin.sdk.extensions.clickWithDebounce
import com.meldalin.sdk.extensions.getGradientDrawable
import com.meldalin.sdk.utils.Session
import com.meldalin.ui.DashBoardActivity
import com.meldalin.ui.dialog.AlertDialog
import com.meldalin.utils.StateData
import com.meldalin.utils.ViewModelProviderFactory
import org.koin.android.ext.android.inject

/**
 * The launcher: email and password; a session that already holds a token goes straight on.
 */
class LoginActivity : BaseActivity(), LoginNavigator {

    private val session: Session by inject()
    private val factory: ViewModelProviderFactory by inject()
    private val viewModel: LoginViewModel by lazy {
        ViewModelProvider(this, factory)[LoginViewModel::class.java]
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The return skips setContentView and everything after it, so the view model is not
        // touched on this path.
        if (session.token.isNotEmpty()) {
            openDashBoard()
            return
        }
        setContentView(R.layout.activity_login)
        viewModel.setNavigator(this)
        val etEmail = findViewById<EditText>(R.id.etEmail)
        val etPassword = findViewById<EditText>(R.id.etPassword)
        val btnLogin = findViewById<Button>(R.id.btnLogin)
        // Color.parseColor throws on a colour string it cannot read.
        with(viewModel.signIn.loginButton) {
            btnLogin.setTextColor(Color.parseColor(textColor))
            btnLogin.background = getGradientDrawable(Color.parseColor(firstGradientColor), Color.parseColor(secondGradientColor))
        }
        btnLogin.clickWithDebounce {
            // Disabled until callBackLogin answers with any status, which blocks a second request
            // while one is pending.
            btnLogin.isEnabled = false
            viewModel.userLogin(JsonObject().apply {
                // Only the email is trimmed; the password is sent exactly as typed.
                addProperty("email", etEmail.text.toString().trim())
                addProperty("password", etPassword.text.toString())
            })
        }
        viewModel.callBackLogin.observe(this) { state ->
            btnLogin.isEnabled = true
            if (state.status == StateData.DataStatus.SUCCESS) {
                session.auth = state.data?.auth
                openDashBoard()
            } else {
                // A non-success state with no message shows an empty box.
                showDialog(state.errorMessage.orEmpty())
            }
        }
    }

    private fun openDashBoard() {
        startActivity(Intent(this, DashBoardActivity::class.java))
        // Finishing removes the login screen, so Back from the dashboard does not return to it.
        finish()
    }

    private fun showDialog(message: String) {
        AlertDialog.show(supportFragmentManager, session, null, message, getString(R.string.dialog_ok))
    }

    override fun onDestroy() {
        if (isFinishing) viewModel.onDestroy()
        super.onDestroy()
    }
}
