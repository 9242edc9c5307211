package client.api.fyi.model;

public interface DisclaimerCallback {
}
