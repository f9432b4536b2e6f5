/*
 * Maps single punctuation and whitespace characters to spoken Chinese names in a static table
 * built once when the class loads. A character without an entry is spoken as itself.
 */
package com.android.talkback;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/** Spoken names of the characters that would otherwise be silent or ambiguous. */
public class CharacterNames {

    private static final Map<Character, String> NAMES = new HashMap<>();

    static {
        // Each entry is the character followed by its name, so the first char is the key.
        // Full-width and ASCII forms of a mark share a name, and a repeated key would overwrite
        // the earlier entry.
        String[] pairs = {
                " 空格", "\n换行", "\t制表符", ",逗号", "，逗号", ".点", "。句号", "、顿号",
                ";分号", "；分号", ":冒号", "：冒号", "?问号", "？问号", "!叹号", "！叹号",
                "\"双引号", "“左引号", "”右引号", "'单引号", "(左括号", "（左括号", ")右括号",
                "）右括号", "-减号", "+加号", "=等号", "*星号", "/斜杠", "\\反斜杠", "@at",
                "#井号", "%百分号", "&和号", "_下划线", "《左书名号", "》右书名号", "…省略号",
        };
        for (String pair : pairs) {
            NAMES.put(pair.charAt(0), pair.substring(1));
        }
    }

    /** The character's name, or the character itself when it has none. */
    public static String getName(Context context, char c) {
        // For example, '，' gives 逗号, while 'a' has no entry and comes back as "a".
        String name = NAMES.get(c);
        return name != null ? name : String.valueOf(c);
    }
}
