// Stand-in for the GAIA client library's request manager; not the real thing.
package com.qualcomm.qti.gaiaclient.core.requests.core

import android.content.Context
import com.qualcomm.qti.gaiaclient.core.Link

abstract class Request {
    internal abstract fun run(context: Context?)
}

class RequestManager internal constructor() {
    /** Runs [request] on the main thread against the stand-in earbud. */
    fun execute(context: Context?, request: Request) = Link.main { request.run(context) }
}
