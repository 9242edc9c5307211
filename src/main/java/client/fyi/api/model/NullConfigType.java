package client.fyi.api.model;

public class NullConfigType {
}
