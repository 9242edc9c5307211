// Stand-in for the broker's server (which can't be had): charts ("w"). A chart request names the contract (6510)
// and the bar size (6053) and asks at most 6309 bars; the reply (by the request's id, with that id again in 6592)
// holds as many bars of that size, ending now, made by a walk seeded by the contract's conid that ends at the
// contract's last price in State; its timestamp (6564) is the first bar's time; an unknown contract gets an error
// text (6647, 6664). An empty "w" (unsubscribe) has no reply.
package standin;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;

public class ChartHandlers {

    /** The bars asked when the request names no count. */
    static final int DEFAULT_BARS = 100;

    /** "w": the bars of the contract named in 6510, or nothing for an unsubscribe (no contract). */
    static void chart(Session session, Fix request) throws Exception {
        String source = request.get(6510);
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
        long barMillis = barMillis(request.get(6053, "5min"));
        long end = System.currentTimeMillis() / barMillis * barMillis;
        long start = end - (count - 1) * barMillis;
        double[] close = new double[count];
        Random walk = new Random(contract.conid);
        close[count - 1] = contract.last;
        for (int i = count - 2; i >= 0; i--) {
            close[i] = Math.max(0.01, close[i + 1] + (walk.nextDouble() - 0.5) * contract.last / 200);
        }
        StringBuilder bars = new StringBuilder();
        for (int i = 0; i < count; i++) {
            double open = i > 0 ? close[i - 1] : close[i];
            double spread = walk.nextDouble() * contract.last / 400;
            bars.append(i > 0 ? ";" : "").append(start + i * barMillis).append(',')
                    .append(MarketDataHandlers.price(open)).append(',')
                    .append(MarketDataHandlers.price(Math.max(open, close[i]) + spread)).append(',')
                    .append(MarketDataHandlers.price(Math.max(0.01, Math.min(open, close[i]) - spread))).append(',')
                    .append(MarketDataHandlers.price(close[i])).append(',')
                    .append(1000 + walk.nextInt(9000));
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd-HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        session.send(reply.add(6564, format.format(new Date(start))).add(6052, count).add(6123, bars));
    }

    /** The length of a bar size as the request names it ("5min", "1h", "1d", ...), in milliseconds. */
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
            default: return n * 60_000L;
        }
    }
}
