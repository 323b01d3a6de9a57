package y0

import android.content.ClipDescription
import android.net.Uri

/** Input content info from API 25: content URI, description and link URI. */
class f_2(val a: Uri?, val b: ClipDescription?, val c: Uri?)
