/*
 * A stand-in for the CAS login server that the ECAS client talks to at ECAS_BASE_URL. It is not the
 * real sign-in service: it does the ticket work of the CAS protocol that the client uses, for tests
 * and trial runs on this machine, with the users of users.txt beside it.
 *
 *   GET  /cas/login?service=S          a sign-in form; a good user and password (POST) give
 *                                      302 to S with ticket=ST-..., good once, for S only
 *   GET  /cas/serviceValidate?service=..&ticket=..[&userDetails=true][&proxyGrantingProtocol=DESKTOP][&groups=a,b]
 *   GET  /cas/proxy?pgt=..&targetService=..
 *
 * Run alone from the project's root: java stubs/ecas/EcasServer.java [port]
 */
package ecas;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Does the ticket work of the CAS protocol for users read from a local file, holding all tickets
 * in memory only: a posted login yields a one-use service ticket, serviceValidate consumes it and
 * can add a desktop granting ticket, and proxy turns that granting ticket into further one-use
 * tickets.
 */
public class EcasServer {

    public static final int DEFAULT_PORT = 18765;
    private static final String USERS_FILE = "stubs/ecas/users.txt";
    private static final String CAS_NAMESPACE = "http://www.yale.edu/tp/cas";

    private final HttpServer server;
    private final Map<String, User> users;
    /** service and proxy tickets: each is bound to a service and a user, and is good once */
    private final Map<String, Ticket> tickets = new ConcurrentHashMap<String, Ticket>();
    /** desktop granting tickets, with the user each was granted to */
    private final Map<String, User> grantingTickets = new ConcurrentHashMap<String, User>();
    private final SecureRandom random = new SecureRandom();

