// Stand-in for the broker's server (which can't be had): the messages that the server pushes to a logged-in
// session on its own, without a request ("u" by 6536: M a notice, U a user message, B a bulletin) and its prompts ("R" by 6537:
// M a prompt, R a futures roll prompt, under a new id of the session), each with the texts that its event brings.
// A run (or a test) calls these to play the server's event.
package standin;

import java.io.IOException;

public class NotifyHandlers {

    /** A notice: its kind (6551), headline (6223) and text (6060). */
    public static void notice(Session session, String kind, String headline, String text) throws IOException {
        session.send(new Fix("u").add(6536, "M").add(6551, kind).add(6223, headline).add(6060, text));
    }

    /** A message to the user: its title (6060) and text (6551). */
    public static void userMessage(Session session, String title, String text) throws IOException {
        session.send(new Fix("u").add(6536, "U").add(6060, title).add(6551, text));
    }

    /** A bulletin of the exchanges (6153) under its id (6482, growing with each), of the type (6592), title (6060) and text (6551). */
    public static void bulletin(Session session, int id, String type, String exchanges, String title, String text) throws IOException {
        session.send(new Fix("u").add(6536, "B").add(6482, id).add(6592, type).add(6153, exchanges).add(6060, title).add(6551, text));
    }

    /** A prompt of the kind (6537: M the server's prompt, R a roll prompt) with its text (6551) and answers (6361). */
    public static void prompt(Session session, String kind, String text, String answers) throws IOException {
        session.send(new Fix("R").add(6206, session.nextId()).add(6537, kind).add(6551, text).add(6361, answers));
    }
}
