// Stand-in for the Microsoft sign-in library MSAL (not served here): a sign-in result.
package com.microsoft.identity.client;

import java.util.Date;

public interface IAuthenticationResult {
    IAccount getAccount();

    String getAccessToken();

    String getRefreshToken();

    Date getExpiresOn();

    String getTenantId();
}
