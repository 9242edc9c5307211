// Stand-in for the broker's server (which can't be had): the server's own state, which its replies are worked
// out from: users with their passwords and accounts, the accounts' cash, contracts with their prices, and the
// optional URLs that the URL-support check names. Later parts add what their requests keep (orders, alerts).
package standin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class State {

    public static class User {
        public final String name;
        public final String password;
        public final List<String> accounts;

        public User(String name, String password, String... accounts) {
            this.name = name;
            this.password = password;
            this.accounts = new ArrayList<>(Arrays.asList(accounts));
        }
    }

    public static class Contract {
        public final int conid;
        public final String symbol;
        public final String secType;
        public final String exchange;
        public final String currency;
        public final String description;
        public double last;

        public Contract(int conid, String symbol, String secType, String exchange, String currency, String description, double last) {
            this.conid = conid;
            this.symbol = symbol;
            this.secType = secType;
            this.exchange = exchange;
            this.currency = currency;
            this.description = description;
            this.last = last;
        }

        /** The contract as the app names it: "conid@exchange". */
        public String conidEx() {
            return conid + "@" + exchange;
        }
    }

    /** A news article: its id, the contract it is about (0: general), headline, source and text. */
    public static class News {
        public final String id;
        public final int conid;
        public final String headline;
        public final String source;
        public final String body;

        public News(String id, int conid, String headline, String source, String body) {
            this.id = id;
            this.conid = conid;
            this.headline = headline;
            this.source = source;
            this.body = body;
        }
    }

    /** An order as the server keeps it: what the client placed, its status and what filled. */
    public static class Order {
        public long id;
        public String account;
        public int conid;
        public char side;
        public double quantity;
        public String type;
        public Double limit;
        public Double stop;
        public String tif;
        public String status = "Submitted";
        public double filled;
        public double fillPrice;
        public final Map<Integer, String> fields = new LinkedHashMap<>();
    }

    public final Map<String, User> users = new LinkedHashMap<>();
    public final List<News> news = new ArrayList<>();
    public final Map<Integer, Contract> contracts = new LinkedHashMap<>();
    /** The server's optional URLs, as the URL-support check hands them out (key=value). */
    public final Map<String, String> urls = new LinkedHashMap<>();
    /** The orders of all users, by order id; ids count from 1000. */
    public final Map<Long, Order> orders = new LinkedHashMap<>();
    public long lastOrderId = 1000;
    /** The key of the text fields in orders (the app's network identity name: IMEI_UNKNOWN on a device without an id). */
    public String textKey = "IMEI_UNKNOWN";
    public String serverName = "standin1";
    public String serverVersion = "1";
    public int heartbeatSeconds = 10;

    public State() {
        addUser(new User("j-smith", "secret", "U1234567"));
        addUser(new User("a-jones", "pass123", "U7654321", "U7654322"));
        addContract(new Contract(265598, "AAPL", "STK", "SMART", "USD", "APPLE INC", 190.25));
        addContract(new Contract(272093, "MSFT", "STK", "SMART", "USD", "MICROSOFT CORP", 410.10));
        addContract(new Contract(76792991, "TSLA", "STK", "SMART", "USD", "TESLA INC", 250.50));
        addContract(new Contract(8314, "IBM", "STK", "SMART", "USD", "INTL BUSINESS MACHINES", 165.40));
        news.add(new News("N1", 0, "Stocks close higher as rates hold", "Wire", "Markets rose across the board."));
        news.add(new News("N2", 265598, "Apple unveils new devices", "Wire", "Apple showed its new devices today."));
        news.add(new News("N3", 272093, "Microsoft earnings beat estimates", "Wire", "Microsoft reported strong results."));
    }

    public synchronized void addUser(User user) {
        users.put(user.name, user);
    }

    public synchronized void addContract(Contract contract) {
        contracts.put(contract.conid, contract);
    }

    public synchronized User user(String name) {
        return name != null ? users.get(name) : null;
    }

    /** The contract of "conid" or "conid@exchange", or null. */
    public synchronized Contract contract(String conidEx) {
        if (conidEx == null) {
            return null;
        }
        int at = conidEx.indexOf('@');
        try {
            return contracts.get(Integer.parseInt(at < 0 ? conidEx : conidEx.substring(0, at)));
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
