package app.data;

public class DataRow {
}
