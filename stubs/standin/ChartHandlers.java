// Stand-in for the broker's server (which can't be had): charts ("w"). A chart request names the contract (6510)
// and the bar size (6053) and asks at most 6309 bars; the reply (by the request's id, with that id again in 6592)
// holds as many bars of that size, ending now, made by a walk seeded by the contract's conid and the bar size that
// ends at the contract's last price in State; its timestamp (6564) is the first bar's time; an unknown contract gets
// an error text (6647, 6664). An empty "w" (unsubscribe) has no reply. The studies asked (6321) come with the bars,
// worked out from them; the studies offered are the config values of State that JP CONFIG asks. Until the next request
// (or the unsubscribe) the chart gets ticks at the contract's last price in State. A pan (6385, with the date of the
// chart's first bar in 6514) gets as many bars of the same walk that end one bar before that date, and no ticks of its own.
// The reply gives the prices' format as the price digits type 1 (decimals, 6410) and their count (6416), as the bars are written.
// A line chart's bar type ("l") names no bar size: its bars span the period asked (6262), 1d, 1w or 1y.
package standin;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;

public class ChartHandlers {

    /** The bars asked when the request names no count. */
    static final int DEFAULT_BARS = 100;
    /** The time between two ticks of a chart. */
    static final long TICK_MILLIS = 1000;

    /**
     * A record's chart capabilities (6285, read as a capability map, keyed by the sec type): one scope (S) of three
     * periods (a day, a week, a year), each with its bar sizes (5 minutes, an hour, a day), which are the sizes asked
     * for; the scope takes studies (#D).
     */
    static String capabilities(String secType) {
        return "#P|" + secType + "=S:*:*:*|#S|S=S:D,W,Y:*|#T|D=1d:5min,1h|W=1w:1h,1d|Y=1y:1d|#I|5min=5min|1h=1h|1d=1d|#D|S";
    }

    /** "w": the bars of the contract named in 6510, or nothing for an unsubscribe (no contract). */
    static void chart(Session session, Fix request) throws Exception {
        String source = request.get(6510);
        String panStart = request.get(6385) != null ? request.get(6514) : null; // a pan asks the bars before its date
        if (panStart == null) {
            session.putValue("chart.ticks", request); // a new request (or an unsubscribe) ends the ticks of the last one
        }
        if (source == null) {
            return;
        }
        Fix reply = new Fix("w").add(6206, request.get(6206)).add(6592, request.get(6206));
        State.Contract contract = session.getState().contract(source);
        if (contract == null) {
            session.send(reply.add(6647, 1).add(6664, "No chart data for " + source));
            return;
        }
        int count = Integer.parseInt(request.get(6309, String.valueOf(DEFAULT_BARS)));
        String barType = request.get(6053, "5min");
        long barMillis = barType.equals("l") ? Math.max(1000, barMillis(request.get(6262, "1d")) / count / 1000 * 1000) : barMillis(barType);
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd-HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        long now = System.currentTimeMillis() / barMillis * barMillis;
        long end = panStart == null ? now : format.parse(panStart).getTime() - barMillis;
        long start = end - (count - 1) * barMillis;
        // the walk runs back from now, so that a pan's bars go on from the first bars sent before
        double[] close = new double[(int) ((now - start) / barMillis) + 1];
        Random walk = new Random(contract.conid + barMillis);
        close[close.length - 1] = contract.last;
        for (int i = close.length - 2; i >= 0; i--) {
            close[i] = Math.max(0.01, close[i + 1] + (walk.nextDouble() - 0.5) * contract.last / 200);
        }
        close = Arrays.copyOf(close, count);
        StringBuilder bars = new StringBuilder();
        for (int i = 0; i < count; i++) {
            double open = i > 0 ? close[i - 1] : close[i];
            double spread = walk.nextDouble() * contract.last / 400;
            bars.append(i > 0 ? ";" : "").append(start + i * barMillis).append(',')
                    .append(price(contract, open)).append(',')
                    .append(price(contract, Math.max(open, close[i]) + spread)).append(',')
                    .append(price(contract, Math.max(0.01, Math.min(open, close[i]) - spread))).append(',')
                    .append(price(contract, close[i])).append(',')
                    .append(1000 + walk.nextInt(9000));
        }
        reply.add(6564, format.format(new Date(start))).add(6052, count).add(6123, bars)
                .add(6410, 1).add(6416, "CASH".equals(contract.secType) ? 4 : 2); // the prices' format: their decimals
        for (String modifier : request.all(6321)) {
            addStudy(reply, modifier, close, contract);
        }
        session.send(reply);
        if (panStart == null) {
            ticks(session, request, contract, format.format(new Date(start)), barMillis);
        }
    }

