/*
 * Robolectric tests that drive the whole app against a local backend, checking the main screen,
 * mode switching, server picking, both VPN paths, failure handling, the drawer, app exclusion and
 * banner ads. A shadow of VpnService.Builder records excluded apps and grants or refuses the
 * tunnel, a real VpnStateService answers every bind, and started services are replayed into one
 * GoBackend service. Each test opens MainActivity itself, and await pumps the main looper and
 * those service starts until a condition holds.
 */
package com.proxy.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.VpnService;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import backend.Backend;

import com.common.lib.event.EventBus;
import com.google.android.material.navigation.NavigationView;
import com.proxy.base.ldvm.AppViewModel;
import com.proxy.base.manager.ConnectModeStore;
import com.proxy.base.model.AdData;
import com.proxy.base.util.SettingsStore;
import com.proxy.free.ui.MainActivity;
import com.proxy.free.ui.ProxyAppActivity;
import com.proxy.free.ui.ServerListActivity;
import com.proxy.free.ui.WebBrowserActivity;
import com.proxy.free.ui.dialog.LoadingDialog;
import com.unblock.proxy.freevpn.R;
import com.wireguard.android.backend.GoBackend;
import com.wireguard.android.util.LoadConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.strongswan.android.logic.IKEV2Client;
import org.strongswan.android.logic.VpnStateService;

// The app with the stub backend and the host's part: the services it starts, its bound service, the VPN device
@RunWith(RobolectricTestRunner.class)
@Config(shadows = VpnAppTest.VpnDevice.class)
public class VpnAppTest {
    /**
     * Replaces two Builder methods: granted decides whether establish yields a descriptor, and
     * leftOut collects every package passed for exclusion.
     */
    @Implements(VpnService.Builder.class)
    public static class VpnDevice {
        static boolean granted;
        static final List<String> leftOut = new ArrayList<>();

        @Implementation
        protected VpnService.Builder addDisallowedApplication(String app) {
            leftOut.add(app);
            // Returning null works because GoBackend ignores what addDisallowedApplication
            // returns.
            return null;
        }

        @Implementation
        protected ParcelFileDescriptor establish() throws Exception {
            // When granted, the read end of a new pipe gives GoBackend a real descriptor to pass
            // on; otherwise null, as establish returns without VPN permission.
            return granted ? ParcelFileDescriptor.createPipe()[0] : null;
        }
    }

    Application app;
    ActivityController<MainActivity> main;
    private GoBackend.VpnService wireGuard;
    private VpnStateService ikev2;

    @BeforeClass
    public static void startBackend() throws Exception {
        // Started once for the whole class; showsMainBannersAndHandlesStartAds stops it and starts
        // it again.
        Backend.start();
    }

