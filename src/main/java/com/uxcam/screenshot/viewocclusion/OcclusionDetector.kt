/*
 * Finds every WebView under the given root views and asks each one, through injected JavaScript,
 * for the window-pixel rectangles of elements to mask, such as password fields. collectSnapshots
 * drives the flow. For each WebView it samples on the UI thread and parses the returned JSON with
 * parseRects. It repeats until samplesDiffer reports that the two newest samples agree, then
 * builds a snapshot with selectBestSnapshot and stores it in the optional cache. The whole scan
 * runs under one timeout; if that expires, the fresh results are dropped and cached snapshots for
 * the WebViews found are returned through asFallback instead.
 */
package com.uxcam.screenshot.viewocclusion

import android.app.Activity
import android.content.res.Resources
import android.graphics.RectF
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import com.uxcam.screenshot.capture.TimedRectSample
import com.uxcam.screenshot.capture.WebViewRectSnapshot
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONArray
import kotlin.coroutines.resume
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * The cache is optional; when it is null, snapshots are neither stored nor available as a
 * fallback.
 */
class OcclusionDetector(val cache: WebViewCache?) {

    suspend fun collectSnapshots(activity: Activity, rootViews: ArrayList<View>, occludeAllTextFields: Boolean, scanTimeoutMs: Long): List<WebViewRectSnapshot> {

        // withTimeoutOrNull yields null if scanTimeoutMs passes, which also discards snapshots
        // already built for earlier WebViews in this call.
        val snapshots = withTimeoutOrNull(scanTimeoutMs) {
            val webViews = ArrayList<WebView>()
            rootViews.forEach { view ->
                collectWebViews(view, webViews)
            }
            val results = ArrayList<WebViewRectSnapshot>()
            for (webView in webViews) {
                // The identity hash code is the key shared with WebViewCache, so a later fallback
                // lookup finds this WebView's entry.
                val webViewId = System.identityHashCode(webView)
                val samples = ArrayList<TimedRectSample>()
                // Written on the UI thread by each sample and read after the loop to label the
                // snapshot.
                var url = ""
                // Keep sampling until the two newest samples agree on the layout
                do {
                    // Each sample hops to the UI thread because WebView calls must run there; the
                    // coroutine waits until the script result arrives, the call throws, or the
                    // timeout cancels the wait.
                    val sample = suspendCancellableCoroutine<TimedRectSample?> { cont ->
                        activity.runOnUiThread {
                            try {
                                val location = intArrayOf(0, 0)
                                webView.getLocationInWindow(location)
                                url = webView.url.orEmpty()
                                // Scroll offsets are read before the script runs, while the
                                // timestamp below is taken when its result comes back.
                                val scrollX = webView.scrollX
                                val scrollY = webView.scrollY
                                val js = buildOcclusionScript(location[0], location[1], occludeAllTextFields)
                                webView.evaluateJavascript(js) { result ->
                                    if (cont.isActive) {
                                        cont.resume(
                                            TimedRectSample(
                                                rects = parseRects(result),
                                                scrollX = scrollX,
                                                scrollY = scrollY,
                                                timestampMs = SystemClock.uptimeMillis()
                                            )
                                        )
                                    }
                                }
                            } catch (e: Throwable) {
                                if (cont.isActive) cont.resume(null)
                            }
                        }
                    } ?: break
                    // The newest sample goes first so samplesDiffer compares indices 0 and 1; a
                    // failed sample breaks out of the loop, leaving zero or more samples.
                    samples.add(0, sample)
                } while (samples.size < 2 || samplesDiffer(samples))
                // Receives an empty list when the first sample failed, which returns null and
                // skips this WebView.
                val snapshot = selectBestSnapshot(webViewId, url, samples, SystemClock.uptimeMillis()) ?: continue
                cache?.putSnapshot(webViewId, snapshot)
                results.add(snapshot)
            }
            results
        }
        if (snapshots != null)
            return snapshots

        // After a timeout the view tree is walked again, because the list built inside the timed
        // block is out of scope here.
        val starterWebViews = ArrayList<WebView>()

        rootViews.forEach{view->
            collectWebViews(view, starterWebViews)
        }

        val fallbackSnapshots = ArrayList<WebViewRectSnapshot>()
        starterWebViews.forEach{webView->
            val webViewId = System.identityHashCode(webView)
            // Only WebViews with an unexpired cache entry contribute; getSnapshot also removes
            // entries older than the TTL.
            cache?.getSnapshot(webViewId)?.asFallback()?.let { fallbackSnapshots.add(it) }
        }

        return fallbackSnapshots
    }

