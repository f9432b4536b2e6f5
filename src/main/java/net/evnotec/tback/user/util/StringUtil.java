/*
 * Text helpers for phone numbers, URLs and string comparison. extractPhoneNumbers strips spaces,
 * collects mobile and landline matches as a comma-joined list, then drops entries contained in
 * longer ones. isMobileNumber gates both maskPhone and InputValidator's phone check, and
 * similarity turns Levenshtein edit distance into a score.
 */
package net.evnotec.tback.user.util;

import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringUtil {
    /**
     * 匹配手机号码的正则表达式
     * 1、(?:(\\(\\+?86\\))((1[0-9]{2}))+\\d{8}) 匹配 (+86)13812345678 和 (86)13812345678
     * 2、(?:86-?((1[0-9]{2}))+\\d{8}) 匹配 86-13512345678 和 8613512345678
     * 3、(?:((1[0-9]{2}))+\\d{8}) 匹配 13812345678
     */
    public final static String PHONE_REGEX = "(?:(\\(\\+?86\\))((1[0-9]{2}))+\\d{8})|(?:86-?((1[0-9]{2}))+\\d{8})|(?:((1[0-9]{2}))+\\d{8})";

    /**
     * 匹配固定电话的正则表达式
     * 1、(?:(\\(\\+?86\\))(0[0-9]{2,3}\\-?)?([2-9][0-9]{6,7})+(\\-[0-9]{1,4})?) 匹配以(+86)或(86)开头的号码，可带区号和分机号
     * 2、(?:(86-?)?(0[0-9]{2,3}\\-?)?([2-9][0-9]{6,7})+(\\-[0-9]{1,4})?) 匹配可选以86或86-开头的号码，可带区号和分机号
     */
    public final static String TELEPHONE_REGEX = "(?:(\\(\\+?86\\))(0[0-9]{2,3}\\-?)?([2-9][0-9]{6,7})+(\\-[0-9]{1,4})?)|(?:(86-?)?(0[0-9]{2,3}\\-?)?([2-9][0-9]{6,7})+(\\-[0-9]{1,4})?)";

    /**
     * 匹配Url的正则表达式
     */
    private static final String URL_REGEX = "(([a-zA-z]+://)|(www+\\\\.))[^\u4e00-\u9fa5\\s]*?\\.(com|net|cn|me|tw|fr|org)[^\u4e00-\u9fa5\\s]*";

    /**
     * 提取字符串中符合正则表达式regex的字符串
     *
     * @param input 原字符串
     * @param regex 正则表达式
     * @return 匹配按照该正则表达式的字符串，以“,”分隔
     */
    public static String extractMatches(String input, String regex) {
        // Every match is followed by a comma, so two matches give "a,b," and none gives an empty
        // string.
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(input);
        StringBuffer buffer = new StringBuffer();
        while (matcher.find()) {
            buffer.append((matcher.group(0)) + ",");
        }
        return buffer.toString();
    }

    /**
     * 提取字符串中手机号码、固定电话的。
     *
     * @param input 原字符串
     * @return 匹配后的字符串，以“,”分隔
     */
    public static String extractPhoneNumbers(String input) {

        if (input == null) {
            return null;
        }
        // Spaces are removed first so numbers typed with gaps, such as "138 1234 5678", can match.
        String in = input.replaceAll(" +", "");

        StringBuffer buffer = new StringBuffer();
        buffer.append(extractMatches(in, PHONE_REGEX));
        // The two patterns can match overlapping pieces of one number, which removeSubstrings
        // resolves by keeping the longest.
        buffer.append(extractMatches(in, TELEPHONE_REGEX));

        return removeSubstrings(buffer.toString());
    }

    /**
     * 去除字符串中的子串，包含该字串的字符串仅保留长的字符串
     * 手机号等需要注意!!!!
     *
     * @param inputs 以","号分隔的各个字符串
     * @return 去除子串后的字符串
     */
    private static String removeSubstrings(String inputs) {
        String[] strings = inputs.toString().split(",");
        StringBuffer buffer = new StringBuffer();
        for (String str : strings) {
            boolean isUnique = true;
            for (String subStr : strings) {
                // Identical entries do not remove each other, so a number found twice is kept
                // twice. The empty piece before a leading comma is dropped whenever any other
                // entry exists, since every string contains "".
                if (!str.equals(subStr) && subStr.contains(str)) {
                    isUnique = false;
                    break;
                }
            }
            if (isUnique) {
                buffer.append(str + ",");
            }
        }

        // With nothing found, the list is only a single comma, which is under three characters and
        // gives null.
        if (buffer.length() < 3) return null;
        return buffer.toString();
    }


    /**
     * 判断字符串是否为手机号
     * 以下为支持的格式：
     * 1、(\\(\\+?86\\))((1[0-9]{2}))+\\d{8} 匹配 (+86)13812345678 和 (86)13812345678
     * 2、86-?((1[0-9]{2}))+\\d{8} 匹配 86-13512345678 和 8613512345678
     * 3、((1[0-9]{2}))+\\d{8} 匹配 13812345678
     *
     * @param input 待判断的字符串
     * @return 是否为手机号码
     */
    public static boolean isMobileNumber(String input) {
        Pattern pattern = Pattern.compile(PHONE_REGEX);
        Matcher matcher = pattern.matcher(input);
        // matches() needs the whole string to fit one alternative, unlike the find() used for
        // extraction.
        return matcher.matches();
    }


    /**
     * 处理手机号中间四位为*号。用于保护用户隐私。
     *
     * @param input 原字符串
     * @return 手机号中间四位为*号后的字符串
     */
    public static String maskPhone(String input) {
        if (!isMobileNumber(input)) {
            // Anything that is not a mobile number yields an empty string, not the input.
            return "";
        }
        char[] in = input.toCharArray();

        // 号码的最后11位是手机号，遮住其中第4到7位
        for (int i = in.length - 8; i < in.length - 4; i++) {
            // For "13812345678" the loop covers indexes 3 to 6 and gives "138****5678". A "(+86)"
            // prefix changes nothing, because the indexes count from the end.
            in[i] = '*';
        }
        return new String(in);
    }

    /**
     * 提取字符串中的url
     */
    public static String extractUrls(String inputs) {
        if (inputs == null) {
            return null;
        }
        Pattern pattern = Pattern.compile(URL_REGEX);
        Matcher matcher = pattern.matcher(inputs);
        StringBuffer buffer = new StringBuffer();
        while (matcher.find()) {
            buffer.append((matcher.group(0)) + ",");
        }
        return buffer.toString();
    }

    /**
     * 生成随机长度和内容的字符串
     */
    public static String randomString() {
        StringBuffer buffer = new StringBuffer();
        Random random = new Random();
        // The length is 10 to 19, and each character has a code from 65 to 116.
        int length = random.nextInt(10) + 10;
        for (int i = 0; i < length; i++) {
            buffer.append((char) (random.nextInt(52) + 65));
        }

        return buffer.toString();
    }


    /**
     * 计算两个字符串的增删改距离
     *
     * @param a 字符串1
     * @param b 字符串2
     * @return 增删改距离
     */
    private static int levenshteinDistance(String a, String b) {
        int len1 = a.length();
        int len2 = b.length();
        if (len1 == 0 || len2 == 0) {
            return Math.max(len1, len2);
        }

        // Cell [i][j] holds the distance between the first i characters of a and the first j of b.
        // Row and column zero are the costs of deleting or inserting everything.
        int[][] distanceMatrix = new int[len1 + 1][len2 + 1];
        for (int i = 0; i <= len1; i++) {
            distanceMatrix[i][0] = i;
        }
        for (int i = 0; i <= len2; i++) {
            distanceMatrix[0][i] = i;
        }

        for (int i = 1; i <= len1; i++) {
            char ch1 = a.charAt(i - 1);
            for (int j = 1; j <= len2; j++) {
                char ch2 = b.charAt(j - 1);
                int cost = (ch1 == ch2 ? 0 : 1);
                // Each cell takes the cheapest of a deletion, an insertion, or a substitution that
                // costs 1 only when the characters differ.
                distanceMatrix[i][j] = minOfThree(distanceMatrix[i - 1][j] + 1,
                        distanceMatrix[i][j - 1] + 1,
                        distanceMatrix[i - 1][j - 1] + cost);
            }
        }
        return distanceMatrix[len1][len2];
    }

    private static int minOfThree(int x, int y, int z) {
        int min = x < y ? x : y;
        return min < z ? min : z;
    }

    public static float similarity(String a, String b) {
        // The distance is normalised by the longer length: "kitten" and "sitting" are 3 edits
        // apart, giving 1 - 3/7, about 0.571. Two empty strings give NaN.
        return 1f - levenshteinDistance(a, b) / (float) Math.max(a.length(), b.length());
    }
}
