// Stand-in for comScore 5.x's Configuration: keeps the publisher configurations added, in order.
package com.comscore;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class Configuration {
  private final List<PublisherConfiguration> publisherConfigurations = new CopyOnWriteArrayList<>();

  Configuration() {}

  public void addClient(PublisherConfiguration configuration) {
    publisherConfigurations.add(configuration);
  }

  public List<PublisherConfiguration> getPublisherConfigurations() {
    return publisherConfigurations;
  }
}
