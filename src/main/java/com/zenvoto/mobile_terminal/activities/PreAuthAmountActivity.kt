/*
 * Shows a list of pre-authorization amounts built from a maximum passed in the intent, and returns
 * the one the user taps. onCreate reads the maximum and the currency from the intent and fills the
 * adapter with step values followed by the maximum. A tap puts the chosen amount into the result
 * intent under "new_amount" and finishes the activity.
 */
package com.zenvoto.mobile_terminal.activities

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.ListView

import androidx.appcompat.app.AppCompatActivity

import com.mtbwahr.mtbtankapp.R

import com.zenvoto.mobile_terminal.adapters.PreAuthAmountAdapter

class PreAuthAmountActivity : AppCompatActivity() {

    private var preAmountList : ListView? = null
    private var preAuthAmountAdapter: PreAuthAmountAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pre_auth_amount)
        findViewById<View>(R.id.back_button).setOnClickListener {
            onBackPressed()
        }
        preAmountList = findViewById(R.id.pre_auth_list)
        preAuthAmountAdapter = PreAuthAmountAdapter(this, R.layout.pre_auth_amount_item)

        // If the caller passes no "pre_auth_amount" extra, the maximum defaults to 120, which
        // gives the list 20, 40, 60, 80, 100, 120.
        val preAuthAmountExtra = intent.getIntExtra("pre_auth_amount", 120)
        val preAuthCurrencyExtra = intent?.getStringExtra("pre_auth_currency")

        val fillerAmountsToDisplay = arrayListOf<Int>()
        val amountSelectorStep = 20

        // Amounts in steps of 20 below the maximum, followed by the maximum itself
        for (value in 20 until preAuthAmountExtra step amountSelectorStep){
                fillerAmountsToDisplay.add(value)
        }

        // The maximum is added even when it is not a multiple of 20, so a maximum of 130 gives 20
        // through 120 and then 130. With a maximum of 20 or less, the loop adds nothing and the
        // list holds only the maximum.
        fillerAmountsToDisplay.add(preAuthAmountExtra)
        preAuthAmountAdapter!!.setItems(fillerAmountsToDisplay, preAuthCurrencyExtra)
        preAmountList?.adapter = preAuthAmountAdapter
        preAmountList?.setOnItemClickListener { _, _, position, _ ->
            val item = preAuthAmountAdapter!!.getItem(position) as Int
            val resultIntent = Intent()
            resultIntent.putExtra("new_amount", item)
            // The amount comes back with result code RESULT_CANCELED, so a caller must read
            // "new_amount" from the data instead of checking for RESULT_OK.
            setResult(RESULT_CANCELED,resultIntent)
            finish()
        }

        preAuthAmountAdapter!!.setItems(fillerAmountsToDisplay, intent?.getStringExtra("pre_auth_currency"))
    }

}
