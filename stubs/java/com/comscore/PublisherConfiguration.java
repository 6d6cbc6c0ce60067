// Stand-in for comScore 5.x's PublisherConfiguration and its Builder.
package com.comscore;

public final class PublisherConfiguration {
  private final String publisherId, publisherSecret, applicationName, applicationVersion;

  private PublisherConfiguration(Builder builder) {
    publisherId = builder.publisherId;
    publisherSecret = builder.publisherSecret;
    applicationName = builder.applicationName;
    applicationVersion = builder.applicationVersion;
  }

  public String getPublisherId() {
    return publisherId;
  }

  public String getPublisherSecret() {
    return publisherSecret;
  }

  public String getApplicationName() {
    return applicationName;
  }

  public String getApplicationVersion() {
    return applicationVersion;
  }

  public static class Builder {
    private String publisherId, publisherSecret, applicationName, applicationVersion;

    public Builder publisherId(String publisherId) {
      this.publisherId = publisherId;
      return this;
    }

    public Builder publisherSecret(String publisherSecret) {
      this.publisherSecret = publisherSecret;
      return this;
    }

    public Builder applicationName(String applicationName) {
      this.applicationName = applicationName;
      return this;
    }

    public Builder applicationVersion(String applicationVersion) {
      this.applicationVersion = applicationVersion;
      return this;
    }

    public PublisherConfiguration build() {
      return new PublisherConfiguration(this);
    }
  }
}
