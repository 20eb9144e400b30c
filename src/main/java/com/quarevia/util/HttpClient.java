package com.quarevia.util;

import com.quarevia.installer.Config;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.ClientRequestFilter;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.ext.ContextResolver;

import org.glassfish.jersey.client.ClientProperties;
import org.glassfish.jersey.jackson.JacksonFeature;

/**
 * The one HTTP client of the account and licence server calls. JSON is read and written with
 * Jackson; properties the program does not know are skipped.
 */
public class HttpClient {
  private static final int CONNECT_TIMEOUT = 20000;
  private static final int READ_TIMEOUT = 30000;

  private static Client client;

  private HttpClient() {}

  /**
   * @param url
   *            the base URL
   * @return a target on the shared client
   */
  public static WebTarget target(String url) {
    return getClient().target(url);
  }

  private static synchronized Client getClient() {
    if (client == null) {
      ObjectMapper mapper = new ObjectMapper()
          .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
      client = ClientBuilder.newBuilder()
          .register(JacksonFeature.class)
          .register(new MapperResolver(mapper))
          .register((ClientRequestFilter) request ->
              request.getHeaders().putSingle("User-Agent", Config.getUserAgent()))
          .property(ClientProperties.CONNECT_TIMEOUT, CONNECT_TIMEOUT)
          .property(ClientProperties.READ_TIMEOUT, READ_TIMEOUT)
          .build();
    }
    return client;
  }

  /**
   * Hands the configured ObjectMapper to Jersey's Jackson provider.
   */
  static class MapperResolver implements ContextResolver<ObjectMapper> {
    private final ObjectMapper mapper;

    MapperResolver(ObjectMapper mapper) {
      this.mapper = mapper;
    }

    @Override
    public ObjectMapper getContext(Class<?> type) {
      return mapper;
    }
  }
}
