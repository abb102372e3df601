/*
 * Stand-in for an Exchange ActiveSync server (a mail, contacts, calendar and tasks host, which is not
 * rebuilt): a small single-user server on this machine's loopback for runs and tests. An account
 * reaches it through the server address typed in Exchange setup ("localhost:port", address()), or
 * through insertAccount.
 */
package com.microsoft.exchange;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import com.htc.android.mail.Account;
import com.htc.android.mail.eassvc.account.wbxml.CodePages;
import com.htc.android.mail.eassvc.account.wbxml.WbxmlParser;
import com.htc.android.mail.eassvc.account.wbxml.WbxmlSerializer;
import com.sun.net.httpserver.HttpExchange;
import com.htc.android.mail.provider.MailProviderContract;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.xmlpull.v1.XmlPullParser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLContext;

/**
 * One mailbox with folders, mails (meeting requests among them), a global address list,
 * out-of-office settings and an optional policy. It decodes the WBXML requests and answers OPTIONS,
 * Provision (download and acknowledge, with policy keys), FolderSync, Sync (sync keys, windowing,
 * read changes and deletes sent by the client), ItemOperations (body fetch), Settings (Oof get/set),
 * Search (GAL and mailbox), SendMail, MoveItems, MeetingResponse and Ping. A command without the
 * current policy key gets HTTP 449 while a policy is set, and so does every command once the policy
 * changes. Requests are recorded.
 */
public class ActiveSyncServer {
    /** One request as it came. */
    public static class Request {
        public String method;
        public String command;
        public Map<String, String> query = new HashMap<String, String>();
        public Map<String, String> headers = new HashMap<String, String>();
        public byte[] body;
    }

    /** One mail of a folder. */
    public static class Mail {
        public String serverId;
        public String subject;
        public String from;
        public String to;
        public String body;
        public boolean read;
        public String messageClass = "IPM.Note";
        /** A meeting request's MeetingRequest elements (Email page) in order; null for other mails. */
        public Map<String, String> meeting;
    }

    public final List<Request> requests = new ArrayList<Request>();
    public final Map<String, String[]> folders = new LinkedHashMap<String, String[]>();
    public final Map<String, List<Mail>> mail = new HashMap<String, List<Mail>>();
    public final List<String[]> gal = new ArrayList<String[]>();
    /** Contacts, calendar and tasks items by folder: element name ("Ns:Name" outside the folder's page) to value. */
    public final Map<String, List<Map<String, String>>> pim = new HashMap<String, List<Map<String, String>>>();
    /** Policy settings sent with Provision (element name to value); empty: no policy. */
    public final Map<String, String> policy = new LinkedHashMap<String, String>();
    public String user = "alice";
    public String password = "secret";
    public int oofState = 0;
    public String oofMessage = "";
    public final List<byte[]> sentMime = new ArrayList<byte[]>();
    /** Meeting responses taken: request (mail) server id to UserResponse (1 accept, 2 tentative, 3 decline). */
    public final Map<String, String> meetingResponses = new LinkedHashMap<String, String>();

    private final SSLContext tls;
    private HttpServer http;
    private boolean stopped;
    /** Per mail folder, how many of its mails the client's last Sync brought. */
    private final Map<String, Integer> synced = new HashMap<String, Integer>();
    /** Contacts, calendar and tasks: what the client holds (server id to version) per sync key, and after its last Sync per folder. */
    private final Map<String, Map<String, Integer>> pimState = new HashMap<String, Map<String, Integer>>();
    private final Map<String, Map<String, Integer>> pimLatest = new HashMap<String, Map<String, Integer>>();
    /** Item versions, raised by each change (absent: 0). */
    private final Map<String, Integer> versions = new HashMap<String, Integer>();
    private String policyKey = null;
    /** The policy as it was when policyKey was given. */
    private String keyPolicy = null;
    private int nextKey = 1;
    private int nextMail = 1;
    /** Sync keys: folder id to the number of mails the client has seen. */
    private final Map<String, Map<String, Integer>> syncState = new HashMap<String, Map<String, Integer>>();

    public ActiveSyncServer() throws IOException {
        this(null);
    }

    /** A server that answers HTTPS with tls's certificate (plain HTTP when tls is null). */
    public ActiveSyncServer(SSLContext tls) throws IOException {
        this.tls = tls;
        listen(0);
        folders.put("1", new String[] {"Inbox", "2", "0"});
        folders.put("2", new String[] {"Sent Items", "5", "0"});
        folders.put("3", new String[] {"Calendar", "8", "0"});
        folders.put("4", new String[] {"Contacts", "9", "0"});
        folders.put("5", new String[] {"Tasks", "7", "0"});
        mail.put("1", new ArrayList<Mail>());
        mail.put("2", new ArrayList<Mail>());
    }

