package legs.model;

public class LegEntry {
}