    /**
     * The chart's ticks, while the request is the session's last: each second a "w" without request id, for the
     * reply's server id (6564), numbered from 1 (6270), with the bar of now at the contract's last price in State.
     */
    static void ticks(Session session, Fix request, State.Contract contract, String serverId, long barMillis) {
        Thread ticks = new Thread(() -> {
            try {
                for (int n = 1; ; n++) {
                    Thread.sleep(TICK_MILLIS);
                    if (session.getValue("chart.ticks") != request) {
                        return;
                    }
                    String last = price(contract, contract.last);
                    session.send(new Fix("w").add(6564, serverId).add(6270, n).add(6123, System.currentTimeMillis() / barMillis
                            * barMillis + "," + last + "," + last + "," + last + "," + last + ",100"));
                }
            } catch (Exception e) {
                // the session closed
            }
        }, "standin-chart-ticks");
        ticks.setDaemon(true);
        ticks.start();
    }

    /**
     * A study asked as a modifier ("[index/]CODE;PRD=n"): its id (6527), then its one line (6530 id, 6531 index, 6532
     * label, 6529 the value at each bar, empty until there are enough bars). SMA averages the last n closes, MOM is
     * the close less the close n bars before; another code gets the study error (6526).
     */
    static void addStudy(Fix reply, String modifier, double[] close, State.Contract contract) {
        String[] parts = modifier.substring(modifier.indexOf('/') + 1).split(";");
        int period = 1;
        for (int i = 1; i < parts.length; i++) {
            if (parts[i].startsWith("PRD=")) {
                period = Integer.parseInt(parts[i].substring(4));
            }
        }
        reply.add(6527, parts[0]);
        if (!parts[0].equals("SMA") && !parts[0].equals("MOM")) {
            reply.add(6526, "Unknown study " + parts[0]);
            return;
        }
        StringBuilder values = new StringBuilder();
        for (int i = 0; i < close.length; i++) {
            values.append(i > 0 ? "," : "");
            if (i >= period) {
                double sum = 0;
                for (int j = i - period + 1; j <= i; j++) {
                    sum += close[j];
                }
                values.append(price(contract, parts[0].equals("SMA") ? sum / period : close[i] - close[i - period]));
            }
        }
        reply.add(6530, parts[0]).add(6531, 0).add(6532, parts[0] + "(" + period + ")").add(6529, values);
    }

    /** A price of the contract's chart: a cash pair's with the four decimals of its price in State (EUR.USD 1.0850), others' with two. */
    static String price(State.Contract contract, double value) {
        return "CASH".equals(contract.secType) ? String.format(Locale.US, "%.4f", value) : MarketDataHandlers.price(value);
    }

    /** JP CONFIG: the config values named in the request's list (6541), each with its status, from State. */
    static void config(Session session, Fix request) throws Exception {
        StringBuilder json = new StringBuilder("{");
        for (String name : request.get(6541, "[]").replaceAll("[\\[\\]\"]", "").split(",")) {
            String value = session.getState().config.get(name);
            if (value != null) {
                json.append(json.length() > 1 ? "," : "").append(Json.quote(name)).append(':').append(Json.object("status", "OK", "value", value));
            }
        }
        session.send(new Fix("JP").add(6206, request.get(6206)).add(6651, json.append('}')));
    }

    /** The length of a bar size or period as the request names it ("5min", "1h", "1d", "1y", ...), in milliseconds. */
    static long barMillis(String barSize) {
        int unit = 0;
        while (unit < barSize.length() && Character.isDigit(barSize.charAt(unit))) {
            unit++;
        }
        long n = unit > 0 ? Long.parseLong(barSize.substring(0, unit)) : 1;
        switch (barSize.substring(unit)) {
            case "s": return n * 1000L;
            case "h": return n * 3600_000L;
            case "d": return n * 86400_000L;
            case "w": return n * 7 * 86400_000L;
            case "y": return n * 365 * 86400_000L;
            default: return n * 60_000L;
        }
    }
}
