package mobi.vallefen.services;

/**
 * Holds no Firebase callbacks of its own; token refresh is handled through onNewToken in the
 * messaging service.
 */
public class MyFirebaseInstanceIDService {

  public void onTokenRefresh() {
  }

  private void sendRegistrationToServer(String token) {
    // TODO: send the token to the app server.
  }

}
