/*
 * Mocks the session service for tests. Login succeeds only for email "test" with password "test"
 * and returns an empty `SigninResponse`. Any other pair throws `ServiceException` with the key
 * "login.password_mismatch". Logout clears the signed-in data in `Settings`, and the remaining
 * calls throw `UnsupportedOperationException`.
 */
package com.quarevia.service.test;

import com.quarevia.installer.Settings;
import com.quarevia.response.SigninResponse;
import com.quarevia.service.SessionService;
import com.quarevia.util.ServiceException;

import java.util.Map;

public class SessionServiceMock implements SessionService {

    public SessionServiceMock() {
    }

    @Override
    public SigninResponse login(String email, String password, boolean storeCredentials) throws ServiceException {
        // Comparing from the literal side means a null email or password fails the login instead
        // of throwing `NullPointerException`.
        if ("test".equals(email) && "test".equals(password)) {
            if (storeCredentials) {
                Settings.setFirstname(email);
                Settings.setLastname(password);
            }
            return new SigninResponse();
        } else {
            throw new ServiceException("login.password_mismatch");
        }
    }

    @Override
    public void logout(String token) {
        // clear credentials
        Settings.setToken(null);
        Settings.setFirstname(null);
        Settings.setLastname(null);
        Settings.setPaceId(null);
        // The token, names, id and logged-in flag are reset on every logout, whether or not the
        // remember option is set.
        Settings.setLoggedIn(false);

        // forget the email unless it should be remembered
        if (!Settings.isRemember()) {
            Settings.setEmail(null);
        }
    }

    @Override
    public int validate(String token) {
        // Token validation is unavailable, so tests must avoid it.
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public String getAccessToken(String token) throws ServiceException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void sendLogFiles(String token, Map<String, String> files) {
        throw new UnsupportedOperationException("Not supported yet.");
    }
}
