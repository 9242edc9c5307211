package webapp;

public class ColumnAttribute {
}
