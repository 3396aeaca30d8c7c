/*
 * Logs WebView page events and serves file URLs and requests to the appassets.androidplatform.net
 * host from the device file system or the app's bundled assets. shouldInterceptRequest picks a
 * MIME type and text encoding from the last path segment and decodes the URL. It then maps an
 * /abs/ prefix to an absolute file path and any other URL to an asset path. A missing file gets a
 * 404 response and other I/O failures a 500 response, while other schemes and hosts fall through
 * to the default WebView loading.
 */
package com.fenterio.vmms.android.internal.ui.rendering

import android.content.Context
import android.graphics.Bitmap
import android.util.Log
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient

import com.fenterio.vmms.util.logging.BaseLogger

import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStream
import java.net.URLDecoder

internal class WebMapViewClient(private val context: Context?) :
    WebViewClient() {

    override fun onReceivedError(
        view: WebView,
        request: WebResourceRequest,
        error: WebResourceError
    ) {
        super.onReceivedError(view, request, error)
        BaseLogger.logDebug("Received error from page ${request.url} - $error")

    }

    override fun onPageFinished(view: WebView, url: String) {
        super.onPageFinished(view, url)
        Log.d("TAG", "Finished loading page - $url")
    }

    override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
        super.onPageStarted(view, url, favicon)
        Log.d("TAG", "Started loading page - $url")
    }

    // Serves file:// and appassets requests from local files or bundled assets
    override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? {

        // Only file URLs and https URLs on the appassets host are served here; an https URL on any
        // other host, or any other scheme, gets the default handling.
        if ("file" != request.url.scheme && ("https" != request.url.scheme || request.url.host != "appassets.androidplatform.net")) {
            return super.shouldInterceptRequest(view, request)
        }
        Log.d("WEB", "Should intercept request with scheme: ${request.url.scheme}, plus url: ${request.url}")

        // A URL with no path segment has no file name to type or open, so it also falls back to
        // the default handling.
        val file = request.url.lastPathSegment
        if (file == null)
            return super.shouldInterceptRequest(view, request)

        // The suffix tests ignore the dot, so a name like data.geojson ends with json and is
        // served as application/json.
        val mime: String = when {
            file.endsWith("xml") -> {
                "application/xml"
            }

            file.endsWith("json") -> {
                "application/json"
            }

            file.endsWith("mvt") -> {
                "application/vnd.mapbox-vector-tile"
            }

            file.endsWith("png") -> {
                "image/png"
            }

            file.endsWith("jpg") || file.endsWith("jpeg") -> {
                "image/jpeg"
            }

            else -> {
                "application/octet-stream"
            }
        }

        // The binary types get a null encoding; every other type, including the octet-stream
        // fallback, is labelled UTF-8.
        val encoding = if (file.endsWith("mvt") || file.endsWith("png") || file.endsWith("jpg") || file.endsWith("jpeg")) null else "utf-8"

        var fis: InputStream? = null
        try {
            // Decoding first lets percent-escaped names, such as %20 for a space, match real file
            // and asset names.
            val requestedUrl = URLDecoder.decode(request.url.toString(), "UTF-8")
            // After /abs/ the rest is an absolute path, e.g. .../abs/data/x.png opens /data/x.png.
            if (requestedUrl.startsWith("https://appassets.androidplatform.net/abs/")) {
                val file = "/" + requestedUrl.removePrefix("https://appassets.androidplatform.net/abs/")
                BaseLogger.logDebug("Opening file: $file")
                fis = FileInputStream(file)
            } else {
                // Stripping either asset prefix leaves a path relative to the asset root; with no
                // context the stream stays null.
                val asset = requestedUrl.replace("file:///android_asset/", "").replace("https://appassets.androidplatform.net/assets/", "")
                BaseLogger.logDebug("Opening asset: $asset")
                fis = context?.assets?.open(asset)
            }
        } catch (e: FileNotFoundException) {
            // Missing .mvt files are not logged but still get a 404.
            if (!file.endsWith(".mvt")) {
                BaseLogger.logWarn("Asset file not found: ${request.url}")
                e.printStackTrace()
            }
            // FileNotFoundException is caught before IOException, its supertype, so missing files
            // answer 404 rather than 500.
            return WebResourceResponse(mime, encoding, 404, "Not Found", null, null)
        } catch (e: IOException) {
            BaseLogger.logWarn("Error getting asset file: ${e.message}")
            return WebResourceResponse(mime, encoding, 500, "Internal Error", null, null)
        }

        // fis is null when there was no context to open assets from, which also answers 404.
        if (fis != null) {
            // The open stream is passed to the response and is not closed here.
            return WebResourceResponse(mime, encoding, fis)
        } else {
            return WebResourceResponse(mime, encoding, 404, "Not Found", null, null)
        }
    }
}
