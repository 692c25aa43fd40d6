package app.device.response;

/**
 * Base class of the SDK's request builders.
 */
public class BaseSdkUtils {
}
