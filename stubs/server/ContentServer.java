// Stands in for the app's content server (the phrase, category, language and dialect service that
// co.nordarex reaches under http://data.studysite.example, Infinity.ENDPOINT).
// It keeps the data of stubs/server/content.xml in memory and computes every reply from it.
// Run: java stubs/server/ContentServer.java <port>   (from the project root)
// Tests: ContentServer s = ContentServer.start(0); s.getPort(); s.stop();
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public final class ContentServer {

    public static final int PAGE_SIZE = 10;

    static final class Language {
        int id;
        String nativeName;
        String countryCode;
        String locale;
        boolean disabled;
    }

    static final class Dialect {
        int id;
        String name;
        boolean disabled;
    }

    static final class Subcategory {
        int id;
        String name;
        boolean disabled;
    }

    static final class Category {
        int id;
        String name;
        boolean disabled;
        final List<Subcategory> subcategories = new ArrayList<>();
    }

    static final class Translation {
        int id;
        int languageId;
        String text;
        final Set<String> flaggedBy = new LinkedHashSet<>();
    }

    static final class Phrase {
        int id;
        String japanese;
        String romaji;
        int dialectId;
        boolean polite;
        boolean slang;
        int categoryId;
        int subcategoryId;
        int views;
        final List<Translation> translations = new ArrayList<>();
    }

    private final List<Language> languages = new ArrayList<>();
    private final List<Dialect> dialects = new ArrayList<>();
    private final List<Category> categories = new ArrayList<>();
    /** Ascending id = order added. */
    private final List<Phrase> phrases = new ArrayList<>();

    private HttpServer http;
    private ExecutorService executor;

    public static void main(String[] args) throws Exception {
        ContentServer server = start(Integer.parseInt(args[0]));
        System.out.println("Content server stand-in listening on port " + server.getPort());
    }

    public static ContentServer start(int port) throws IOException {
        return start(port, Paths.get("stubs", "server", "content.xml"));
    }

    public static ContentServer start(int port, Path data) throws IOException {
        ContentServer server = new ContentServer();
        server.load(data);
        server.http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "content-server");
            t.setDaemon(true);
            return t;
        });
        server.http.setExecutor(server.executor);
        server.http.createContext("/", server::handle);
        server.http.start();
        return server;
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    // ---- loading ----

    private void load(Path data) throws IOException {
        Document doc;
        try {
            doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(data.toFile());
        } catch (Exception e) {
            throw new IOException("Cannot read " + data, e);
        }
        Element root = doc.getDocumentElement();
        for (Element e : children(child(root, "languages"), "language")) {
            Language l = new Language();
            l.id = intOf(e, "id");
            l.nativeName = textOf(e, "native_name");
            l.countryCode = textOf(e, "country_code");
            l.locale = textOf(e, "locale");
            l.disabled = intOf(e, "disabled") == 1;
            languages.add(l);
        }
        for (Element e : children(child(root, "dialects"), "dialect")) {
            Dialect d = new Dialect();
            d.id = intOf(e, "id");
            d.name = textOf(e, "english_name");
            d.disabled = intOf(e, "disabled") == 1;
            dialects.add(d);
        }
        for (Element e : children(child(root, "categories"), "category")) {
            Category c = new Category();
            c.id = intOf(e, "id");
            c.name = textOf(e, "english_name");
            c.disabled = intOf(e, "disabled") == 1;
            for (Element se : children(e, "subcategory")) {
                Subcategory s = new Subcategory();
                s.id = intOf(se, "id");
                s.name = textOf(se, "english_name");
                s.disabled = intOf(se, "disabled") == 1;
                c.subcategories.add(s);
            }
            categories.add(c);
        }
        for (Element e : children(child(root, "phrases"), "phrase")) {
            Phrase p = new Phrase();
            p.id = intOf(e, "id");
            p.japanese = textOf(e, "japanese");
            p.romaji = textOf(e, "romaji");
            p.dialectId = intOf(e, "dialect_id");
            p.polite = intOf(e, "polite") == 1;
            p.slang = intOf(e, "slang") == 1;
            p.categoryId = intOf(e, "category_id");
            p.subcategoryId = intOf(e, "subcategory_id");
            p.views = intOf(e, "views");
            for (Element te : children(e, "translation")) {
                Translation t = new Translation();
                t.id = intOf(te, "id");
                t.languageId = intOf(te, "language_id");
                t.text = textOf(te, "text");
                for (Element fe : children(te, "flagged_by")) {
                    t.flaggedBy.add(fe.getTextContent());
                }
                p.translations.add(t);
            }
            phrases.add(p);
        }
        phrases.sort(Comparator.comparingInt(p -> p.id));
    }

    private static List<Element> children(Element parent, String name) {
        List<Element> list = new ArrayList<>();
        NodeList nodes = parent.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node n = nodes.item(i);
            if (n instanceof Element && ((Element) n).getTagName().equals(name)) {
                list.add((Element) n);
            }
        }
        return list;
    }

    private static Element child(Element parent, String name) {
        return children(parent, name).get(0);
    }

    private static String textOf(Element parent, String name) {
        return child(parent, name).getTextContent();
    }

    private static int intOf(Element parent, String name) {
        return Integer.parseInt(textOf(parent, name).trim());
    }

    // ---- HTTP ----

    private static final class Reply {
        final int status;
        final String contentType;
        final String body;

        Reply(int status, String contentType, String body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }
    }

    private static Reply xml(String rootName, CharSequence content) {
        return new Reply(200, "text/xml; charset=UTF-8",
                "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<" + rootName + ">" + content + "</" + rootName + ">\n");
    }

    private static Reply text(String body) {
        return new Reply(200, "text/plain; charset=UTF-8", body + "\n");
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            // Requests arrive through an HTTP proxy setting, so the URI may be absolute; only the path counts.
            String path = exchange.getRequestURI().getPath();
            Map<String, String> form = parseForm(readAll(exchange.getRequestBody()));
            Reply reply;
            synchronized (this) {
                reply = route(path, form);
            }
            byte[] bytes = reply.body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", reply.contentType);
            exchange.sendResponseHeaders(reply.status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        } finally {
            exchange.close();
        }
    }

    private Reply route(String path, Map<String, String> form) {
        switch (path) {
            case "/languages/":
                return languagesXml();
            case "/dialects/":
                return dialectsXml();
            case "/categories/":
                return categoriesXml();
            case "/languages/count/":
                return count(languages.stream().filter(l -> !l.disabled).count());
            case "/dialects/count/":
                return count(dialects.stream().filter(d -> !d.disabled).count());
            case "/categories/count/":
                return count(categories.stream().filter(c -> !c.disabled).count());
            case "/subcategories/count/":
                return count(categories.stream().flatMap(c -> c.subcategories.stream()).filter(s -> !s.disabled).count());
            case "/category.php":
                return categoryPhrases(form, false);
            case "/subcategory.php":
                return categoryPhrases(form, true);
            case "/new.php":
                return newPhrases(form);
            case "/popular.php":
                return popularPhrases(form);
            case "/search.php":
                return search(form);
            case "/view.php":
                return view(form);
            case "/add/phrase.php":
                return addPhrase(form);
            case "/add/translation.php":
                return addTranslation(form);
            case "/flag/translation.php":
                return flagTranslation(form);
            case "/newphrase.html":
                return new Reply(200, "text/html; charset=UTF-8", POLICY_PAGE);
            default:
                return new Reply(404, "text/plain; charset=UTF-8", "Not found\n");
        }
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    /** The app sends form data without a Content-Type header, so the body is always read as form data. */
    private static Map<String, String> parseForm(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            try {
                form.put(URLDecoder.decode(name, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
            } catch (Exception e) {
                // malformed pair: ignored
            }
        }
        return form;
    }

    /** The parameter as an int, or the fallback when missing or not a number. */
    private static int intParam(Map<String, String> form, String name, int fallback) {
        try {
            return Integer.parseInt(form.get(name).trim());
        } catch (Exception e) {
            return fallback;
        }
    }

    private static String strParam(Map<String, String> form, String name) {
        String value = form.get(name);
        return value == null ? "" : value.trim();
    }

    // ---- replies ----

    private Reply languagesXml() {
        StringBuilder sb = new StringBuilder();
        for (Language l : languages) {
            sb.append("<language>");
            element(sb, "id", l.id);
            element(sb, "native_name", l.nativeName);
            element(sb, "country_code", l.countryCode);
            element(sb, "locale", l.locale);
            element(sb, "disabled", l.disabled ? 1 : 0);
            sb.append("</language>\n");
        }
        return xml("languages", sb);
    }

    private Reply dialectsXml() {
        StringBuilder sb = new StringBuilder();
        for (Dialect d : dialects) {
            sb.append("<dialect>");
            element(sb, "id", d.id);
            element(sb, "english_name", d.name);
            element(sb, "disabled", d.disabled ? 1 : 0);
            sb.append("</dialect>\n");
        }
        return xml("dialects", sb);
    }

    private Reply categoriesXml() {
        StringBuilder sb = new StringBuilder();
        for (Category c : categories) {
            // The app copies the category id into each subcategory, so the id comes first.
            sb.append("<category>");
            element(sb, "id", c.id);
            element(sb, "english_name", c.name);
            element(sb, "disabled", c.disabled ? 1 : 0);
            for (Subcategory s : c.subcategories) {
                sb.append("<subcategory>");
                element(sb, "id", s.id);
                element(sb, "english_name", s.name);
                element(sb, "disabled", s.disabled ? 1 : 0);
                sb.append("</subcategory>");
            }
            sb.append("</category>\n");
        }
        return xml("categories", sb);
    }

    private static Reply count(long n) {
        return new Reply(200, "text/xml; charset=UTF-8",
                "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<count>" + n + "</count>\n");
    }

    private Reply categoryPhrases(Map<String, String> form, boolean subcategory) {
        int id = intParam(form, "id", -1);
        List<Phrase> list = new ArrayList<>();
        for (Phrase p : phrases) {
            if ((subcategory ? p.subcategoryId : p.categoryId) == id) {
                list.add(p);
            }
        }
        return phrasesXml(page(list, form));
    }

    private Reply newPhrases(Map<String, String> form) {
        List<Phrase> list = new ArrayList<>(phrases);
        list.sort(Comparator.comparingInt((Phrase p) -> p.id).reversed());
        return phrasesXml(page(list, form));
    }

    private Reply popularPhrases(Map<String, String> form) {
        List<Phrase> list = new ArrayList<>(phrases);
        list.sort(Comparator.comparingInt((Phrase p) -> -p.views).thenComparingInt(p -> p.id));
        return phrasesXml(page(list, form));
    }

    /** Page `page` (0-based) of PAGE_SIZE items; empty past the end. */
    private static List<Phrase> page(List<Phrase> list, Map<String, String> form) {
        int page = intParam(form, "page", 0);
        int from = page * PAGE_SIZE;
        if (page < 0 || from >= list.size()) {
            return new ArrayList<>();
        }
        return list.subList(from, Math.min(from + PAGE_SIZE, list.size()));
    }

    private Reply search(Map<String, String> form) {
        String query = strParam(form, "search").toLowerCase(Locale.ROOT);
        List<Phrase> list = new ArrayList<>();
        if (!query.isEmpty()) {
            for (Phrase p : phrases) {
                boolean match = p.japanese.toLowerCase(Locale.ROOT).contains(query)
                        || p.romaji.toLowerCase(Locale.ROOT).contains(query);
                for (Translation t : p.translations) {
                    match |= t.text.toLowerCase(Locale.ROOT).contains(query);
                }
                if (match) {
                    list.add(p);
                }
            }
        }
        return phrasesXml(list);
    }

    private Reply view(Map<String, String> form) {
        Phrase p = findPhrase(intParam(form, "id", -1));
        if (p == null) {
            return text("ERROR");
        }
        p.views++;
        return text("OK");
    }

    private Reply addPhrase(Map<String, String> form) {
        String japanese = strParam(form, "japanese");
        int categoryId = intParam(form, "category_id", -1);
        if (japanese.isEmpty() || findCategory(categoryId) == null) {
            return xml("phrases", "");
        }
        Phrase p = new Phrase();
        p.id = phrases.stream().mapToInt(x -> x.id).max().orElse(0) + 1;
        p.japanese = japanese;
        p.romaji = strParam(form, "romaji");
        p.categoryId = categoryId;
        p.subcategoryId = intParam(form, "subcategory_id", 0);
        p.polite = intParam(form, "polite", 0) == 1;
        p.slang = intParam(form, "slang", 0) == 1;
        p.dialectId = intParam(form, "dialect_id", 0);
        phrases.add(p);
        StringBuilder sb = new StringBuilder();
        phraseXml(sb, p);
        return xml("phrases", sb);
    }

    private Reply addTranslation(Map<String, String> form) {
        Phrase p = findPhrase(intParam(form, "phrase_id", -1));
        String text = strParam(form, "text");
        Language language = findLanguage(intParam(form, "language_id", -1));
        if (p == null || text.isEmpty() || language == null || language.disabled) {
            return xml("translations", "");
        }
        Translation t = new Translation();
        t.id = phrases.stream().flatMap(x -> x.translations.stream()).mapToInt(x -> x.id).max().orElse(0) + 1;
        t.languageId = language.id;
        t.text = text;
        p.translations.add(t);
        StringBuilder sb = new StringBuilder();
        translationXml(sb, t);
        return xml("translations", sb);
    }

    private Reply flagTranslation(Map<String, String> form) {
        int id = intParam(form, "id", -1);
        for (Phrase p : phrases) {
            for (Translation t : p.translations) {
                if (t.id == id) {
                    return text(t.flaggedBy.add(strParam(form, "contributor")) ? "OK" : "ALREADY_FLAGGED");
                }
            }
        }
        return text("ERROR");
    }

    private Reply phrasesXml(List<Phrase> list) {
        StringBuilder sb = new StringBuilder();
        for (Phrase p : list) {
            phraseXml(sb, p);
        }
        return xml("phrases", sb);
    }

    private static void phraseXml(StringBuilder sb, Phrase p) {
        sb.append("<phrase>");
        element(sb, "id", p.id);
        element(sb, "japanese", p.japanese);
        element(sb, "romaji", p.romaji);
        element(sb, "dialect_id", p.dialectId);
        element(sb, "polite", p.polite ? 1 : 0);
        element(sb, "slang", p.slang ? 1 : 0);
        element(sb, "category_id", p.categoryId);
        element(sb, "subcategory_id", p.subcategoryId);
        for (Translation t : p.translations) {
            translationXml(sb, t);
        }
        sb.append("</phrase>\n");
    }

    private static void translationXml(StringBuilder sb, Translation t) {
        sb.append("<translation>");
        element(sb, "id", t.id);
        element(sb, "language_id", t.languageId);
        element(sb, "text", t.text);
        element(sb, "flag_count", t.flaggedBy.size());
        sb.append("</translation>");
    }

    private static void element(StringBuilder sb, String name, Object value) {
        sb.append('<').append(name).append('>').append(escape(String.valueOf(value)))
                .append("</").append(name).append('>');
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private Phrase findPhrase(int id) {
        for (Phrase p : phrases) {
            if (p.id == id) {
                return p;
            }
        }
        return null;
    }

    private Category findCategory(int id) {
        for (Category c : categories) {
            if (c.id == id) {
                return c;
            }
        }
        return null;
    }

    private Language findLanguage(int id) {
        for (Language l : languages) {
            if (l.id == id) {
                return l;
            }
        }
        return null;
    }

    private static final String POLICY_PAGE = "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\">"
            + "<title>Adding phrases</title></head><body>\n"
            + "<h1>Adding phrases</h1>\n"
            + "<p>Submit only natural Japanese phrases with correct translations. Do not submit offensive, "
            + "personal or copyrighted text. Submitted phrases and translations may be edited or removed, and "
            + "your account name is stored with each submission.</p>\n"
            + "</body></html>\n";
}
