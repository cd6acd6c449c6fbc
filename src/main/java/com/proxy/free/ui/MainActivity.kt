/*
 * Drives the main screen of a VPN client. It shows the chosen server, lets the user connect or
 * disconnect and pick one of two connection modes, and opens the server list, the per-app page and
 * the drawer pages. Connection state arrives through the VpnManager callbacks onConnected,
 * onConnectFailed and onDisconnect, which update the on/off indicators and the counters kept in
 * SettingsStore. Banner ads come either from the view model's "main" ads on resume or from
 * EventBus messages. The on/off and quick/stable pairs share one rule: a button counts as selected
 * when the second child of its parent is visible, so updateSelectionIndicators writes that state
 * and isSelected reads it back.
 */
package com.proxy.free.ui

import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.bumptech.glide.Glide
import com.common.lib.AppLog
import com.common.lib.event.EventBus
import com.common.lib.util.ScreenUtil
import com.google.android.material.navigation.NavigationView
import com.proxy.base.VpnManager
import com.proxy.base.ldvm.AppViewModel
import com.proxy.base.manager.AdDisplay
import com.proxy.base.manager.ConnectModeStore
import com.proxy.base.model.AdData
import com.proxy.base.model.Server
import com.proxy.base.monitor.TrafficMonitor
import com.proxy.base.util.AdHelper
import com.proxy.base.util.AppInfo
import com.proxy.base.util.SettingsStore
import com.proxy.free.VPNApplication
import com.proxy.free.ui.base.BaseActivity
import com.proxy.free.ui.dialog.LoadingDialog
import com.unblock.proxy.freevpn.R
import kotlinx.android.synthetic.main.activity_main_old.*
import kotlin.concurrent.thread

class MainActivity : BaseActivity(), View.OnClickListener, EventBus.EventListener, VpnManager.VpnStateListener {

    /**
     * Created lazily on first access and scoped to this activity. All ad, server and mode loading
     * goes through it.
     */
    private val vm by lazy { ViewModelProviders.of(this).get(AppViewModel::class.java) }

    private var loadingDialog: LoadingDialog? = null

    /**
     * The current server. While it is null, connecting, the network check and the server extra for
     * the server list are all skipped.
     */
    private var server: Server? = null

    /**
     * Both buttons share this listener. A tap on the button already marked selected does nothing,
     * so tapping on while connected does not reconnect. The indicators are not changed here; they
     * change later when the VpnManager state callbacks arrive.
     */
    private val connectClickListener = View.OnClickListener {
        if (!isSelected(it)) {
            when (it.id) {
                R.id.btn_off -> {
                    AlertDialog.Builder(this, R.style.DialogTheme)
                            .setMessage("Are you sure you want to disconnect?")
                            .setPositiveButton("Disconnect") { _, _ -> VpnManager.disconnect() }
                            .setNegativeButton("Cancel") { dialog, _ -> dialog.dismiss() }
                            .create().show()
                }

                R.id.btn_on -> {
                    startConnect()
                }
            }
        }
    }

    // The second child of each button's parent marks the selected option
    private fun updateSelectionIndicators(selected: View, unSelect: View) {
        // Both views must sit in a ViewGroup with at least two children. A failed cast or a
        // missing child is swallowed, and any change already applied to the first view stays in
        // place.
        try {
            val layout = selected.parent as ViewGroup
            val check = layout.getChildAt(1)
            check.visibility = View.VISIBLE

            val unSelectedLayout = unSelect.parent as ViewGroup
            val unSelectedCheck = unSelectedLayout.getChildAt(1)
            unSelectedCheck.visibility = View.INVISIBLE
        } catch (ignore: Exception) {
        }
    }

    /**
     * A server shows its country name and a flag taken from the assets flags folder, keyed by its
     * country field. A null server only blanks the name, so the previous flag image stays on
     * screen.
     */
    private fun updateServer(server: Server?) {
        this.server = server
        if (server != null) {
            tv_name.text = server.country_name
            Glide.with(this).load("file:///android_asset/flags/" + server.country + ".png")
                    .into(iv_flag)
        } else {
            tv_name.text = ""
        }
    }

    /**
     * If the parent is not a ViewGroup or has no second child, this returns false, and the click
     * is then treated as a change of choice.
     */
    private fun isSelected(check: View): Boolean {
        try {
            val layout = check.parent as ViewGroup
            val selectedState = layout.getChildAt(1)
            return selectedState.visibility == View.VISIBLE
        } catch (e: Exception) {
            return false
        }
    }