    public EcasServer(int port) throws IOException {
        users = readUsers(USERS_FILE);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/cas/login", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                login(exchange);
            }
        });
        server.createContext("/cas/serviceValidate", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                serviceValidate(exchange);
            }
        });
        server.createContext("/cas/proxy", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                proxy(exchange);
            }
        });
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        new EcasServer(port);
        System.out.println("CAS login server stand-in on http://127.0.0.1:" + port + "/cas/login");
    }

    private void login(HttpExchange exchange) throws IOException {
        Map<String, String> params = parameters(exchange);
        String service = params.get("service");
        User user = users.get(String.valueOf(params.get("username")));
        boolean posted = "POST".equals(exchange.getRequestMethod());

        // No ticket-granting cookie is set here, unlike a real CAS server, so every sign-in needs
        // the password again and there is no single sign-on. The renew and gateway parameters are
        // ignored.
        if (posted && user != null && user.password.equals(params.get("password"))) {
            if (service == null) {
                send(exchange, 200, "text/html", "<html><body>Signed in as " + escape(user.name) + "</body></html>");
                return;
            }
            String ticket = newTicket("ST-");
            tickets.put(ticket, new Ticket(service, user));
            exchange.getResponseHeaders().set("Location",
                    service + (service.contains("?") ? "&" : "?") + "ticket=" + ticket);
            send(exchange, 302, "text/html", "");
            return;
        }

        String action = "/cas/login" + (service == null ? "" : "?service=" + encode(service));
        send(exchange, 200, "text/html", "<html><body>"
                + (posted ? "<p>The user or the password is wrong.</p>" : "")
                + "<form method=\"post\" action=\"" + action + "\">"
                + "<label>User <input name=\"username\"></label>"
                + "<label>Password <input type=\"password\" name=\"password\"></label>"
                + "<button type=\"submit\">Sign in</button></form></body></html>");
    }

    private void serviceValidate(HttpExchange exchange) throws IOException {
        Map<String, String> params = parameters(exchange);
        String service = params.get("service");
        String ticketId = params.get("ticket");
        if (service == null || ticketId == null) {
            sendCas(exchange, failure("authenticationFailure", "INVALID_REQUEST", "service and ticket are required"));
            return;
        }
        // Proxy tickets share this map, so this endpoint accepts them as well, unlike CAS, whose
        // serviceValidate refuses proxy tickets and leaves them to proxyValidate. No ticket here
        // ever times out, whereas CAS servers let an unused ticket lapse after a short while.
        Ticket ticket = tickets.remove(ticketId);
        if (ticket == null) {
            sendCas(exchange, failure("authenticationFailure", "INVALID_TICKET", "ticket " + ticketId + " not recognized"));
            return;
        }
        if (!ticket.service.equals(service)) {
            sendCas(exchange, failure("authenticationFailure", "INVALID_SERVICE", "ticket " + ticketId + " was not issued for " + service));
            return;
        }

        User user = ticket.user;
        StringBuilder sb = new StringBuilder("<cas:authenticationSuccess>");
        element(sb, "user", user.name);
        if ("true".equals(params.get("userDetails"))) {
            for (Map.Entry<String, String> detail : user.details.entrySet()) {
                element(sb, detail.getKey(), detail.getValue());
            }
        }
        if (params.containsKey("groups")) {
            List<String> filters = Arrays.asList(params.get("groups").split(","));
            sb.append("<cas:groups>");
            for (String group : user.groups) {
                if (filters.contains("*") || filters.contains(group)) {
                    element(sb, "group", group);
                }
            }
            sb.append("</cas:groups>");
        }
        sb.append("<cas:strengths>");
        element(sb, "strength", "PASSWORD");
        sb.append("</cas:strengths>");
        sb.append("<cas:authenticationFactors>");
        element(sb, "password", user.name);
        sb.append("</cas:authenticationFactors>");
        if ("DESKTOP".equals(params.get("proxyGrantingProtocol"))) {
            String grantingTicket = newTicket("DGT-");
            grantingTickets.put(grantingTicket, user);
            element(sb, "proxyGrantingTicket", grantingTicket);
        }
        sendCas(exchange, sb.append("</cas:authenticationSuccess>").toString());
    }

    private void proxy(HttpExchange exchange) throws IOException {
        Map<String, String> params = parameters(exchange);
        String grantingTicket = params.get("pgt");
        String targetService = params.get("targetService");
        if (grantingTicket == null || targetService == null) {
            sendCas(exchange, failure("proxyFailure", "INVALID_REQUEST", "pgt and targetService are required"));
            return;
        }
        User user = grantingTickets.get(grantingTicket);
        if (user == null) {
            sendCas(exchange, failure("proxyFailure", "INVALID_TICKET", "granting ticket " + grantingTicket + " not recognized"));
            return;
        }
        String proxyTicket = newTicket("PT-");
        tickets.put(proxyTicket, new Ticket(targetService, user));
        StringBuilder sb = new StringBuilder("<cas:proxySuccess>");
        element(sb, "proxyTicket", proxyTicket);
        sendCas(exchange, sb.append("</cas:proxySuccess>").toString());
    }

    private String failure(String name, String code, String message) {
        return "<cas:" + name + " code=\"" + code + "\">" + escape(message) + "</cas:" + name + ">";
    }

    private void sendCas(HttpExchange exchange, String content) throws IOException {
        send(exchange, 200, "text/xml", "<cas:serviceResponse xmlns:cas=\"" + CAS_NAMESPACE + "\">"
                + content + "</cas:serviceResponse>");
    }

    private static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private static void element(StringBuilder sb, String name, String text) {
        sb.append("<cas:").append(name).append(">").append(escape(text)).append("</cas:").append(name).append(">");
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private String newTicket(String prefix) {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        StringBuilder sb = new StringBuilder(prefix);
        for (byte b : bytes) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    /** The parameters of the query and, for a form that is posted, of the body. */
    private static Map<String, String> parameters(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<String, String>();
        decode(exchange.getRequestURI().getRawQuery(), params);
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        InputStream in = exchange.getRequestBody();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1; ) {
            body.write(buffer, 0, n);
        }
        decode(body.toString("UTF-8"), params);
        return params;
    }

    private static void decode(String form, Map<String, String> params) throws UnsupportedEncodingException {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            params.put(name, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
    }

    private static String encode(String value) throws UnsupportedEncodingException {
        return URLEncoder.encode(value, "UTF-8");
    }

    private static Map<String, User> readUsers(String file) throws IOException {
        Map<String, User> users = new HashMap<String, User>();
        BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
        try {
            for (String line; (line = reader.readLine()) != null; ) {
                if (line.trim().isEmpty() || line.startsWith("#")) {
                    continue;
                }
                String[] fields = line.split("\\|", -1);
                Map<String, String> details = new LinkedHashMap<String, String>();
                for (String detail : fields[3].split(";")) {
                    int eq = detail.indexOf('=');
                    details.put(detail.substring(0, eq), detail.substring(eq + 1));
                }
                users.put(fields[0], new User(fields[0], fields[1], Arrays.asList(fields[2].split(",")), details));
            }
        } finally {
            reader.close();
        }
        return users;
    }

    private static class User {
        final String name;
        final String password;
        final List<String> groups;
        final Map<String, String> details;

        User(String name, String password, List<String> groups, Map<String, String> details) {
            this.name = name;
            this.password = password;
            this.groups = groups;
            this.details = details;
        }
    }

    private static class Ticket {
        final String service;
        final User user;

        Ticket(String service, User user) {
            this.service = service;
            this.user = user;
        }
    }
}
