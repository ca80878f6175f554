// Stand-in for the Microsoft sign-in library MSAL (not served here): a signed-in account.
package com.microsoft.identity.client;

public interface IAccount {
    String getId();

    String getUsername();
}
