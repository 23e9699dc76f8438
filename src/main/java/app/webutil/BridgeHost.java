package app.webutil;

/** The activity that a JsBridge serves. */
public interface BridgeHost {
}
