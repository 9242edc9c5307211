package client.api.fyi.callback;

public interface ExtendedHtmlCallback {
}