    private void listen(int port) throws IOException {
        InetSocketAddress loopback = new InetSocketAddress(InetAddress.getLoopbackAddress(), port);
        http = tls == null ? HttpServer.create(loopback, 0) : HttpsServer.create(loopback, 0);
        if (tls != null) {
            ((HttpsServer) http).setHttpsConfigurator(new HttpsConfigurator(tls));
        }
        http.createContext("/Microsoft-Server-ActiveSync", this::handle);
        http.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        http.start();
    }

    /** Closes the connections clients keep alive, as a server does with idle ones: it listens anew on its port. */
    public void closeIdleConnections() throws IOException {
        int port = http.getAddress().getPort();
        http.stop(0);
        listen(port);
    }

    /** The server address as an account stores it ("host:port"). */
    public String address() {
        return "localhost:" + http.getAddress().getPort();
    }

    /** Adds the Exchange account of this server's user to the mail provider; returns its id. */
    public long insertAccount(Context context) {
        ContentValues v = new ContentValues();
        v.put("_protocol", 4);
        v.put("_desc", "Work");
        v.put("_emailaddress", user + "@example.org");
        v.put("_inserver", address());
        v.put("_useSSLin", 0);
        v.put("_username", user);
        v.put("_password", Account.scrambleString(password));
        v.put("_easDomain", "");
        v.put("_easDeviceID", "dev42");
        v.put("_easDeviceType", "Android");
        v.put("_del", -1);
        Uri uri = context.getContentResolver().insert(MailProviderContract.accounts, v);
        return Long.parseLong(uri.getLastPathSegment());
    }

    public void stop() {
        synchronized (this) {
            stopped = true;
            notifyAll();
        }
        http.stop(0);
    }

    public synchronized Mail addMail(String folder, String subject, String from, String body) {
        Mail m = new Mail();
        m.serverId = folder + ":" + (nextMail++);
        m.subject = subject;
        m.from = from;
        m.to = user + "@example.org";
        m.body = body;
        mail.get(folder).add(m);
        notifyAll();
        return m;
    }

    /**
     * Adds a meeting request from the organizer (from) for the given UTC times
     * ("2024-02-01T10:00:00.000Z"), as the organizer's server delivers it to an attendee.
     */
    public synchronized Mail addMeetingRequest(String folder, String subject, String from, String body,
            String start, String end, String location) {
        Mail m = addMail(folder, subject, from, body);
        m.messageClass = "IPM.Schedule.Meeting.Request";
        m.meeting = new LinkedHashMap<String, String>();
        m.meeting.put("AllDayEvent", "0");
        m.meeting.put("StartTime", start);
        m.meeting.put("DtStamp", start);
        m.meeting.put("EndTime", end);
        m.meeting.put("InstanceType", "0");
        m.meeting.put("Location", location);
        m.meeting.put("Organizer", from);
        m.meeting.put("ResponseRequested", "1");
        m.meeting.put("Sensitivity", "0");
        m.meeting.put("BusyStatus", "2");
        m.meeting.put("TimeZone", Base64.getEncoder().encodeToString(new byte[172]));
        m.meeting.put("GlobalObjId", Base64.getEncoder().encodeToString(("meeting-" + m.serverId).getBytes()));
        return m;
    }

    /** Adds a contacts, calendar or tasks item from name/value pairs; returns its server id. */
    public synchronized String addItem(String folder, String... nameValues) {
        Map<String, String> item = new LinkedHashMap<String, String>();
        item.put("ServerId", folder + ":" + (nextMail++));
        for (int i = 0; i < nameValues.length; i += 2) {
            item.put(nameValues[i], nameValues[i + 1]);
        }
        pim.computeIfAbsent(folder, k -> new ArrayList<Map<String, String>>()).add(item);
        notifyAll();
        return item.get("ServerId");
    }

    /** Changes (or adds) one element of a contacts, calendar or tasks item; the client gets it as a Change. */
    public synchronized void changeItem(String folder, String serverId, String name, String value) {
        findItem(pim.get(folder), serverId).put(name, value);
        versions.merge(serverId, 1, Integer::sum);
        notifyAll();
    }

    public synchronized void deleteItem(String folder, String serverId) {
        pim.get(folder).remove(findItem(pim.get(folder), serverId));
        notifyAll();
    }

    public synchronized List<Request> requestsOf(String command) {
        List<Request> list = new ArrayList<Request>();
        for (Request r : requests) {
            if (command.equals(r.command)) {
                list.add(r);
            }
        }
        return list;
    }

