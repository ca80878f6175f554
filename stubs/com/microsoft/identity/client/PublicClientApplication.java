// Stand-in for the Microsoft sign-in library MSAL (not served here): no sign-in service, so no account.
package com.microsoft.identity.client;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Interactive sign-in ends as cancelled by the user, unless a test has handed in a result with
 * {@link #setTestResult}; that result is then delivered once and its account remembered.
 */
public class PublicClientApplication implements IMultipleAccountPublicClientApplication {
    private static IAuthenticationResult testResult;
    private final List<IAccount> accounts = new ArrayList<>();

    /** Test hook: the next interactive sign-in succeeds with this result. */
    public static synchronized void setTestResult(IAuthenticationResult result) {
        testResult = result;
    }

    public static void createMultipleAccountPublicClientApplication(
            Context context, int configFileResourceId,
            IMultipleAccountApplicationCreatedListener listener) {
        listener.onCreated(new PublicClientApplication());
    }

    @Override
    public void acquireToken(AcquireTokenParameters parameters) {
        IAuthenticationResult result;
        synchronized (PublicClientApplication.class) {
            result = testResult;
            testResult = null;
        }
        if (result == null) {
            parameters.getCallback().onCancel();
            return;
        }
        synchronized (accounts) {
            accounts.add(result.getAccount());
        }
        parameters.getCallback().onSuccess(result);
    }

    @Override
    public IAccount getAccount(String identifier) {
        synchronized (accounts) {
            for (IAccount account : accounts) {
                if (identifier != null && identifier.equals(account.getId())) {
                    return account;
                }
            }
        }
        return null;
    }

    @Override
    public boolean removeAccount(IAccount account) {
        synchronized (accounts) {
            return accounts.remove(account);
        }
    }
}
