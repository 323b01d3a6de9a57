// Stand-in for the phone-number auth SDK's LoginAuthActivity (com.mobile.auth.gatewayauth): the
// activity that shows the SDK's login page.
package com.mobile.auth.gatewayauth;

import android.app.Activity;

public class LoginAuthActivity extends Activity {
}
