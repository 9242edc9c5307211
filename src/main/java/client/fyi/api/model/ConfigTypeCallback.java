package client.fyi.api.model;

public interface ConfigTypeCallback {
}
