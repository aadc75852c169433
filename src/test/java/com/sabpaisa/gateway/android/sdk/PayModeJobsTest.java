package com.sabpaisa.gateway.android.sdk;

import static com.sabpaisa.gateway.android.sdk.GatewayTestSupport.*;
import static org.junit.Assert.*;

import android.widget.Button;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.sabpaisa.gateway.android.sdk.activity.FinalCheckOutPageActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PayModeJobsTest {

    @Test
    public void netBankingSearchChooseAndPay() throws Exception {
        FinalCheckOutPageActivity page = payMode(checkout("9876543210"), R.id.others1_payment_type);
        RecyclerView banks = page.findViewById(R.id.netbankingrecyclerview);
        ((EditText) page.findViewById(R.id.search_bar)).setText("hdfc");
        assertEquals(1, banks.getAdapter().getItemCount());
        Button pay = page.findViewById(R.id.pay_now);
        assertFalse(pay.isEnabled());
        clickItem(banks, 0);
        assertTrue(pay.isEnabled());
        assertTrue(pay.getText().toString(), pay.getText().toString().contains("505.90")); // 500 + fee 5 + GST 0.90
        pay.performClick();
        assertTrue(bankUrl(page).startsWith(base() + "SabPaisa/bank?"));
        assertNotNull(page.getSupportFragmentManager().findFragmentByTag("netbanking_redirect"));
    }
}
