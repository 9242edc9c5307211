package config;

/**
 * One named config value asked of the server; the reply fills in its status and value.
 */
public class ConfigRequest {

    private final String name;
    private String status;
    private String value;

    public ConfigRequest(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return name + "[status=" + status + "]";
    }
}
