/*
 * Two helpers for text from the server. One reads a whole input stream into a UTF-8 string. The
 * other splits flat JSON-like text into an ordered map by string splitting, without a JSON parser.
 */
package com.welraren.cloud;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;

public class Tool {

    // 读取输入流中的全部内容，按UTF-8转为字符串
    public static String readMyInputStream(InputStream is) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // All bytes are gathered before the text is decoded, so a multi-byte character split
        // across two reads still decodes whole.
        byte[] buffer = new byte[1024];
        int len;
        try {
            while ((len = is.read(buffer)) != -1) {
                baos.write(buffer, 0, len);
            }
        } finally {
            // The stream is closed here even when a read throws, so the caller must not reuse it.
            is.close();
        }
        return baos.toString("UTF-8");
    }

    // 把服务器返回的简单JSON拆成键值对：先按itemSeparator分项，再按每项第一个keySeparator分键和值
    public static Map<String, String> getValuesFromJson(String json, String itemSeparator, String keySeparator) {
        Map<String, String> map = new LinkedHashMap<String, String>();
        String body = json.trim();
        // Only one brace is stripped at each end, so the text of any nested object stays as it is.
        if (body.startsWith("{")) body = body.substring(1);
        if (body.endsWith("}")) body = body.substring(0, body.length() - 1);
        // split treats itemSeparator as a regex. For example, {"a":"1","b":"x:y"} with "," and ":"
        // gives a=1 and b=x:y.
        for (String item : body.split(itemSeparator)) {
            int index = item.indexOf(keySeparator);
            // An item with no keySeparator is skipped, so empty input gives an empty map.
            if (index < 0) continue;
            map.put(unquote(item.substring(0, index)), unquote(item.substring(index + keySeparator.length())));
        }
        return map;
    }

    private static String unquote(String value) {
        String text = value.trim();
        // The length check keeps a lone quote character as it is.
        if (text.length() >= 2 && text.startsWith("\"") && text.endsWith("\"")) {
            text = text.substring(1, text.length() - 1);
        }
        return text;
    }
}
