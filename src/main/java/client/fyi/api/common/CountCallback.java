package client.fyi.api.common;

public interface CountCallback {
}
