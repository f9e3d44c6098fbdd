/*
 * Drives the Copilot entry points inside Robolectric, with RecordingWebView shadowing every
 * WebView so the scripts sent to the page can be read back. Each test starts from
 * resetCopilot(initialize = false), so no configuration exists until the test calls initialize
 * itself. Most tests build a Screen. A Screen opens the fragment, idles the main looper and waits
 * until the screen's telemetry subscriptions are live, so assertions see a settled screen. The
 * tests cover calls made before initialization, opening by fragment transaction and by navigation
 * graph, argument checks, three ways of leaving the screen, and reloading.
 */
package live.copilot.client

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toolbar
import androidx.core.view.children
import androidx.fragment.app.Fragment
import androidx.navigation.NavGraph
import androidx.navigation.NavGraphNavigator
import androidx.navigation.fragment.FragmentNavigator
import androidx.navigation.fragment.NavHostFragment
import live.copilot.client.helper.SafeOptions
import live.copilot.client.helper.TransactionType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import unnamed.CopilotAppearance
import unnamed.CopilotConfig

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class])
class CopilotTest {

    /**
     * The reset skips initialization because the first test checks behaviour before any config
     * exists.
     */
    @Before
    fun setUp() = resetCopilot(initialize = false)

    @Test
    fun initializeKeepsTheConfigAndEntriesBeforeItThrow() {
        // Before initialize, each entry point throws IllegalArgumentException and stores no
        // callback, so a rejected call leaves no state behind.
        val callback = RecordingCallback()
        assertThrows(IllegalArgumentException::class.java) { Copilot.open(fragmentManager = null, containerId = 1, callback = callback) }
        assertThrows(IllegalArgumentException::class.java) { Copilot.makeCall(callback = callback) }
        assertThrows(IllegalArgumentException::class.java) { Copilot.makeVideoCall(callback = callback) }
        assertNull(Copilot.copilotCallback)
        assertFalse(Copilot.isInitialized())

        // Options given to initialize come back unchanged through getOption. With no user in the
        // config, getUser is null. With no appearance given, the title is "Copilot AI" until
        // setAppearance replaces it.
        val options = SafeOptions().apply { put("minimized", true) }
        Copilot.initialize(CopilotConfig("tkn", options = options))
        assertTrue(Copilot.isInitialized())
        assertNull(Copilot.getUser())
        assertEquals(true, Copilot.getOption()!!["minimized"])
        assertEquals("Copilot AI", Copilot.getAppearanceSettings()!!.titleText)
        Copilot.setAppearance(CopilotAppearance(titleText = "Help"))
        assertEquals("Help", Copilot.getAppearanceSettings()!!.titleText)
    }

    @Test
    fun opensWithAFragmentManagerOnTheBackStack() {
        val options = SafeOptions().apply { put("minimized", true) }
        Copilot.initialize(CopilotConfig("tkn-123", appearance = CopilotAppearance("Help", "#112233", "#FF0000", "#445566"), options = options))
        // Every TransactionType must give the same result: one back stack entry, the generated
        // page loaded, and hideToolBar called on the callback.
        for (type in TransactionType.values()) {
            val screen = Screen { Copilot.open(fragmentManager = activity.supportFragmentManager, containerId = HostActivity.CONTAINER, callback = callback, transactionType = type) }
            assertTrue(screen.isShown)
            assertEquals(1, screen.activity.supportFragmentManager.backStackEntryCount)
            // The page HTML must carry the token in the script's query string and the options
            // serialized as JSON. It must also carry a platform entry that the options never set.
            assertTrue(screen.html.contains("https://script.copilot.live/v1/copilot.min.js?tkn=tkn-123"))
            assertTrue(screen.html.contains("\"minimized\":true"))
            assertTrue(screen.html.contains("\"platform\":\"android\""))
            assertTrue(screen.callback.toolbarHidden)

            // The expected layout has the toolbar as child 0 and the WebView as child 1. The
            // constructor arguments map in order to the title, the toolbar background, the title
            // text colour and the page background.
            val root = screen.fragment!!.requireView() as ViewGroup
            val toolbar = root.getChildAt(0) as Toolbar
            assertEquals("Help", toolbar.title)
            assertEquals(Color.parseColor("#112233"), (toolbar.background as ColorDrawable).color)
            assertEquals(Color.parseColor("#FF0000"), toolbar.children.filterIsInstance<TextView>().first().currentTextColor)
            assertEquals(Color.parseColor("#445566"), (root.background as ColorDrawable).color)
            assertEquals(screen.webView, root.getChildAt(1))
            // Each iteration builds a fresh activity, and destroying this one ends it before the
            // next TransactionType is tried.
            screen.controller.destroy()
        }
    }

