package config;

public class ColumnConfig {
}
