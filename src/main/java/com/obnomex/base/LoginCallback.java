/*
 * Receives the payment status returned by a login attempt, or null.
 */
package com.obnomex.base;

public interface LoginCallback
{
    void onLoginResult(PaymentStatusResult result);
}
