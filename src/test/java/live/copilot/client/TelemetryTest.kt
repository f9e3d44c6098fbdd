/*
 * Follows telemetry from the page's bridge through the TelemetryEventBus singleton to
 * lifecycle-bound observers and the host callback. setUp resets with a user and opens a Screen, so
 * the screen's own subscriptions are already live, and the subscriber counts tests wait for
 * include them. Delivery happens on other threads, so results go into a CopyOnWriteArrayList and
 * tests poll with waitUntil. A closing Thread.sleep confirms that nothing further arrives. Owner's
 * lifecycle is driven by hand between CREATED and STARTED to test pending and replay.
 */
package live.copilot.client

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import java.util.concurrent.CopyOnWriteArrayList
import live.copilot.client.data.CopilotTool
import live.copilot.client.data.CopilotToolResult
import live.copilot.client.helper.event.TelemetryEvent
import live.copilot.client.helper.event.TelemetryObserverConfig
import live.copilot.client.helper.event.observeAllTelemetry
import live.copilot.client.helper.event.observeTelemetry
import live.copilot.client.helper.event.observeTelemetrySection
import live.copilot.client.ui.fragment.DisconnectLifecycleObserver
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class])
class TelemetryTest {

    /**
     * The lifecycle starts at STARTED, so observers registered on it collect immediately.
     */
    private class Owner : LifecycleOwner {
        override val lifecycle = LifecycleRegistry(this).apply { currentState = Lifecycle.State.STARTED }
    }

    private val got = CopyOnWriteArrayList<String>()
    private lateinit var screen: Screen

    @Before
    fun setUp() {
        resetCopilot()
        screen = Screen()
    }

    /**
     * Counts the active collectors of the flow for one class. Tests wait on it before emitting, so
     * no event goes out before its collector exists.
     */
    private fun flowSubscribers(cls: Class<*>) = bus.getOrCreateFlow(cls).subscriptionCount.value

    @Test
    fun thePageCallsToolsAndGetsTheirResultsAsJson() {
        // lookup echoes id and qty. The JSON number 2 arrives as the Double 2.0, and "null"
        // parameters take the none branch.
        Copilot.registerTool(CopilotTool("lookup", "Finds an order") { params ->
            CopilotToolResult(true, "found", params?.let { mapOf("id" to it["id"]!!, "qty" to it["qty"]!!) } ?: mapOf("none" to true))
        })
        Copilot.registerTool(CopilotTool("broken", "Throws") { throw IllegalStateException("no stock") })

        assertEquals("""{"success":true,"message":"found","data":{"id":"42","qty":2.0}}""", screen.page.callTool("lookup", """{"id":"42","qty":2}"""))
        assertEquals("""{"success":true,"message":"found","data":{"none":true}}""", screen.page.callTool("lookup", "null"))
        // An unknown tool, a thrown exception and malformed JSON each give success false with a
        // message instead of throwing across the bridge.
        assertEquals("""{"success":false,"message":"Tool not found: nope"}""", screen.page.callTool("nope", "{}"))
        assertEquals("""{"success":false,"message":"no stock"}""", screen.page.callTool("broken", "{}"))
        assertTrue(screen.page.callTool("lookup", "{id:").startsWith("""{"success":false,"message":"""))
    }

