package newsfeed;

public class NewsDetailsApi {
}