    @Test
    fun opensThroughTheNavigationGraph() {
        Copilot.initialize(CopilotConfig("tkn"))
        // nav is lateinit because it is assigned inside the open block, which runs in the Screen
        // constructor, and it is read after that.
        lateinit var nav: NavHostFragment
        val screen = Screen {
            nav = NavHostFragment()
            activity.supportFragmentManager.beginTransaction().add(HostActivity.CONTAINER, nav).commitNow()
            val controller = nav.navController
            // The host graph has a single plain Fragment destination with id 1 and no Copilot
            // destination, so open by NavController must throw IllegalStateException.
            val host = NavGraph(controller.navigatorProvider.getNavigator(NavGraphNavigator::class.java))
            host.addDestination(FragmentNavigator.Destination(controller.navigatorProvider.getNavigator(FragmentNavigator::class.java)).apply {
                id = 1
                setClassName(Fragment::class.java.name)
            })
            host.setStartDestination(1)
            controller.graph = host
            assertThrows(IllegalStateException::class.java) { Copilot.open(navController = controller, callback = callback) }

            // Once copilot_graph is nested in the host graph, open navigates to
            // copilotWebViewFragment, and system back later pops to destination 1.
            host.addDestination(controller.navInflater.inflate(R.xml.copilot_graph))
            Copilot.open(navController = controller, callback = callback)
        }
        assertEquals(R.id.copilotWebViewFragment, nav.navController.currentDestination!!.id)

        screen.activity.onBackPressedDispatcher.onBackPressed()
        // The back navigation is posted, so the looper is idled before the destination is checked.
        idleMain()
        assertEquals(1, nav.navController.currentDestination!!.id)
    }

    @Test
    fun withoutANavControllerOrContainerItThrows() {
        Copilot.initialize(CopilotConfig("tkn"))
        val screen = Screen()
        val manager = screen.activity.supportFragmentManager
        // A fragment manager without a container id is rejected, and so is a container id without
        // a fragment manager, even with a null callback.
        assertThrows(IllegalArgumentException::class.java) { Copilot.open(fragmentManager = manager, callback = null) }
        assertThrows(IllegalArgumentException::class.java) { Copilot.makeCall(containerId = HostActivity.CONTAINER, callback = null) }
    }

    @Test
    fun closeBackAndTheToolbarLeaveTheScreen() {
        Copilot.initialize(CopilotConfig("tkn"))
        // There are three ways to leave the screen. close sends the close event script to the
        // page, the second uses system back, and the third clicks the toolbar's ImageButton. Each
        // must remove the fragment, empty the back stack and destroy the WebView.
        val leave = listOf<(Screen) -> Unit>(
            {
                Copilot.close()
                assertEquals("""copilot("event", "close");""", it.scripts.last())
            },
            { it.activity.onBackPressedDispatcher.onBackPressed() },
            { ((it.fragment!!.requireView() as ViewGroup).getChildAt(0) as ViewGroup).children.first { it is ImageButton }.performClick() }
        )
        for (action in leave) {
            val screen = Screen()
            // load reports widget:load first, so each exit starts from a loaded page.
            screen.load()
            action(screen)
            // The pop is posted to the main looper, so the looper is idled before the checks.
            idleMain()
            assertFalse(screen.isShown)
            assertEquals(0, screen.activity.supportFragmentManager.backStackEntryCount)
            assertTrue(shadowOf(screen.webView).wasDestroyCalled())
        }
        // Once the screen is gone, the internal callbacks are cleared.
        assertNull(Copilot.internalCallbacks)
    }

    @Test
    fun refreshReloadsThePage() {
        Copilot.initialize(CopilotConfig("tkn"))
        val screen = Screen()
        // refreshView reloads the WebView the screen shows exactly once.
        Copilot.refreshView()
        assertEquals(1, shadowOf(screen.webView).reloadInvocations)
    }
}