    @Test
    fun pageEventsReachTheHostAndEverySubscriptionStyle() {
        val owner = Owner()
        owner.observeTelemetry<TelemetryEvent.UserEvent.Message> { got += "class " + it.parameters.getString("text") }
        owner.observeTelemetry<TelemetryEvent.UserEvent> { got += "section " + it.name }
        owner.observeAllTelemetry { got += "all " + it.name }
        owner.observeTelemetrySection(onUser = { got += "onUser " + it.name }, onOther = { got += "onOther" })
        val other = Owner()
        bus.subscribeWithLifecycle<TelemetryEvent.CtaClick>(other, onEvent = { got += "bus " + it.name }, onError = {})
        bus.subscribeAllWithLifecycle(other, onEvent = { got += "bus all " + it.name }, onError = {})
        // The awaited counts include the subscriptions the Screen already holds.
        waitUntil { flowSubscribers(TelemetryEvent.UserEvent::class.java) == 1 && flowSubscribers(TelemetryEvent.CtaClick::class.java) == 1 && globalSubscribers() == 4 }

        screen.page.onTelemetryEvent("user:message", """{"text":"hi"}""")
        screen.page.onTelemetryEvent("cta:click", "{}")
        // Eight entries are expected. user:message reaches the class, section, all, onUser and
        // bus-all observers, 5 in all, and cta:click reaches all, bus and bus-all, 3 in all.
        // onOther stays silent, and the host callback gets both events, the user one as the
        // Message subtype.
        waitUntil { got.size == 8 && screen.callback.telemetry.size == 2 }
        assertEquals(
            listOf("all cta:click", "all user:message", "bus all cta:click", "bus all user:message", "bus cta:click",
                "class hi", "onUser user:message", "section user:message"),
            got.sorted()
        )
        assertEquals(TelemetryEvent.UserEvent.Message::class.java, screen.callback.telemetry.first { it is TelemetryEvent.UserEvent }.javaClass)
    }

    @Test
    fun debounceKeepsTheLastOfABurst() {
        val owner = Owner()
        // Three Other events in one burst fall inside the 300 ms window, so only one is delivered.
        // The 500 ms wait after it shows that no later one follows.
        owner.observeTelemetry<TelemetryEvent.Other>(debounceMillis = 300) { got += it.name }
        waitUntil { flowSubscribers(TelemetryEvent.Other::class.java) == 1 }
        repeat(3) { screen.page.onTelemetryEvent("custom:$it", "{}") }
        waitUntil { got.isNotEmpty() }
        Thread.sleep(500)
        assertEquals(1, got.size)
    }

    @Test
    fun eventsWhileStoppedArriveOnStart() {
        val owner = Owner()
        owner.observeTelemetry<TelemetryEvent.CtaClick> { got += "class" }
        owner.observeAllTelemetry { got += "all" }
        waitUntil { flowSubscribers(TelemetryEvent.CtaClick::class.java) == 1 }
        // CREATED stops delivery. The burst is held pending per class and owner for the class
        // observer, and per owner for the global one. Back at STARTED, both lists replay: 2000
        // class entries plus 2000 all entries.
        owner.lifecycle.currentState = Lifecycle.State.CREATED
        // Many at once: each arrives on its own IO thread and is kept.
        val burst = 2000
        repeat(burst) { bus.emit(TelemetryEvent.from("cta:click", emptyMap())) }
        waitUntil { bus.pendingEvents.values.any { it.size == burst } && bus.pendingGlobalEvents[owner]?.size == burst }
        assertTrue(got.isEmpty())
        owner.lifecycle.currentState = Lifecycle.State.STARTED
        waitUntil { got.size == 2 * burst }
        assertEquals(burst, got.count { it == "class" })

        // An event delivered live is not replayed at the next start.
        waitUntil { flowSubscribers(TelemetryEvent.CtaClick::class.java) == 1 && globalSubscribers() == 2 }
        screen.page.onTelemetryEvent("cta:click", "{}")
        waitUntil { got.size == 2 * burst + 2 }
        owner.lifecycle.currentState = Lifecycle.State.CREATED
        owner.lifecycle.currentState = Lifecycle.State.STARTED
        waitUntil { flowSubscribers(TelemetryEvent.CtaClick::class.java) == 1 }
        Thread.sleep(100)
        assertEquals(2 * burst + 2, got.size)
    }