    @Before
    public void startHost() {
        app = RuntimeEnvironment.getApplication();
        // The shadow's fields are static, so each test resets them to granted with no recorded
        // exclusions.
        VpnDevice.granted = true;
        VpnDevice.leftOut.clear();
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).firstInstallTime = 1;
        ikev2 = Robolectric.buildService(VpnStateService.class).create().get();
        // Any bindService call from the app now connects to this service's binder, so the IKEv2
        // path talks to a real VpnStateService instance.
        shadowOf(app).setComponentNameAndServiceForBindService(null, ikev2.onBind(null));
    }

    @After
    public void close() {
        if (main != null) {
            // Walks the activity through pause, stop and destroy so its cleanup runs; tests also
            // call close themselves before reopening a fresh activity.
            main.pause().stop().destroy();
        }
        main = null;
    }

    MainActivity open() {
        main = Robolectric.buildActivity(MainActivity.class).setup();
        return main.get();
    }

    void await(BooleanSupplier condition) throws Exception {
        // Polls every 10 ms and fails after 999 rounds, roughly ten seconds. Each round idles the
        // main looper, then feeds every service the app started into one GoBackend service,
        // created on first use and kept for the rest of the test.
        for (int i = 0; !condition.getAsBoolean(); i++) {
            assertTrue("timed out", i < 999);
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
                if (wireGuard == null) {
                    wireGuard = Robolectric.buildService(GoBackend.VpnService.class).create().get();
                }
                wireGuard.onStartCommand(intent, 0, 1);
            }
        }
    }

    View view(int id) {
        return main.get().findViewById(id);
    }

    void click(int id) {
        view(id).performClick();
    }

    static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    String name() {
        return text(view(R.id.tv_name));
    }

    boolean marked(int id) {
        // A button counts as marked when the second child of its parent, not the button itself, is
        // visible.
        return ((ViewGroup) view(id).getParent()).getChildAt(1).getVisibility() == View.VISIBLE;
    }

    @Test
    public void start() throws Exception {
        open();
        // Waits until the server name appears, which needs the server list for the default mode to
        // load.
        await(() -> !name().isEmpty());
        String shown = name() + "\n" + text(((NavigationView) view(R.id.nav_view)).getHeaderView(0).findViewById(R.id.tv_version));
        for (int id : new int[] {R.id.btn_on, R.id.btn_off, R.id.btn_quick, R.id.btn_stable}) {
            shown += "\n" + text(view(id)) + (marked(id) ? ": checked" : ": not checked");
        }
        System.out.println(shown);
        // Default state: mode 1, shown as Stable, with Germany as its lowest-timeOut server and
        // the VPN off.
        assertEquals("Germany\nversion: 1.0\nOn: not checked\nOff: checked\nQuick: not checked\nStable: checked", shown);
    }

    static String dialog(int id) {
        return text(ShadowDialog.getLatestDialog().findViewById(id));
    }

    private static View screen(Class<? extends Activity> type, Intent intent) {
        // Builds and sets up the activity for the intent and returns the single view it set as its
        // content.
        return ((ViewGroup) Robolectric.buildActivity(type, intent).setup().get().findViewById(android.R.id.content)).getChildAt(0);
    }

    private void connect(int mode, String server) throws Exception {
        ConnectModeStore.setMode(mode);
        open();
        // Waits for the server expected for that mode before pressing On, so the connect uses it.
        await(() -> name().equals(server));
        click(R.id.btn_on);
    }

    private void disconnect(int button) throws Exception {
        click(R.id.btn_off);
        ShadowDialog.getLatestDialog().findViewById(button).performClick();
        // button1 is the dialog's positive button and leaves Off marked; button2 dismisses and
        // leaves On marked.
        await(() -> marked(button == android.R.id.button1 ? R.id.btn_off : R.id.btn_on));
    }

    @Test
    public void switchesModeBehindTheLoadingDialog() throws Exception {
        open();
        await(() -> name().equals("Germany"));
        click(R.id.btn_quick);
        // Clicking Quick stores mode 2 at once and shows the loading dialog while the list loads.
        LoadingDialog loading = (LoadingDialog) ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing() && ConnectModeStore.getMode() == 2);
        await(() -> name().equals("Japan") && !loading.isShowing());
        click(R.id.btn_quick);
        // Clicking the mode that is already active shows no new dialog.
        assertEquals(loading, ShadowDialog.getLatestDialog());
        click(R.id.btn_stable);
        await(() -> name().equals("Germany") && ConnectModeStore.getMode() == 1);
        List<Object> cancelled = new ArrayList<>();
        // Exercises the dialog directly: message text, a hidden cancel button, and that cancel
        // both dismisses and notifies the cancel listener.
        loading.setOnCancelListener(cancelled::add);
        loading.showMessage("Wait");
        loading.hideCancelButton();
        View cancel = loading.findViewById(R.id.btn_cancel);
        assertEquals("Wait " + View.GONE, text(loading.findViewById(R.id.tv_message)) + " " + cancel.getVisibility());
        cancel.performClick();
        assertTrue(cancelled.contains(loading) && !loading.isShowing());
    }

    private void pick(int marked, int row) {
        click(R.id.btn_change_server);
        // Uses the intent MainActivity sent for a result, shows the picker for it, checks the
        // marked row, clicks a row and feeds the picker's result back.
        Intent request = shadowOf(main.get()).getNextStartedActivityForResult().intent;
        ListView list = (ListView) screen(ServerListActivity.class, request);
        assertEquals(marked, list.getCheckedItemPosition());
        list.performItemClick(null, row, row);
        shadowOf(main.get()).receiveResult(request, Activity.RESULT_OK, shadowOf((Activity) list.getContext()).getResultIntent());
    }

    @Test
    public void changesServerThroughTheList() throws Exception {
        open();
        await(() -> name().equals("Germany"));
        // Auto is row 0, so row 2 is the second server; reopening shows the choice was saved as
        // the selected host.
        pick(0, 2);
        close();
        open();
        assertEquals("United States 127.0.0.1", name() + " " + SettingsStore.getSelectedHost());
        // A cancelled result with no data must leave the selection unchanged.
        shadowOf(main.get()).receiveResult(new Intent(app, ServerListActivity.class), Activity.RESULT_CANCELED, null);
        // Row 2 is marked now because auto is off; picking row 0 restores Auto and the default
        // server.
        pick(2, 0);
        await(() -> name().equals("Germany") && SettingsStore.isAutoSelect());
    }

    @Test
    public void myIpAndWireGuardConnectRateDisconnect() throws Exception {
        // Preloads 8 connections; after one successful connect the count reads 9, as the last
        // assertion checks.
        SettingsStore.prefs().edit().putInt("connect_count", 8).apply();
        open();
        click(R.id.btn_my_ip);
        await(() -> ShadowDialog.getLatestDialog() != null);
        assertEquals("ip: 127.0.0.1\nisp: Loopback Net\ncountry: Localland\ncity: Home", dialog(android.R.id.message));
        close();
        // Mode 2 is the WireGuard path, whose best server from the backend is Japan.
        connect(2, "Japan");
        await(() -> marked(R.id.btn_on));
        assertEquals("Rate us", dialog(androidx.appcompat.R.id.alertTitle));
        click(R.id.btn_check_network);
        // Checking the network while connected reports the connected server's ping.
        assertEquals("Network connected! \n ping 60 ms", dialog(android.R.id.message));
        disconnect(android.R.id.button1);
        click(R.id.btn_check_network);
        assertEquals("Please connect vpn 9", dialog(android.R.id.message) + " " + SettingsStore.getConnectCount());
    }

    @Test
    public void failuresToastAndGiveTipsOnTheThird() throws Exception {
        // One earlier failure is preloaded, so the refused tunnel makes this the second failure,
        // which only toasts; the third shows the Tips dialog.
        SettingsStore.prefs().edit().putInt("fail_count", 1).apply();
        // establish now returns null, so GoBackend reports an error on every connect.
        VpnDevice.granted = false;
        connect(2, "Japan");
        await(() -> SettingsStore.getFailCount() == 2);
        assertEquals("Super VPN: Connect failed, please try again!", ShadowToast.getTextOfLatestToast());
        click(R.id.btn_on);
        await(() -> SettingsStore.getFailCount() == 3);
        assertEquals("Tips", dialog(androidx.appcompat.R.id.alertTitle));
        assertEquals(-1, LoadConfig.testConnection());
    }

    @Test
    public void ikev2ConnectsDisconnectsFailsAndClosingStopsMonitoring() throws Exception {
        // Drives the IKEv2 client directly against the bound service and waits for CONNECTED
        // before the app opens.
        new IKEV2Client().connect("localhost");
        await(() -> ikev2.getState() == VpnStateService.State.CONNECTED);
        SettingsStore.setAutoSelect(false);
        // With auto-select off and a host under the reserved .invalid domain, the connect must
        // fail once and leave Off marked.
        SettingsStore.setSelectedHost("gb.vpn.invalid");
        connect(1, "United Kingdom");
        await(() -> SettingsStore.getFailCount() == 1 && marked(R.id.btn_off));
        close();
        SettingsStore.setAutoSelect(true);
        connect(1, "Germany");
        await(() -> marked(R.id.btn_on));
        // Dismissing the off dialog keeps the tunnel up; confirming then brings it down, and On
        // reconnects.
        disconnect(android.R.id.button2);
        disconnect(android.R.id.button1);
        click(R.id.btn_on);
        await(() -> marked(R.id.btn_on));
        close();
        ShadowLog.clear();
        // After closing, a little over one second without new TrafficMonitor lines shows its
        // once-per-second schedule was stopped.
        Thread.sleep(1100);
        assertTrue(ShadowLog.getLogsForTag("TrafficMonitor").isEmpty());
    }

    @Test
    public void drawerOpensPagesMailMarketAndShare() {
        open();
        String opened = "";
        Intent intent = null;
        // Each drawer item opens a URI, a web page with a title, or a share chooser whose wrapped
        // text is checked by a fixed slice.
        for (int item : new int[] {R.id.nav_contact, R.id.nav_feedback, R.id.nav_rate, R.id.nav_share, R.id.nav_help, R.id.nav_privacy_policy, R.id.nav_terms_service}) {
            ((NavigationView) view(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
            intent = shadowOf(app).getNextStartedActivity();
            opened += intent.getData() != null ? intent.getScheme() + " " : intent.hasExtra("title") ? intent.getStringExtra("title") + ", "
                    : ((Intent) intent.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT).substring(8, 23) + " ";
        }
        assertEquals("mailto mailto market play.google.com Help, Privacy policy, Terms of service, ", opened);
        // The last item, terms of service, loads a page bundled in the app's assets.
        assertEquals("file:///android_asset/ts.html", shadowOf((WebView) screen(WebBrowserActivity.class, intent)).getLastLoadedUrl());
    }

    @Test
    public void appsUncheckedInTheListBypassTheWireGuardTunnel() throws Exception {
        open();
        click(R.id.btn_app);
        // The app's own package is listed first and starts checked, meaning it is not excluded.
        ListView list = (ListView) screen(ProxyAppActivity.class, shadowOf(app).getNextStartedActivity());
        assertTrue(list.getItemAtPosition(0).equals("com.unblock.proxy.freevpn") && list.isItemChecked(0));
        // Clicking unchecks it, so the next WireGuard connect must exclude it along with the
        // packages the config lists.
        list.performItemClick(null, 0, 0);
        close();
        connect(2, "Japan");
        await(() -> marked(R.id.btn_on));
        assertTrue(VpnDevice.leftOut.contains("com.unblock.proxy.freevpn") && VpnDevice.leftOut.contains("com.utorrent.client"));
    }

    @Test
    public void showsMainBannersAndHandlesStartAds() throws Exception {
        List<Object> posted = new ArrayList<>();
        // Records the place of every posted AdData, or the raw payload for anything else.
        EventBus.register((what, ad) -> posted.add(ad instanceof AdData ? ((AdData) ad).place : ad));
        // Waits for the start ads that VPNApplication fetches at launch to reach the cache.
        await(() -> new AppViewModel().getCachedAds("start") != null);
        open();
        ViewGroup ads = (ViewGroup) view(R.id.layout_ad_container);
        await(() -> ads.getChildCount() == 1 && posted.contains("start"));
        assertEquals("banner shown: 1 ads", ShadowLog.getLogsForTag("AdDisplay").get(0).msg);
        for (String place : new String[] {"connect", "main"}) {
            // Two banner ads from other places and a bare string are posted; the container ends up
            // with the main ad as its second child.
            EventBus.post(69, new AdData(new JSONObject().put("place", place).put("banner", true).put("text", place)));
        }
        EventBus.post(69, "main");
        await(() -> ads.getChildCount() == 2 && text(ads.getChildAt(1)).equals("main"));
        // With the backend down, resuming reloads ads; the fetch fails, the container is cleared
        // and the failure logs zero ads.
        Backend.stop();
        main.pause().resume();
        await(() -> ads.getChildCount() == 0);
        // Restarted so later tests in the class still reach a backend.
        Backend.start();
        assertEquals("banner failed: 0 ads", ShadowLog.getLogsForTag("AdDisplay").get(1).msg);
    }
}
