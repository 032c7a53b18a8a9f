// Stand-in for Smack's XMPPTCPConnection: a small real XMPP client (RFC 6120) over a plain TCP socket. connect() opens
// the stream; login() does SASL PLAIN (no STARTTLS: the server must allow plain auth unencrypted), resource binding,
// session and initial presence, then a reader thread parses incoming <message> stanzas for the stanza listeners.
// Outgoing messages are queued to a writer thread (so sending from the UI thread is fine). Message's app fields
// travel in <meta xmlns='http://im.melsavo.com/protocol/message' subType= sentAt= confirmAt= personaFromNombre=/>.
package org.jivesoftware.smack.tcp;

import android.util.Base64;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.chatstates.ChatState;
import org.jivesoftware.smackx.chatstates.packet.ChatStateExtension;
import org.jxmpp.jid.impl.JidCreate;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public class XMPPTCPConnection implements XMPPConnection {

    private static final String APP_NAMESPACE = "http://im.melsavo.com/protocol/message";
    private static final int TIMEOUT_MS = 30000;
    private static final Logger LOG = Logger.getLogger(XMPPTCPConnection.class.getName());

    private final XMPPTCPConnectionConfiguration config;
    private final List<StanzaListener> listeners = new CopyOnWriteArrayList<>();
    private Socket socket;
    private Writer out;
    private InputStreamReader in;
    private XmlPullParser parser;
    private Set<String> features;
    private ExecutorService writer;
    private volatile boolean connected;

    public XMPPTCPConnection(XMPPTCPConnectionConfiguration config) {
        this.config = config;
    }

    /** Opens the socket and the XML stream. Blocking: call it off the main thread. */
    public synchronized void connect() throws IOException {
        if (connected) {
            return;
        }
        socket = new Socket();
        try {
            socket.connect(new InetSocketAddress(config.host, config.port), TIMEOUT_MS);
            socket.setSoTimeout(TIMEOUT_MS);
            in = new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8);
            out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
            features = openStream();
        } catch (IOException e) {
            socket.close();
            throw e;
        }
        writer = Executors.newSingleThreadExecutor();
        connected = true;
    }

    public void login(CharSequence username, String password) throws IOException, XMPPException {
        authenticate(username.toString(), password);
    }

    /** Logs in with the configuration's username and password. Blocking: call it off the main thread. */
    public void login() throws IOException, XMPPException {
        authenticate(config.username, config.password);
    }

    private synchronized void authenticate(String username, String password) throws IOException, XMPPException {
        if (!connected) {
            throw new IOException("Not connected");
        }
        try {
            // Only SASL PLAIN is tried; Smack instead picks the strongest mechanism both sides
            // support, such as SCRAM-SHA-1.
            if (!features.contains("PLAIN")) {
                throw new XMPPException("The server offers no SASL PLAIN on this unencrypted stream: " + features);
            }
            byte[] credentials = ("\0" + username + "\0" + password).getBytes(StandardCharsets.UTF_8);
            write("<auth xmlns='urn:ietf:params:xml:ns:xmpp-sasl' mechanism='PLAIN'>"
                    + Base64.encodeToString(credentials, Base64.NO_WRAP) + "</auth>");
            expect(readElement(), "success", "SASL authentication");
            features = openStream();
            write("<iq type='set' id='bind_1'><bind xmlns='urn:ietf:params:xml:ns:xmpp-bind'/></iq>");
            expect(readElement(), "iq", "Resource binding");
            if (features.contains("session")) {
                write("<iq type='set' id='session_1'><session xmlns='urn:ietf:params:xml:ns:xmpp-session'/></iq>");
                expect(readElement(), "iq", "Session establishment");
            }
            write("<presence/>");
            socket.setSoTimeout(0);
        } catch (IOException | XMPPException e) {
            close(socket);
            throw e;
        }
        Socket session = socket;
        // Incoming stanzas are read only from here on; Smack starts its packet reader already in
        // connect().
        Thread reader = new Thread(() -> readStanzas(session), "XMPP reader");
        reader.setDaemon(true);
        reader.start();
    }

    @Override
    public boolean isConnected() {
        return connected;
    }

    /** Sends unavailable presence, closes the stream and the socket. */
    public synchronized void disconnect() {
        if (!connected) {
            return;
        }
        writer.shutdown();
        try {
            writer.awaitTermination(5, TimeUnit.SECONDS);
            write("<presence type='unavailable'/></stream:stream>");
        } catch (IOException e) {
            LOG.log(Level.FINE, "Closing stream", e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        close(socket);
    }

    @Override
    public void sendStanza(Message message) throws SmackException.NotConnectedException {
        if (!connected) {
            throw new SmackException.NotConnectedException();
        }
        String xml = toXml(message);
        Socket session = socket;
        try {
            writer.execute(() -> {
                try {
                    write(xml);
                } catch (IOException e) {
                    // A failed write closes the connection without telling anyone; Smack would
                    // report it to its connection listeners, which this class does not have.
                    close(session);
                }
            });
        } catch (RejectedExecutionException e) {
            throw new SmackException.NotConnectedException();
        }
    }

    @Override
    public void addAsyncStanzaListener(StanzaListener listener) {
        // Unlike Smack, no StanzaFilter is taken: every listener gets every non-error message
        // stanza, and presences and iqs never reach any listener.
        listeners.add(listener);
    }

    private synchronized void close(Socket session) {
        if (session != socket) {
            return;
        }
        connected = false;
        if (writer != null) {
            writer.shutdownNow();
        }
        try {
            session.close();
        } catch (IOException ignored) {
            // already closed
        }
    }

    private void write(String xml) throws IOException {
        synchronized (out) {
            out.write(xml);
            out.flush();
        }
    }

    /** Sends a stream header and reads the server's stream features: their names and the SASL mechanisms. */
    private Set<String> openStream() throws IOException {
        write("<?xml version='1.0'?><stream:stream xmlns='jabber:client' xmlns:stream='http://etherx.jabber.org/streams'"
                + " to='" + config.xmppDomain + "' version='1.0'>");
        try {
            parser = XmlPullParserFactory.newInstance().newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
            parser.setInput(in);
        } catch (XmlPullParserException e) {
            throw new IOException(e);
        }
        Map<String, String> element = readElement();
        if (!"features".equals(element.get(""))) {
            throw new IOException("Expected stream features: " + element);
        }
        Set<String> found = new HashSet<>(element.keySet());
        if (element.containsKey("mechanism")) {
            found.addAll(Arrays.asList(element.get("mechanism").split(" ")));
        }
        return found;
    }

    /**
     * Reads the next top-level element of the stream: "" maps to its name, "@type" to its type attribute, and each
     * descendant's name to its text (space-separated when the name repeats).
     */
    private Map<String, String> readElement() throws IOException {
        int event;
        while ((event = next()) != XmlPullParser.START_TAG || parser.getDepth() != 2) {
            // skip to the next top-level element
        }
        Map<String, String> element = new HashMap<>();
        element.put("", parser.getName());
        element.put("@type", parser.getAttributeValue(null, "type"));
        String child = null;
        while ((event = next()) != XmlPullParser.END_TAG || parser.getDepth() > 2) {
            if (event == XmlPullParser.START_TAG) {
                child = parser.getName();
                element.put(child, element.containsKey(child) ? element.get(child) + " " : "");
            } else if (event == XmlPullParser.TEXT && child != null) {
                element.put(child, element.get(child) + parser.getText());
            }
        }
        return element;
    }

    private static Map<String, String> expect(Map<String, String> element, String name, String step)
            throws XMPPException {
        if (!name.equals(element.get("")) || "error".equals(element.get("@type"))) {
            throw new XMPPException(step + " failed: " + element);
        }
        return element;
    }

    private int next() throws IOException {
        int event;
        try {
            event = parser.next();
        } catch (XmlPullParserException e) {
            throw new IOException(e);
        }
        if (event == XmlPullParser.END_DOCUMENT || event == XmlPullParser.END_TAG && parser.getDepth() == 1) {
            throw new IOException("Stream closed by the server");
        }
        return event;
    }

    private void readStanzas(Socket session) {
        try {
            while (!session.isClosed()) {
                if (next() == XmlPullParser.START_TAG && parser.getDepth() == 2 && "message".equals(parser.getName())) {
                    Message message = parseMessage();
                    if (message != null) {
                        notifyListeners(message);
                    }
                }
            }
        } catch (IOException e) {
            LOG.log(Level.FINE, "XMPP stream ended", e);
        } finally {
            close(session);
        }
    }

    private void notifyListeners(Message message) {
        // Listeners run one by one on the reader thread, not on an executor as Smack's async
        // listeners do, so a slow listener delays reading; a RuntimeException is logged and the
        // next listener still runs.
        for (StanzaListener listener : listeners) {
            try {
                listener.processStanza(message);
            } catch (RuntimeException e) {
                LOG.log(Level.WARNING, "Stanza listener failed", e);
            }
        }
    }

    /** Parses the <message> the parser is on; error messages (bounces) give null. */
    private Message parseMessage() throws IOException {
        Message message = new Message();
        String to = parser.getAttributeValue(null, "to");
        String from = parser.getAttributeValue(null, "from");
        message.setTo(to == null ? null : JidCreate.from(to));
        message.setFrom(from == null ? null : JidCreate.from(from));
        message.setId(parser.getAttributeValue(null, "id"));
        boolean error = "error".equals(parser.getAttributeValue(null, "type"));
        int event;
        while ((event = next()) != XmlPullParser.END_TAG || parser.getDepth() > 2) {
            // Only direct children of the message are read; subject, delay and any other unknown
            // child are skipped, where Smack would keep them on the message.
            if (event != XmlPullParser.START_TAG || parser.getDepth() != 3) {
                continue;
            }
            String name = parser.getName();
            if (ChatStateExtension.NAMESPACE.equals(parser.getNamespace())) {
                for (ChatState state : ChatState.values()) {
                    if (state.name().equals(name)) {
                        message.addExtension(new ChatStateExtension(state));
                    }
                }
            } else if (APP_NAMESPACE.equals(parser.getNamespace())) {
                message.setSubType(parser.getAttributeValue(null, "subType"));
                message.setSentAt(parser.getAttributeValue(null, "sentAt"));
                message.setConfirmAt(parser.getAttributeValue(null, "confirmAt"));
                message.setPersonaFromNombre(parser.getAttributeValue(null, "personaFromNombre"));
            } else if ("body".equals(name)) {
                message.setBody(nextText());
            } else if ("thread".equals(name)) {
                message.setThread(nextText());
            }
        }
        // Smack hands error messages to listeners like any other; here they are read to their end
        // and dropped.
        return error ? null : message;
    }

    private String nextText() throws IOException {
        try {
            return parser.nextText();
        } catch (XmlPullParserException e) {
            throw new IOException(e);
        }
    }

    private static String toXml(Message message) {
        // The type is always chat here, since this Message has none; Smack writes the stanza's own
        // type.
        StringBuilder xml = new StringBuilder("<message type='chat'");
        attribute(xml, "to", message.getTo() == null ? null : message.getTo().toString());
        attribute(xml, "id", message.getId());
        xml.append('>');
        element(xml, "body", message.getBody());
        element(xml, "thread", message.getThread());
        for (ExtensionElement extension : message.getExtensions()) {
            // Each extension is written as an empty element from its name and namespace alone,
            // unlike Smack, which writes the extension's own XML; a chat state such as composing
            // needs no more.
            xml.append('<').append(extension.getElementName()).append(" xmlns='").append(extension.getNamespace()).append("'/>");
        }
        // The meta element is written on every message, empty when no app field is set.
        xml.append("<meta xmlns='").append(APP_NAMESPACE).append('\'');
        attribute(xml, "subType", message.getSubType());
        attribute(xml, "sentAt", message.getSentAt());
        attribute(xml, "confirmAt", message.getConfirmAt());
        attribute(xml, "personaFromNombre", message.getPersonaFromNombre());
        return xml.append("/></message>").toString();
    }

    private static void attribute(StringBuilder xml, String name, String value) {
        if (value != null) {
            xml.append(' ').append(name).append("='").append(escape(value)).append('\'');
        }
    }

    private static void element(StringBuilder xml, String name, String text) {
        if (text != null) {
            xml.append('<').append(name).append('>').append(escape(text)).append("</").append(name).append('>');
        }
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("'", "&apos;").replace("\"", "&quot;");
    }
}
