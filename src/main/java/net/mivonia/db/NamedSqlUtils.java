/*
 * Rewrites a SQL template with ?-placeholders into colon-prefixed named-parameter SQL plus a map
 * of values, all inside the constructor; getSql and getArgs only read the results afterwards. The
 * constructor can splice validated table names in for ?1..?k. It then picks named mode when the
 * last argument is a Map or a non-JDK class, and positional mode otherwise. One scan records
 * bracket pairs and placeholder spans. Each placeholder's value decides how a bracket group
 * written right before it is trimmed: a null drops the whole group, a value drops only the
 * brackets. Masked characters are skipped as the text is copied into sb.
 */
package net.mivonia.db;

import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NamedSqlUtils {
    private Logger logger = LoggerFactory.getLogger(NamedSqlUtils.class);
    /**
     * Placeholder text after the '?' mapped to its value, such as "_name" or "3"; null values are
     * stored too, and a repeated placeholder writes the same key again.
     */
    private HashMap<String, Object> params = new HashMap<>();


    /**
     * Filled only by the constructor, so getSql returns the finished rewrite on any built
     * instance.
     */
    private StringBuffer sb = new StringBuffer();

    /**
     * 模拟用户类型
     */
    static class User2 extends HashMap {
        private Long id;
        private String _name;

        public Long getId() {
            return id;
        }

        public void setId(Long id) {
            this.id = id;
        }

        /**
         * Reached as the getter fallback for "?_name" only when the map has no non-null "_name"
         * entry; it returns this field, not the map entry.
         */
        public String get_name() {
            return _name;
        }
    }

    /**
     * 测试
     */
    public static void main(String[] args) {
        // The placeholders resolve to this map entry, since map lookup comes before the getter.
        User2 user2 = new User2();
        user2.put("_name", "张三");

        // After ?1 and ?2 become users and fee, both ?_name resolve to the map value; the second
        // follows ')', so ')' through it and the matching '(' are masked, giving "...join fee as b
        // where a.id=:_name" with args {_name=张三}.
        NamedSqlUtils namedSqlUtils = new NamedSqlUtils("select a.id, b.name from ?1 as a join ?2 as b (where a.id=?_name)?_name",
                new Object[]{"users", "fee", user2}, true, 2);
        String sql = namedSqlUtils.getSql();
        HashMap<String, Object> args1 = namedSqlUtils.getArgs();
    }

    public String getSql() {
        String sql = sb.toString();
        logger.debug("sql：{} ", sql);
        return sql;
    }

    public HashMap<String, Object> getArgs() {
        logger.debug("params: {} ", params);
        return params;
    }

    /**
     * 表名只允许由字母、数字、下划线、$ 以及 '.'(库名.表名) 组成
     */
    private static String toTableName(Object arg) {
        // A null arg throws NullPointerException here, which the caller turns into its placeholder
        // error like any other failure.
        String name = arg.toString();
        if (name.isEmpty()) {
            throw new IllegalArgumentException("表名为空");
        }
        for (int k = 0; k < name.length(); k++) {
            char c = name.charAt(k);
            if (!(Character.isLetterOrDigit(c) || c == '_' || c == '$' || c == '.')) {
                throw new IllegalArgumentException("表名不合法: " + name);
            }
        }
        return name;
    }

    /**
     * sql and args must be non-null; with dynamicTableName, args[0..k-1] serve as table names for
     * ?1..?k, while positional placeholders still count over the whole args array, so the first
     * non-table value is ?(k+1).
     */
    public NamedSqlUtils(String sql, Object[] args, boolean dynamicTableName, int tableNameAmmount) {

        // 处理表名动态替换的操作
        if (dynamicTableName) {
            // Replacement happens before the scan, so every index collected below refers to the
            // rewritten text.
            for (int i = 0; i < tableNameAmmount; i++) {
                try {
                    Object tableName = args[i];
                    // quoteReplacement keeps a '$' in the name literal instead of reading it as a
                    // group reference. Too few args and an invalid name both end as the same
                    // RuntimeException. (?![0-9]) keeps ?1 from matching the start of ?10.
                    sql = sql.replaceAll("\\?" + (i + 1) + "(?![0-9])", Matcher.quoteReplacement(toTableName(tableName)));
                } catch (Exception e) {
                    throw new RuntimeException("sql占位符有问题");
                }
            }
        }

        // 取得最后一个参数
        Object lastParam = null;
        // With no args, lastParam stays null and positional mode applies.
        if (args.length > 0) {
            lastParam = args[args.length - 1];
        }

        boolean isUserType = false;//用户类型
        boolean isMap = false;
        // Named mode when the last argument is a Map (a HashMap counts) or its class name lies
        // outside java.*; arrays, Strings, boxed numbers and other JDK values keep positional
        // mode, and a user-defined map sets both flags.
        if (lastParam != null && !lastParam.getClass().isArray()) {
            String typeNameStr = lastParam.getClass().getName();
            if (!typeNameStr.startsWith("java.")) {
                isUserType = true;
            }
            if (lastParam instanceof Map) {
                isMap = true;
            }
        }

        ArrayList<Integer> openingBracketIdxArr = new ArrayList<>();        //开括号索引，
        ArrayList<Integer> closingBracketIdxArr = new ArrayList<>();        //闭括号索引
        ArrayList<Integer> openingPlacehIdxArr = new ArrayList<>();         //开占位符（?)索引
        ArrayList<Integer> closingPlacehIdxIdxArr = new ArrayList<>();      //闭占位符(数字/字母)索引

        ArrayList<Integer> openingBracketIdxArrTemp = new ArrayList<>();    //开括号索引，下面的算法用

        int sqlLen = sql.length();
        boolean openingPlaceh = false;
        // The character that ends a placeholder is still checked for brackets in the same
        // iteration, so "?id)" closes the placeholder at 'd' and also pairs the ')'.
        for (int i = 0; i < sqlLen; i++) {
            char currentChar = sql.charAt(i);
            if (currentChar == '(') {
                openingBracketIdxArrTemp.add(i);
            }
            // Each ')' closes the last '(' still open, so "(a(b)(c))" pairs (2,4), (5,7) and (0,8).
            if (currentChar == ')' && !openingBracketIdxArrTemp.isEmpty()) {
                openingBracketIdxArr.add(openingBracketIdxArrTemp.remove(openingBracketIdxArrTemp.size() - 1));
                closingBracketIdxArr.add(i);
            }
            // A '?' inside an open placeholder starts nothing new because '?' is an allowed
            // character, so "?a?b" is a single placeholder.
            if (currentChar == '?' && !openingPlaceh) { //占位符的开始
                openingPlacehIdxArr.add(i);
                openingPlaceh = true;
            }
            if (openingPlaceh) {
                if (isMap || isUserType) {    //用户类型: 由字母、数字、下划线、问号组成
                    if (!((currentChar >= 'A' && currentChar <= 'Z') || (currentChar >= 'a' && currentChar <= 'z')
                            || (currentChar >= '0' && currentChar <= '9') || currentChar == '_' || currentChar == '?')) {
                        openingPlaceh = false;
                        closingPlacehIdxIdxArr.add(i - 1);
                    }
                } else {        // 普通类型: 由数字、问号组成
                    if (!((currentChar >= '0' && currentChar <= '9') || currentChar == '?')) {
                        openingPlaceh = false;
                        closingPlacehIdxIdxArr.add(i - 1);
                    }
                }
            }
        }
        // 占位符在末尾
        if (openingPlaceh) {
            // A placeholder running to the end of the text is closed at its last character,
            // keeping the start and end lists the same length.
            closingPlacehIdxIdxArr.add(sqlLen - 1);
        }

        ArrayList<Integer> discardstartIdx = new ArrayList<>();  //需要移除的开始
        ArrayList<Integer> discardEndIdx = new ArrayList<>();    //需要移除的结束

        // The start and end lists are parallel: entry i of each belongs to the same placeholder.
        for (int i = 0; i < openingPlacehIdxArr.size(); i++) {

            // The key leaves out the '?': "?_name" gives "_name", "?12" gives "12", and a lone '?'
            // gives an empty string.
            String numStr = sql.substring(openingPlacehIdxArr.get(i) + 1, closingPlacehIdxIdxArr.get(i) + 1);


            Object arg = null;

            if (isMap || isUserType) {
                if (isMap) {
                    // A missing key and a null value both fall through to the getter when the last
                    // argument is a user type.
                    arg = ((Map) lastParam).get(numStr);
                }
                if (arg == null && isUserType) {
                    char[] name = numStr.toCharArray();
                    char c = name[0];
                    // Only a lowercase ASCII first letter is raised by 32 ('n' to 'N'), so "?name"
                    // calls getName and "?_name" calls get_name.
                    if (c >= 'a' && c <= 'z') {
                        name[0] = (char) (c - 32);
                    }
                    try {
                        // getMethod finds public methods, inherited ones included; a missing
                        // getter or one that throws becomes a RuntimeException carrying the
                        // cause's message.
                        Method method = lastParam.getClass().getMethod("get" + new String(name));
                        arg = method.invoke(lastParam);

                    } catch (Exception e) {
                        throw new RuntimeException("不存在" + e.getMessage());
                    }
                }
            } else {
                Integer num = null;
                try {
                    // Positions are 1-based: "?3" reads args[2], and "?0" or a number past
                    // args.length fails below.
                    num = Integer.parseInt(numStr);
                } catch (Exception e) {
                    throw new RuntimeException("sql占位符有问题");
                }

                try {
                    arg = args[num - 1];
                } catch (Exception e) {
                    throw new RuntimeException("sql占位符数字大于参数数量");
                }

            }
            Object mapV = arg;
            // Arrays, primitive ones too, are stored as a List.
            if (arg != null && arg.getClass().isArray()) {
                ArrayList<Object> arrayList = new ArrayList<>();
                for (int q = 0; q < Array.getLength(arg); q++) {
                    arrayList.add(Array.get(arg, q));
                }
                mapV = arrayList;

            }
            params.put(numStr, mapV);
            // For a null value, a bracket group right before the placeholder goes with it: "1=1
            // (and a.id=?id)?id" keeps only "1=1 ".
            if (arg == null) {
                // 需要去除,向左边找到第一个非空格的字符,如果是')',则从'('到占位符结束,所有的字符需要去除
                if (openingPlacehIdxArr.get(i) != 0) {
                    // Only spaces are skipped going left; the first other character decides, and
                    // anything but ')' leaves the text unchanged.
                    for (int j = openingPlacehIdxArr.get(i) - 1; j > 0; j--) {
                        char curChar = sql.charAt(j);
                        if (curChar == ' ') {
                            continue;
                        } else {
                            if (curChar == ')') {
                                // find (   open bracket 的位置，
                                int openBrcIdxInsql = openingBracketIdxArr.get(closingBracketIdxArr.indexOf(j));
                                // The end is exclusive, one past the placeholder's last character.
                                int curDisacrdEndIdx = closingPlacehIdxIdxArr.get(i) + 1;
                                discardEndIdx.add(curDisacrdEndIdx);
                                discardstartIdx.add(openBrcIdxInsql);
                                break;
                            }
                            break;
                        }
                    }
                }
            } else {
                // 占位符左边找到第一个非空格的字符,如果是')',则只去除'(' 以及 ')'到占位符结束的字符,保留括号内的内容
                if (openingPlacehIdxArr.get(i) != 0) {
                    for (int j = openingPlacehIdxArr.get(i) - 1; j > 0; j--) {
                        char curChar = sql.charAt(j);
                        if (curChar == ' ') {
                            continue;
                        } else
                        {
                            if (curChar == ')') {
                                // Two ranges are masked for a value, ')' through the placeholder
                                // and the matching '(' alone, so "(where a.id=?_name)?_name" keeps
                                // "where a.id=?_name".
                                discardEndIdx.add(closingPlacehIdxIdxArr.get(i) + 1);
                                discardstartIdx.add(j);


                                // find ( open bracket 的位置，
                                int idxOfOpenBra = openingBracketIdxArr.get(closingBracketIdxArr.indexOf(j));
                                discardstartIdx.add(idxOfOpenBra);
                                discardEndIdx.add(idxOfOpenBra + 1);

                                break;
                            } else {
                                break;
                            }
                        }
                    }
                }
            }

        }
        // Masked ranges are half-open [start, end), and overlaps do no harm.
        char[] chars = sql.toCharArray();

        // 使用\0字符代替需要移除的字符位置
        for (int j = 0; j < discardstartIdx.size(); j++) {
            int start = discardstartIdx.get(j);
            int end = discardEndIdx.get(j);
            for (int i = start; i < end; i++) {
                chars[i] = '\0';
            }
        }

        // Masked '\0' characters are skipped and every '?' becomes ':', so "?_name" turns into
        // ":_name" and "?2" into ":2", matching the keys in params.
        for (int j = 0; j < chars.length; j++) {
            char curChar = chars[j];
            if (curChar != '\0') {
                if (curChar == '?') {
                    sb.append(':');
                } else {
                    sb.append(curChar);
                }
            }
        }

    }
}
