// Stand-in for the broker's server (which can't be had): a socket server on a loopback port that plays the
// server's side of the app's wire (../shared/SERVER.md), from its own state (State) and what the client sends.
// Runs and tests start it and point the app's FARM setting at "localhost:" + getPort(); the app never imports it.
// Each request type (tag 35) has one handler; later parts add theirs to HANDLERS.
package standin;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BrokerServer implements AutoCloseable {

    /** Handles one request of its type for the session that sent it. */
    public interface Handler {
        void handle(Session session, Fix request) throws Exception;
    }

    static final Map<String, Handler> HANDLERS = new HashMap<>();

    static {
        HANDLERS.put("G", LoginHandlers::logon);
        HANDLERS.put("u", LoginHandlers::heartbeat);
        HANDLERS.put("JP", LoginHandlers::webApp);
        HANDLERS.put("LK", LoginHandlers::link);
        HANDLERS.put("Z", InfoHandlers::news);
        HANDLERS.put("c", OrderHandlers::rules);
        HANDLERS.put("U", PriceCapHandlers::presets);
        HANDLERS.put("q", OrderHandlers::preview);
        HANDLERS.put("d", OrderHandlers::place);
        HANDLERS.put("m", OrderHandlers::status);
        HANDLERS.put("l", OrderHandlers::liveOrders);
        HANDLERS.put("s", OrderHandlers::cancel);
        HANDLERS.put("j", OrderHandlers::trades);
        HANDLERS.put("k", OrderHandlers::tradeDetails);
        HANDLERS.put("O", PortfolioHandlers::portfolio);
        HANDLERS.put("P", PortfolioHandlers::portfolio);
        HANDLERS.put("OE", PortfolioHandlers::portfolio);
        HANDLERS.put("n", PortfolioHandlers::accountValues);
        HANDLERS.put("v", MarketDataHandlers::subscribe);
        HANDLERS.put("f", MarketDataHandlers::lookup);
        HANDLERS.put("p", ScannerHandlers::parameters);
        HANDLERS.put("CP", CurrencyHandlers::cashPositions);
        HANDLERS.put("CU", CurrencyHandlers::currencies);
        HANDLERS.put("CI", CurrencyHandlers::increment);
        HANDLERS.put("CL", ChainHandlers::closeAll);
        HANDLERS.put("R", ChainHandlers::answer);
        HANDLERS.put("N", CloudHandlers::sign);
        HANDLERS.put("t", AlertHandlers::alerts);
        HANDLERS.put("y", BookTraderHandlers::depth);
        HANDLERS.put("WS", WatchlistHandlers::sync);
        HANDLERS.put("SS", WatchlistHandlers::scanners);
        HANDLERS.put("OC", OptionChainHandlers::chain);
        HANDLERS.put("w", ChartHandlers::chart);
        HANDLERS.put("Q", SpreadHandlers::futureSpreads);
        HANDLERS.put("gR", ResearchHandlers::research);
        HANDLERS.put("bo", FundHandlers::bondFilters);
        HANDLERS.put("PC", LabHandlers::contract);
        HANDLERS.put("PM", LabHandlers::details);
        HANDLERS.put("PU", LabHandlers::update);
        HANDLERS.put("PP", LabHandlers::strategies);
        HANDLERS.put("PS", LabHandlers::strategyChart);
    }

    private final ServerSocket m_socket;
    private final State m_state;
    private final List<Session> m_sessions = new ArrayList<>();
    private final Thread m_acceptor;

    /** Starts on the loopback port (0: any free port) with a new state. */
    public static BrokerServer start(int port) throws IOException {
        return new BrokerServer(port, new State());
    }

    public BrokerServer(int port, State state) throws IOException {
        m_state = state;
        m_socket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        m_acceptor = new Thread(this::acceptLoop, "standin-accept");
        m_acceptor.setDaemon(true);
        m_acceptor.start();
    }

    public int getPort() {
        return m_socket.getLocalPort();
    }

    /** What the app's FARM setting is to hold. */
    public String getFarm() {
        return "localhost:" + getPort();
    }

    public State getState() {
        return m_state;
    }

    /** The sessions that logged in, newest last. */
    public synchronized List<Session> getSessions() {
        return new ArrayList<>(m_sessions);
    }

    private void acceptLoop() {
        while (!m_socket.isClosed()) {
            try {
                Socket socket = m_socket.accept();
                Session session = new Session(this, socket);
                synchronized (this) {
                    m_sessions.add(session);
                }
                session.start();
            } catch (IOException e) {
                // closed
            }
        }
    }

    synchronized void ended(Session session) {
        m_sessions.remove(session);
    }

    @Override
    public void close() throws IOException {
        m_socket.close();
        CloudHandlers.stop(m_state);
        WebServer.stop(m_state);
        LogUploads.stop(m_state);
        RatingsHandlers.stop(m_state);
        for (Session session : getSessions()) {
            session.close();
        }
    }

    /** Runs the stand-in on the given port (default 4000) until the process ends. */
    public static void main(String[] args) throws Exception {
        BrokerServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 4000);
        System.out.println("stand-in listening on " + server.getFarm());
        Thread.currentThread().join();
    }
}
