package app.dns;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

/**
 * RFC 1035 wire format. A query is built for one name; an answer is turned into the JSON form
 * DNS-over-HTTPS JSON servers give ({"Status":rcode,"Answer":[{"name","type","TTL","data"}]}),
 * so Do53 and DoH replies are read the same way.
 */
public final class DnsMessageCodec {
    private static final SecureRandom random = new SecureRandom();

    private DnsMessageCodec() {
    }

    public static byte[] encodeQuery(String domain, int type) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int id = random.nextInt(0x10000);
        out.write(id >> 8);
        out.write(id);
        out.write(0x01); // recursion desired
        out.write(0x00);
        out.write(0x00);
        out.write(0x01); // one question
        for (int i = 0; i < 6; i++) out.write(0x00);
        for (String label : domain.split("\\.")) {
            if (label.isEmpty()) continue;
            byte[] bytes = label.getBytes(StandardCharsets.US_ASCII);
            if (bytes.length > 63) throw new IllegalArgumentException("label too long: " + label);
            out.write(bytes.length);
            out.write(bytes, 0, bytes.length);
        }
        out.write(0x00);
        out.write(type >> 8);
        out.write(type);
        out.write(0x00);
        out.write(0x01); // class IN
        return out.toByteArray();
    }

    /**
     * Returns the reply as DoH JSON, or null when the bytes are not a DNS reply. Only CNAME (type 5)
     * records get their data; the readers use no other type.
     */
    public static String decode(byte[] message) {
        try {
            if (message == null || message.length < 12 || (message[2] & 0x80) == 0) return null;
            int rcode = message[3] & 0x0f;
            int qdCount = u16(message, 4);
            int anCount = u16(message, 6);
            int[] pos = {12};
            for (int i = 0; i < qdCount; i++) {
                readName(message, pos);
                pos[0] += 4;
            }
            JSONArray answers = new JSONArray();
            for (int i = 0; i < anCount; i++) {
                String name = readName(message, pos);
                int type = u16(message, pos[0]);
                long ttl = ((long) u16(message, pos[0] + 4) << 16) | u16(message, pos[0] + 6);
                int length = u16(message, pos[0] + 8);
                int start = pos[0] + 10;
                if (start + length > message.length) break;
                String data = type == 5 ? readName(message, new int[]{start}) : "";
                pos[0] = start + length;
                JSONObject record = new JSONObject();
                record.put("name", name);
                record.put("type", type);
                record.put("TTL", ttl);
                record.put("data", data);
                answers.put(record);
            }
            JSONObject json = new JSONObject();
            json.put("Status", rcode);
            json.put("Answer", answers);
            return json.toString();
        } catch (Exception e) {
            return null;
        }
    }

    private static int u16(byte[] b, int at) {
        return ((b[at] & 0xff) << 8) | (b[at + 1] & 0xff);
    }

    /**
     * Reads a possibly compressed name at pos[0] and moves pos[0] past it. Names end with a dot.
     */
    private static String readName(byte[] b, int[] pos) {
        StringBuilder name = new StringBuilder();
        int p = pos[0];
        int end = -1;
        int jumps = 0;
        while (true) {
            int len = b[p] & 0xff;
            if (len == 0) {
                p++;
                break;
            }
            if ((len & 0xc0) == 0xc0) {
                if (end < 0) end = p + 2;
                if (++jumps > 32) throw new IllegalArgumentException("name loop");
                p = ((len & 0x3f) << 8) | (b[p + 1] & 0xff);
                continue;
            }
            name.append(new String(b, p + 1, len, StandardCharsets.US_ASCII)).append('.');
            p += len + 1;
        }
        pos[0] = end >= 0 ? end : p;
        return name.length() == 0 ? "." : name.toString();
    }
}