    /**
     * Depth-first walk in child order; a WebView is added but its own children are not visited,
     * because the WebView branch matches before ViewGroup.
     */
    internal fun collectWebViews(root: View, out: MutableList<WebView>) {
        when (root) {
            is WebView -> out.add(root)
            is ViewGroup -> {
                for (i in 0 until root.childCount) collectWebViews(root.getChildAt(i), out)
            }
        }
    }

    // Returns true when the two newest samples still differ in layout
    internal fun samplesDiffer(samples: List<TimedRectSample>): Boolean {
        if (samples.size < 2) return false
        val sa = samples[0].rects
        val sb = samples[1].rects
        // A different rect count means the page changed between the two samples.
        if (sa.size != sb.size) return true
        // Two empty samples describe the same layout.
        if (sa.isEmpty()) return false

        // Only the bounding box of all rects is compared, so rects that move within the same
        // overall bounds count as agreeing.
        val ua = unionBounds(sa)
        val ub = unionBounds(sb)

        val ix = maxOf(ua.left, ub.left)
        val iy = maxOf(ua.top, ub.top)
        val ixr = minOf(ua.right, ub.right)
        val iyb = minOf(ua.bottom, ub.bottom)
        val iw = ixr - ix
        val ih = iyb - iy
        val inter = if (iw <= 0 || ih <= 0) 0f else iw * ih.toFloat()

        val areaA = (ua.right - ua.left) * (ua.bottom - ua.top)
        val areaB = (ub.right - ub.left) * (ub.bottom - ub.top)
        val union = areaA + areaB - inter
        // Example: A=(0,0,100,100) and B=(0,10,100,110) give an intersection of 9000, a union of
        // 11000 and an IoU of about 0.82, so the samples differ.
        val iou = if (union <= 0f) 0f else (inter / union)

        val dpi = try { Resources.getSystem().displayMetrics.density } catch (e: Throwable) { 1f }
        // The vertical tolerance is 6 dp in pixels, e.g. 16.5 px at density 2.75; the density
        // falls back to 1 if reading it throws.
        val threshold = 6f * dpi
        val dy = abs(ub.top - ua.top)

        // The samples differ when overlap drops below 90% or the top edge moved by the tolerance
        // or more, so a small scroll can flag a change even when overlap is high.
        return iou < 0.90f || dy >= threshold
    }

    private fun unionBounds(rects: List<RectF>): RectF {
        // samplesDiffer never reaches this case, since it returns earlier on empty lists.
        if (rects.isEmpty()) return RectF()
        // The starting bounds are the float extremes, so the first rect replaces them.
        var l = Float.MAX_VALUE
        var t = Float.MAX_VALUE
        var r = -Float.MAX_VALUE
        var b = -Float.MAX_VALUE
        rects.forEach { rr ->
            l = minOf(l, rr.left); t = minOf(t, rr.top)
            r = maxOf(r, rr.right); b = maxOf(b, rr.bottom)
        }
        return RectF(l, t, r, b)
    }

    // Picks the sample closest in time to capturedAtMs
    internal fun selectBestSnapshot(webViewId: Int, url: String?, sampleList: List<TimedRectSample>, capturedAtMs: Long): WebViewRectSnapshot? {
        if (sampleList.isEmpty()) return null
        // Every sample timestamp is at or before capturedAtMs and the newest sits first, so when
        // called from collectSnapshots this picks samples[0].
        val best = sampleList.minByOrNull { abs(it.timestampMs - capturedAtMs) } ?: sampleList.first()
        // The snapshot carries the full sample list along with the chosen rects.
        return WebViewRectSnapshot(webViewId, best.rects, url, best.scrollX, best.scrollY, capturedAtMs, false, sampleList)
    }

