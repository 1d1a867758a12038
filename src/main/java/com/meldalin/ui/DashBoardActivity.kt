/*
 * Sets up the dashboard's NavController from the host fragment in the layout. On a fresh start it
 * pushes the web page with intro arguments, and it passes activity results down to the fragments
 * in the nav host.
 */
package com.meldalin.ui

import android.content.Intent
import android.os.Bundle
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.NavController
import androidx.navigation.fragment.NavHostFragment
import com.meldalin.BuildConfig
import com.meldalin.R
import com.meldalin.base.BaseActivity
import com.meldalin.sdk.utils.Session
import com.meldalin.utils.ViewModelProviderFactory
import org.koin.android.ext.android.inject

/**
 * Hosts the nav graph. After the first log-in it opens the intro page in first-time mode.
 */
class DashBoardActivity : BaseActivity(), DashBoardNavigator {

    private val session: Session by inject()
    private val factory: ViewModelProviderFactory by inject()

    val viewModel: DashBoardViewModel by lazy {
        ViewModelProvider(this, factory)[DashBoardViewModel::class.java]
    }

    lateinit var navController: NavController

    /**
     * Looked up on every access, so it can be used only after setContentView has inflated the
     * host; otherwise the cast fails.
     */
    private val navHostFragment: NavHostFragment
        get() = supportFragmentManager.findFragmentById(R.id.navHostFragment) as NavHostFragment

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_dash_board)
        viewModel.setNavigator(this)
        navController = navHostFragment.navController
        // A non-null saved state means the controller restores its own back stack, so the page is
        // not pushed twice on rotation. showTutorial defaults to false, so the page opens on every
        // fresh start until that flag is true.
        if (savedInstanceState == null && !session.showTutorial) {
            navController.navigate(R.id.webFragment, Bundle().apply {
                putInt("firstTime", 1)
                putString("title", getString(R.string.welcome))
                putString("url", BuildConfig.INTRO_URL)
            })
        }
    }

    /**
     * Payment screens started from the activity answer here; the shown fragment handles them.
     */
    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Every fragment in the host's child manager receives the call and must check requestCode
        // itself.
        navHostFragment.childFragmentManager.fragments.forEach { it.onActivityResult(requestCode, resultCode, data) }
    }
}
