package app.ui2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;

import app.lifecycle.ToastHolder;
import app.model.ToastRequest;

import com.alibaba.fastjson2.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import util.FileUtils;

@RunWith(RobolectricTestRunner.class)
public class ToastConfigurerTest {
    @Test
    public void appliesDelayPositionColourAndPaddingFromConfig() {
        FileUtils.setApplicationContext(RuntimeEnvironment.getApplication());
        JSONObject config = new JSONObject();
        config.put("toastDelay", 3);
        config.put("toastPositionMode", "bottom");
        config.put("marginBottom", 20);
        config.put("toastBackground", "#FF0000");
        config.put("toastPadding", 8);

        ToastHolder holder = (ToastHolder) new ToastConfigurer(config)
                .configure(new ToastRequest(null, 0, "hi"));

        assertEquals(3000, holder.duration);
        assertEquals(Gravity.BOTTOM, holder.gravity);
        assertEquals(30, holder.yOffset);
        assertEquals(Color.RED, ((ColorDrawable) holder.view.getBackground()).getColor());
        assertEquals(8, holder.view.getPaddingTop());
        assertSame(holder.view, holder.content.toast.getView());
    }
}
