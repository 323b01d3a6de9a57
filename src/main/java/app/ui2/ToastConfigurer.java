/*
 * Customizes a toast from a JSON config: after the base configurator builds it, sets its duration,
 * optional placement, background colour and padding, then wraps the edited view as its content.
 */
package app.ui2;

import android.graphics.Color;
import android.view.Gravity;
import android.view.View;

import com.alibaba.fastjson2.JSONObject;

import app.lifecycle.ToastConfigurator;
import app.lifecycle.ToastHolder;
import app.model.ToastRequest;
import app.toast.MessageToast;

public final class ToastConfigurer extends ToastConfigurator {
    public final JSONObject config;
    public ToastConfigurer(JSONObject config) {
        this.config = config;
    }

    @Override
    public final MessageToast configure(ToastRequest toastRequest) {
        MessageToast widthData = super.configure(toastRequest);
        ToastHolder holder = (ToastHolder) widthData;
        // toastDelay is taken as seconds, so 3 gives 3000, and an absent key gives 0.
        holder.duration = config.getIntValue("toastDelay") *1000;
        JSONObject config = this.config;
        // Without this key, gravity and offset keep whatever the base configurator set.
        if (config.containsKey("toastPositionMode")){
            String b = config.getString("toastPositionMode");
            switch (b) {
                case "bottom":
                    // Adds 10 to the margin, so a marginBottom of 20 gives a yOffset of 30.
                    holder.yOffset = config.getIntValue("marginBottom") + 10;
                    holder.gravity = Gravity.BOTTOM;
                    break;
                case "top":
                    holder.yOffset = config.getIntValue("marginTop") + 10;
                    holder.gravity = Gravity.TOP;
                    break;
                // Any other mode centres the toast with no offset.
                default:
                    holder.gravity = Gravity.CENTER;
                    holder.yOffset = 0;
                    break;
            }
        }
        View view = holder.view;
        // parseColor throws IllegalArgumentException if the string is not a recognised colour.
        view.setBackgroundColor(Color.parseColor(config.getString("toastBackground")));
        int getIntValue = config.getIntValue("toastPadding");
        view.setPadding(getIntValue, getIntValue, getIntValue, getIntValue);
        holder.view = view;
        holder.content = MessageToast.wrap(view);
        return widthData;
    }


}
