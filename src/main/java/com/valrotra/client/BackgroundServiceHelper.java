package com.valrotra.client;

import com.valrotra.client.base.plugins.BasePushConfiguration;
import com.valrotra.client.sse.ServerSendEventClient;

/**
 * Owns the services that run in the background while a user is logged in: the server push client.
 * The client exists from the start, so views configured before login can register as listeners;
 * it reads the stream only between start (after login) and stop (logout, exit, reload).
 */
public class BackgroundServiceHelper
{
  /**
   * Wait between two connection attempts until the server sends its own retry time.
   */
  private static final int INITIAL_RETRY_INTERVAL = 10000;

  /**
   * Final and created with the helper, so getClient returns the same object before start, while
   * running and after stop.
   */
  private final ServerSendEventClient client = new ServerSendEventClient();

  public ServerSendEventClient getClient() {
    return client;
  }

  public void start() {
    // Each start gets a new push configuration.
    client.start(new BasePushConfiguration(), INITIAL_RETRY_INTERVAL);
  }

  public void stop() {
    client.shutdown();
  }
}
