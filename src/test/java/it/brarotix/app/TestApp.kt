package it.brarotix.app

import android.os.Handler
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.rules.ActivityScenarioRule
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.TestCoroutineScheduler
import kotlinx.coroutines.test.UnconfinedTestDispatcher
import org.robolectric.Shadows.shadowOf

/**
 * The app's own container with an empty customer book. AppDatabase keeps one instance per JVM, so
 * rows saved by an earlier test would still be there.
 */
fun freshContainer(): AppContainer =
    ApplicationProvider.getApplicationContext<BraroTixApp>().container
        .also { runBlocking { it.repository.clearAll() } }

/**
 * Waits up to 20 s for [condition], running the main looper's posted work meanwhile: under
 * Robolectric, Compose's waitUntil alone can leave it queued (a Room flow's next list, a coroutine
 * resumed on the main thread), and the screen would never change.
 */
fun ComposeTestRule.waitRunning(condition: () -> Boolean) =
    waitUntil(20_000) { shadowOf(Looper.getMainLooper()).idle(); condition() }

/** Waits, as [waitRunning] does, until a node with [text] is shown. */
fun ComposeTestRule.waitForText(text: String) = waitRunning { onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

/**
 * The compose rules' test dispatcher, doing for a screen's coroutines (rememberCoroutineScope,
 * collected flows, the recomposer) what Dispatchers.Main.immediate does on a device: on the main
 * thread they run in place, and when Room or Dispatchers.IO resumes them they are posted to it. The
 * rule's default, an UnconfinedTestDispatcher, goes on in that pool's thread, where the recomposition
 * they start throws CalledFromWrongThreadException and a Toast finds no Looper. The rule's own
 * coroutines (its test body, its frame clock) run as under that default, delays on its virtual clock.
 */
@OptIn(ExperimentalCoroutinesApi::class)
class MainThreadTestDispatcher : TestDispatcherBase() {
    override val scheduler = TestCoroutineScheduler()
    private val own = UnconfinedTestDispatcher(scheduler)
    private val main = Handler(Looper.getMainLooper())
    // Coroutines resumed while one runs in place wait their turn, as in Unconfined's event loop.
    private val queue = ArrayDeque<Runnable>()
    private var running = false

    private fun isOwn(context: CoroutineContext) = context[ContinuationInterceptor] === this

    // The rule decides when it wraps a coroutine whether to dispatch it, so a screen's are always
    // dispatched, and run in place below when that is already the main thread.
    override fun isDispatchNeeded(context: CoroutineContext) = !isOwn(context)

    override fun dispatch(context: CoroutineContext, block: Runnable) {
        when {
            isOwn(context) -> own.dispatch(context, block)
            Looper.myLooper() != Looper.getMainLooper() -> main.post(block)
            running -> queue.addLast(block)
            else -> try {
                running = true
                block.run()
                while (queue.isNotEmpty()) queue.removeFirst().run()
            } finally {
                running = false
            }
        }
    }
}

/**
 * The compose rule every screen test uses, with a [MainThreadTestDispatcher]. The rule looks its
 * dispatcher up in the context it is given and also adds that context to the composition's, where a
 * dispatcher would stay beside the rule's own interceptor and take over Room's and Dispatchers.IO's
 * work; so the context given holds it for the lookup only.
 */
@OptIn(ExperimentalTestApi::class)
fun <A : ComponentActivity> composeRule(activity: Class<A>): AndroidComposeTestRule<ActivityScenarioRule<A>, A> {
    val dispatcher = MainThreadTestDispatcher()
    val lookupOnly = object : CoroutineContext {
        @Suppress("UNCHECKED_CAST")
        override fun <E : CoroutineContext.Element> get(key: CoroutineContext.Key<E>) =
            if (key === ContinuationInterceptor) dispatcher as E else null
        override fun <R> fold(initial: R, operation: (R, CoroutineContext.Element) -> R) = initial
        override fun minusKey(key: CoroutineContext.Key<*>) = EmptyCoroutineContext
    }
    return createAndroidComposeRule(activity, lookupOnly)
}
