/*
 * Keeps a logged-in flag in SharedPreferences and shows either a login button or a full-screen
 * WebView, depending on that flag. onCreate loads the flag into Compose state, and one setter
 * writes both the preference and the state, so the shown screen switches at once. ProWebApp first
 * shows a two-second splash, then a toolbar, a progress bar, the WebView and a navigation row. The
 * WebViewClient callbacks update the loading and history state, which enables or disables the
 * buttons and the back handler. Those buttons reach the WebView through the webView field, which
 * the AndroidView factory assigns.
 */
package com.dravovex.app

import android.graphics.Bitmap
import android.os.Bundle
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.dravovex.app.ui.theme.DravoVexTheme
import kotlinx.coroutines.delay

class MainActivity : ComponentActivity() {

    /**
     * Assigned only inside the AndroidView factory in ProWebApp, so reading it before that factory
     * has run throws UninitializedPropertyAccessException.
     */
    private lateinit var webView: WebView

    companion object {
        /**
         * The preference file name and key under which onCreate stores the logged-in flag.
         */
        const val PREFS_NAME = "DravoVexPrefs"
        const val KEY_IS_LOGGED_IN = "isLoggedIn"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Make status bar black
        window.statusBarColor = Color.Black.toArgb()

        // MODE_PRIVATE limits the preference file to this app's user ID.
        val prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
        setContent {
            DravoVexTheme {
                // The flag is read once, with false as the default, so a first launch shows
                // LoginScreen; remember keeps the value across recompositions.
                var loggedIn by remember { mutableStateOf(prefs.getBoolean(KEY_IS_LOGGED_IN, false)) }
                // apply() writes the preference asynchronously, and changing loggedIn makes the if
                // below recompose into the other screen.
                val setLoggedIn = { value: Boolean ->
                    prefs.edit().putBoolean(KEY_IS_LOGGED_IN, value).apply()
                    loggedIn = value
                }
                if (loggedIn) {
                    ProWebApp(onLogout = { setLoggedIn(false) })
                } else {
                    LoginScreen(onLoginSuccess = { setLoggedIn(true) })
                }
            }
        }
    }

    @Composable
    fun ProWebApp(onLogout: () -> Unit) {
        var showSplash by remember { mutableStateOf(true) }
        var loading by remember { mutableStateOf(true) }
        var canGoBack by remember { mutableStateOf(false) }
        var canGoForward by remember { mutableStateOf(false) }

        val backgroundColor = Color.Black
        val textColor = Color.White

        // Hide the splash screen after a short delay
        LaunchedEffect(Unit) {
            // LaunchedEffect(Unit) runs each time ProWebApp enters the composition, so logging out
            // and back in shows the splash again with fresh state.
            delay(2000)
            showSplash = false
        }

        if (showSplash) {
            // Splash screen
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(backgroundColor),
                contentAlignment = Alignment.TopStart
            ) {
                Text(
                    text = "Masjid Map",
                    color = textColor,
                    style = MaterialTheme.typography.headlineLarge,
                    modifier = Modifier.padding(16.dp)
                )
            }
        } else {
            // Main WebView UI
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .background(backgroundColor),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // Logout calls onLogout, which clears the stored flag and swaps this whole screen
                // for LoginScreen.
                TopAppBar(
                    title = { Text("Masjid Map", color = textColor) },
                    actions = {
                        TextButton(onClick = onLogout) {
                            Text("Logout", color = textColor)
                        }
                    },
                    colors = TopAppBarDefaults.topAppBarColors(containerColor = backgroundColor)
                )

                // Progress bar while a page is loading
                if (loading) {
                    // loading starts as true, so the bar already shows before the first
                    // onPageStarted arrives.
                    LinearProgressIndicator(
                        modifier = Modifier.fillMaxWidth(),
                        color = textColor
                    )
                }

                // The factory runs once for each time the AndroidView is inserted, and there is no
                // update block, so recompositions caused by state changes do not reload the page.
                AndroidView(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxWidth(),
                    factory = { context ->
                        WebView(context).apply {
                            settings.javaScriptEnabled = true
                            setBackgroundColor(Color.Black.toArgb())
                            // These callbacks write Compose state directly, so each page start or
                            // finish recomposes the progress bar and the navigation buttons.
                            webViewClient = object : WebViewClient() {
                                override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                                    super.onPageStarted(view, url, favicon)
                                    loading = true
                                }

                                override fun onPageFinished(view: WebView?, url: String?) {
                                    super.onPageFinished(view, url)
                                    loading = false
                                    // History flags are refreshed only when a page finishes. For
                                    // example, after going from the first page to a second one,
                                    // canGoBack becomes true and the Back button and BackHandler
                                    // both turn on.
                                    canGoBack = view?.canGoBack() ?: false
                                    canGoForward = view?.canGoForward() ?: false
                                }
                            }
                            webChromeClient = WebChromeClient()
                            loadUrl("https://www.prayer-places.example")
                            // Stores the created view so the buttons and BackHandler below can
                            // drive it outside the factory.
                            webView = this
                        }
                    }
                )

                // Navigation buttons
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(8.dp),
                    horizontalArrangement = Arrangement.SpaceEvenly,
                    verticalAlignment = Alignment.Top
                ) {
                    Button(
                        enabled = canGoBack,
                        onClick = { if (canGoBack) webView.goBack() },
                        colors = ButtonDefaults.buttonColors(containerColor = backgroundColor)
                    ) {
                        Text("Back", color = textColor)
                    }

                    // Reload has no enabled condition and is always clickable once the main UI is
                    // shown.
                    Button(
                        onClick = { webView.reload() },
                        colors = ButtonDefaults.buttonColors(containerColor = backgroundColor)
                    ) {
                        Text("Reload", color = textColor)
                    }

                    Button(
                        enabled = canGoForward,
                        onClick = { if (canGoForward) webView.goForward() },
                        colors = ButtonDefaults.buttonColors(containerColor = backgroundColor)
                    ) {
                        Text("Forward", color = textColor)
                    }
                }
            }

            // Handle back press
            BackHandler(enabled = canGoBack) {
                // BackHandler is active only while canGoBack is true; otherwise the system back
                // press falls through to the activity's default handling.
                webView.goBack()
            }
        }
    }



    @Composable
    fun LoginScreen(onLoginSuccess: () -> Unit) {
        val backgroundColor = Color.Black
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(backgroundColor),
            contentAlignment = Alignment.Center
        ) {
            // Pressing the button calls onLoginSuccess directly, which stores true and switches to
            // ProWebApp; there is no input to check.
            Button(onClick = onLoginSuccess) {
                Text("Login", color = backgroundColor)
            }
        }
    }
}
