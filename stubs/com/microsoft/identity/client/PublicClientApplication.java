// Stand-in for the Microsoft sign-in library MSAL (not served here): signs in at the cloud stand-in (app.drive.CloudServer).
package com.microsoft.identity.client;

import android.content.Context;

import app.drive.CloudServer;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

/**
 * Interactive sign-in signs in the running cloud stand-in's account and remembers it; with no cloud
 * stand-in running the sign-in page can't load, so the user can only close it: the sign-in ends as
 * cancelled.
 */
public class PublicClientApplication implements IMultipleAccountPublicClientApplication {
    private final List<IAccount> accounts = new ArrayList<>();

    public static void createMultipleAccountPublicClientApplication(
            Context context, int configFileResourceId,
            IMultipleAccountApplicationCreatedListener listener) {
        listener.onCreated(new PublicClientApplication());
    }

    @Override
    public void acquireToken(AcquireTokenParameters parameters) {
        CloudServer cloud = CloudServer.running;
        if (cloud == null) {
            parameters.getCallback().onCancel();
            return;
        }
        String id = CloudServer.accountId(cloud.user);
        IAccount account = new IAccount() {
            public String getId() {
                return id;
            }

            public String getUsername() {
                return cloud.user;
            }
        };
        String accessToken = cloud.signIn(cloud.user);
        String refreshToken = UUID.randomUUID().toString();
        Date expiresOn = new Date(System.currentTimeMillis() + 3_600_000L);
        synchronized (accounts) {
            accounts.add(account);
        }
        parameters.getCallback().onSuccess(new IAuthenticationResult() {
            public IAccount getAccount() {
                return account;
            }

            public String getAccessToken() {
                return accessToken;
            }

            public String getRefreshToken() {
                return refreshToken;
            }

            public Date getExpiresOn() {
                return expiresOn;
            }

            public String getTenantId() {
                return null;
            }
        });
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
