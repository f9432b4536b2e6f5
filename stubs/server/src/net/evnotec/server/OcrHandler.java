/*
 * Each request goes through check, then recognize, then the shape builder that the path picks, and
 * every outcome is sent as HTTP 200: a failure only sets code to false and puts a message in str,
 * while a success puts the result into result as a JSON string rather than an object. Recognition
 * runs tesseract in a new temporary directory and gives up after 60 seconds. It places each
 * character of the box output into the first word whose box holds that character's centre.
 */
package net.evnotec.server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import net.evnotec.http.SignUtils;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the OCR endpoints of the app's server (tencent/ocr.do, guide/guide.do,
 * ocr/ocr.do). It hands the posted JPEG to Debian's tesseract (chi_sim+eng) and answers the word
 * boxes of its tsv output, with the character boxes of its box output inside each word, in the
 * Tencent shape (tencent/ocr.do) or the Baidu shape (the other two), wrapped in the server's
 * {code, result, str} envelope. The query must carry a valid tsign; ocr/ocr.do also needs the id
 * of a registered account (the server keeps no sessions).
 */
public class OcrHandler implements HttpHandler {

    private static final String API = "/app/rest/v1.0/service/api/";

    /** Routes the three OCR endpoints of the server to this handler. */
    public static void register(HttpServer server) {
        for (String endpoint : new String[] {"tencent/ocr.do", "guide/guide.do", "ocr/ocr.do"}) {
            server.createContext(API + endpoint, new OcrHandler());
        }
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = new HashMap<>();
        StubServer.parseForm(exchange.getRequestURI().getRawQuery(), query);
        byte[] image = StubServer.readAll(exchange.getRequestBody());
        Map<String, Object> answer = new LinkedHashMap<>();
        String error = check(path, query, image);
        if (error == null) {
            try {
                List<Map<String, Object>> words = recognize(image);
                Object result = path.endsWith("tencent/ocr.do") ? tencent(words) : baidu(words);
                answer.put("code", true);
                answer.put("result", JSON.toJSONString(result,
                        SerializerFeature.DisableCircularReferenceDetect));
                answer.put("str", "");
            } catch (IOException | InterruptedException e) {
                error = "识别失败";
            }
        }
        if (error != null) {
            answer.put("code", false);
            answer.put("result", "");
            answer.put("str", error);
        }
        byte[] body = JSON.toJSONString(answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(200, body.length);
        OutputStream os = exchange.getResponseBody();
        os.write(body);
        os.close();
    }

    private String check(String path, Map<String, String> query, byte[] image) {
        String tsign = query.remove("tsign");
        if (tsign == null || !tsign.equals(SignUtils.sign(query))) {
            return "签名错误";
        }
        if (path.endsWith("/ocr/ocr.do")) {
            String userId = query.get("userId");
            if (!isUser(userId)) {
                return "请先登录";
            }
        }
        return image.length == 0 ? "图片为空" : null;
    }

    private static boolean isUser(String userId) {
        for (StubServer.User user : StubServer.users.values()) {
            if (String.valueOf(user.userId).equals(userId)) {
                return true;
            }
        }
        return false;
    }

    /** Words in reading order: text, left, top, width, height and chars (char, box). */
    static List<Map<String, Object>> recognize(byte[] jpeg) throws IOException, InterruptedException {
        File dir = Files.createTempDirectory("ocr").toFile();
        try {
            File input = new File(dir, "in.jpg");
            Files.write(input.toPath(), jpeg);
            Process process = new ProcessBuilder("tesseract", input.getPath(),
                    new File(dir, "out").getPath(), "-l", "chi_sim+eng", "tsv", "makebox")
                    .redirectErrorStream(true).redirectOutput(new File(dir, "log")).start();
            if (!process.waitFor(60, TimeUnit.SECONDS) || process.exitValue() != 0) {
                process.destroy();
                throw new IOException("tesseract failed");
            }
            List<String> tsv = Files.readAllLines(new File(dir, "out.tsv").toPath());
            List<String> boxes = Files.readAllLines(new File(dir, "out.box").toPath());
            int pageHeight = 0;
            List<Map<String, Object>> words = new ArrayList<>();
            for (String line : tsv) {
                String[] f = line.split("\t", -1);
                if (f.length < 12 || !f[0].matches("\\d+")) {
                    continue;
                }
                if (f[0].equals("1")) {
                    pageHeight = Integer.parseInt(f[9]);
                }
                String text = f[11].trim();
                if (!f[0].equals("5") || text.isEmpty()) {
                    continue;
                }
                Map<String, Object> word = new HashMap<>();
                word.put("text", text);
                word.put("box", box(Integer.parseInt(f[6]), Integer.parseInt(f[7]),
                        Integer.parseInt(f[8]), Integer.parseInt(f[9])));
                word.put("chars", new ArrayList<Map<String, Object>>());
                words.add(word);
            }
            for (String line : boxes) {
                // "c left bottom right top page", with y counted from the bottom of the page.
                String[] f = line.split(" ");
                if (f.length < 6) {
                    continue;
                }
                int left = Integer.parseInt(f[1]);
                int right = Integer.parseInt(f[3]);
                int top = pageHeight - Integer.parseInt(f[4]);
                int bottom = pageHeight - Integer.parseInt(f[2]);
                addToWord(words, f[0], box(left, top, right - left, bottom - top));
            }
            return words;
        } finally {
            for (File f : dir.listFiles()) {
                f.delete();
            }
            dir.delete();
        }
    }

    /** A character belongs to the word whose box holds its centre. */
    @SuppressWarnings("unchecked")
    private static void addToWord(List<Map<String, Object>> words, String ch, Map<String, Object> box) {
        int cx = (int) box.get("left") + (int) box.get("width") / 2;
        int cy = (int) box.get("top") + (int) box.get("height") / 2;
        for (Map<String, Object> word : words) {
            Map<String, Object> w = (Map<String, Object>) word.get("box");
            int left = (int) w.get("left");
            int top = (int) w.get("top");
            if (cx >= left && cx <= left + (int) w.get("width")
                    && cy >= top && cy <= top + (int) w.get("height")) {
                Map<String, Object> c = new LinkedHashMap<>();
                c.put("char", ch);
                c.put("location", box);
                ((List<Map<String, Object>>) word.get("chars")).add(c);
                return;
            }
        }
    }

    private static Map<String, Object> box(int left, int top, int width, int height) {
        Map<String, Object> box = new LinkedHashMap<>();
        box.put("left", left);
        box.put("top", top);
        box.put("width", width);
        box.put("height", height);
        return box;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> baidu(List<Map<String, Object>> words) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (Map<String, Object> word : words) {
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("words", word.get("text"));
            item.put("location", word.get("box"));
            item.put("chars", word.get("chars"));
            list.add(item);
        }
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("log_id", System.currentTimeMillis());
        result.put("words_result_num", list.size());
        result.put("words_result", list);
        return result;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> tencent(List<Map<String, Object>> words) {
        List<Map<String, Object>> items = new ArrayList<>();
        for (Map<String, Object> word : words) {
            Map<String, Object> box = (Map<String, Object>) word.get("box");
            Map<String, Object> coord = new LinkedHashMap<>();
            coord.put("x", box.get("left"));
            coord.put("y", box.get("top"));
            coord.put("width", box.get("width"));
            coord.put("height", box.get("height"));
            List<Map<String, Object>> chars = new ArrayList<>();
            for (Map<String, Object> c : (List<Map<String, Object>>) word.get("chars")) {
                Map<String, Object> ch = new LinkedHashMap<>();
                ch.put("character", c.get("char"));
                chars.add(ch);
            }
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("itemstring", word.get("text"));
            item.put("itemcoord", coord);
            item.put("words", chars);
            items.add(item);
        }
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("errorcode", 0);
        result.put("errormsg", "OK");
        result.put("items", items);
        return result;
    }
}
