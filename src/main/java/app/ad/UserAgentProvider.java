package app.ad;

/** Holder of the user agent of the host's web views; the SDK reaches it through ServiceLocator. */
public class UserAgentProvider {
}