    fun parseRects(json: String?): List<RectF> {
        // evaluateJavascript reports a null or undefined result as the text null; anything shorter
        // than two characters cannot hold a quoted payload.
        if (json == null || json.isEmpty() || json.length <= 1 || json == "null" || json == "\"null\"") return emptyList()
        val rectFList = mutableListOf<RectF>()
        try {
            // The script returns a string, so the result arrives JSON-encoded with surrounding
            // quotes; stripping the first and last character turns "[[10,20,5,40]]" into
            // [[10,20,5,40]].
            val effectiveJson = json.substring(1, json.length - 1)
            val jsonArray = JSONArray(effectiveJson)
            for (i in 0 until jsonArray.length()) {
                val item: JSONArray = jsonArray.getJSONArray(i)
                // min and max normalise each rect, so [10,20,5,40] yields left 5, top 20, right
                // 10, bottom 40.
                rectFList.add(RectF(min(item.getInt(0).toFloat(), item.getInt(2).toFloat()),
                    min(item.getInt(1).toFloat(), item.getInt(3).toFloat()), max(item.getInt(0).toFloat(), item.getInt(2).toFloat()),
                    max(item.getInt(1).toFloat(), item.getInt(3).toFloat())))
            }
        } catch (e: Exception) { }
        // A parse error stops the loop silently; rects read before the error are still returned.
        return rectFList
    }

    /**
     * Values are interpolated into the script text; the boolean becomes a JavaScript true or false
     * literal.
     */
    internal fun buildOcclusionScript(webviewX: Int, webviewY: Int, occludeAllTextFields: Boolean): String {
        // The script always masks elements with the opt-in occlude class and password inputs.
        // Other textual or empty-type inputs, textareas, and contenteditable and .input-field
        // elements are masked only when occludeAllTextFields is set. Each client rect is shifted
        // by the visual viewport offset and scaled by pinch zoom and devicePixelRatio. It is then
        // offset by screenX/screenY and the WebView's window position. For example, left 10 at
        // scale 1, ratio 2.75, zero offsets and WebView x 0 gives 27 after parseInt truncation.
        val script = """
            (function(){
                var webviewX=$webviewX;
                var webviewY=$webviewY;
                var occludeAllTextFields=$occludeAllTextFields;
                var rects=[];

                function hideInput(){
                    var x=document.getElementsByTagName('input');
                    for(var i=0;i<x.length;i++){
                        var t='';try{t=(x[i].type||'').toLowerCase();}catch(e){}
                        var isTextual=(['text','email','number','search','tel','url','password','datetime','datetime-local','month','week','time','color'].indexOf(t)>=0)||t=='';
                        if(t==='password'||(occludeAllTextFields&&isTextual)){
                            var r=x[i].getBoundingClientRect();
                            occlude(r);
                        }
                    }
                }

                function hideTextarea(){
                    if(!occludeAllTextFields) return;
                    try{
                        var ta=document.getElementsByTagName('textarea');
                        for(var i=0;i<ta.length;i++){
                            var r=ta[i].getBoundingClientRect();
                            occlude(r);
                        }
                    }catch(e){}
                }

                function hideEditableAndClass(){
                    if(!occludeAllTextFields) return;
                    try{
                        var nodes=document.querySelectorAll('[contenteditable],.input-field');
                        for(var i=0;i<nodes.length;i++){
                            var r=nodes[i].getBoundingClientRect();
                            occlude(r);
                        }
                    }catch(e){}
                }

                function hideUxcamOccludeClass(){
                    var x=document.getElementsByClassName('uxcam-occlude');
                    for(var i=0;i<x.length;i++){
                        var r=x[i].getBoundingClientRect();
                        occlude(r);
                    }
                }

                function getComputedViewportTranslation(){
                    var t={x:0,y:0};
                    try{
                        if(window.visualViewport){
                            t.x=window.visualViewport.offsetLeft||0;
                            t.y=window.visualViewport.offsetTop||0;
                        }
                    }catch(e){}
                    return t;
                }

                function occlude(rect){
                    var tr=getComputedViewportTranslation();
                    var scale=1;
                    try{
                        if(window.visualViewport&&window.visualViewport.scale){
                            scale=window.visualViewport.scale;
                        }
                    }catch(e){}
                    var sx=(rect.left-tr.x)*scale;
                    var sy=(rect.top-tr.y)*scale;
                    var sr=(rect.right-tr.x)*scale;
                    var sb=(rect.bottom-tr.y)*scale;
                    var left=sx*window.devicePixelRatio+window.screenX+webviewX;
                    var top=sy*window.devicePixelRatio+window.screenY+webviewY;
                    var right=sr*window.devicePixelRatio+window.screenX+webviewX;
                    var bottom=sb*window.devicePixelRatio+window.screenY+webviewY;
                    rects.push([parseInt(left),parseInt(top),parseInt(right),parseInt(bottom)]);
                }

                hideUxcamOccludeClass();
                hideInput();
                hideTextarea();
                hideEditableAndClass();
                return JSON.stringify(rects);
            })()
        """.trimIndent()

        return script
    }
}
