/*
 * Drives MainActivity under Robolectric through login, splash, the web screen and logout, reading
 * the Compose semantics tree for labels, enabled state and progress. Every activity comes from
 * start(), which records its controller so end() can tear it down after each test. The WebView's
 * history and client callbacks are driven through its Robolectric shadow, so page state moves only
 * when a test calls pageFinished() or onPageStarted itself.
 */
package com.dravovex.app

import android.content.Context
import android.graphics.Color
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions.OnClick
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import java.time.Duration
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val url = "https://www.prayer-places.example"
    /**
     * A getter, so the shadow is looked up afresh on each use.
     */
    private val looper get() = shadowOf(Looper.getMainLooper())
    /**
     * Every controller built in the test, in order, so end() can take each through pause, stop and
     * destroy.
     */
    private val started = mutableListOf<ActivityController<MainActivity>>()
    private lateinit var web: WebView

    private fun start() = Robolectric.buildActivity(MainActivity::class.java).also { started += it }.setup().get()

    // Compose's UI dispatcher outlives a test: end its activities and let their last frames run.
    @After
    fun end() {
        // Reverse lifecycle order, the same order a real teardown follows.
        started.forEach { it.pause().stop().destroy() }
        looper.idleFor(Duration.ofSeconds(1))
    }

    /**
     * Depth-first in child index order: this view if it matches, else the first match in any child
     * subtree, or null when there is none.
     */
    private fun <T> View.find(type: Class<T>): T? = if (type.isInstance(this)) type.cast(this)
        else (this as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { g.getChildAt(it).find(type) } }

    /**
     * The Compose host view implements ViewRootForTest; true asks for the merged tree, so a
     * button's text child is folded into the button's own node.
     */
    private fun MainActivity.nodes() = window.decorView.find(ViewRootForTest::class.java)!!.semanticsOwner.getAllSemanticsNodes(true)
    /**
     * distinct() keeps each label once, in first-seen order, so a label shown twice still counts
     * once.
     */
    private fun MainActivity.texts() = nodes().flatMap { it.config.getOrNull(SemanticsProperties.Text).orEmpty() }.map { it.text }.distinct()
    /**
     * first() throws when no clickable node carries the label, failing the test.
     */
    private fun MainActivity.button(label: String) =
        nodes().first { n -> OnClick in n.config && n.config[SemanticsProperties.Text].any { it.text == label } }.config
    private fun MainActivity.enabled(label: String) = SemanticsProperties.Disabled !in button(label)
    /**
     * Progress indicators set ProgressBarRangeInfo, so any node with it means a load is showing.
     */
    private fun MainActivity.loading() = nodes().any { SemanticsProperties.ProgressBarRangeInfo in it.config }
    /**
     * false when the flag was never written.
     */
    private fun MainActivity.loggedIn() = getSharedPreferences(MainActivity.PREFS_NAME, Context.MODE_PRIVATE).getBoolean(MainActivity.KEY_IS_LOGGED_IN, false)

    // The progress bar animates while it shows, so the looper never idles: time goes on task by task.
    private fun settle() = repeat(30) { looper.runOneTask() }
    /**
     * Calls the OnClick action as a tap would, then steps the looper so the resulting
     * recomposition runs.
     */
    private fun MainActivity.click(label: String) = button(label)[OnClick].action!!().also { settle() }

    // The splash does not animate, so the looper can idle.
    private fun MainActivity.login() = apply { button("Login")[OnClick].action!!(); looper.idleFor(Duration.ofMillis(100)) }

    /**
     * login() idles only 100 ms, so settle() is what steps past the splash delay; !! fails the
     * test if no WebView is found.
     */
    private fun mainScreen() = start().login().also { settle(); web = it.window.decorView.find(WebView::class.java)!! }

    // Robolectric's WebView calls no client callback: the test calls them as a page load would.
    private fun pageFinished() = shadowOf(web).webViewClient.onPageFinished(web, url).also { settle() }

    /**
     * Leaves the history index on the last of two entries, so back is possible and forward is not;
     * nothing is loaded.
     */
    private fun history() = listOf("a", "b").forEach { shadowOf(web).pushEntryToHistory("$url/$it") }

    @Test
    fun startShowsComposeUiWithBlackStatusBar() {
        val activity = start()
        assertEquals(Color.BLACK, activity.window.statusBarColor)
        assertEquals(listOf("Login"), activity.texts())
    }

    @Test
    fun loginIsStoredAndLaterStartsSkipIt() {
        val activity = start()
        assertFalse(activity.loggedIn())
        activity.login()
        assertTrue(activity.loggedIn())
        assertEquals(listOf("Masjid Map"), activity.texts())
        // A fresh start in the same test reads the stored flag and skips the login screen.
        assertEquals(listOf("Masjid Map"), start().texts())
    }

    @Test
    fun splashShowsTwoSecondsThenMainScreen() {
        val activity = start().login()
        // 100 ms from login() plus 1890 ms is 1990 ms, just short of 2 s, so the splash still
        // shows.
        looper.idleFor(Duration.ofMillis(1890))
        assertEquals(listOf("Masjid Map"), activity.texts())
        // Stepping task by task carries the clock past the 2 s mark.
        settle()
        assertEquals(listOf("Masjid Map", "Logout", "Back", "Reload", "Forward"), activity.texts())
    }

    @Test
    fun webViewLoadsSiteWithProgressWhilePagesLoad() {
        val activity = mainScreen()
        assertEquals(url, shadowOf(web).lastLoadedUrl)
        assertTrue(web.settings.javaScriptEnabled)
        assertNotNull(shadowOf(web).webChromeClient)
        // No page has finished yet, so the indicator is still shown.
        assertTrue(activity.loading())
        pageFinished()
        assertFalse(activity.loading())
        // A new page start brings the indicator back.
        shadowOf(web).webViewClient.onPageStarted(web, url, null)
        settle()
        assertTrue(activity.loading())
    }

    @Test
    fun backAndForwardFollowHistoryAsOfLastFinishedPage() {
        val activity = mainScreen()
        history()
        // History alone leaves Back disabled; the screen reads it only once a page finishes.
        assertFalse(activity.enabled("Back"))
        pageFinished()
        assertTrue(activity.enabled("Back"))
        assertFalse(activity.enabled("Forward"))
        activity.click("Back")
        assertEquals(1, shadowOf(web).goBackInvocations)
        // Going back makes forward possible, but the button stays disabled until the next finished
        // page.
        assertFalse(activity.enabled("Forward"))
        pageFinished()
        activity.click("Forward")
        assertEquals(1, shadowOf(web).goForwardInvocations)
    }

    @Test
    fun reloadReloadsWebView() {
        mainScreen().click("Reload")
        assertEquals(1, shadowOf(web).reloadInvocations)
    }

    @Test
    fun systemBackGoesBackInWebViewWhileItCan() {
        val activity = mainScreen()
        history()
        pageFinished()
        // With history behind the page, system back goes to WebView.goBack instead of closing.
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, shadowOf(web).goBackInvocations)
        assertFalse(activity.isFinishing)
        pageFinished()
        // The index now sits on the first entry, so back finishes the activity.
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun logoutStoresFalseAndShowsLogin() {
        val activity = mainScreen()
        // Logout must both clear the stored flag and bring back the login screen.
        activity.click("Logout")
        assertFalse(activity.loggedIn())
        assertEquals(listOf("Login"), activity.texts())
    }
}