    @Test
    fun theScreensDisconnectObserverReplaysOnlyWhatArrivedWhileStopped() {
        val owner = Owner()
        val disconnect = TelemetryEvent.CallEvent.Disconnect::class.java
        // The owner is registered directly as an active Disconnect subscriber, and the
        // DisconnectLifecycleObserver is attached by hand. An event sent while the owner is
        // CREATED waits under the key pair of class and owner. It is replayed once on STARTED,
        // when the flow count of 2 includes the collector the Screen waited for at setup.
        bus.activeSubscriptions.getOrPut(disconnect) { bus.createConcurrentHashSet() }.add(owner)
        owner.lifecycle.addObserver(DisconnectLifecycleObserver(
            bus, disconnect, { got += it.name }, bus.getOrCreateFlow(disconnect), 0, null))
        owner.lifecycle.currentState = Lifecycle.State.CREATED
        screen.page.onTelemetryEvent("call:disconnect", "{}")
        waitUntil { bus.pendingEvents[disconnect to owner]?.isNotEmpty() == true }
        owner.lifecycle.currentState = Lifecycle.State.STARTED
        waitUntil { got.size == 1 && flowSubscribers(disconnect) == 2 }
        screen.page.onTelemetryEvent("call:disconnect", "{}")
        waitUntil { got.size == 2 }
        // A stop and start with nothing pending must not replay the live event again.
        owner.lifecycle.currentState = Lifecycle.State.CREATED
        owner.lifecycle.currentState = Lifecycle.State.STARTED
        waitUntil { flowSubscribers(disconnect) == 2 }
        Thread.sleep(100)
        assertEquals(2, got.size)
    }

    @Test
    fun unsubscribeAndClearAllStopDelivery() {
        val first = Owner()
        first.observeTelemetry<TelemetryEvent.CtaClick> { got += "unsubscribed" }
        first.observeTelemetry<TelemetryEvent.Other> { got += "kept" }
        Owner().observeAllTelemetry { got += "all" }
        waitUntil { flowSubscribers(TelemetryEvent.CtaClick::class.java) == 1 && flowSubscribers(TelemetryEvent.Other::class.java) == 1 && globalSubscribers() == 2 }
        // unsubscribe removes only this owner's CtaClick subscription. Afterwards cta:click gives
        // "all" only, and page:scroll gives "kept" and "all", 3 entries.
        bus.unsubscribe(first, TelemetryEvent.CtaClick::class.java)
        waitUntil { flowSubscribers(TelemetryEvent.CtaClick::class.java) == 0 }
        screen.page.onTelemetryEvent("cta:click", "{}")
        screen.page.onTelemetryEvent("page:scroll", "{}")
        waitUntil { got.size == 3 }

        // clearAll drops every global subscriber, the Screen's included. A new class subscription
        // still works, and no further "all" entry appears.
        bus.clearAll()
        waitUntil { globalSubscribers() == 0 }
        Owner().observeTelemetry<TelemetryEvent.CtaClick> { got += "control" }
        waitUntil { flowSubscribers(TelemetryEvent.CtaClick::class.java) == 1 }
        screen.page.onTelemetryEvent("cta:click", "{}")
        waitUntil { got.size == 4 }
        Thread.sleep(100)
        assertEquals(listOf("all", "all", "control", "kept"), got.sorted())
    }

    @Test
    fun failuresWithoutOnErrorGoToTheGlobalHook() {
        val unhandled = CopyOnWriteArrayList<String>()
        // The observer without onError sends its failure to the hook, and so does the page error.
        // The observer with onError sends its failure only to onError. The test asserts membership
        // and not order, because the threads race.
        TelemetryObserverConfig.onUnhandledException = { unhandled += it.message.toString() }
        val owner = Owner()
        owner.observeAllTelemetry { throw IllegalStateException("observer failed") }
        owner.observeTelemetry<TelemetryEvent.CtaClick>(onError = { got += it.message.toString() }) { throw IllegalStateException("handled") }
        waitUntil { flowSubscribers(TelemetryEvent.CtaClick::class.java) == 1 && globalSubscribers() == 2 }

        screen.page.onTelemetryEvent("cta:click", "{}")
        screen.page.onTelemetryEvent("cta:click", "not json")
        screen.page.onErrorReceived("page failed")
        waitUntil { unhandled.size == 3 && got.size == 1 }
        assertEquals(listOf("handled"), got)
        assertTrue(unhandled.containsAll(listOf("observer failed", "page failed")))
    }
}
