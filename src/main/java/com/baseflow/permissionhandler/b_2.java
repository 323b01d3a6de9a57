package com.baseflow.permissionhandler;

import android.content.ClipData;
import android.graphics.RenderEffect;
import android.graphics.RenderNode;
import android.graphics.Shader;
import android.net.Uri;
import android.view.ContentInfo;

/**
 * Outlined platform calls (project code, named by the shrinker): the API 31 RenderEffect calls of the
 * blur (d makes a blur effect, p sets it on a render node) and the content info builder calls.
 */
public final class b_2 {
    private b_2() {
    }

    public static RenderEffect d(float radiusX, float radiusY) {
        return RenderEffect.createBlurEffect(radiusX, radiusY, Shader.TileMode.CLAMP);
    }

    public static boolean p(RenderNode node, RenderEffect effect) {
        return node.setRenderEffect(effect);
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
