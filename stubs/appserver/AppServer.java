/*
 * Stand-in for the app's back-end servers: every host the app names (accounts, devices, feedback,
 * topics and slides, schedule, booking, group courses, class reviews and comments, and the web
 * pages and images). The app's HttpUtil sends all hosts here with path and query kept, so this
 * dispatches on the path only. Runs on loopback with in-memory state seeded from data.json beside
 * this file; every start() begins from that seed. Replies carry ErrCode (0 done, 1 refused) and
 * Msg plus the fields the callers read. GET /_state shows the recorded state (for checks).
 */
package appserver;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AppServer {

    private static final Charset UTF8 = Charset.forName("UTF-8");
    private static final Charset LATIN1 = Charset.forName("ISO-8859-1");
    private static final Pattern PART_NAME = Pattern.compile("\\bname=\"([^\"]*)\"");
    /** A 1x1 PNG, the answer to every image path (avatars, slides). */
    private static final byte[] PNG = java.util.Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAQAAAC1HAwCAAAAC0lEQVR42mNkYAAAAAYAAjCB0C8AAAAASUVORK5CYII=");

    static class User {
        String unionId, phone, countryNum, password, name, avatar;
        int isTeacher, hasSchedule, hasSubscribe, remainCount, sumCount;
    }

    static class Topic {
        int id, displayBook, eTopicId, videoIsVertical;
        String title, preVideo, recordFile, stuUnionId, teacherHeadImg;
        List<String> ppt;
    }

    static class Booking {
        int timeId, topicId;
        String unionId;
    }

    static class Entry {
        String unionId;
        int topicId;
    }

    static class Course {
        int id, pptCount, teacherId, likeCount;
        String title, videoUrl, pptPrefix, teacherName, teacherImg, saleNum;
        List<String> members;
    }

    static class Live {
        String channel, time, stuUnionId;
        int topicId, hasCourseRecord;
    }

    /** The data file's shape, and the state that changes. */
    static class Data {
        List<User> users;
        List<Topic> topics;
        List<Booking> bookings;
        List<Entry> schedule;
        List<Course> courses;
        List<Live> lives;
    }

    /** Wrong input: answered with ErrCode 1 and this message. */
    static class Refused extends RuntimeException {
        Refused(String msg) {
            super(msg);
        }
    }

    private final HttpServer server;
    private final Gson gson = new Gson();
    private final Data data;
    private final Map<String, User> users = new LinkedHashMap<>();
    private final Set<String> likes = new LinkedHashSet<>();   // unionId|courseId
    private final List<Map<String, String>> devices = new ArrayList<>();
    private final List<Map<String, String>> feedback = new ArrayList<>();
    private final List<Map<String, String>> courseUsers = new ArrayList<>();
    private final List<Map<String, String>> comments = new ArrayList<>();
    private final List<Map<String, Object>> reviews = new ArrayList<>();

    private AppServer(int port) throws IOException {
        InputStream in = AppServer.class.getResourceAsStream("data.json");
        try {
            data = gson.fromJson(new InputStreamReader(in, UTF8), Data.class);
        } finally {
            in.close();
        }
        for (User u : data.users) {
            users.put(u.unionId, u);
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serve(exchange);
            }
        });
        server.start();
    }

    /** Binds 127.0.0.1 on a free port, in-process. */
    public static AppServer start() throws IOException {
        return new AppServer(0);
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** Runs standalone: port from args[0], or a free one. */
    public static void main(String[] args) throws IOException {
        AppServer s = new AppServer(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("App stand-in server at " + s.url());
    }

    // ---------------------------------------------------------------- transport

    private synchronized void serve(HttpExchange ex) throws IOException {
        try {
            Map<String, String> f = new HashMap<>();
            Map<String, byte[]> files = new HashMap<>();
            parseForm(ex.getRequestURI().getRawQuery(), f);
            byte[] body = readAll(ex.getRequestBody());
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.startsWith("multipart/")) {
                parseMultipart(body, type, f, files);
            } else {
                parseForm(new String(body, UTF8), f);
            }
            String path = ex.getRequestURI().getPath();
            int status = 200;
            Object reply;
            try {
                reply = dispatch(path, f, files);
                if (reply == null) {
                    status = 404;
                    reply = refuse("Unknown path " + path);
                }
            } catch (Refused r) {
                reply = refuse(r.getMessage());
            }
            byte[] out;
            String contentType;
            if (reply instanceof byte[]) {
                out = (byte[]) reply;
                contentType = "image/png";
            } else if (reply instanceof CharSequence) {
                out = reply.toString().getBytes(UTF8);
                contentType = "text/html; charset=utf-8";
            } else {
                out = gson.toJson(reply).getBytes(UTF8);
                contentType = "application/json; charset=utf-8";
            }
            ex.getResponseHeaders().set("Content-Type", contentType);
            ex.sendResponseHeaders(status, out.length);
            OutputStream os = ex.getResponseBody();
            os.write(out);
            os.close();
        } catch (RuntimeException e) {
            e.printStackTrace();
            ex.sendResponseHeaders(500, -1);
        } finally {
            ex.close();
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static void parseForm(String s, Map<String, String> f) throws IOException {
        if (s == null || s.isEmpty()) {
            return;
        }
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                f.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
    }

    /** Enough of multipart/form-data for OkHttp's MultipartBody: text fields and files by name. */
    private static void parseMultipart(byte[] body, String type, Map<String, String> f, Map<String, byte[]> files) {
        String boundary = "--" + type.substring(type.indexOf("boundary=") + 9).replace("\"", "");
        for (String part : new String(body, LATIN1).split(Pattern.quote(boundary))) {
            int head = part.indexOf("\r\n\r\n");
            Matcher m = PART_NAME.matcher(head < 0 ? "" : part.substring(0, head));
            if (!m.find()) {
                continue;
            }
            String content = part.substring(head + 4);
            if (content.endsWith("\r\n")) {
                content = content.substring(0, content.length() - 2);
            }
            byte[] bytes = content.getBytes(LATIN1);
            if (part.substring(0, head).contains("filename=")) {
                files.put(m.group(1), bytes);
            } else {
                f.put(m.group(1), new String(bytes, UTF8));
            }
        }
    }

    // ---------------------------------------------------------------- helpers

    private static Map<String, Object> reply(String msg, Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("ErrCode", 0);
        m.put("Msg", msg);
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    private static Map<String, Object> refuse(String msg) {
        Map<String, Object> m = reply(msg);
        m.put("ErrCode", 1);
        return m;
    }

    private static String req(Map<String, String> f, String name) {
        String v = f.get(name);
        if (v == null || v.trim().isEmpty()) {
            throw new Refused("Missing " + name);
        }
        return v;
    }

    private static int num(Map<String, String> f, String name, int min, int max) {
        try {
            int v = Integer.parseInt(req(f, name));
            if (v >= min && v <= max) {
                return v;
            }
        } catch (NumberFormatException e) {
            // refused below
        }
        throw new Refused("Bad " + name);
    }

    private static String nz(String s) {
        return s == null ? "" : s;
    }

    /** The app's StringUtil.loginMD5: MD5 hex of the concatenated values. */
    static String md5(String... values) {
        try {
            StringBuilder sb = new StringBuilder();
            for (String v : values) {
                sb.append(v);
            }
            byte[] d = MessageDigest.getInstance("MD5").digest(sb.toString().getBytes(UTF8));
            return String.format("%032x", new BigInteger(1, d));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static void checkSign(Map<String, String> f, String... values) {
        if (!md5(values).equalsIgnoreCase(nz(f.get("sign")))) {
            throw new Refused("Bad sign");
        }
    }

    private static void checkPassword(String password) {
        if (password.length() < 6) {
            throw new Refused("The password needs at least 6 characters");
        }
    }

    private User user(Map<String, String> f) {
        User u = users.get(req(f, "unionId"));
        if (u == null) {
            throw new Refused("Unknown user");
        }
        return u;
    }

    private User byPhone(String phone) {
        for (User u : users.values()) {
            if (phone.equals(u.phone)) {
                return u;
            }
        }
        return null;
    }

    /** Refuses a phone number that belongs to another account. */
    private void checkPhoneFree(String phone, User u) {
        User owner = byPhone(phone);
        if (owner != null && owner != u) {
            throw new Refused("This phone number belongs to another account");
        }
    }

    private Topic topic(Map<String, String> f) {
        String id = req(f, "topicId");
        for (Topic t : data.topics) {
            if (String.valueOf(t.id).equals(id)) {
                return t;
            }
        }
        throw new Refused("Unknown topic");
    }

    private Course course(Map<String, String> f) {
        String id = req(f, "courseId");
        for (Course c : data.courses) {
            if (String.valueOf(c.id).equals(id)) {
                return c;
            }
        }
        throw new Refused("Unknown course");
    }

    private Live live(Map<String, String> f) {
        String channel = req(f, "channel");
        for (Live l : data.lives) {
            if (l.channel.equalsIgnoreCase(channel)) {
                return l;
            }
        }
        throw new Refused("Unknown class channel");
    }

    private Booking booking(User u, Topic t) {
        for (Booking b : data.bookings) {
            if (b.unionId.equals(u.unionId) && b.topicId == t.id) {
                return b;
            }
        }
        return null;
    }

    private Entry scheduled(User u, Topic t) {
        for (Entry e : data.schedule) {
            if (e.unionId.equals(u.unionId) && e.topicId == t.id) {
                return e;
            }
        }
        return null;
    }

    /** The UserInfoData reply of the login paths. */
    private static Map<String, Object> userInfo(User u) {
        return reply("ok", "UnionId", u.unionId, "UserName", nz(u.name), "UserHeadImg", nz(u.avatar),
                "IsTeacher", u.isTeacher, "HasSchedule", u.hasSchedule, "HasSubscribe", u.hasSubscribe,
                "RemainCount", u.remainCount, "SumCount", u.sumCount);
    }

    private static Map<String, String> record(Map<String, String> f, String... names) {
        Map<String, String> m = new LinkedHashMap<>();
        for (String n : names) {
            m.put(n, f.get(n));
        }
        return m;
    }

    // ---------------------------------------------------------------- paths

    private Object dispatch(String path, Map<String, String> f, Map<String, byte[]> files) {
        String p = path.startsWith("/") ? path.substring(1) : path;
        if (p.endsWith(".html")) {
            return page(p, f);
        }
        if (p.endsWith(".png") || p.endsWith(".jpg")) {
            return PNG;
        }
        User u;
        Topic t;
        Course c;
        String phone, password;
        switch (p) {
            case "user/login": {
                phone = req(f, "phone");
                password = req(f, "password");
                checkSign(f, phone, password);
                u = byPhone(phone);
                if (u == null) {
                    throw new Refused("This phone number is not registered");
                }
                if (!password.equals(u.password)) {
                    throw new Refused("Wrong password");
                }
                return userInfo(u);
            }
            case "user/wechatLogin": {
                String unionId = req(f, "unionId");
                checkSign(f, unionId);
                u = users.get(unionId);
                if (u == null) {
                    u = new User();
                    u.unionId = unionId;
                    u.name = nz(f.get("userName"));
                    u.avatar = nz(f.get("avatar"));
                    users.put(unionId, u);
                }
                return userInfo(u);
            }
            case "user/register": {
                phone = req(f, "phone");
                password = req(f, "password");
                checkSign(f, phone, password);
                if (byPhone(phone) != null) {
                    throw new Refused("This phone number is already registered");
                }
                checkPassword(password);
                u = new User();
                u.unionId = UUID.randomUUID().toString();
                u.phone = phone;
                u.countryNum = f.containsKey("countryNum") ? f.get("countryNum") : "86";
                u.password = password;
                u.name = phone;
                users.put(u.unionId, u);
                return userInfo(u);
            }
            case "user/hasPhoneRegister":
                return reply(byPhone(req(f, "phone")) != null ? "1" : "0");
            case "user/idCheck": {
                u = user(f);
                User owner = byPhone(req(f, "phone"));
                return reply(owner != null && owner != u ? "1" : "0");
            }
            case "user/UpdataPassword": {
                phone = req(f, "phone");
                password = req(f, "password");
                checkSign(f, phone, password);
                u = byPhone(phone);
                if (u == null) {
                    throw new Refused("This phone number is not registered");
                }
                checkPassword(password);
                u.password = password;
                return reply("Password changed");
            }
            case "user/setOrBindPassword": {
                u = user(f);
                phone = req(f, "phone");
                password = req(f, "password");
                checkSign(f, phone, password);
                checkPhoneFree(phone, u);
                checkPassword(password);
                u.phone = phone;
                u.password = password;
                return reply("Password set");
            }
            case "user/bindPhone": {
                u = user(f);
                phone = req(f, "phone");
                checkSign(f, phone, u.unionId);
                checkPhoneFree(phone, u);
                u.phone = phone;
                u.countryNum = f.containsKey("countryNum") ? f.get("countryNum") : "86";
                return reply("Phone bound");
            }
            case "user/addFeedBack":
                user(f);
                req(f, "content");
                feedback.add(record(f, "unionId", "content"));
                return reply("Thank you for your feedback");
            case "test/upDevicesInfo":
                user(f);
                devices.add(record(f, "unionId", "phoneName", "phoneVersion", "phoneTag", "internationalName", "appVersion"));
                return reply("ok");
            case "topic/getTopicPPT": {
                t = topic(f);
                // An empty unionId (a record opened without a student) reads the topic alone.
                u = nz(f.get("unionId")).trim().isEmpty() ? null : user(f);
                Booking b = u == null ? null : booking(u, t);
                return reply("ok", "PPTList", t.ppt, "RecordFile", nz(t.recordFile), "StuUnionId", nz(t.stuUnionId),
                        "ETopicId", t.eTopicId, "PreVideo", nz(t.preVideo), "VideoIsVertical", t.videoIsVertical,
                        "DisplyBook", t.displayBook, "IsCancel", b != null ? 1 : 0, "TimeId", b != null ? b.timeId : 0,
                        "IsRemoveTopic", u != null && scheduled(u, t) != null ? 1 : 0,
                        "UserHeadImg", u == null ? "" : nz(u.avatar), "TeacherHeadImg", nz(t.teacherHeadImg));
            }
            case "topic/CanAddTopic":
            case "topic/getAddTopic": {
                u = user(f);
                t = topic(f);
                if (scheduled(u, t) != null) {
                    throw new Refused("This topic is already in your schedule");
                }
                if (booking(u, t) != null) {
                    throw new Refused("You have booked a teacher for this topic");
                }
                if (p.equals("topic/CanAddTopic")) {
                    return reply("ok");
                }
                Entry e = new Entry();
                e.unionId = u.unionId;
                e.topicId = t.id;
                data.schedule.add(e);
                return reply("Added to your schedule");
            }
            case "topic/removeTopic": {
                u = user(f);
                t = topic(f);
                Entry e = scheduled(u, t);
                if (e == null) {
                    throw new Refused("This topic is not in your schedule");
                }
                data.schedule.remove(e);
                return reply("Removed from your schedule");
            }
            case "book/StudentCancelCourse": {
                u = user(f);
                String timeId = req(f, "timeId");
                for (Iterator<Booking> it = data.bookings.iterator(); it.hasNext(); ) {
                    Booking b = it.next();
                    if (b.unionId.equals(u.unionId) && String.valueOf(b.timeId).equals(timeId)) {
                        it.remove();
                        return reply("Booking cancelled");
                    }
                }
                throw new Refused("No such booking");
            }
            case "miniApp/getGroupPPTList": {
                u = user(f);
                c = course(f);
                int count = c.likeCount;
                for (String like : likes) {
                    if (like.endsWith("|" + c.id)) {
                        count++;
                    }
                }
                return reply("ok", "Title", c.title, "VideoUrl", c.videoUrl, "PPTCount", c.pptCount,
                        "PPTPrefix", c.pptPrefix, "IsLiveMember", c.members.contains(u.unionId) ? 1 : 0,
                        "TeacherId", c.teacherId, "TeacherImg", c.teacherImg, "TeacherName", c.teacherName,
                        "SaleNum", c.saleNum, "HasLike", likes.contains(u.unionId + "|" + c.id) ? 1 : 0,
                        "LikeCount", count);
            }
            case "miniApp/setLikeCourse": {
                u = user(f);
                c = course(f);
                String key = u.unionId + "|" + c.id;
                if (likes.remove(key)) {
                    return reply("Like removed");
                }
                likes.add(key);
                return reply("Liked");
            }
            case "topic/saveLiveCourseUsers":
                user(f);
                course(f);
                num(f, "isLeave", 0, 1);
                courseUsers.add(record(f, "unionId", "courseId", "isMember", "courseState", "isLeave"));
                return reply("ok");
            case "topic/getLiveReview": {
                Live l = live(f);
                f.put("topicId", String.valueOf(l.topicId));
                t = topic(f);
                User student = users.get(l.stuUnionId);
                return reply("ok", "TopicTitle", t.title, "Time", l.time, "UserName", student == null ? "" : nz(student.name),
                        "UserUnionId", nz(l.stuUnionId), "HasCourseRecord", l.hasCourseRecord, "TopicId", l.topicId);
            }
            case "topic/addLiveReview": {
                // The reply must carry no TopicTitle: ScoreActivity tells the two replies apart by it.
                Live l = live(f);
                Map<String, Object> review = new LinkedHashMap<>();
                review.put("channel", l.channel);
                for (String n : new String[]{"speaking", "pronunciation", "grammar", "vocabulary", "listening"}) {
                    review.put(n, num(f, n, 0, 5));
                }
                byte[] audio = files.get("record");
                if (audio == null || audio.length == 0) {
                    throw new Refused("Missing record");
                }
                review.put("recordBytes", audio.length);
                reviews.add(review);
                return reply("Review saved");
            }
            case "topic/addLiveComment": {
                user(f);
                topic(f);
                int p1 = num(f, "point1", 1, 5), p2 = num(f, "point2", 1, 5), p3 = num(f, "point3", 1, 5);
                if ((p1 < 3 || p2 < 3 || p3 < 3) && nz(f.get("content")).trim().isEmpty()) {
                    throw new Refused("Please give a reason for a low rating");
                }
                comments.add(record(f, "unionId", "topicId", "point1", "point2", "point3", "content"));
                return reply("Thanks for your comment");
            }
            case "_state":
                return reply("ok", "users", users.values(), "bookings", data.bookings, "schedule", data.schedule,
                        "likes", likes, "devices", devices, "feedback", feedback, "courseUsers", courseUsers,
                        "reviews", reviews, "comments", comments);
            default:
                return null;
        }
    }

    /**
     * The web pages: one plain page whatever the name, linking to the app's routes for the
     * topics and courses of the data file and to the account screens.
     */
    private String page(String name, Map<String, String> f) {
        User u = users.get(nz(f.get("unionId")));
        StringBuilder s = new StringBuilder("<html><body><h3>").append(name).append("</h3>");
        for (Topic t : data.topics) {
            s.append("<p><a href=\"http://ppt//").append(t.id).append("\">").append(t.title).append("</a></p>");
        }
        for (Course c : data.courses) {
            int member = u != null && c.members.contains(u.unionId) ? 1 : 0;
            s.append("<p><a href=\"http://openlivertc//").append(c.id).append("//x//").append(member)
                    .append("\">").append(c.title).append("</a></p>");
        }
        for (String r : new String[]{"feedback", "resetpwd", "bindphonenum", "tuichu"}) {
            s.append("<p><a href=\"http://").append(r).append("//\">").append(r).append("</a></p>");
        }
        return s.append("</body></html>").toString();
    }
}
