/*
 * A plain stand-in for the ad service: a small HTTP server on 127.0.0.1.
 *
 * GET /ads answers the ad batch (application/vnd.hovr.batch), built at request time from the
 * files in its data folder:
 *   menu.headers, menu.txt   the menu part (application/vnd.hovr.menu+options); menu.txt holds
 *                            one "link<TAB>label" line per item
 *   NAME.headers + NAME.png  an ad (image/png)
 *   NAME.headers + NAME.xhtml an ad (application/vnd.hovr.binary+xhtml, UTF-8 text)
 * A .headers file holds "Key: value" lines. Each part is written with DataOutputStream as
 * { UTF key; UTF value }* UTF ""; UTF mediaType; long length; body.
 * Any other path /NAME is answered with NAME.png or NAME.xhtml from the same folder, 404 if none.
 * Every request is kept (requests()) and printed.
 */
package adserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AdServer implements HttpHandler {
    public static final String BATCH_TYPE = "application/vnd.hovr.batch";
    public static final String MENU_TYPE = "application/vnd.hovr.menu+options";
    public static final String XHTML_TYPE = "application/vnd.hovr.binary+xhtml";

    private final HttpServer server;
    private final File dir;
    private final List<String> requests = new ArrayList<String>();
    private int status = 200;

    private AdServer(int port, File dir) throws IOException {
        this.dir = dir;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this);
        server.start();
    }

    /** Starts a server on 127.0.0.1; port 0 takes any free port (see port()). */
    public static AdServer start(int port, File dir) throws IOException {
        return new AdServer(port, dir);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** Every later answer gets this status; anything but 200 is sent without a body. */
    public synchronized void setStatus(int status) {
        this.status = status;
    }

    /** The requests received so far, each "METHOD /path?query Accept: type". */
    public synchronized String[] requests() {
        return requests.toArray(new String[requests.size()]);
    }

    public void handle(HttpExchange ex) throws IOException {
        String line = ex.getRequestMethod() + " " + ex.getRequestURI()
                + " Accept: " + ex.getRequestHeaders().getFirst("Accept");
        int answer;
        synchronized (this) {
            requests.add(line);
            answer = status;
        }
        System.out.println(line);

        String path = ex.getRequestURI().getPath();
        String type = null;
        byte[] body = null;
        if (answer != 200) {
            // the test asked for a failure
        } else if (path.equals("/ads")) {
            type = BATCH_TYPE;
            body = batch();
        } else {
            File f = bodyFile(path.substring(1));
            if (f.isFile()) {
                type = typeOf(f);
                body = Files.readAllBytes(f.toPath());
            } else {
                answer = 404;
            }
        }
        if (body == null) {
            ex.sendResponseHeaders(answer, -1);
        } else {
            ex.getResponseHeaders().set("Content-Type", type);
            ex.sendResponseHeaders(answer, body.length);
            OutputStream out = ex.getResponseBody();
            out.write(body);
            out.close();
        }
        ex.close();
    }

    /** The menu part first, then one part per NAME.headers in name order. */
    private byte[] batch() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);

        ByteArrayOutputStream menu = new ByteArrayOutputStream();
        DataOutputStream menuOut = new DataOutputStream(menu);
        for (String item : readLines(new File(dir, "menu.txt"))) {
            int tab = item.indexOf('\t');
            if (tab > 0) {
                menuOut.writeUTF(item.substring(0, tab));
                menuOut.writeUTF(item.substring(tab + 1));
            }
        }
        menuOut.writeUTF("");
        writePart(out, new File(dir, "menu.headers"), MENU_TYPE, menu.toByteArray());

        String[] names = dir.list();
        Arrays.sort(names);
        for (String name : names) {
            if (name.endsWith(".headers") && !name.equals("menu.headers")) {
                File f = bodyFile(name.substring(0, name.length() - ".headers".length()));
                writePart(out, new File(dir, name), typeOf(f), Files.readAllBytes(f.toPath()));
            }
        }
        out.flush();
        return bytes.toByteArray();
    }

    private static void writePart(DataOutputStream out, File headers, String type, byte[] body)
            throws IOException {
        for (String line : readLines(headers)) {
            int colon = line.indexOf(':');
            if (colon > 0) {
                out.writeUTF(line.substring(0, colon).trim());
                out.writeUTF(line.substring(colon + 1).trim());
            }
        }
        out.writeUTF("");
        out.writeUTF(type);
        out.writeLong(body.length);
        out.write(body);
    }

    private File bodyFile(String name) {
        File png = new File(dir, name + ".png");
        return png.isFile() ? png : new File(dir, name + ".xhtml");
    }

    private static String typeOf(File f) {
        return f.getName().endsWith(".png") ? "image/png" : XHTML_TYPE;
    }

    private static List<String> readLines(File f) throws IOException {
        return Files.readAllLines(f.toPath(), StandardCharsets.UTF_8);
    }

    /** args[0] = port (default 8765), args[1] = data folder (default stubs/adserver). */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        File dir = new File(args.length > 1 ? args[1] : "stubs/adserver");
        AdServer adServer = start(port, dir);
        System.out.println("Ad server on 127.0.0.1:" + adServer.port() + " serving " + dir);
    }
}
