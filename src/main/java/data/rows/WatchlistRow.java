package data.rows;

public class WatchlistRow {
}