    /**
     * Connect ads are observed before connect is called. With no server loaded, nothing connects
     * and the user gets no message.
     */
    private fun startConnect() {
        observeConnection()
        server?.let {
            VpnManager.connect(it)
        }
    }

    /**
     * Uses the "connect" placement. observeDisconnection repeats this for "disconnect" and is
     * called from onConnected. Both observers are tied to this activity's lifecycle.
     */
    private fun observeConnection() {
        vm.loadAd("connect").observe(this, Observer {
        })
        vm.getAds("connect").observe(this, Observer {
        })
    }

    private fun observeDisconnection() {
        vm.loadAd("disconnect").observe(this, Observer {
        })
        vm.getAds("disconnect").observe(this, Observer {
        })
    }

    private fun setupNavigationDrawer() {
        // The listener returns true for every item, including ids not matched below, so each tap
        // counts as handled.
        nav_view.setNavigationItemSelectedListener(
                NavigationView.OnNavigationItemSelectedListener { item ->
                    when (item.itemId) {
                        R.id.nav_contact -> VPNApplication.sendFeedback()
                        R.id.nav_help -> WebBrowserActivity.WebPageLauncher.open("Help", "file:///android_asset/faq.html")
                        R.id.nav_privacy_policy -> WebBrowserActivity.WebPageLauncher.open("Privacy policy", "file:///android_asset/pp.html")
                        R.id.nav_terms_service -> WebBrowserActivity.WebPageLauncher.open("Terms of service", "file:///android_asset/ts.html")
                        R.id.nav_feedback -> VPNApplication.sendFeedback()
                        R.id.nav_rate -> VPNApplication.rateApp()
                        R.id.nav_share -> {
                            val shareIntent = Intent()
                            shareIntent.action = Intent.ACTION_SEND
                            shareIntent.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=de.blinkt.openvpn")
                            shareIntent.type = "text/plain"
                            startActivity(Intent.createChooser(shareIntent, resources.getText(R.string.share_this_app)))
                        }
                    }
                    true
                })
    }

    /**
     * Each call registers a new observer on the "main" ads. When showing the banners in the
     * container succeeds, AdDisplay is told they were shown; otherwise it is told they failed.
     */
    private fun observeAds() {
        vm.getAds("main").observe(this, object : Observer<List<AdData>?> {
            override fun onChanged(ads: List<AdData>?) {
                if (AdHelper.showBanners(layout_ad_container, ads)) {
                    AdDisplay.onBannerShown(ads)
                } else {
                    AdDisplay.onBannerFailed(ads)
                }
            }
        })
    }

    /**
     * In auto mode the view model picks a server for the current connect mode, and the result
     * arrives through the observer. Otherwise the saved host is looked up. A missing host, or one
     * the view model cannot find, gives null and a blank name.
     */
    private fun loadSelectedServer() {
        if (SettingsStore.isAutoSelect()) {
            vm.loadServer(ConnectModeStore.getMode()).observe(this, Observer {
                updateServer(it)
            })
        } else {
            val server = SettingsStore.getSelectedHost()
            updateServer(server?.let { vm.findServer(it) })
        }
    }

    /**
     * The on button is marked selected, the success is recorded and the connect count goes up. The
     * rate dialog appears only when the count equals exactly 9; for example, counts 8 and 10 show
     * nothing.
     */
    override fun onConnected() {
        AppLog.info("ESA", "连接成功")
        observeDisconnection()
        val on = findViewById<Button>(R.id.btn_on)
        val off = findViewById<Button>(R.id.btn_off)
        updateSelectionIndicators(on, off)
        SettingsStore.recordConnectSuccess()
        SettingsStore.increaseConnectCount()
        if (SettingsStore.getConnectCount() == 9) {
            val builder = AlertDialog.Builder(this, R.style.DialogTheme)
                    .setTitle("Rate us")
            builder
                    .setView(R.layout.dialog_rate)
                    .setPositiveButton("Rate Now") { dialog, which ->
                        dialog.dismiss()
                        VPNApplication.rateApp()
                    }
            builder.setNegativeButton("Later") { dialog, _ -> dialog.dismiss() }
            builder.create().show()
        }
    }

