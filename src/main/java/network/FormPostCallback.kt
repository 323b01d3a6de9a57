package network

import app.session5.AppKeyHasher
import java.io.IOException
import kotlin.jvm.internal.Ref
import okhttp3.Call
import okhttp3.Callback
import okhttp3.RequestBody
import okhttp3.Response

/** Completes a form POST: a 2xx answer completes it, any other answer or a network error fails it. */
class FormPostCallback(
    callRef: Ref.ObjectRef<Any?>,
    error: Any?,
    http: AppKeyHasher,
    body: RequestBody,
    private val onComplete: (Throwable?) -> Unit
) : Callback {
    override fun onFailure(call: Call, e: IOException) = onComplete(e)

    override fun onResponse(call: Call, response: Response) {
        val code = response.use { it.code }
        onComplete(if (code in 200..299) null else IOException("Form post failed: HTTP $code"))
    }
}
