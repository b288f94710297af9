/*
 * Reports a WeChat Pay order that WeChat said was paid to the app's server (POST /wechat/pay
 * {product_name, price, product_type} with the user's session), which checks the payment with
 * WeChat and books it to the account. The reply is only logged.
 */
package io.github.renmezo.easynews.wxapi;

import android.content.Context;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.toolbox.JsonObjectRequest;

import io.github.renmezo.easynews.ELer;
import io.github.renmezo.easynews.api.message.ApiConfig;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

class PaymentService {

    static void submit(Context context, PurchaseInfo purchaseInfo, String token) {
        JSONObject data = new JSONObject();
        try {
            data.put("product_name", purchaseInfo.getProductName());
            data.put("price", purchaseInfo.getPrice());
            data.put("product_type", purchaseInfo.getProductType());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, ApiConfig.apiBaseUrl + "/wechat/pay", data,
                response -> Log.d("PaymentService", "payment reported: " + response),
                error -> Log.d("PaymentService", "payment not reported: " + error)) {
            @Override
            public Map<String, String> getHeaders() {
                HashMap<String, String> headers = new HashMap<>();
                headers.put("Authorization", "Bearer " + token);
                return headers;
            }
        };
        ELer.getInstance().addToRequestQueue(request);
    }
}
