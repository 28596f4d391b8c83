package com.android.billingclient.api

/** Test code only: makes the Play Billing stand-in answer paid (its package-private hook). */
object PaidBilling {
    fun set(paid: Boolean) {
        BillingClient.answersPaid = paid
    }
}
