package w0

import android.os.Bundle
import android.view.ContentInfo

object d_2 {
    @JvmStatic
    fun t(builder: ContentInfo.Builder, extras: Bundle?) {
        builder.setExtras(extras)
    }
}
