package com.baseflow.permissionhandler;

import android.content.ClipData;
import android.net.Uri;
import android.view.ContentInfo;

/** Content info builder calls. */
public final class b_2 {
    private b_2() {
    }

    public static ContentInfo.Builder k(ClipData clip, int source) {
        return new ContentInfo.Builder(clip, source);
    }

    public static void u(ContentInfo.Builder builder, int flags) {
        builder.setFlags(flags);
    }

    public static void v(ContentInfo.Builder builder, Uri linkUri) {
        builder.setLinkUri(linkUri);
    }
}