    private void handle(HttpExchange ex) throws IOException {
        Request r = new Request();
        r.method = ex.getRequestMethod();
        String q = ex.getRequestURI().getRawQuery();
        if (q != null) {
            for (String part : q.split("&")) {
                int eq = part.indexOf('=');
                if (eq > 0) {
                    r.query.put(part.substring(0, eq), URLDecoder.decode(part.substring(eq + 1), "UTF-8"));
                }
            }
        }
        for (String h : ex.getRequestHeaders().keySet()) {
            r.headers.put(h.toLowerCase(), ex.getRequestHeaders().getFirst(h));
        }
        r.command = r.query.get("Cmd");
        r.body = readAll(ex.getRequestBody());
        synchronized (this) {
            requests.add(r);
        }
        try {
            String auth = r.headers.get("authorization");
            // Only Basic credentials of the one configured user are accepted; any other account or
            // authentication scheme gets 401.
            String expected = "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes("UTF-8"));
            if (!expected.equals(auth)) {
                send(ex, 401, null, null);
                return;
            }
            if ("OPTIONS".equals(r.method)) {
                ex.getResponseHeaders().add("MS-ASProtocolVersions", "2.5,12.0,12.1,14.0,14.1");
                ex.getResponseHeaders().add("MS-ASProtocolCommands", "Sync,SendMail,FolderSync,ItemOperations,Settings,Search,Ping,Provision,MoveItems,MeetingResponse");
                send(ex, 200, null, null);
                return;
            }
            if ("SendMail".equals(r.command) && "message/rfc822".equals(r.headers.get("content-type"))) {
                sentMime.add(r.body);
                send(ex, 200, null, null);
                return;
            }
            if (!"Provision".equals(r.command) && !policy.isEmpty()
                    && (policyKey == null || !policyKey.equals(r.headers.get("x-ms-policykey")) || !policy.toString().equals(keyPolicy))) {
                send(ex, 449, null, null);
                return;
            }
            byte[] answer;
            synchronized (this) {
                answer = answer(r);
            }
            send(ex, 200, answer, "application/vnd.ms-sync.wbxml");
        } catch (Exception e) {
            send(ex, 500, null, null);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static void send(HttpExchange ex, int code, byte[] body, String type) throws IOException {
        if (type != null) {
            ex.getResponseHeaders().add("Content-Type", type);
        }
        ex.sendResponseHeaders(code, body == null || body.length == 0 ? -1 : body.length);
        if (body != null && body.length > 0) {
            OutputStream out = ex.getResponseBody();
            out.write(body);
        }
        ex.close();
    }

    /** The request as a tree: element name to text or child tree; repeated names in lists. */
    public static Map<String, Object> decode(byte[] body) throws Exception {
        WbxmlParser p = new WbxmlParser();
        p.setInput(new ByteArrayInputStream(body), null);
        Map<String, Object> root = new LinkedHashMap<String, Object>();
        p.next();
        root.put(p.getName(), readChildren(p));
        return root;
    }

    @SuppressWarnings("unchecked")
    private static Object readChildren(WbxmlParser p) throws Exception {
        Map<String, Object> map = new LinkedHashMap<String, Object>();
        StringBuilder text = new StringBuilder();
        int depth = p.getDepth();
        while (p.next() != XmlPullParser.END_DOCUMENT) {
            if (p.getEventType() == XmlPullParser.END_TAG && p.getDepth() == depth) {
                break;
            }
            if (p.getEventType() == XmlPullParser.TEXT) {
                text.append(p.getText());
            } else if (p.getEventType() == XmlPullParser.START_TAG) {
                String name = p.getName();
                Object v = readChildren(p);
                Object old = map.get(name);
                if (old == null) {
                    map.put(name, v);
                } else if (old instanceof List) {
                    ((List<Object>) old).add(v);
                } else {
                    List<Object> list = new ArrayList<Object>();
                    list.add(old);
                    list.add(v);
                    map.put(name, list);
                }
            }
        }
        return map.isEmpty() ? text.toString() : map;
    }

    @SuppressWarnings("unchecked")
    public static Map<String, Object> child(Object node, String name) {
        Object v = node instanceof Map ? ((Map<String, Object>) node).get(name) : null;
        return v instanceof Map ? (Map<String, Object>) v : new HashMap<String, Object>();
    }

    @SuppressWarnings("unchecked")
    public static String text(Object node, String name) {
        Object v = node instanceof Map ? ((Map<String, Object>) node).get(name) : null;
        return v instanceof String ? (String) v : v == null ? null : "";
    }

    @SuppressWarnings("unchecked")
    public static List<Object> list(Object node, String name) {
        Object v = node instanceof Map ? ((Map<String, Object>) node).get(name) : null;
        if (v == null) {
            return new ArrayList<Object>();
        }
        if (v instanceof List) {
            return (List<Object>) v;
        }
        List<Object> one = new ArrayList<Object>();
        one.add(v);
        return one;
    }

    private static WbxmlSerializer writer(ByteArrayOutputStream out, int page) {
        WbxmlSerializer s = new WbxmlSerializer();
        s.setTagTable(page, CodePages.TAG_TABLES);
        s.setOutput(out, null);
        s.startDocument("UTF-8", null);
        return s;
    }

    private static void element(WbxmlSerializer s, String ns, String name, String value) {
        s.startTag(ns, name).text(value).endTag(ns, name);
    }

    private byte[] answer(Request r) throws Exception {
        Map<String, Object> req = decode(r.body);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        switch (r.command) {
            case "Provision":
                return provision(req, out);
            case "FolderSync":
                return folderSync(req, out);
            case "Sync":
                return sync(req, out);
            case "ItemOperations":
                return itemOperations(req, out);
            case "Settings":
                return settings(req, out);
            case "Search":
                return search(req, out);
            case "SendMail":
                return sendMail(req, out);
            case "MoveItems":
                return moveItems(req, out);
            case "MeetingResponse":
                return meetingResponse(req, out);
            case "Ping":
                return ping(req, out);
            default:
                throw new IllegalArgumentException("Unsupported command " + r.command);
        }
    }

    private byte[] provision(Map<String, Object> req, ByteArrayOutputStream out) {
        Map<String, Object> policyNode = child(child(child(req, "Provision"), "Policies"), "Policy");
        String clientKey = text(policyNode, "PolicyKey");
        WbxmlSerializer s = writer(out, 14);
        s.startTag(null, "Provision");
        element(s, null, "Status", "1");
        s.startTag(null, "Policies").startTag(null, "Policy");
        element(s, null, "PolicyType", text(policyNode, "PolicyType"));
        if (policy.isEmpty()) {
            element(s, null, "Status", "2");
        } else if (clientKey == null) {
            element(s, null, "Status", "1");
            element(s, null, "PolicyKey", "temp" + (nextKey++));
            s.startTag(null, "Data").startTag(null, "EASProvisionDoc");
            for (Map.Entry<String, String> e : policy.entrySet()) {
                element(s, null, e.getKey(), e.getValue());
            }
            s.endTag(null, "EASProvisionDoc").endTag(null, "Data");
        } else {
            element(s, null, "Status", "1");
            policyKey = "final" + (nextKey++);
            keyPolicy = policy.toString();
            element(s, null, "PolicyKey", policyKey);
        }
        s.endDocument();
        return out.toByteArray();
    }

    private byte[] folderSync(Map<String, Object> req, ByteArrayOutputStream out) {
        String key = text(child(req, "FolderSync"), "SyncKey");
        WbxmlSerializer s = writer(out, 7);
        s.startTag(null, "FolderSync");
        element(s, null, "Status", "1");
        element(s, null, "SyncKey", "f" + (nextKey++));
        s.startTag(null, "Changes");
        // Only a SyncKey of "0" gets the folder list. Any later FolderSync reports a Count of 0,
        // even when folders were added since, whereas a real server reports those folder changes.
        boolean initial = "0".equals(key);
        element(s, null, "Count", String.valueOf(initial ? folders.size() : 0));
        if (initial) {
            for (Map.Entry<String, String[]> f : folders.entrySet()) {
                s.startTag(null, "Add");
                element(s, null, "ServerId", f.getKey());
                element(s, null, "ParentId", f.getValue()[2]);
                element(s, null, "DisplayName", f.getValue()[0]);
                element(s, null, "Type", f.getValue()[1]);
                s.endTag(null, "Add");
            }
        }
        s.endDocument();
        return out.toByteArray();
    }

    private byte[] sync(Map<String, Object> req, ByteArrayOutputStream out) {
        Map<String, Object> collection = child(child(child(req, "Sync"), "Collections"), "Collection");
        String key = text(collection, "SyncKey");
        String folder = text(collection, "CollectionId");
        Map<String, Integer> keys = syncState.computeIfAbsent(folder, k -> new HashMap<String, Integer>());
        WbxmlSerializer s = writer(out, 0);
        s.startTag(null, "Sync").startTag(null, "Collections").startTag(null, "Collection");
        List<Mail> box = mail.get(folder);
        List<Map<String, String>> items = pim.get(folder);
        if (box == null && items == null && folders.containsKey(folder) && !"1".equals(folders.get(folder)[1])) {
            items = new ArrayList<Map<String, String>>();
            pim.put(folder, items);
        }
        if (box == null && items == null) {
            element(s, null, "SyncKey", key);
            element(s, null, "CollectionId", folder);
            element(s, null, "Status", "8");
            s.endDocument();
            return out.toByteArray();
        }
        if (box == null) {
            return pimSync(s, out, child(req, "Sync"), collection, folder, key, items);
        }
        int seen;
        if ("0".equals(key)) {
            seen = 0;
        } else if (keys.containsKey(key)) {
            seen = keys.get(key);
        } else {
            element(s, null, "SyncKey", key);
            element(s, null, "CollectionId", folder);
            element(s, null, "Status", "3");
            s.endDocument();
            return out.toByteArray();
        }
        // Of a client's Change, only the Read element is applied; any other ApplicationData, such
        // as a flag, is ignored. A real server stores those changes as well.
        for (Object change : list(child(collection, "Commands"), "Change")) {
            String id = text(change, "ServerId");
            String read = text(child(change, "ApplicationData"), "Read");
            for (Mail m : box) {
                if (m.serverId.equals(id) && read != null) {
                    m.read = "1".equals(read);
                }
            }
        }
        for (Object delete : list(child(collection, "Commands"), "Delete")) {
            Mail m = findMail(text(delete, "ServerId"));
            int at = box.indexOf(m);
            if (at >= 0) {
                box.remove(at);
                if (at < seen) {
                    seen--;
                }
            }
        }
        String newKey = "s" + (nextKey++);
        element(s, null, "SyncKey", newKey);
        element(s, null, "CollectionId", folder);
        element(s, null, "Status", "1");
        int window = 100;
        String ws = text(collection, "WindowSize");
        if (ws != null && ws.length() > 0) {
            window = Integer.parseInt(ws);
        }
        int end = seen;
        if (!"0".equals(key)) {
            end = Math.min(box.size(), seen + window);
            if (end > seen) {
                s.startTag(null, "Commands");
                // Mail folders send only Add commands, for mails past the client's count. A mail
                // whose fields are altered on this server, such as read, is never sent as a
                // Change, unlike a real server.
                for (Mail m : box.subList(seen, end)) {
                    s.startTag(null, "Add");
                    element(s, null, "ServerId", m.serverId);
                    s.startTag(null, "ApplicationData");
                    element(s, "Email", "To", m.to);
                    element(s, "Email", "From", m.from);
                    element(s, "Email", "Subject", m.subject);
                    // Every mail gets the same fixed DateReceived, unlike a real Exchange server,
                    // which gives the time that mail arrived.
                    element(s, "Email", "DateReceived", "2024-01-31T08:00:00.000Z");
                    element(s, "Email", "Read", m.read ? "1" : "0");
                    // The body always goes out whole as plain text (Type 1), whatever body type or
                    // truncation the request's BodyPreference asked for. A real server follows the
                    // client's BodyPreference.
                    s.startTag("AirSyncBase", "Body");
                    element(s, "AirSyncBase", "Type", "1");
                    element(s, "AirSyncBase", "EstimatedDataSize", String.valueOf(m.body.length()));
                    element(s, "AirSyncBase", "Data", m.body);
                    s.endTag(null, "Body");
                    element(s, "Email", "MessageClass", m.messageClass);
                    if (m.meeting != null) {
                        s.startTag("Email", "MeetingRequest");
                        for (Map.Entry<String, String> e : m.meeting.entrySet()) {
                            element(s, "Email", e.getKey(), e.getValue());
                        }
                        s.endTag(null, "MeetingRequest");
                    }
                    s.endTag(null, "ApplicationData");
                    s.endTag(null, "Add");
                }
                s.endTag(null, "Commands");
            }
            if (end < box.size()) {
                s.startTag(null, "MoreAvailable").endTag(null, "MoreAvailable");
            }
        }
        keys.put(newKey, end);
        synced.put(folder, end);
        s.endDocument();
        return out.toByteArray();
    }

    /**
     * Sync of a contacts, calendar or tasks folder. The client's Add, Change and Delete are applied
     * (an Add answered with the new server id); then the items the client lacks or holds in an
     * older version go out as Add or Change, and those gone as Delete, a window at a time. What
     * the client holds is kept per sync key.
     */
    private byte[] pimSync(WbxmlSerializer s, ByteArrayOutputStream out, Map<String, Object> sync, Map<String, Object> collection,
            String folder, String key, List<Map<String, String>> items) {
        Map<String, Integer> known = "0".equals(key) ? new HashMap<String, Integer>() : pimState.get(key);
        if (known == null) {
            element(s, null, "SyncKey", key);
            element(s, null, "CollectionId", folder);
            element(s, null, "Status", "3");
            s.endDocument();
            return out.toByteArray();
        }
        known = new HashMap<String, Integer>(known);
        Map<String, Object> commands = child(collection, "Commands");
        List<String[]> responses = new ArrayList<String[]>();
        for (Object add : list(commands, "Add")) {
            Map<String, String> item = new LinkedHashMap<String, String>();
            item.put("ServerId", folder + ":" + (nextMail++));
            flatten(child(add, "ApplicationData"), item);
            items.add(item);
            known.put(item.get("ServerId"), version(item));
            responses.add(new String[] {text(add, "ClientId"), item.get("ServerId")});
        }
        for (Object change : list(commands, "Change")) {
            Map<String, String> item = findItem(items, text(change, "ServerId"));
            if (item != null) {
                String id = item.get("ServerId");
                item.clear();
                item.put("ServerId", id);
                flatten(child(change, "ApplicationData"), item);
                versions.merge(id, 1, Integer::sum);
                known.put(id, version(item));
            }
        }
        for (Object delete : list(commands, "Delete")) {
            Map<String, String> item = findItem(items, text(delete, "ServerId"));
            items.remove(item);
            known.remove(text(delete, "ServerId"));
        }
        String newKey = "s" + (nextKey++);
        element(s, null, "SyncKey", newKey);
        element(s, null, "CollectionId", folder);
        element(s, null, "Status", "1");
        if (!responses.isEmpty()) {
            s.startTag(null, "Responses");
            for (String[] r : responses) {
                s.startTag(null, "Add");
                element(s, null, "ClientId", r[0]);
                element(s, null, "ServerId", r[1]);
                element(s, null, "Status", "1");
                s.endTag(null, "Add");
            }
            s.endTag(null, "Responses");
        }
        if (!"0".equals(key)) {
            String ws = text(collection, "WindowSize");
            if (ws == null || ws.length() == 0) {
                ws = text(sync, "WindowSize");
            }
            int window = ws == null || ws.length() == 0 ? 100 : Integer.parseInt(ws);
            int sent = 0;
            boolean started = false;
            for (Map<String, String> item : items) {
                String id = item.get("ServerId");
                Integer had = known.get(id);
                if (had != null && had >= version(item)) {
                    continue;
                }
                if (sent++ == window) {
                    break;
                }
                if (!started) {
                    s.startTag(null, "Commands");
                    started = true;
                }
                String command = had == null ? "Add" : "Change";
                s.startTag(null, command);
                writeItem(s, folders.get(folder)[1], item);
                s.endTag(null, "ApplicationData");
                s.endTag(null, command);
                known.put(id, version(item));
            }
            for (String id : new ArrayList<String>(known.keySet())) {
                if (findItem(items, id) == null && sent++ < window) {
                    if (!started) {
                        s.startTag(null, "Commands");
                        started = true;
                    }
                    s.startTag(null, "Delete");
                    element(s, null, "ServerId", id);
                    s.endTag(null, "Delete");
                    known.remove(id);
                }
            }
            if (started) {
                s.endTag(null, "Commands");
            }
            if (sent > window) {
                s.startTag(null, "MoreAvailable").endTag(null, "MoreAvailable");
            }
        }
        pimState.put(newKey, known);
        pimLatest.put(folder, known);
        s.endDocument();
        return out.toByteArray();
    }

    private int version(Map<String, String> item) {
        return versions.getOrDefault(item.get("ServerId"), 0);
    }

    private static Map<String, String> findItem(List<Map<String, String>> items, String serverId) {
        for (Map<String, String> item : items) {
            if (item.get("ServerId").equals(serverId)) {
                return item;
            }
        }
        return null;
    }

    /** ApplicationData as name to text; a Body as its Data, other nested elements left out. */
    private static void flatten(Map<String, Object> data, Map<String, String> item) {
        for (Map.Entry<String, Object> e : data.entrySet()) {
            if (e.getValue() instanceof String) {
                item.put(e.getKey(), (String) e.getValue());
            } else if ("Body".equals(e.getKey())) {
                item.put("Body", text(e.getValue(), "Data"));
            }
        }
    }

    /** Whether a contacts, calendar or tasks folder has changes the client's last Sync didn't bring. */
    private boolean pimChanged(String folder) {
        Map<String, Integer> known = pimLatest.getOrDefault(folder, new HashMap<String, Integer>());
        List<Map<String, String>> items = pim.getOrDefault(folder, new ArrayList<Map<String, String>>());
        for (Map<String, String> item : items) {
            Integer had = known.get(item.get("ServerId"));
            if (had == null || had < version(item)) {
                return true;
            }
        }
        return known.size() > items.size();
    }

    /** ServerId and ApplicationData of a contacts (9), calendar (8) or tasks (7) item. */
    private static void writeItem(WbxmlSerializer s, String folderType, Map<String, String> item) {
        String ns = "9".equals(folderType) ? "Contacts" : "8".equals(folderType) ? "Calendar" : "Tasks";
        element(s, null, "ServerId", item.get("ServerId"));
        s.startTag(null, "ApplicationData");
        for (Map.Entry<String, String> e : item.entrySet()) {
            String name = e.getKey();
            if ("ServerId".equals(name)) {
                continue;
            }
            if ("Body".equals(name)) {
                // Contacts, calendar and tasks bodies likewise always go out as plain text (Type
                // 1), regardless of the client's BodyPreference.
                s.startTag("AirSyncBase", "Body");
                element(s, "AirSyncBase", "Type", "1");
                element(s, "AirSyncBase", "Data", e.getValue());
                s.endTag(null, "Body");
            } else if (name.indexOf(':') > 0) {
                element(s, name.substring(0, name.indexOf(':')), name.substring(name.indexOf(':') + 1), e.getValue());
            } else {
                element(s, ns, name, e.getValue());
            }
        }
    }

    private Mail findMail(String id) {
        for (List<Mail> box : mail.values()) {
            for (Mail m : box) {
                if (m.serverId.equals(id)) {
                    return m;
                }
            }
        }
        return null;
    }

    private byte[] itemOperations(Map<String, Object> req, ByteArrayOutputStream out) {
        Map<String, Object> fetch = child(child(req, "ItemOperations"), "Fetch");
        Mail m = findMail(text(fetch, "ServerId"));
        WbxmlSerializer s = writer(out, 20);
        s.startTag(null, "ItemOperations");
        element(s, null, "Status", "1");
        s.startTag(null, "Response").startTag(null, "Fetch");
        element(s, null, "Status", m == null ? "6" : "1");
        if (m != null) {
            element(s, "AirSync", "ServerId", m.serverId);
            s.startTag(null, "Properties");
            s.startTag("AirSyncBase", "Body");
            // A fetched body is always whole plain text (Type 1), whatever the Fetch's Options ask
            // for, unlike a real server.
            element(s, "AirSyncBase", "Type", "1");
            element(s, "AirSyncBase", "Data", m.body);
            s.endTag(null, "Body");
            s.endTag(null, "Properties");
        }
        s.endDocument();
        return out.toByteArray();
    }

    private byte[] settings(Map<String, Object> req, ByteArrayOutputStream out) {
        Map<String, Object> oof = child(child(req, "Settings"), "Oof");
        WbxmlSerializer s = writer(out, 18);
        s.startTag(null, "Settings");
        element(s, null, "Status", "1");
        s.startTag(null, "Oof");
        element(s, null, "Status", "1");
        if (oof.containsKey("Set")) {
            Map<String, Object> set = child(oof, "Set");
            // Only OofState and the internal ReplyMessage are kept. The request's StartTime,
            // EndTime and any external-sender messages are dropped, and Get reports only an
            // internal message, whereas a real server keeps all of these.
            oofState = Integer.parseInt(text(set, "OofState"));
            for (Object msg : list(set, "OofMessage")) {
                if (((Map<?, ?>) msg).containsKey("AppliesToInternal")) {
                    oofMessage = text(msg, "ReplyMessage");
                }
            }
        } else {
            s.startTag(null, "Get");
            element(s, null, "OofState", String.valueOf(oofState));
            s.startTag(null, "OofMessage");
            s.startTag(null, "AppliesToInternal").endTag(null, "AppliesToInternal");
            element(s, null, "Enabled", oofState == 0 ? "0" : "1");
            element(s, null, "ReplyMessage", oofMessage);
            element(s, null, "BodyType", "Text");
            s.endTag(null, "OofMessage");
            s.endTag(null, "Get");
        }
        s.endDocument();
        return out.toByteArray();
    }

    private byte[] search(Map<String, Object> req, ByteArrayOutputStream out) {
        Map<String, Object> store = child(child(req, "Search"), "Store");
        if ("Mailbox".equals(text(store, "Name"))) {
            return searchMailbox(store, out);
        }
        String query = text(store, "Query").toLowerCase();
        List<String[]> hits = new ArrayList<String[]>();
        for (String[] entry : gal) {
            if (entry[0].toLowerCase().contains(query) || entry[1].toLowerCase().contains(query)) {
                hits.add(entry);
            }
        }
        WbxmlSerializer s = writer(out, 15);
        s.startTag(null, "Search");
        element(s, null, "Status", "1");
        s.startTag(null, "Response").startTag(null, "Store");
        element(s, null, "Status", "1");
        // All GAL hits are returned and any Range in the request's Options is ignored. A real
        // server returns only the requested range.
        for (String[] hit : hits) {
            s.startTag(null, "Result").startTag(null, "Properties");
            element(s, "GAL", "DisplayName", hit[0]);
            element(s, "GAL", "EmailAddress", hit[1]);
            s.endTag(null, "Properties").endTag(null, "Result");
        }
        element(s, null, "Range", hits.isEmpty() ? "0-0" : "0-" + (hits.size() - 1));
        element(s, null, "Total", String.valueOf(hits.size()));
        s.endDocument();
        return out.toByteArray();
    }

    /** A mailbox search: the mails of the folder whose subject, sender or body hold the free text. */
    private byte[] searchMailbox(Map<String, Object> store, ByteArrayOutputStream out) {
        Map<String, Object> query = child(child(store, "Query"), "And");
        String folder = text(query, "CollectionId");
        String freeText = text(query, "FreeText").toLowerCase();
        List<Mail> hits = new ArrayList<Mail>();
        for (Mail m : mail.containsKey(folder) ? mail.get(folder) : new ArrayList<Mail>()) {
            if ((m.subject + " " + m.from + " " + m.body).toLowerCase().contains(freeText)) {
                hits.add(m);
            }
        }
        String[] range = text(child(store, "Options"), "Range").split("-");
        int first = Integer.parseInt(range[0]);
        int last = Math.min(Integer.parseInt(range[1]), hits.size() - 1);
        WbxmlSerializer s = writer(out, 15);
        s.startTag(null, "Search");
        element(s, null, "Status", "1");
        s.startTag(null, "Response").startTag(null, "Store");
        element(s, null, "Status", "1");
        for (int i = first; i <= last; i++) {
            Mail m = hits.get(i);
            s.startTag(null, "Result");
            element(s, null, "LongId", m.serverId);
            element(s, "AirSync", "CollectionId", folder);
            s.startTag(null, "Properties");
            element(s, "Email", "Subject", m.subject);
            element(s, "Email", "From", m.from);
            element(s, "Email", "To", m.to);
            element(s, "Email", "DateReceived", "2024-01-31T08:00:00.000Z");
            element(s, "Email", "Read", m.read ? "1" : "0");
            s.endTag(null, "Properties").endTag(null, "Result");
        }
        if (first <= last) {
            element(s, null, "Range", first + "-" + last);
        }
        element(s, null, "Total", String.valueOf(hits.size()));
        s.endDocument();
        return out.toByteArray();
    }

    private byte[] sendMail(Map<String, Object> req, ByteArrayOutputStream out) throws Exception {
        sentMime.add(text(req.get("SendMail"), "Mime").getBytes("UTF-8"));
        return new byte[0];
    }

    /**
     * Ping: status 5 with the allowed bound for a heartbeat outside 60..3540 s; else waits (the
     * monitor let go) until one of the folders has items past the client's last Sync (status 2,
     * those folders) or the heartbeat ends (status 1).
     */
    private byte[] ping(Map<String, Object> req, ByteArrayOutputStream out) throws InterruptedException {
        Map<String, Object> ping = child(req, "Ping");
        int heartbeat = Integer.parseInt(text(ping, "HeartbeatInterval"));
        WbxmlSerializer s = writer(out, 13);
        s.startTag(null, "Ping");
        if (heartbeat < 60 || heartbeat > 3540) {
            element(s, null, "Status", "5");
            element(s, null, "HeartbeatInterval", heartbeat < 60 ? "60" : "3540");
            s.endDocument();
            return out.toByteArray();
        }
        List<String> changed = new ArrayList<String>();
        long end = System.currentTimeMillis() + heartbeat * 1000L;
        while (!stopped) {
            for (Object f : list(child(ping, "Folders"), "Folder")) {
                String id = text(f, "Id");
                if (mail.containsKey(id) ? mail.get(id).size() > synced.getOrDefault(id, 0) : pimChanged(id)) {
                    changed.add(id);
                }
            }
            long left = end - System.currentTimeMillis();
            if (!changed.isEmpty() || left <= 0) {
                break;
            }
            wait(left);
        }
        element(s, null, "Status", changed.isEmpty() ? "1" : "2");
        if (!changed.isEmpty()) {
            s.startTag(null, "Folders");
            for (String id : changed) {
                element(s, null, "Folder", id);
            }
            s.endTag(null, "Folders");
        }
        s.endDocument();
        return out.toByteArray();
    }

    /** Each Request answers a meeting request mail of a folder; status 2 when there is no such mail. */
    private byte[] meetingResponse(Map<String, Object> req, ByteArrayOutputStream out) {
        WbxmlSerializer s = writer(out, 8);
        s.startTag(null, "MeetingResponse");
        for (Object r : list(child(req, "MeetingResponse"), "Request")) {
            String id = text(r, "RequestId");
            Mail m = findMail(id);
            boolean known = m != null && m.serverId.startsWith(text(r, "CollectionId") + ":");
            s.startTag(null, "Result");
            element(s, null, "RequestId", id);
            element(s, null, "Status", known ? "1" : "2");
            if (known) {
                meetingResponses.put(id, text(r, "UserResponse"));
            }
            s.endTag(null, "Result");
        }
        s.endDocument();
        return out.toByteArray();
    }

    private byte[] moveItems(Map<String, Object> req, ByteArrayOutputStream out) {
        WbxmlSerializer s = writer(out, 5);
        s.startTag(null, "MoveItems");
        for (Object move : list(child(req, "MoveItems"), "Move")) {
            String src = text(move, "SrcMsgId");
            String dst = text(move, "DstFldId");
            Mail m = findMail(src);
            s.startTag(null, "Response");
            element(s, null, "SrcMsgId", src);
            if (m == null || !mail.containsKey(dst)) {
                element(s, null, "Status", "1");
            } else {
                for (Map.Entry<String, List<Mail>> box : mail.entrySet()) {
                    int at = box.getValue().indexOf(m);
                    if (at >= 0) {
                        // the counts of mails the client has seen go down, as a Delete lowers them
                        box.getValue().remove(at);
                        syncState.getOrDefault(box.getKey(), new HashMap<String, Integer>()).replaceAll((k, seen) -> at < seen ? seen - 1 : seen);
                        synced.computeIfPresent(box.getKey(), (f, seen) -> at < seen ? seen - 1 : seen);
                    }
                }
                m.serverId = dst + ":" + (nextMail++);
                mail.get(dst).add(m);
                element(s, null, "Status", "3");
                element(s, null, "DstMsgId", m.serverId);
            }
            s.endTag(null, "Response");
        }
        s.endDocument();
        return out.toByteArray();
    }
}
