// Stand-in for the broker's server (which can't be had): the server's own state, which its replies are worked
// out from: users with their passwords and accounts, the accounts' cash and positions, contracts with their prices, and the
// optional URLs that the URL-support check names. Later parts add what their requests keep (orders, alerts).
package standin;

import java.math.BigInteger;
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
        /** The user's second factor, if any: the OCRA key (hex) of the user's key, its PIN and the last counter used. */
        public String keySecret;
        public String keyPin;
        public int keyCounter;
        /** The session token of the user's last login (the password exchange's key), with which his single sign-on answers. */
        public BigInteger sessionToken;
        /** An advisor's allocation groups, which his login names besides his accounts (an order may name a group as its account). */
        public final List<String> groups = new ArrayList<>();
        /** The features that the server allows this user besides the server's own (AF), e.g. APPLICANT for one whose application isn't complete. */
        public final List<String> features = new ArrayList<>();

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
        /** A derivative's (option, future) underlying conid, expiry (yyyyMMdd), right (C/P) and strike; 0/null for others. */
        public int underConid;
        public String expiry;
        public String right;
        public double strike;
        /** The user's market data for the contract (114): R real time; with P, primary (snapshots on request); with d, displayed (its performance details show). */
        public String availability = "RP"; // realtime, from the primary listing
        /** Whether trading in the contract is halted: the server then refuses its order rules. */
        public boolean halted;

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
        /** The order that this one is attached to, or null. */
        public Long parent;
        public final Map<Integer, String> fields = new LinkedHashMap<>();
    }

    /** One position of an account: its quantity and average cost; its market value is worked out from the contract's last. */
    public static class Position {
        public final Contract contract;
        public double quantity;
        public double avgCost;

        public Position(Contract contract, double quantity, double avgCost) {
            this.contract = contract;
            this.quantity = quantity;
            this.avgCost = avgCost;
        }

        public double marketValue() {
            return quantity * contract.last;
        }

        public double unrealizedPnl() {
            return quantity * (contract.last - avgCost);
        }
    }

    /** A scanner type the server runs: its code, name, and the instrument (location code and name) it scans. */
    public static class ScanType {
        public final String code;
        public final String name;
        public final String instrument;
        public final String instrumentName;

        public ScanType(String code, String name, String instrument, String instrumentName) {
            this.code = code;
            this.name = name;
            this.instrument = instrument;
            this.instrumentName = instrumentName;
        }
    }

    public final Map<String, User> users = new LinkedHashMap<>();
    public final List<ScanType> scanTypes = new ArrayList<>();
    public final List<News> news = new ArrayList<>();
    /** The calendar's events (JP CALENDAR): each "conid/date (yyyyMMdd)/type/title". */
    public final List<String> events = new ArrayList<>();
    /** The positions by account, then by conid (orders that fill update them). */
    public final Map<String, Map<Integer, Position>> positions = new LinkedHashMap<>();
    /** The daily P&L of the positions closed today by account, then by conid: each fill that reduces a position adds its part's. */
    public final Map<String, Map<Integer, Double>> closedToday = new LinkedHashMap<>();
    /** The cash by account, then by currency. */
    public final Map<String, Map<String, Double>> cash = new LinkedHashMap<>();
    public final Map<Integer, Contract> contracts = new LinkedHashMap<>();
    /** The server's optional URLs, as the URL-support check hands them out (key=value). */
    public final Map<String, String> urls = new LinkedHashMap<>();
    /**
     * The config values that the client asks by name (JP CONFIG): the chart studies the server offers, in groups;
     * each study is "code/name/description/label/pane (0 main, 1 own)/group" with its parameters "code/name/type/defaults".
     */
    public final Map<String, String> config = new LinkedHashMap<>(Map.of("GROUP_CONFIG", "#G|TR|Trend|MO|Momentum",
            "STUDY_CONFIG", "#S|SMA/Simple Moving Average/Average of the closes/SMA(%PRD%)/0/TR|PRD/Period/I[1;100]/*:10"
                    + "|#S|MOM/Momentum/Close less the close periods ago/MOM(%PRD%)/1/MO|PRD/Period/I[1;100]/*:5"));
    /** The orders of all users, by order id; ids count from 1000. */
    public final Map<Long, Order> orders = new LinkedHashMap<>();
    public long lastOrderId = 1000;
    /** The files in the cloud storage, by path (CloudHandlers). */
    public final Map<String, byte[]> cloudFiles = new LinkedHashMap<>();
    /** The log bundles that the app uploaded (LogUploads). */
    public final List<LogUploads.Upload> logUploads = new ArrayList<>();
    /** The key of the text fields in orders (the app's network identity name: IMEI_UNKNOWN on a device without an id). */
    public String textKey = "IMEI_UNKNOWN";
    public String serverName = "standin1";
    public String serverVersion = "1";
    public int heartbeatSeconds = 10;
    /** The accounts' base currency. */
    public String baseCurrency = "USD";
    /** The size increments of the currencies that the converter steps amounts by (others: 1). */
    public final Map<String, Integer> sizeIncrements = new LinkedHashMap<>(Map.of("USD", 100, "EUR", 100, "GBP", 100));
    /** The features that the server allows (AF), sent after the logon. */
    public final List<String> features = new ArrayList<>(Arrays.asList("FX_CONVERSION_ALLOWED", "CLOSE_ALL_ALLOWED", "PRIVACY_MODE", "POSITION_CONTEXT",
            "PRICE_ALGO_ATTRIBUTE", "CCP_SCANNERS", "FX_CONVERSION", "MANUAL_ORDER_TIME", "FRACTIONAL_SIZE", "CASH_QTY_MODE",
            "WEB_NEWS", "KEY_PROFILE_WEB_SECTION", "FYI_ALLOWED", "USE_NS_SECURE_CONNECT", "CACHED_NOTES_ENABLED"));
    /** The features that the server allows the probability lab's anonymous session (AF), sent after its logon. */
    public final List<String> labFeatures = new ArrayList<>(List.of("ABOUT_SUPPORTED"));
    /** The FYI notifications of the users, oldest first. */
    public final List<FyiHandlers.Fyi> fyis = new ArrayList<>();
    /** The disclaimers of the FYI types, by type. */
    public final Map<String, String> fyiDisclaimers = new LinkedHashMap<>(Map.of("PM", "Statements are for information only.",
            "TR", "Confirmations are subject to the final trade report.", "MR", "Margin requirements may change without notice."));
    /** The FYI types that the user turned off in the FYI settings. */
    public final List<String> fyiTypesOff = new ArrayList<>();
    /** The FYI types' threshold property, by type, its range (min|max|step), and the user's range of it (min|max) that the settings save. */
    public final Map<String, String> fyiProperties = new LinkedHashMap<>(Map.of("MR", "CUSHION"));
    public final Map<String, String> fyiRanges = new LinkedHashMap<>(Map.of("MR", "0|50|0.5"));
    public final Map<String, String> fyiThresholds = new LinkedHashMap<>(Map.of("MR", "10|30"));
    /** The FYI types whose settings link to account management: the link's text, its SSO action. */
    public final Map<String, String> fyiSso = new LinkedHashMap<>(Map.of("PM", "Statement delivery in Account Management"));
    /** The alerts by user name, then by alert id; ids count from 500. */
    public final Map<String, Map<Long, AlertHandlers.Alert>> alerts = new LinkedHashMap<>();
    public long lastAlertId = 500;
    /** The trading assistant's defaults (alert action T), "category:KEY=value,..." joined by '|': on for contracts (7), whose two alerts start at DEF_MIN and DEF_MAX. */
    public String assistantDefaults = "7:STATE=1,DEF_MIN=-3,DEF_MAX=3";
    /** The users' watchlist pages (WS), by user name. */
    public final Map<String, List<WatchlistHandlers.Page>> watchlists = new LinkedHashMap<>();
    /** The watchlist library's lists, which a user adds to his pages (JP WATCHLIST). */
    public final List<WatchlistHandlers.Page> watchlistLibrary = new ArrayList<>(List.of(
            new WatchlistHandlers.Page("901", "Top picks", "265598@SMART", "11004968@CME")));
    /** The library's scanners, which a user adds as scanner pages (JP WATCHLIST, SS): id, name and the scan they run. */
    public final List<WatchlistHandlers.LibraryScanner> scannerLibrary = new ArrayList<>(List.of(
            new WatchlistHandlers.LibraryScanner("951", "Priciest US stocks", "STK.US", "HIGH_PRICE")));
    /** The links that the server gives by link type (LK): each link's caption and url, in order. */
    public final Map<String, Map<String, String>> links = new LinkedHashMap<>();
    /** The analysts' ratings that the ratings service (RatingsHandlers) gives, by symbol, and the access tokens it gave. */
    public final Map<String, RatingsHandlers.Rating> ratings = new LinkedHashMap<>();
    public final List<String> ratingTokens = new ArrayList<>();
    /** The users' order presets (JP PRESETS), by user name, then security type: each field's value by its name. */
    public final Map<String, Map<String, Map<String, String>>> presets = new LinkedHashMap<>();
    /** The users' price cap presets (U), by user name and order side ("j-smith/B"): the preset's JSON. */
    public final Map<String, String> priceCaps = new LinkedHashMap<>();
    /** The probability lab's volatility of the contracts' prices, a year's (LabHandlers). */
    public double labVolatility = 0.30;
    /** The key service that activates the users' keys on devices (KeyService), if one runs. */
    public KeyService keyService;

    public State() {
        features.add("ALLOWS_STUDIES");
        features.add("MTA_ALLOWED"); // the order ticket's account data: its account's values (MarketDataHandlers)
        features.add("START_SECURE_CONNECT"); // the order ticket's chart trader pane
        features.add("ASK_IBOT_IN_OE"); // the full-screen chart's chart trader button
        addUser(new User("j-smith", "secret", "U1234567"));
        addUser(new User("a-jones", "pass123", "U7654321", "U7654322"));
        User keyUser = new User("k-brown", "keypass", "U2468024");
        keyUser.keySecret = "3132333435363738393031323334353637383930";
        keyUser.keyPin = "1357";
        addUser(keyUser);
        User advisor = new User("f-lee", "advise1", "U5550001", "U5550002");
        advisor.groups.add("GRP1");
        addUser(advisor);
        User applicant = new User("c-davis", "apply1", "U3330001");
        applicant.features.add("APPLICANT");
        addUser(applicant);
        addUser(new User("demo_tws", "demo1234", "DU1000001"));
        urls.put("demo", "email");
        addContract(new Contract(265598, "AAPL", "STK", "SMART", "USD", "APPLE INC", 190.25));
        addContract(new Contract(272093, "MSFT", "STK", "SMART", "USD", "MICROSOFT CORP", 410.10));
        addContract(new Contract(76792991, "TSLA", "STK", "SMART", "USD", "TESLA INC", 250.50));
        addContract(new Contract(8314, "IBM", "STK", "SMART", "USD", "INTL BUSINESS MACHINES", 165.40));
        addContract(new Contract(11004968, "ES", "IND", "CME", "USD", "E-MINI S&P 500", 5000.00));
        addDerivative(11004968, "FUT", "20270319", null, 0);
        addDerivative(11004968, "FUT", "20270618", null, 0);
        scanTypes.add(new ScanType("HIGH_PRICE", "Highest Price", "STK.US", "US Stocks"));
        scanTypes.add(new ScanType("LOW_PRICE", "Lowest Price", "STK.US", "US Stocks"));
        addContract(new Contract(12087792, "EUR.USD", "CASH", "IDEALPRO", "USD", "EUROPEAN MONETARY UNION EURO", 1.0850));
        addContract(new Contract(12087797, "GBP.USD", "CASH", "IDEALPRO", "USD", "BRITISH POUND", 1.2700));
        addContract(new Contract(36285627, "VFIAX", "FUND", "FUNDSERV", "USD", "VANGUARD 500 INDEX ADMIRAL", 452.10));
        fyis.add(new FyiHandlers.Fyi("F1", "PM", 1765000000L, "Your statement is ready", "The November statement can be viewed now."));
        news.add(new News("N1", 0, "Stocks close higher as rates hold", "Wire", "Markets rose across the board."));
        news.add(new News("N2", 265598, "Apple unveils new devices", "Wire", "Apple showed its new devices today."));
        news.add(new News("N3", 272093, "Microsoft earnings beat estimates", "Wire", "Microsoft reported strong results."));
        events.addAll(List.of("265598/20270128/Earnings/AAPL Q1 earnings", "272093/20270127/Earnings/MSFT Q2 earnings",
                "8314/20270210/Dividend/IBM ex-dividend"));
        addPosition("U1234567", 265598, 100, 150.00);
        addPosition("U1234567", 272093, 20, 380.00);
        addPosition("U1234567", 76792991, -10, 260.00);
        addPosition("U7654321", 8314, 50, 140.00);
        addPosition("U7654322", 265598, 5, 185.00);
        cash("U1234567").put("USD", 25000.0);
        cash("U1234567").put("EUR", 1200.0);
        cash("U7654321").put("USD", 8000.0);
        cash("U7654322").put("USD", 3000.0);
        links.put("mobile_tour", new LinkedHashMap<>(Map.of("Mobile Tour", "https://localhost/mobile_tour")));
        links.put("account", new LinkedHashMap<>(Map.of("Statements", "https://localhost/account/statements")));
        links.put("about", new LinkedHashMap<>(Map.of("Probability lab guide", "https://localhost/about/probability_lab")));
        links.put("timezone", new LinkedHashMap<>(Map.of("Time zones", "America/New_York,Europe/London,Asia/Tokyo")));
        ratings.put("AAPL", new RatingsHandlers.Rating("Buy", 28, 215.00, "Bullish"));
        ratings.put("MSFT", new RatingsHandlers.Rating("Buy", 25, 460.00, null));
    }

    /** The account's positions, in the order they were opened. */
    public synchronized Map<Integer, Position> positions(String account) {
        return positions.computeIfAbsent(account, a -> new LinkedHashMap<>());
    }

    /**
     * A fill: adds quantity (negative: sold) at the price to the account's position of the contract. Adding to the
     * position averages its cost, reducing it keeps the cost, turning it over starts at the price; a position that
     * comes to 0 is closed. The part closed realizes its daily P&L, from the previous close to the price (closedToday).
     */
    public synchronized Position addPosition(String account, int conid, double quantity, double price) {
        Position position = positions(account).computeIfAbsent(conid, c -> new Position(contracts.get(c), 0, 0));
        double total = position.quantity + quantity;
        if (position.quantity * quantity < 0) {
            double closed = Math.signum(position.quantity) * Math.min(Math.abs(quantity), Math.abs(position.quantity));
            closedToday.computeIfAbsent(account, a -> new LinkedHashMap<>()).merge(conid, closed * (price - MarketDataHandlers.close(position.contract)), Double::sum);
        }
        if (position.quantity == 0 || Math.signum(position.quantity) == Math.signum(quantity)) {
            position.avgCost = (position.quantity * position.avgCost + quantity * price) / total;
        } else if (Math.signum(total) != Math.signum(position.quantity) && total != 0) {
            position.avgCost = price;
        }
        position.quantity = total;
        if (total == 0) {
            positions(account).remove(conid);
        }
        return position;
    }

    /** The currency pairs: the CASH contracts, "EUR.USD" priced in USD. */
    public synchronized List<Contract> pairs() {
        List<Contract> pairs = new ArrayList<>();
        for (Contract contract : contracts.values()) {
            if ("CASH".equals(contract.secType)) {
                pairs.add(contract);
            }
        }
        return pairs;
    }

    /** The account's cash balances by currency. */
    public synchronized Map<String, Double> cash(String account) {
        return cash.computeIfAbsent(account, a -> new LinkedHashMap<>());
    }

    public synchronized void addUser(User user) {
        users.put(user.name, user);
    }

    public synchronized void addContract(Contract contract) {
        contracts.put(contract.conid, contract);
    }

    /**
     * Adds an option or future of the underlying contract: an option is priced at its value in the money plus a time
     * value of 1% of the underlying's price per expiry month (1-12), a future at the underlying's price plus 0.1% of it per month.
     * Its description tells it beside its symbol, as a stock's does: a future's expiry month, an option's expiry, strike and right.
     */
    public synchronized Contract addDerivative(int underConid, String secType, String expiry, String right, double strike) {
        Contract under = contracts.get(underConid);
        String name = right == null ? expiry.substring(0, 6) : expiry + " " + (long) strike + " " + right;
        double inMoney = right == null ? under.last : Math.max(0, "C".equals(right) ? under.last - strike : strike - under.last);
        double time = under.last * (right == null ? 0.001 : 0.01) * Integer.parseInt(expiry.substring(4, 6));
        Contract contract = new Contract(800000 + contracts.size(), under.symbol, secType, right == null ? under.exchange : "SMART",
                under.currency, name, Math.round((inMoney + time) * 100) / 100.0);
        contract.underConid = underConid;
        contract.expiry = expiry;
        contract.right = right;
        contract.strike = strike;
        addContract(contract);
        return contract;
    }

    public synchronized User user(String name) {
        return name != null ? users.get(name) : null;
    }

    /** The user's order presets, the server's defaults until he changes them: a stock order a day's limit order of 100. */
    public synchronized Map<String, Map<String, String>> presets(String user) {
        return presets.computeIfAbsent(user, u -> {
            Map<String, String> stock = new LinkedHashMap<>();
            stock.put("order_type", "LMT");
            stock.put("size", "100");
            stock.put("tif", "DAY");
            return new LinkedHashMap<>(Map.of("STK", stock));
        });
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
