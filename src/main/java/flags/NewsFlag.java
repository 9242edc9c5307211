package flags;

public class NewsFlag {
}
