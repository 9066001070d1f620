package app.detect;

import java.util.UUID;

/**
 * Lazily creates a random id on first request and keeps it in memory for the life of the process.
 */
public class DeviceId {

  public static volatile String instanceId;

  public static String getInstanceId() {
    if (instanceId == null) {
      synchronized (DeviceId.class) {
        if (instanceId == null) {
          instanceId = UUID.randomUUID().toString();
        }
      }
    }
    return instanceId;
  }
}
