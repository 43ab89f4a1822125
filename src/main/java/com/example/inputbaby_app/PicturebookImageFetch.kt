/*
 * Downloads images over HTTP or HTTPS for Dart, running each request on a worker pool and replying
 * on the main thread. A "fetch" call stores a Request under a caller-chosen id and submits the
 * work. The worker reads the body, checks it against Content-Length and posts a map of status,
 * bytes, chosen headers and timings. A "cancel" call or close removes the request, flags it,
 * disconnects and replies with a cancelled error. The identity check in posted callbacks keeps a
 * removed request from being answered twice.
 */
package com.example.inputbaby_app

import android.os.Handler
import android.os.Looper
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.ByteArrayOutputStream
import java.io.EOFException
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors
import java.util.concurrent.Future

private class Request(
    val result: MethodChannel.Result,
    val headers: Map<String, String>,
) {
    /**
     * Written on the main thread and polled by the worker between blocking steps, hence volatile.
     */
    @Volatile var cancelled = false
    /**
     * Set by the worker and read by cancel on the main thread, so disconnecting can unblock a
     * stalled read.
     */
    @Volatile var connection: HttpURLConnection? = null
    var future: Future<*>? = null
}

class PicturebookImageFetch(messenger: BinaryMessenger) : MethodChannel.MethodCallHandler {
    private val channel = MethodChannel(
        messenger,
        "com.velberix.picturebook/image_fetch",
    )
    private val main = Handler(Looper.getMainLooper())
    /**
     * At most three downloads run at once; further ones wait in the queue.
     */
    private val executor = Executors.newFixedThreadPool(3)
    /**
     * Only touched on the main thread, by channel calls and by callbacks posted through main.
     */
    private val requests = mutableMapOf<String, Request>()

    init {
        channel.setMethodCallHandler(this)
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "fetch" -> start(call, result)
            "cancel" -> {
                // A missing or unknown id cancels nothing, yet the cancel call itself still
                // succeeds.
                call.argument<String>("id")?.let(::cancel)
                result.success(null)
            }
            else -> result.notImplemented()
        }
    }

    /**
     * Rejects a blank id, an unparsable URL (an empty string throws and becomes null), any scheme
     * other than http or https, or an id still pending.
     */
    private fun start(call: MethodCall, result: MethodChannel.Result) {
        val id = call.argument<String>("id")
        val url = try {
            URL(call.argument<String>("url").orEmpty())
        } catch (e: Exception) {
            null
        }
        val scheme = url?.protocol
        if (
            id.isNullOrBlank()
            || url == null
            || (scheme != "https" && scheme != "http")
            || requests.containsKey(id)
        ) {
            result.error(
                "invalid_request",
                "Expected a unique id and HTTP or HTTPS URL",
                null,
            )
            return
        }
        // Missing headers become an empty map.
        val headers = call.argument<Map<String, String>>("headers").orEmpty()
        val request = Request(result, headers)
        requests[id] = request
        request.future = executor.submit { fetch(id, url, request) }
    }

    private fun fetch(id: String, url: URL, request: Request) {
        val started = System.nanoTime()
        var connection: HttpURLConnection? = null
        try {
            // Each cancelled check returns without replying, because cancel has already answered;
            // finally still disconnects.
            if (request.cancelled) return
            connection = url.openConnection() as HttpURLConnection
            request.connection = connection
            if (request.cancelled) return

            connection.apply {
                connectTimeout = 30_000
                readTimeout = 30_000
                requestMethod = "GET"
                request.headers.forEach { (name, value) -> setRequestProperty(name, value) }
                // Set after the caller's headers, so it overrides theirs; an uncompressed body
                // lets the byte count be compared with Content-Length.
                setRequestProperty("Accept-Encoding", "identity")
            }

            val status = connection.responseCode
            val headersMs = elapsedMs(started)
            // Only 200 and 202 bodies are read; other statuses still succeed with their status and
            // empty bodyBytes.
            val bodyStream = if (status == HttpURLConnection.HTTP_OK || status == HttpURLConnection.HTTP_ACCEPTED) {
                connection.inputStream
            } else null
            val bodyBytes = ByteArrayOutputStream()
            bodyStream?.use { input ->
                val buffer = ByteArray(65536)
                while (true) {
                    if (request.cancelled) return
                    val read = input.read(buffer)
                    if (read == -1) break
                    bodyBytes.write(buffer, 0, read)
                }
            }
            if (request.cancelled) return
            val announcedLength = connection.contentLengthLong
            // For example, Content-Length 1000 with 600 bytes read throws, and Dart gets
            // fetch_failed with message "EOFException".
            if (
                (status == HttpURLConnection.HTTP_OK || status == HttpURLConnection.HTTP_ACCEPTED)
                && announcedLength >= 0
                && bodyBytes.size().toLong() != announcedLength
            ) {
                throw EOFException("Incomplete image body")
            }
            val response = mapOf(
                "status" to status,
                "bodyBytes" to bodyBytes.toByteArray(),
                "contentType" to connection.getHeaderField("Content-Type"),
                "cacheControl" to connection.getHeaderField("Cache-Control"),
                "etag" to connection.getHeaderField("ETag"),
                "contentLength" to connection.getHeaderField("Content-Length"),
                "headersMs" to headersMs,
                "completeMs" to elapsedMs(started),
            )
            main.post {
                // If the id was cancelled, or has since been reused by a new request, this stale
                // result is dropped.
                if (requests[id] === request) {
                    requests.remove(id)
                    request.result.success(response)
                }
            }
        } catch (error: Exception) {
            main.post {
                if (requests[id] === request) {
                    requests.remove(id)
                    request.result.error(
                        "fetch_failed",
                        error.javaClass.simpleName,
                        null,
                    )
                }
            }
        } finally {
            connection?.disconnect()
            request.connection = null
        }
    }

    private fun cancel(id: String) {
        // Removing first makes the worker's posted reply find a different entry and skip, so the
        // caller hears only this error.
        val request = requests.remove(id) ?: return
        request.cancelled = true
        request.connection?.disconnect()
        request.future?.cancel(true)
        request.result.error("cancelled", "Image request cancelled", null)
    }

    fun close() {
        channel.setMethodCallHandler(null)
        // Copying the keys avoids changing the map while iterating it, since cancel removes
        // entries.
        requests.keys.toList().forEach(::cancel)
        executor.shutdownNow()
    }

    /**
     * Truncates to whole milliseconds, so 2,500,000 ns gives 2.
     */
    private fun elapsedMs(started: Long): Long =
        (System.nanoTime() - started) / 1_000_000
}
