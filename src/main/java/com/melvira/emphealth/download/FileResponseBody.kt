/*
 * Wraps an OkHttp response body so that reading it reports download progress. Type and length pass
 * straight through. source() puts a counting layer under a new buffer, and that layer calls the
 * callback only when the whole percentage changes, passing total length, the size of the current
 * read and the new percentage.
 */
package com.melvira.emphealth.download

import okhttp3.MediaType
import okhttp3.ResponseBody
import okio.Buffer
import okio.BufferedSource
import okio.ForwardingSource
import okio.buffer
import okio.Source

class FileResponseBody(
    private val responseBody: ResponseBody,
    private val callback: (Long, Long, Int) -> Unit
) : ResponseBody() {

    override fun contentType(): MediaType? {
        return responseBody.contentType()
    }

    override fun contentLength(): Long {
        return responseBody.contentLength()
    }

    override fun source(): BufferedSource {
        return CountingSource(responseBody.source()).buffer()
    }

    // Reports progress whenever the downloaded percentage changes
    private inner class CountingSource(delegate: Source) : ForwardingSource(delegate) {
        private var bytesRead = 0L
        private var lastPercent = 0
        override fun read(sink: Buffer, byteCount: Long): Long {
            val size = super.read(sink, byteCount)
            // An end-of-stream result of -1 adds nothing to the running count.
            bytesRead += if (size != -1L) size else 0
            val total = contentLength()
            // Without a positive length no percentage can be computed, so nothing is reported.
            if (total <= 0L) {
                return size
            }
            // For example, 1010 of 2000 bytes gives 50; since lastPercent starts at 0, a result of
            // 0 is never reported.
            val percent = (bytesRead * 100 / total).toInt()
            if (percent == lastPercent) {
                return size
            }
            lastPercent = percent
            callback(total, size, percent)
            return size
        }
    }
}
