// Stand-in for the phone-number auth SDK's CustomInterface (com.mobile.auth.gatewayauth): the click
// callback of a custom view on the login page.
package com.mobile.auth.gatewayauth;

import android.content.Context;

public interface CustomInterface {
    void onClick(Context context);
}