    /**
     * Only code 69 is handled. The payload must be an AdData banner with place "main"; any other
     * value is ignored, and errors while showing it are printed.
     */
    override fun onMessage(what: Int, obj: Any?) {
        when (what) {
            69 -> {
                if (obj == null) {
                    return
                }
                try {
                    if (obj is AdData && obj.isBanner && obj.place == "main") {
                        AdHelper.showBanner(layout_ad_container, obj)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }

    /**
     * Every third failure shows the tips dialog and the others show a toast. For example, fail
     * counts 1 and 2 give a toast, 3 gives the dialog, 4 and 5 give a toast, and 6 gives the
     * dialog. The isFinishing check keeps the dialog off a closing activity. Traffic monitoring
     * stops in every case.
     */
    override fun onConnectFailed() {
        AppLog.error("ESA", "连接错误")
        val off = findViewById<Button>(R.id.btn_off)
        val on = findViewById<Button>(R.id.btn_on)
        updateSelectionIndicators(off, on)
        SettingsStore.increaseFailCount()

        val fail = SettingsStore.getFailCount()
        if (fail > 0 && fail % 3 == 0) {
            try {
                if (!isFinishing) {
                    AlertDialog.Builder(this, R.style.DialogTheme)
                            .setTitle("Tips")
                            .setMessage("Can not connect? please try the following:\n\n" +
                                    "* Make sure your network is working.\n\n" +
                                    "* Switch to another VPN location.\n\n" +
                                    "* Try to use a different VPN protocol.\n\n" +
                                    "If the error persists, please feedback to us in the setting, our support team will be happy to assist you")
                            .setPositiveButton("OK") { dialog, _ -> dialog.dismiss() }
                            .create().show()
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }

        } else {
            Toast.makeText(this, "Super VPN: Connect failed, please try again!", Toast.LENGTH_LONG).show()
        }
        TrafficMonitor.stop()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // 888 is the request code used when the server list is opened in onClick. If the result
        // has no "auto" extra, it defaults to true.
        if (requestCode == 888) {
            if (resultCode == RESULT_OK && data != null) {
                val auto = data.getBooleanExtra("auto", true)
                SettingsStore.setAutoSelect(auto)
                if (auto) {
                    server = vm.getServer(ConnectModeStore.getMode())
                } else {
                    // An extra that is not a Server gives null, and then no host is saved.
                    server = data.getParcelableExtra<Parcelable>("server") as? Server
                    server?.let { SettingsStore.setSelectedHost(it.host) }
                }
                loadSelectedServer()
            }
        } else {
            // Any other request code connects again to the current server, if one is set.
            server?.let { VpnManager.connect(it) }
        }
    }

    override fun onClick(v: View) {
        // Views are matched by comparing them with the synthetic layout properties.
        if (v == btn_change_server) {
            val intent = Intent(this, ServerListActivity::class.java)
            intent.putExtra("auto", SettingsStore.isAutoSelect())
            server?.let { sv ->
                intent.putExtra("server", sv)
            }
            startActivityForResult(intent, 888)
        } else if (v == btn_app) {
            startActivity(Intent(this, ProxyAppActivity::class.java))
        } else if (v == btn_my_ip) {
            // Looks up the public IP details off the main thread
            thread {
                // The nested children path is read as a fixed layout, and indexes 0, 2, 5 and 3
                // become ip, isp, country and city. Any exception, including a list that is too
                // short or a failed query, is swallowed, so no dialog appears.
                try {
                    val ipInfo = ConnectModeStore.queryIpInfo(null)
                    if (ipInfo != null) {
                        val fields = ipInfo.children().get(0).children().get(0).children()

                        // The dialog has to be built on the UI thread. The worker thread may
                        // finish after the activity has closed, so errors while showing it are
                        // ignored.
                        runOnUiThread {
                            try {
                                AlertDialog.Builder(this, R.style.DialogTheme)
                                        .setMessage("ip: ${fields[0].text()}\n" +
                                                "isp: ${fields[2].text()}\n" +
                                                "country: ${fields[5].text()}\n" +
                                                "city: ${fields[3].text()}")
                                        .setPositiveButton("close") { dialog, _ -> dialog.dismiss() }
                                        .create().show()
                            } catch (ignore: Exception) {

                            }
                        }
                    }
                } catch (e: Exception) {

                }
            }
        } else if (v == btn_check_network) {
            // With no server loaded, nothing is shown even when connected. The ping figure is the
            // server's timeOut value.
            server?.let { s ->
                AlertDialog.Builder(this, R.style.DialogTheme)
                        .setMessage(if (VpnManager.isConnected()) {
                            "Network connected! \n" + " ping " + s.timeOut + " ms"
                        } else {
                            "Please connect vpn"
                        })
                        .setPositiveButton("close") { dialog, _ -> dialog.dismiss() }
                        .create().show()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout must be set before any synthetic view such as drawer or toolbar is used.
        setContentView(R.layout.activity_main_old)

        val toggle = ActionBarDrawerToggle(this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close)
        drawer.addDrawerListener(toggle)
        toggle.syncState()

        // Pushes the toolbar content down by the status bar height, keeping its other padding.
        toolbar.setPadding(toolbar.paddingLeft, toolbar.paddingTop + ScreenUtil.getStatusBarHeight(this), toolbar.paddingRight, toolbar.paddingBottom)

        setupNavigationDrawer()

        // Cached "start" ads go to AdDisplay only when the cache has some.
        val ads = vm.getCachedAds("start")
        if (ads != null) {
            AdDisplay.handleStartAds(ads)
        }

        // Registered before the connected state is read below, so a later state change still
        // reaches the indicators.
        VpnManager.addStateListener(this)

        btn_change_server.setOnClickListener(this)
        btn_app.setOnClickListener(this)
        btn_my_ip.setOnClickListener(this)
        btn_check_network.setOnClickListener(this)

        // The initial on/off indicator matches the current VPN state.
        if (VpnManager.isConnected()) {
            val on = findViewById<Button>(R.id.btn_on)
            val off = findViewById<Button>(R.id.btn_off)
            updateSelectionIndicators(on, off)
        } else {
            val off = findViewById<Button>(R.id.btn_off)
            val on = findViewById<Button>(R.id.btn_on)
            updateSelectionIndicators(off, on)
        }

        btn_off.setOnClickListener(connectClickListener)
        btn_on.setOnClickListener(connectClickListener)

        val selected: Button
        val unselected: Button
        // Mode 2 means quick. Any other mode value selects stable.
        if (ConnectModeStore.getMode() == 2) {
            selected = findViewById(R.id.btn_quick)
            unselected = findViewById(R.id.btn_stable)
        } else {
            selected = findViewById(R.id.btn_stable)
            unselected = findViewById(R.id.btn_quick)
        }

        updateSelectionIndicators(selected, unselected)

        // Dismisses any earlier loading dialog before showing a new one, so only one is on screen.
        // The indicator changes at once, and the server reloads when switchMode emits. The stable
        // handler below does the same with mode 1.
        btn_quick.setOnClickListener {
            if (!isSelected(it)) {

                loadingDialog?.dismiss()
                loadingDialog = LoadingDialog(this)
                loadingDialog?.show()

                vm.switchMode(2).observe(this, Observer {
                    loadingDialog?.dismiss()
                    loadSelectedServer()
                })

                val quick: Button = findViewById(R.id.btn_quick)
                val stable: Button = findViewById(R.id.btn_stable)
                updateSelectionIndicators(quick, stable)
            }

        }

        btn_stable.setOnClickListener {
            if (!isSelected(it)) {

                loadingDialog?.dismiss()
                loadingDialog = LoadingDialog(this)
                loadingDialog?.show()

                vm.switchMode(1).observe(this, Observer {
                    loadingDialog?.dismiss()
                    loadSelectedServer()
                })

                val stable = findViewById<Button>(R.id.btn_stable)
                val quick = findViewById<Button>(R.id.btn_quick)
                updateSelectionIndicators(stable, quick)
            }
        }

        // Runs after the mode indicator is set, since auto selection reads the mode from
        // ConnectModeStore.
        loadSelectedServer()

        val version = nav_view.getHeaderView(0).findViewById<TextView>(R.id.tv_version)
        version.text = "version: " + AppInfo.getVersionName()

        observeConnection()
    }

    override fun onDestroy() {
        // Stops monitoring and releases VpnManager before the activity is torn down.
        TrafficMonitor.stop()
        VpnManager.release()
        super.onDestroy()
    }

    override fun onDisconnect() {
        AppLog.warn("ESA", "连接断开")
        // The off button is marked selected, and traffic monitoring stops.
        val off = findViewById<Button>(R.id.btn_off)
        val on = findViewById<Button>(R.id.btn_on)
        updateSelectionIndicators(off, on)
        TrafficMonitor.stop()
    }

    override fun onResume() {
        super.onResume()
        // Banner ads are observed again every time the screen resumes.
        observeAds()
    }
}
