/*
 * Shows two subscription plans and starts a purchase for the one tapped. onCreate asks
 * MainActivity's shared billing client for details of both product ids and stores the answers in
 * _skuDetailsHashMap. It then labels the buttons with title and price on the main thread.
 * purchaseItem reads the same map, so a tap works only after the query has returned that product;
 * before that, or after a failed query, it shows an alert instead.
 */
package jp.renranex.udtalk;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import jp.renranex.utils.SRLUtils;

public class CompactPlanActivity extends Activity {

    UDTPreferences _preferences;
    /**
     * Filled by the billing callback and keyed by product id. Both the label update and
     * purchaseItem read it.
     */
    HashMap<String,SkuDetails> _skuDetailsHashMap = new HashMap<>();
    /**
     * Created with the activity on the main thread, so tasks posted to it run there and may touch
     * the buttons.
     */
    Handler _handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_compact_plan);
        _preferences = new UDTPreferences(this);

        ActionBar actionBar =   getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);


        List<String> skuList = new ArrayList<>();
        skuList.add("jp.renranex.udtalk.compactplan1month");
        skuList.add("jp.renranex.udtalk.compactplan1week");
        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params.setSkusList(skuList).setType(BillingClient.SkuType.SUBS);

        Button    weeklyButton = findViewById(R.id.weeklyButton);
        Button    monthlyButton = findViewById(R.id.monthlyButton);
        // Placeholder labels shown until the price query answers. They stay if the response code
        // is not OK.
        weeklyButton.setText("-");
        monthlyButton.setText("-");
        TextView statusTextView = findViewById(R.id.statusTextView);
        // The status text is shown only when the stored compact_plan_enabled flag is true.
        // INVISIBLE keeps its space in the layout.
        if(_preferences.getBoolean("compact_plan_enabled",false))
        {
            statusTextView.setVisibility(View.VISIBLE);
        }else
        {
            statusTextView.setVisibility(View.INVISIBLE);
        }


        // The query is asynchronous. The lambda fills the map first and then posts the label
        // update to _handler, so the button text is set on the main thread.
        MainActivity.getBillingClient().querySkuDetailsAsync(params.build(),(BillingResult billingResult, List<SkuDetails> skuDetailsList)-> {
            // Process the result.
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK)
            {
                for (SkuDetails skuDetails : skuDetailsList)
                {
                    _skuDetailsHashMap.put(skuDetails.getSku(),skuDetails);
                }


                _handler.post(()->{
                    SkuDetails week     = _skuDetailsHashMap.get("jp.renranex.udtalk.compactplan1week");
                    SkuDetails month    = _skuDetailsHashMap.get("jp.renranex.udtalk.compactplan1month");
                    weeklyButton.setText(String.format("%s\n%s",week.getTitle(),week.getPrice()));
                    monthlyButton.setText(String.format("%s\n%s",month.getTitle(),month.getPrice( )));
                });
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        if (id == android.R.id.home) {
            finish();
        }

        return super.onOptionsItemSelected(item);
    }


    public void onClickWeeklyButton(View view) {
        purchaseItem("jp.renranex.udtalk.compactplan1week");
    }

    public void onClickMonthlyButton(View view) {
        purchaseItem("jp.renranex.udtalk.compactplan1month");
    }

    void purchaseItem(String identifier)
    {
        // Guards taps made before prices have loaded or after a failed query. Without it, get
        // would return null and the billing params would carry no product.
        if(! _skuDetailsHashMap.containsKey(identifier)){
            SRLUtils.showSimpleAlert(getString(R.string.message_you_can_not_use_purchasing),this);
            return;
        }
        SkuDetails skuDetails = _skuDetailsHashMap.get(identifier);

        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build();
        MainActivity.getBillingClient().launchBillingFlow(this,billingFlowParams);
    }

    public void onClickLicenseButton(View view) {
        Intent intent = new Intent(this,LicenseActivity.class);
        intent.putExtra("URL","https://service.example/license_compact_plan.html");
        // The layout id serves as the request code, and the license page address travels in the
        // "URL" extra.
        startActivityForResult(intent, R.layout.activity_license);
    }
}
