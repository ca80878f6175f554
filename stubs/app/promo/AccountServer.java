// Stand-in for the vendor's account and licence API (the /ws/* forms that ApiClient posts; the vendor's
// server can't be had): accounts, their signed-in devices and the tokens it gave out, in memory on
// 127.0.0.1. Sign-in and the account calls work; licence and purchase calls are always refused, and
// every member level is 0.
package app.promo;

import app.drive.CloudServer;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpServer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Answers with the keys that the app reads: "succ", "errorCode" and "errorMessage" always; a sign-in
 * (googlelogin, applelogin, chkqr) records the device and gives out tokens. Every call but the
 * sign-ins, validate and the refused ones needs a token that it gave out and did not revoke, else 401.
 */
public final class AccountServer implements AutoCloseable {
    static final class Account {
        final long uid;
        final String email;
        final String password; // null for an account made by Google sign-in
        String googleId;
        boolean apple;

        Account(long uid, String email, String password) {
            this.uid = uid;
            this.email = email;
            this.password = password;
        }
    }

    /** One signed-in device: its tokens and what it sent at sign-in. */
    static final class Login {
        final String tokenId = UUID.randomUUID().toString();
        final String accessToken = UUID.randomUUID().toString();
        final String refreshToken = UUID.randomUUID().toString();
        final long loginTime = System.currentTimeMillis();
        final Account account;
        final String host;
        final String app;

        Login(Account account, String host, String app) {
            this.account = account;
            this.host = host;
            this.app = app;
        }
    }

    public final String url;
    /** The account that the web sign-in page ({@link #authorize}) signs in. */
    public final String email;
    private final Map<Long, Account> accounts = new HashMap<>();
    private final Map<String, Login> logins = new LinkedHashMap<>(); // access token -> device
    private final Map<String, Account> creds = new HashMap<>(); // web sign-in credential (good once) -> account
    private final Map<String, Account> qrTokens = new HashMap<>(); // QR token confirmed by a signed-in device -> account
    private final HttpServer http;
    private long nextUid = 1000;

    /** Starts on a free port of 127.0.0.1 with one account, {@code email}, whose password is {@code password}. */
    public AccountServer(String email, String password) throws Exception {
        this.email = email;
        add(email, password);
        http = CloudServer.serve("/ws/", call -> {
            String auth = call.header("Authorization");
            synchronized (this) {
                Map<String, Object> out = answer(call.path.substring(4), call.query, auth == null ? null : logins.get(auth.replaceFirst("^Bearer ", "")));
                if (out == null) call.send(401, new byte[0], null);
                else call.json(200, new Gson().toJsonTree(out));
            }
        });
        url = "http://127.0.0.1:" + http.getAddress().getPort();
    }

    /** Points ApiClient's setting at this server: the system property "account.api.url" and the field read from it. */
    public AccountServer pointClient() {
        System.setProperty("account.api.url", url);
        ApiClient.serverUrl = url;
        return this;
    }

    /**
     * The web sign-in page's part: a credential for the account with this email and password, which the
     * page hands to the app in its return address; null when they match no account.
     */
    public synchronized String authorize(String email, String password) {
        for (Account account : accounts.values()) {
            if (account.email.equals(email) && password.equals(account.password)) {
                String cred = UUID.randomUUID().toString();
                creds.put(cred, account);
                return cred;
            }
        }
        return null;
    }

    @Override
    public void close() {
        http.stop(0);
    }

    private Account add(String email, String password) {
        Account account = new Account(nextUid++, email, password);
        accounts.put(account.uid, account);
        return account;
    }

