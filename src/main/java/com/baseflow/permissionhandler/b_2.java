package com.baseflow.permissionhandler;

import android.graphics.RenderEffect;
import android.graphics.RenderNode;
import android.graphics.Shader;

/**
 * The API 31 RenderEffect calls of the blur, outlined (project code, named by the shrinker): d
 * makes a blur effect, p sets it on a render node.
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
}
