/*
 * Talks to the license server for sign-in, session validation, access-token exchange and log
 * upload, and copies what the server returns into the shared Config and Settings state. Login,
 * validate and getAccessToken build a target under Config.licenseServerUrl and go through request,
 * which repeats non-200 answers and turns the final failure into a ServiceException; sendLogFiles
 * posts once on its own. Successful sign-in and validation both store the pace id, may replace
 * Config.contentHost, and switch Config.beta on when the role contains "beta". Logout makes no
 * server call and only clears stored user fields.
 */
package com.quarevia.service.production;

import com.quarevia.installer.Config;
import com.quarevia.installer.Settings;
import com.quarevia.response.ServerResponse;
import com.quarevia.response.SigninResponse;
import com.quarevia.service.SessionService;
import com.quarevia.util.HttpClient;
import com.quarevia.util.ServiceException;
import com.quarevia.util.Translater;

import java.util.Map;

import javax.ws.rs.ProcessingException;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.Invocation;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.Form;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SessionServiceImpl implements SessionService {

	/**
	 * The logger is named after the SessionService interface rather than this class, so its output
	 * appears under the interface's name.
	 */
	static final Logger LOG = LogManager.getLogger(SessionService.class.getName());
	
	/**
	 * Counts total attempts, not extra retries after the first: with 3, a server that keeps
	 * failing is asked three times.
	 */
	static final int RETRIES = 3;
	
	@Override
	public SigninResponse login(String email, String password, boolean remember) throws ServiceException {
		try {
			WebTarget webTarget = HttpClient.target(Config.licenseServerUrl).path("session").path("signin");
			// Credentials go in a form-encoded body, so request posts instead of getting; any
			// non-200 answer after all attempts arrives here as a ServiceException.
			Response response = request(webTarget, Entity.form(new Form().param("email", email).param("password", password)));
			SigninResponse signinResponse = response.readEntity(SigninResponse.class);
			// The pace id is stored before the content-host and role checks, whether or not it is
			// null.
			Settings.setPaceId(signinResponse.getPaceId());
            if (signinResponse.getContentHost() != null) {
                Config.contentHost = signinResponse.getContentHost();
            }

            // This only switches beta on; neither this method nor validate sets it back to false,
            // so a later non-beta sign-in leaves an earlier true in place.
            if (signinResponse.getRole() != null && signinResponse.getRole().contains("beta")) {
                LOG.debug("Beta role found");
                Config.beta = true;
            }

			return signinResponse;
		} catch (ServiceException ex) {
			LOG.error("Could not login", ex);
			throw ex;
		} catch (ProcessingException ex) {
			LOG.error("Could not login", ex);
			throw new ServiceException(ex.getMessage());
		}
	}

	@Override
	public void logout(String token) {
		LOG.debug("Logging out user");
		// The stored session fields are cleared locally; the server is not contacted.
		Settings.setToken(null);
		Settings.setFirstname(null);
		Settings.setLastname(null);
		Settings.setPaceId(null);
		Settings.setLoggedIn(false);

		// The email is kept only when the remember flag is set.
		if (!Settings.isRemember()) {
			Settings.setEmail(null);
		}
		
		LOG.debug("User session cleared");
	}

	@Override
	public int validate(String token) throws ServiceException {
        try {
            WebTarget webTarget =
                    HttpClient.target(Config.licenseServerUrl)
                            .path("session")
                            .path("validate")
                            .queryParam("token", token)
                            .queryParam("version", Config.getVersion());
            // A null entity makes request send a GET; token and version travel as query
            // parameters.
            Response response = request(webTarget, null);
            ServerResponse serverResponse = response.readEntity(ServerResponse.class);

            // -1 marks an invalid session: either the result is not exactly "success" or no
            // version came back. For example, result "success" with a null version still yields
            // -1.
            if (!"success".equals(serverResponse.getResult()) || serverResponse.getVersion() == null) {
                return -1;
            } else {
                Settings.setPaceId(serverResponse.getPaceId());

                if (serverResponse.getContentHost() != null) {
                    Config.contentHost = serverResponse.getContentHost();
                }

                if (serverResponse.getRole() != null && serverResponse.getRole().contains("beta")) {
                    LOG.debug("Beta role found");
                    Config.beta = true;
                }

                return serverResponse.getVersion();
            }
        } catch (ServiceException ex) {
            throw ex;
        } catch (Exception ex) {
            LOG.error("Could not validate session", ex);
            throw new ServiceException(ex.getMessage());
        }
	}
	
	@Override
	public String getAccessToken(String token) throws ServiceException {
		try {
			// The token goes as a query parameter on a GET through request; the body is read as a
			// SigninResponse and only its token field is used.
			WebTarget webTarget = HttpClient.target(Config.licenseServerUrl).path("auth").path("access").queryParam("token", token);
			Response response = request(webTarget, null);
			SigninResponse r = response.readEntity(SigninResponse.class);
			
			return r.getToken();
		} catch (ServiceException ex) {
			throw ex;
		} catch (Exception ex) {
			LOG.error("Could not read access token", ex);
			throw new ServiceException(ex.getMessage());
		}
	}

	@Override
	public void sendLogFiles(String token, Map<String, String> logs) throws ServiceException {
		try {
			WebTarget webTarget = HttpClient.target(Config.licenseServerUrl).path("session").path("logs").queryParam("token", token);
			// Posts once directly, without request's retry loop; a non-200 status is only logged
			// and does not throw.
			Invocation.Builder invocationBuilder = webTarget.request(MediaType.APPLICATION_JSON_TYPE);
			Response response = invocationBuilder.post(Entity.json(logs));
			
			if (response.getStatus() != 200) {
				LOG.warn("Could not send logfiles: " + response.getStatusInfo());
			} 
			// The response is closed whatever its status, since its body is never read.
			response.close();
		} catch (Exception ex) {
			// Any failure, including connection errors, becomes a ServiceException with a prefixed
			// message.
			LOG.error("Could not send log files", ex);
			throw new ServiceException("Could not send log files: " + ex.getMessage());
		}
		
	}
	
	
	/**
	 * Make the request from target: a GET, or a POST of the entity when there is one.
	 * <p>
	 * The request is repeated if the response status wasn't 200.
	 * 
	 * @param target
	 * @param entity the body to post, or null
	 * @return the successful response
	 * @throws ServiceException when all retries have been used, or the wait between them was
	 *         interrupted, without success.
	 */
	private Response request(WebTarget target, Entity<?> entity) throws ServiceException {
		// Declared outside the loop so the last attempt's response and status stay available for
		// the error message.
		Response response = null;
		int status = 0;
		
		for (int i = 0; i < RETRIES; i++) {
			// A fresh builder is made per attempt, and the same entity is sent again each time.
			Invocation.Builder invocationBuilder = target.request(MediaType.APPLICATION_JSON);
			response = entity == null ? invocationBuilder.get() : invocationBuilder.post(entity);
			status = response.getStatus();
			
			if (status == Response.Status.OK.getStatusCode()) {
				break;
			} else {
				// A failed response is closed before the pause so it does not stay open while
				// waiting.
				response.close();
				try {
					// Waits 2000 ms after every failure, the last one included, so three failures
					// cost about six seconds of sleep before the exception.
					Thread.sleep(2000);
				} catch (InterruptedException e) {
					// Restores the interrupt flag and stops retrying; status still holds the last
					// non-200 code, so the method throws below.
					Thread.currentThread().interrupt();
					break;
				}
			}
		}
		
		if (status != Response.Status.OK.getStatusCode()) {
			// only the path is logged, the query holds credentials and tokens
			LOG.error(String.format("Server reported error: %d - %s - %s", status, response == null ? "" : response.getStatusInfo(), target.getUri().getPath()));
			// The user-facing text comes from the server.error key, filled with the status code
			// and its reason.
			throw new ServiceException(Translater.get("server.error", status, response == null ? "" : response.getStatusInfo()));
		}
		
		return response;
	}
}
