/*
 * Declares the account session operations: sign-in that yields a response, logout, token
 * validation, exchanging a session token for an access token, and uploading named log file
 * contents.
 */
package com.quarevia.service;

import com.quarevia.response.SigninResponse;
import com.quarevia.util.ServiceException;

import java.util.Map;

public interface SessionService
{
	SigninResponse login(String email, String password, boolean remember) throws ServiceException;

	void logout(String sessionToken);

	int validate(String sessionToken) throws ServiceException;

	String getAccessToken(String sessionToken) throws ServiceException;

	void sendLogFiles(String sessionToken, Map<String, String> files) throws ServiceException;
}