    /** The answer to one form; null for a call that needs a token and has none of its live ones (401). */
    private Map<String, Object> answer(String call, Map<String, String> form, Login login) {
        switch (call) {
            case "coupon/retrieve_coupon":
            case "play_store/save_license":
            case "synccheck":
            case "syncconn":
                return error(11030, "Not a member");
            case "googlelogin": {
                Account account = null;
                for (Account a : accounts.values()) if (form.get("userid").equals(a.googleId)) account = a;
                if (account == null) {
                    account = add(form.get("email"), null);
                    account.googleId = form.get("userid");
                }
                return signIn(account, form);
            }
            case "applelogin": {
                Account account = creds.remove(form.get("cred"));
                return account == null ? error(11010, "Invalid credential") : signIn(account, form);
            }
            case "chkqr": {
                Account account = qrTokens.remove(form.get("token"));
                return account == null ? error(11020, "Not confirmed yet") : signIn(account, form);
            }
            case "validate": {
                Login checked = logins.get(form.get("acctoken"));
                if (checked == null) return error(1002, "Invalid access token");
                Map<String, Object> out = ok();
                out.put("uid", checked.account.uid);
                out.put("email", checked.account.email);
                return out;
            }
        }
        if (login == null) return null;
        Account account = login.account;
        Map<String, Object> out = ok();
        switch (call) {
            case "loadaccountinfo":
                out.put("email", account.email);
                out.put("connectedGoogle", account.googleId != null);
                out.put("connectedApple", account.apple);
                out.put("connectedWeixin", false);
                out.put("withoutPasswd", account.password == null);
                return out;
            case "logout":
                logins.remove(login.accessToken);
                return out;
            case "logindevices": {
                List<Map<String, Object>> devices = new ArrayList<>();
                for (Login l : logins.values()) {
                    if (l.account != account) continue;
                    Map<String, Object> device = new HashMap<>();
                    device.put("tokenId", l.tokenId);
                    device.put("loginApp", l.app);
                    device.put("hostName", l.host);
                    device.put("loginTime", l.loginTime);
                    devices.add(device);
                }
                out.put("devices", devices);
                return out;
            }
            case "revokedev":
                return logins.values().removeIf(l -> l.account == account && l.tokenId.equals(form.get("tokenid")))
                        ? out : error(11010, "No such device");
            case "verifypasswd":
                return form.get("passwd").equals(account.password) ? out : error(11010, "Wrong password");
            case "deleteaccount":
                accounts.remove(account.uid);
                logins.values().removeIf(l -> l.account == account);
                return out;
            case "connectgoogle":
                account.googleId = form.get("userid");
                return out;
            case "connectapple":
                account.apple = creds.remove(form.get("cred")) != null;
                return account.apple ? out : error(11010, "Invalid credential");
            case "disconnectgoogle":
                account.googleId = null;
                return out;
            case "disconnectapple":
                account.apple = false;
                return out;
            case "disconnectwx":
                return out;
            case "subqr":
                qrTokens.put(form.get("token"), account);
                return out;
            default:
                return error(404, "Unknown call");
        }
    }

    /** A new device of {@code account}, from the sign-in form's host and app. */
    private Map<String, Object> signIn(Account account, Map<String, String> form) {
        Login login = new Login(account, form.get("host"), form.get("viaapp"));
        logins.put(login.accessToken, login);
        long month = System.currentTimeMillis() + 30L * 24 * 3600 * 1000;
        Map<String, Object> out = ok();
        out.put("uid", account.uid);
        out.put("accessToken", login.accessToken);
        out.put("accessTokenExpiredAt", month);
        out.put("refreshToken", login.refreshToken);
        out.put("refreshTokenExpiredAt", month);
        out.put("email", account.email);
        return out;
    }

    /** Success, with member level 0 and no expiry: no account here is a member. */
    private static Map<String, Object> ok() {
        Map<String, Object> out = new HashMap<>();
        out.put("succ", true);
        out.put("memberLevel", 0);
        out.put("expireAt", 0);
        return out;
    }

    private static Map<String, Object> error(int code, String message) {
        Map<String, Object> out = ok();
        out.put("succ", false);
        out.put("errorCode", code);
        out.put("errorMessage", message);
        return out;
    }
}
