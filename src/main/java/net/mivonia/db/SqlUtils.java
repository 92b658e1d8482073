/*
 * Rewrites a SQL template with numbered ?N placeholders into plain '?' markers plus the matching
 * arguments in order of appearance, all inside the constructor. The constructor first pairs
 * brackets and finds placeholders. It then masks the bracket group before a placeholder according
 * to whether that argument is null. Finally it copies the unmasked text, stripping each number and
 * appending args[N-1] to params. getSql returns the rewritten text, getRawArgs the collected
 * values, and getArgs the same values with arrays flattened into quoted lists.
 */
package net.mivonia.db;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;

public class SqlUtils {
    /**
     * One entry per '?' left in the output, in output order, so a ?1 written twice adds args[0]
     * twice.
     */
    private ArrayList<Object> params = new ArrayList<>();
    private StringBuffer sb = new StringBuffer();

    public String getSql() {
        return sb.toString();
    }

    /**
     * Values as collected, with arrays left as arrays.
     */
    public Object[] getRawArgs() {
        return params.toArray();
    }

    /**
     * Each array entry becomes one quoted, comma-joined string: {"a","b"} gives "'a','b'", and
     * an empty array gives "".
     */
    public Object[] getArgs() {
        Object[] objects = params.toArray();
        Object[] res = new Object[objects.length];
        for (int i = 0; i < objects.length; i++) {
            Object o = objects[i];
            if (o != null && o.getClass().isArray()) {
                // This local buffer shadows the field that holds the rewritten SQL.
                StringBuffer sb = new StringBuffer();
                for (int k = 0; k < Array.getLength(o); k++) {
                    sb.append('\'');
                    // A null array element throws NullPointerException here.
                    sb.append(Array.get(o, k).toString());
                    sb.append('\'');
                    sb.append(',');
                }
                // delete the trailing ','
                if (sb.length() > 0) {
                    sb.deleteCharAt(sb.length() - 1);
                }
                res[i] = sb.toString();
                System.out.println("=======================");
                System.out.println(sb);
            } else {
                res[i] = o;
            }
        }
        return res;
    }

    /**
     * sql and args must be non-null, and each placeholder is ?N with N from 1 to args.length; only
     * arguments whose placeholders survive masking end up in params.
     */
    public SqlUtils(String sql, Object[] args) {

        ArrayList<Integer> openingBracketIdxArr = new ArrayList<>();        //开括号索引，
        ArrayList<Integer> closingBracketIdxArr = new ArrayList<>();        //闭括号索引
        ArrayList<Integer> openingPlacehIdxArr = new ArrayList<>();         //开占位符（?)索引
        ArrayList<Integer> closingPlacehIdxIdxArr = new ArrayList<>();      //闭占位符(数字)索引

        ArrayList<Integer> openingBracketIdxArrTemp = new ArrayList<>();    //开括号索引，下面的算法用

        int sqlLen = sql.length();
        boolean openingPlaceh = false;
        // Unlike the named variant, a placeholder here holds only '?' and digits, and the
        // character after it closes it even when that character is a ')' that also pairs a
        // bracket.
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
            if (currentChar == '?' && !openingPlaceh) {
                openingPlacehIdxArr.add(i);
                openingPlaceh = true;
            }
            // 占位符由问号和数字组成,遇到其他字符即结束
            if (!((currentChar >= '0' && currentChar <= '9') || currentChar == '?')) {
                if (openingPlaceh) {
                    openingPlaceh = false;
                    closingPlacehIdxIdxArr.add(i - 1);
                }
            }
        }



        // 占位符在末尾
        if (openingPlaceh) {
            closingPlacehIdxIdxArr.add(sqlLen - 1);
        }

        ArrayList<Integer> discardstartIdx = new ArrayList<>();  //需要移除的开始
        ArrayList<Integer> discardEndIdx = new ArrayList<>();    //需要移除的结束

