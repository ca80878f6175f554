// Stand-in for the Microsoft sign-in library MSAL (not served here): a multi-account application.
package com.microsoft.identity.client;

public interface IMultipleAccountPublicClientApplication extends IPublicClientApplication {
    IAccount getAccount(String identifier);

    boolean removeAccount(IAccount account);
}
