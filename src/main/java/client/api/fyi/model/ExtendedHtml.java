package client.api.fyi.model;

public class ExtendedHtml {
}