        for (int i = 0; i < openingPlacehIdxArr.size(); i++) {
            String str = sql.substring(openingPlacehIdxArr.get(i), closingPlacehIdxIdxArr.get(i) + 1);
            System.out.println("第" + (i + 1) + "占位符为：" + str);
            // The number without its '?': "?12" gives "12", while a lone '?' gives "" and fails to
            // parse.
            String numStr = sql.substring(openingPlacehIdxArr.get(i) + 1, closingPlacehIdxIdxArr.get(i) + 1);
            Integer num = null;
            Object arg = null;
            try {
                num = Integer.parseInt(numStr);
            } catch (Exception e) {
                throw new RuntimeException("sql占位符有问题");
            }

            try {
                // Numbers are 1-based; ?0 or any number past args.length ends in this error.
                arg = args[num - 1];
            } catch (Exception e) {
                throw new RuntimeException("sql占位符数字大于参数数量");
            }


            // With args {null}, "where 1=1 (and a=?1)?1" is masked from '(' through the second ?1,
            // leaving "where 1=1 " and adding nothing to params.
            if (arg == null) {
                // 需要去除,向左边找到第一个非空格的字符,如果是')',则从'('到占位符结束,所有的字符需要去除
                if (openingPlacehIdxArr.get(i) != 0) {
                    // Only spaces are skipped going left; the first other character decides.
                    for (int j = openingPlacehIdxArr.get(i) - 1; j > 0; j--) {
                        char curChar = sql.charAt(j);
                        if (curChar == ' ') {
                            continue;
                        } else {
                            if (curChar == ')') {
                                // find (   open bracket 的位置，
                                int openBrcIdxInsql = openingBracketIdxArr.get(closingBracketIdxArr.indexOf(j));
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
                                // With args {5}, "where (a=?1)?1" masks ')' through the second ?1
                                // and the '(' alone, giving "where a=?" and params [5].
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
        for (int i = 0; i < openingBracketIdxArr.size(); i++) {
            System.out.println("第" + (i + 1) + "对括号开闭位置：" + openingBracketIdxArr.get(i) + ", " + closingBracketIdxArr.get(i));
        }


        // Masked ranges are half-open [start, end).
        char[] chars = sql.toCharArray();

        // 使用\0字符代替需要移除的字符位置
        for (int j = 0; j < discardstartIdx.size(); j++) {
            int start = discardstartIdx.get(j);
            int end = discardEndIdx.get(j);
            for (int i = start; i < end; i++) {
                chars[i] = '\0';
            }
        }

        // idxOfQuestion marks an open placeholder in the copy and idxOfNumEnd its last digit; -1
        // means none is open.
        int idxOfQuestion = -1;
        int idxOfNumEnd = -1;
        for (int j = 0; j < chars.length; j++) {
            char curChar = chars[j];
            // The first non-digit after the digits closes the placeholder, and args[num-1] is
            // added before that character is copied, so "a=?2 and b=?1" with {x, y} gives "a=? and
            // b=?" and params [y, x].
            if (idxOfQuestion != -1 && idxOfNumEnd != -1 && !(curChar >= '0' && curChar <= '9')) {
                char[] charFrag = Arrays.copyOfRange(chars, idxOfQuestion + 1, idxOfNumEnd + 1);
                String numStr = new String(charFrag);
                int num = Integer.parseInt(numStr);
                params.add(args[num - 1]);
                idxOfQuestion = -1;
                idxOfNumEnd = -1;
            }
            // Masked placeholders are '\0' at this point, so their arguments are never collected.
            if (curChar != '\0' && idxOfQuestion == -1) {
                // While a placeholder is open, its digits are not copied, so only the '?' reaches
                // the output.
                sb.append(chars[j]);
            }

            if (curChar == '?' && idxOfQuestion == -1) {
                idxOfQuestion = j;
            }
            if (idxOfQuestion != -1 && curChar >= '0' && curChar <= '9') {
                idxOfNumEnd = j;
            }
        }
        // A placeholder at the very end has no closing character, so its number runs to the end of
        // the text.
        if (idxOfQuestion != -1) {
            char[] charFrag = Arrays.copyOfRange(chars, idxOfQuestion + 1, chars.length);
            String numStr = new String(charFrag);
            int num = Integer.parseInt(numStr);
            params.add(args[num - 1]);
        }
        System.out.println(sb);
        System.out.println(params);
    }
}
