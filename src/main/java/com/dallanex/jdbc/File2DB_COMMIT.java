/*
 * Loads the lines of a text file into a database by running one parameterised SQL statement per
 * accepted line. The constructor turns the SQL into a JDBC statement with a `?` for each `%...%`
 * block, and a generated Java class whose static `format` method turns a line's fields into the
 * parameter values. That parse-and-compile step is cached per SQL string in a static pool. Each
 * `file2db` overload reads the file and keeps header lines before `start_line` and a trailing
 * window of `end_line` lines. It splits each remaining line by delimiter, by byte widths or by
 * both, lets an optional `Filter` reject it, and hands the fields to `field2db` to bind and
 * execute.
 */
package com.dallanex.jdbc;

import com.sun.tools.javac.Main;
import com.dallanex.util.Log4j;
import com.dallanex.util.ToolBox;
import com.dallanex.v2.CachedClassLoader;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * FILE写入到数据库
 */
public class File2DB_COMMIT {
    private static final Log4j log = new Log4j();
    //参数个数类似$23的匹配类
    private static Pattern pFieldIdx = Pattern.compile("\\$([0-9]{1,})");
    /**
     * Keyed by the exact SQL text, so every instance built with the same string shares one parsed
     * statement and one compiled formatter instead of writing and compiling a new class each time.
     */
    private static Hashtable<String,SqlInfo> sqlInfoPool = new Hashtable<>();
    private int commit_size = 0;
    /**
     * Holds the parsed statement, the generated `format` method and the minimum field count that
     * every `file2db` call checks lines against.
     */
    private SqlInfo sqlInfo;
    //保留字段的变量
    private String[] vars;
    /** 头尾行的行内容 */
    private LinkedList<String> headLines;
    private LinkedList<String> tailLines;
    /** 负责对导入数据库的记录进行过滤的类 */
    private Filter filter;

    /**
     * A cache miss parses the SQL and compiles its formatter right here, so any malformed `%`
     * pairing or Java compile error surfaces from the constructor.
     */
    public File2DB_COMMIT(String sql) throws Exception {
        sqlInfo = sqlInfoPool.get(sql);
        if (sqlInfo == null) {
            sqlInfo = new SqlInfo(sql);
            //存进Hashtable便于下次直接调用
            sqlInfoPool.put(sql, sqlInfo);
        }
    }

    public static File2DB_COMMIT getInstance(String sql) throws Exception {
        return new File2DB_COMMIT(sql);
    }

    /**
     * Demonstrates the three splitting modes on one instance; because the demo SQL has no `%...%`
     * blocks, it needs zero file fields and binds no parameters.
     */
    public static void main(String[] args) throws Exception {
        File2DB_COMMIT f2db = File2DB_COMMIT.getInstance("VALUES(CURRENTTIMESTAMP)");
        Connection conn = ConnectionFactory.getConnection(true);
        //ICBC文件的域宽度
        {
            int[] icbc = { 30, 18, 22, 20, 20, 16, 14, -1 };
            f2db.file2db(conn, "ICBC.txt", icbc, 3);
        }
        //银联IC卡文件的域宽度(共13个域）
        {
            // With `#` as delimiter, the first piece fills widths 8,8,4,15,8 (43 bytes) and the -1
            // takes the rest of that piece. The remaining seven widths are then cut from the
            // second piece.
            int[] up = { 8, 8, 4, 15, 8, -1, 4, 6, 12, 6, 4, 6, 6 };
            f2db.file2db(conn, "UNIONPAY.txt", "#", up, 1, 1);
        }
        //浦发文件的域分隔符(以|为分隔符)
        f2db.file2db(conn, "SPDB.txt", "\\|", 2);
    }

    /** 设置过滤器 */
    public void setFilter(Filter filter) {
        this.filter = filter;
    }

    /**
     * `idx` is 1-based and must not exceed the number of `%...%` blocks, since the array is sized
     * to that count; a set value replaces the formatted value at that position for every later row
     * until `clearVar`.
     */
    public void setVar(int idx, String value) {
        if (vars == null)
            vars = new String[sqlInfo.getFieldCount()];
        vars[idx - 1] = value;
    }

    /**
     * Dropping the array makes `field2db` bind only formatted values again.
     */
    public void clearVar() {
        vars = null;
    }

    /** 返回头行的内容 */
    public LinkedList<String> getHeadLines() {
        // Null until a `file2db` call runs, and replaced with new lists at the start of each call,
        // so read them after the call that filled them.
        return headLines;
    }
    /** 返回尾行的内容 */
    public LinkedList<String> getTailLines() {
        return tailLines;
    }

    /**
     * 读入数据
     * @param conn 数据库连接
     * @param filename 文件名
     * @param field_delims 域分隔符
     * @return int 返回执行update的条数
     * @exception Exception 出现异常
     */
    public int file2db(Connection conn, String filename, String field_delims)
            throws Exception {
        return file2db(conn, filename, field_delims, 1, 0);
    }

    /**
     * 读入数据
     * @param conn 数据库连接
     * @param filename 文件名
     * @param field_delims 域分隔符
     * @param start_line 从文件的哪一行开始处理
     * @return int 返回执行update的条数
     * @exception Exception 出现异常
     */
    public int file2db(Connection conn, String filename, String field_delims,
            int start_line) throws Exception {
        return file2db(conn, filename, field_delims, start_line, 0);
    }

    /**
     * 读入数据
     * @param conn 数据库连接
     * @param filename 文件名
     * @param field_delims 域分隔符
     * @param start_line 从文件的哪一行开始处理
     * @param end_line 文件末尾不处理的行数(取绝对值，0表示不跳过)
     * @return int 返回执行update的条数
     * @exception Exception 出现异常
     */
    public int file2db(Connection conn, String filename, String field_delims,
            int start_line, int end_line) throws Exception {
        // The statement and reader are closed when the method returns or throws; commits are left
        // to the connection's own mode.
        try (PreparedStatement pstmt = conn.prepareStatement(sqlInfo.pstmt_sql);
                BufferedReader in = new BufferedReader(new FileReader(filename))) {
            int lineNum = 0;
            int realNum = 0;
            // A negative count is treated the same as its positive value, so -2 and 2 both hold
            // back the last two lines.
            end_line = Math.abs(end_line);
            //初始化头尾行内容
            headLines = new LinkedList<>();
            tailLines = new LinkedList<>();
            while (true) {
                String line = in.readLine();
                if (line == null) {
                    break;
                }
                //判断处理的数据行范围
                lineNum++;
                if (start_line > lineNum) {
                    //增加在HeadLine
                    headLines.addLast(line);
                    continue;
                }
                // tailLines is a sliding window of end_line lines. Each new line pushes the oldest one
                // out to be stored, so with end_line 2 and a 10-line file, lines 9 and 10 never reach
                // the database and stay in tailLines after the loop. The line stored is number
                // lineNum - end_line.
                if (end_line > 0) {
                    //增加在TailLine，超出尾行数的最早一行则入库
                    tailLines.addLast(line);
                    if (tailLines.size() > end_line) {
                        line = tailLines.removeFirst();
                    } else {
                        continue;
                    }
                }
                // field_delims is a regular expression, hence "\\|". Trailing empty fields are kept.
                String[] fields = line.split(field_delims, -1);
                // Fewer pieces than the highest `$n` in the SQL would leave `input[n-1]` out of
                // range in the formatter, so such lines are logged and skipped instead.
                if (fields.length < sqlInfo.file_min_field_count) {
                    log.warn("\u4e0d\u5408\u683c\u7684\u884c\uff1a[", Integer.valueOf(lineNum - end_line), "]", line);
                    continue;
                }
                // The filter receives the line's number in the file (`lineNum - end_line` undoes
                // the tail-window delay) together with the split fields.
                if (filter != null) {
                    //过滤该记录是否入库
                    if (filter.isToDB(lineNum - end_line, fields) == false) {
                        continue;
                    }
                }
                // Rows are executed one at a time with `executeUpdate`, not batched.
                this.field2db(pstmt, fields);
                //是否需要进行提交处理
                if (commit_size > 0 && (realNum % commit_size) == 0) {
                    conn.commit();
                    log.info(new StringBuilder("Commit Records =>").append
                    	  (realNum).append("  commit_size=["). 
                    	  append(commit_size).append("]").toString());
                }
                realNum++;
            }
            // Counts only rows passed to `field2db`; header, tail, short and filtered lines are
            // not included.
            return realNum;
        }
    }

    /**
     * 读入数据
     * @param conn 数据库连接
     * @param filename 文件名
     * @param flengths 域宽度
     * @return int 返回执行update的条数
     * @exception Exception 出现异常
     */
    public int file2db(Connection conn, String filename, int[] flengths)
            throws Exception {
        return file2db(conn, filename, flengths, 1, 0);
    }
    
    /**
     * 读入数据
     * @param conn 数据库连接
     * @param filename 文件名
     * @param flengths 域宽度
     * @param start_line 从文件的哪一行开始处理
     * @return int 返回执行update的条数
     * @exception Exception 出现异常
     */
    public int file2db(Connection conn, String filename, int[] flengths,
            int start_line) throws Exception {
        return file2db(conn, filename, flengths, start_line, 0);
    }

    /**
     * 读入数据
     * @param conn 数据库连接
     * @param filename 文件名
     * @param flengths 域宽度
     * @param start_line 从文件的哪一行开始处理
     * @param end_line 文件末尾不处理的行数(取绝对值，0表示不跳过)
     * @return int 返回执行update的条数
     * @exception Exception 出现异常
     */
    public int file2db(Connection conn, String filename, int[] flengths,
            int start_line, int end_line) throws Exception {

        // Fixed-width splitting always yields exactly `flengths.length` fields, so checking the
        // array once here replaces the per-line field count check used by the delimiter version.
        int fcount = flengths.length;
        if (fcount < sqlInfo.file_min_field_count) {
            throw new Exception(
                    new StringBuilder("\u57df\u957f\u5ea6\u6570\u7ec4\u7684\u957f\u5ea6<SQL\u8bed\u53e5\u8981\u6c42\u7684\u957f\u5ea6\uff1a").
                    append(fcount).append("<").append(sqlInfo.file_min_field_count)
                    .toString());
        }
        try (PreparedStatement pstmt = conn.prepareStatement(sqlInfo.pstmt_sql);
                BufferedReader in = new BufferedReader(new FileReader(filename))) {
            int lineNum = 0;
            int realNum = 0;
            end_line = Math.abs(end_line);
            //初始化头尾行内容
            headLines = new LinkedList<>();
            tailLines = new LinkedList<>();
            while (true) {
                String line = in.readLine();
                if (line == null) {
                    break;
                }
                //判断处理的数据行范围
                lineNum++;
                if (start_line > lineNum) {
                    //增加在HeadLine
                    headLines.addLast(line);
                    continue;
                }
                if (end_line > 0) {
                    //增加在TailLine，超出尾行数的最早一行则入库
                    tailLines.addLast(line);
                    if (tailLines.size() > end_line) {
                        line = tailLines.removeFirst();
                    } else {
                        continue;
                    }
                }
                // A line shorter than the sum of its widths makes `split` throw
                // `IndexOutOfBoundsException`, which is caught below so that line is only logged
                // and reading continues.
                try {
                    // For widths {3,-1} and the line "abcdef", the fields are "abc" and "def".
                    String[] fields = this.split(line, flengths);
                    if (filter != null) {
                        //过滤该记录是否入库
                        if (filter.isToDB(lineNum - end_line, fields) == false) {
                            continue;
                        }
                    }
                    this.field2db(pstmt, fields);
                    //是否需要进行提交处理
                    if (commit_size > 0 && (realNum % commit_size) == 0) {
                        conn.commit();
                        log.info(new StringBuilder("Commit Records =>").
                        		append(realNum).append("  commit_size=[").
                        		append(commit_size).append("]").toString());
                    }
                    realNum++;
                } catch (java.lang.IndexOutOfBoundsException e) {
                    log.warn("\u4e0d\u5408\u683c\u7684\u884c\uff1a[", Integer.valueOf(lineNum - end_line), "]", line);
                }
            }
            return realNum;
        }
    }

    /**
     * 读入数据
     * @param conn 数据库连接
     * @param filename 文件名
     * @param field_delims 域分隔符
     * @param flengths 域宽度
     * @return int 返回执行update的条数
     * @exception Exception 出现异常
     */
    public int file2db(Connection conn, String filename, String field_delims,
            int[] flengths) throws Exception {
        return file2db(conn, filename, field_delims, flengths, 1, 0);
    }
    
    /**
     * 读入数据
     * @param conn 数据库连接
     * @param filename 文件名
     * @param field_delims 域分隔符
     * @param flengths 域宽度
     * @param start_line 从文件的哪一行开始处理
     * @return int 返回执行update的条数
     * @exception Exception 出现异常
     */
    public int file2db(Connection conn, String filename, String field_delims,
            int[] flengths, int start_line) throws Exception {
        return file2db(conn, filename, field_delims, flengths, start_line, 0);
    }

    /**
     * 读入数据
     * @param conn 数据库连接
     * @param filename 文件名
     * @param field_delims 域分隔符
     * @param flengths 域宽度
     * @param start_line 从文件的哪一行开始处理
     * @param end_line 文件末尾不处理的行数(取绝对值，0表示不跳过)
     * @return int 返回执行update的条数
     * @exception Exception 出现异常
     */
    public int file2db(Connection conn, String filename, String field_delims,
            int[] flengths, int start_line, int end_line) throws Exception {

        int fcount = flengths.length;
        // This is only an upper bound: with a delimiter, a line can still yield fewer fields than
        // `flengths.length`, which is checked again per line below.
        if (fcount < sqlInfo.file_min_field_count) {
            throw new Exception(
                    new StringBuilder("\u57df\u957f\u5ea6\u6570\u7ec4\u7684\u957f\u5ea6<SQL\u8bed\u53e5\u8981\u6c42\u7684\u957f\u5ea6\uff1a").
                    	append(fcount).append("<").append(sqlInfo.file_min_field_count).
                    	toString());
        }
        try (PreparedStatement pstmt = conn.prepareStatement(sqlInfo.pstmt_sql);
                BufferedReader in = new BufferedReader(new FileReader(filename))) {
            int lineNum = 0;
            int realNum = 0;
            end_line = Math.abs(end_line);
            //初始化头尾行内容
            headLines = new LinkedList<>();
            tailLines = new LinkedList<>();
            while (true) {
                String line = in.readLine();
                if (line == null) {
                    break;
                }
                //判断处理的数据行范围
                lineNum++;
                if (start_line > lineNum) {
                    //增加在HeadLine
                    headLines.addLast(line);
                    continue;
                }
                if (end_line > 0) {
                    //增加在TailLine，超出尾行数的最早一行则入库
                    tailLines.addLast(line);
                    if (tailLines.size() > end_line) {
                        line = tailLines.removeFirst();
                    } else {
                        continue;
                    }
                }
                String[] fields;
                try {
                    // Bytes missing from a piece surface as an exception here; they are mapped to
                    // null so the same warning path handles them as a line with too few fields.
                    fields = this.split(line, field_delims, flengths);
                } catch (java.lang.IndexOutOfBoundsException e) {
                    fields = null;
                }
                // `split` trims its result to the slots it filled, so a line with too few pieces
                // gives a short array and is rejected here.
                if (fields == null || fields.length < sqlInfo.file_min_field_count) {
                    log.warn("\u4e0d\u5408\u683c\u7684\u884c\uff1a[", Integer.valueOf(lineNum - end_line), "]", line);
                    continue;
                }
                if (filter != null) {
                    //过滤该记录是否入库
                    if (filter.isToDB(lineNum - end_line, fields) == false) {
                        continue;
                    }
                }
                this.field2db(pstmt, fields);
                //是否需要进行提交处理
                if (commit_size > 0 && (realNum % commit_size) == 0) {
                    conn.commit();
                    log.info(new StringBuilder("Commit Records =>").
                    		append(realNum).append("  commit_size=[").
                    		append(commit_size).append("]").toString());
                }
                realNum++;
            }
            return realNum;
        }
    }

    //根据字符的字节长度进行分割
    private String[] split(String line, int[] flengths) {
        // Cuts by byte count of the platform default encoding, not by characters, so a multibyte
        // character counts as several bytes of width.
        String[] strs = new String[flengths.length];
        byte[] bline = line.getBytes();
        int offset = 0;
        for(int i = 0;i < flengths.length;i++) {
            // Only a negative width in the last position means "rest of the line"; earlier
            // negatives are used as their absolute value.
            if (flengths[i] < 0) {
                //最后一个域为负数时取剩余的全部内容
                if (flengths.length == (i + 1)) {
                    strs[i] = new String(bline, offset, bline.length - offset);
                    return strs;
                }
                flengths[i] = Math.abs(flengths[i]);
            }
            // Throws `IndexOutOfBoundsException` when fewer than `flengths[i]` bytes remain, and
            // the caller relies on that.
            strs[i] = new String(bline, offset, flengths[i]);
            offset +=  flengths[i];
        }
        return strs;
    }

    //分割并跳过相应分割符
    private String[] split(String line, String delim, int[] flengths) {
        String[] strs = new String[flengths.length];
        // A limit of -1 keeps empty pieces, so "a##b" gives three pieces and a trailing delimiter
        // adds an empty last piece.
        String[] lines = line.split(delim, -1);
        int idx = 0;
        for (int k = 0; k < lines.length; k++) {
            byte[] bline = lines[k].getBytes();
            int offset = 0;
            // Each piece continues filling slots from `idx`. A piece uses widths until it reaches
            // a negative width, which takes the rest of the piece and ends it, or until the widths
            // run out. Bytes past the last width are ignored, and once `idx` reaches the end,
            // later pieces add nothing.
            for(int i = idx;i < flengths.length;i++) {
                if (flengths[i] < 0) {
                    strs[idx++] = new String(bline, offset, bline.length - offset);
                    break;
                }
                // A piece shorter than its width throws IndexOutOfBoundsException, which the
                // calling file2db logs as a bad line.
                strs[idx++] = new String(bline, offset, flengths[i]);
                offset +=  flengths[i];
            }
        }
        // The fields end at the last slot a piece reached.
        return Arrays.copyOf(strs, idx);
    }

    /**
     * The generated `format` method maps the raw fields to one value per `?`, and each value is
     * bound as a string to the parameter of the same position, 1-based.
     */
    private void field2db(PreparedStatement pstmt, String[] field)
            throws Exception {
        try {
            // The method is static on the generated class, so no receiver is passed; the array is
            // wrapped so reflection passes it as the single `String[]` argument.
            String[] values = (String[]) sqlInfo.format_method.invoke(null,
                    new Object[] { field });
            for (int i = 0; i < values.length; i++) {
                //已设置的保留字段变量优先于格式化结果
                if (vars == null || vars[i] == null)
                    pstmt.setString(i + 1, values[i]);
                else
                    pstmt.setString(i + 1, vars[i]);
            }
            pstmt.executeUpdate();
        } catch (InvocationTargetException e) {
            throw (Exception) e.getTargetException();
        }
    }


    /**
     * Built once per distinct SQL string. It turns the `%...%` blocks into `?` placeholders and
     * records the largest `$n` used. It writes, compiles and loads a class whose `format` method
     * evaluates each block in order.
     */
    private class SqlInfo {
        //域的集合
        private ArrayList<Field> fieldList = new ArrayList<>();
        //最小的file域数目
        private int file_min_field_count = 0;
        private String pstmt_sql;
        private Method format_method;

        public SqlInfo(String sql) throws Exception {
            this.parser(sql);
            // The class name joins this class's qualified name with dots turned to underscores and
            // the hex of the SQL's hash code. The same SQL therefore maps to the same source file
            // name in the working directory.
            int key = sql.hashCode();
            buildFmtMethod(new StringBuilder(File2DB_COMMIT.class.getName().replace('.',
                    '_')).append("_").append(ToolBox.b2HEX(ToolBox.int2b(key)))
                    .toString());
        }

        public int getFieldCount() {
            return fieldList.size();
        }
        
        //使用%...%标记域语句，%%表示普通的%
        private void parser(String in_sql) throws Exception {
            // Example: "INSERT INTO T VALUES(%$1%, %$2.substring(0,4)%)" becomes "INSERT INTO T
            // VALUES(?, ?)". The two block bodies become "input[0]" and "input[1].substring(0,4)",
            // and the minimum field count becomes 2.
            StringBuffer sql = new StringBuffer(in_sql);
            int tag_idx = 0;
            Field field = new Field();

            //tag_idx取的是sql的每个%的位置
            while ((tag_idx = sql.indexOf("%", tag_idx + 1)) != -1) {
                // A doubled `%` is stepped over as a pair and never opens or closes a block; it
                // stays in the SQL text.
                if (tag_idx + 1 < sql.length() && sql.charAt(tag_idx + 1) == '%') {
                    //跳过%%
                    tag_idx++;
                    continue;
                }
                // A `%` seen while a block is open closes it; the block is then replaced by `?`,
                // which shifts all later indexes, so the search resumes from where the `?` now
                // stands.
                if (field.isWaitEndOfStatement()) {
                    //得到这对%之间的语句
                    field.endPattern(sql, tag_idx);
                    //加入fieldList, 方便下次调用时格式化
                    fieldList.add(field);
                    //把整个%...%替换成?，并从替换处继续查找
                    sql.replace(field.stmtBeginIdx, field.stmtEndIdx + 1, "?");
                    // The next search starts at this index plus one, just after the inserted `?`.
                    tag_idx = field.stmtBeginIdx;
                } else {
                    // A finished field is already in `fieldList`, so a fresh object is needed
                    // before the next block begins.
                    if (field.isEndStatement()) {
                        field = new Field();
                    }
                    field.beginStatement(tag_idx);
                }
            }//while end
            // An odd number of unpaired `%` leaves a block open and is rejected before any class
            // is generated.
            if (field.isWaitEndOfStatement()){
                throw new Exception("\u89e3\u6790sql\u5931\u8d25, \u8bf7\u68c0\u67e5%\u662f\u5426\u914d\u5bf9!");
            }
            pstmt_sql = sql.toString();
        }

        /**
         * Writes `<class_name>.java` in the working directory and compiles it with the in-process
         * javac entry point. It then loads the class and keeps its `format(String[])` method for
         * `field2db`.
         */
        private void buildFmtMethod(String class_name) throws Exception {
            PrintWriter out = new PrintWriter(new FileWriter(
                    new StringBuilder(class_name).append(".java").toString()));
            // With a template, lines between #BEGIN_FORMAT_STATEMENTS# and #END_FORMAT_STATEMENTS#
            // are written once per field with #OUTPUT_INDEX# set to its 0-based position. The two
            // marker lines are not written.
            //有format_method_template.java时按模板生成格式化类
            try (BufferedReader temp = new BufferedReader(new FileReader(
                    "format_method_template.java"))) {
                String line;
                while ((line = temp.readLine()) != null) {
                    // Outside the statement block, a template line is checked for `#CLASS_NAME#`,
                    // then `#OUTPUT_SIZE#`, then `#BEGIN_FORMAT_STATEMENTS#`; only the first
                    // marker that matches is replaced on that line.
                    if (line.indexOf("#CLASS_NAME#") >= 0) {
                        out.println(line.replaceAll("#CLASS_NAME#", class_name));
                    } else if (line.indexOf("#OUTPUT_SIZE#") >= 0) {
                        out.println(line.replaceAll("#OUTPUT_SIZE#", String.valueOf(fieldList
                                .size())));
                    } else if (line.indexOf("#BEGIN_FORMAT_STATEMENTS#") >= 0) {
                        // Reads ahead to the end marker, or to end of file if it is missing, and
                        // then writes the collected lines once for each field.
                        ArrayList<String> fmt_lines = new ArrayList<String>();
                        //收集到#END_FORMAT_STATEMENTS#为止的模板行
                        while ((line = temp.readLine()) != null
                                && line.indexOf("#END_FORMAT_STATEMENTS#") < 0) {
                            fmt_lines.add(line);
                        }
                        for (int i = 0; i < fieldList.size(); i++) {
                            Field field = fieldList.get(i);
                            //循环i个参数的编译语句
                            for (int j = 0; j < fmt_lines.size(); j++) {
                                String fmt_line = fmt_lines.get(j);
                                if (fmt_line.indexOf("#OUTPUT_INDEX#") >= 0) {
                                    fmt_line = fmt_line.replaceAll("#OUTPUT_INDEX#",
                                            String.valueOf(i));
                                }
                                if (fmt_line.indexOf("#FORMAT_STATEMENT#") >= 0) {
                                    fmt_line = fmt_line.replace(
                                            "#FORMAT_STATEMENT#",
                                            field.javaStatement);
                                }
                                if (fmt_line.indexOf("#OUTPUT_SIZE#") >= 0) {
                                    fmt_line = fmt_line.replaceAll("#OUTPUT_SIZE#",
                                            String.valueOf(fieldList.size()));
                                }
                                out.println(fmt_line);
                            }
                        }
                    } else {
                        out.println(line);
                    }
                }
            }catch (FileNotFoundException e) {
                //没有模板时直接生成默认的格式化类
                out.println(new StringBuilder("public class ").
                		append(class_name).append(" {").toString());
                // Without a template, each output slot is the field's Java expression followed by
                // `.trim()`, so every block must evaluate to a `String`.
                out.println("    public static String[] format(String[] input) {");
                out.println(new StringBuilder("        String[] output = new String[")
                		.append(fieldList.size()).append("];").toString());
                for (int i = 0; i < fieldList.size(); i++) {
                    Field field = fieldList.get(i);
                    out.println(new StringBuilder("        output[").append(i).
                    		append("] = (")
                            .append(field.javaStatement).append(").trim();").
                            toString());
                }
                out.println("        return output;");
                out.println("    }");
                out.println("}");
            } finally {
                out.close();
            }
            // A non-zero javac status aborts construction, so a SQL whose blocks are not valid
            // Java expressions never reaches the pool.
            int status = Main.compile(new String[] { new StringBuilder(
                    class_name).append(".java").toString() });
            if (status != 0)
                throw new Exception(new StringBuilder("\u7f16\u8bd1").append
                		(class_name).append(".java \u5931\u8d25: ").
                		append(status).toString());

            // Loaded by name from the compiled output, and reflected once here so each row only
            // pays for `invoke`.
            format_method = new CachedClassLoader().loadClass(class_name)
                    .getMethod("format", new Class[] { String[].class });
        }

        /**
         * One `%...%` block. Both indexes at -1 means not started, a begin index alone means open,
         * and an end index means closed with `javaStatement` ready.
         */
        private class Field {
            int stmtBeginIdx = -1;
            int stmtEndIdx = -1;
            String javaStatement;

            public boolean isWaitEndOfStatement(){
                if (stmtBeginIdx >= 0 && stmtEndIdx < 0)
                    return true;
                return false;
            }

            public boolean isEndStatement(){
                if (stmtEndIdx >= 0)
                    return true;
                return false;
            }

            public void beginStatement(int idx){
                stmtBeginIdx = idx;
            }

            //截取两个%之间的java语句, 并在parserStatement()中解析
            public void endPattern(StringBuffer sql, int idx){
                stmtEndIdx = idx;
                // The body between the two `%` signs, without them, trimmed, is the Java
                // expression for this parameter.
                javaStatement = sql.substring(stmtBeginIdx + 1, stmtEndIdx).trim();
                this.parserStatement();
            }

            //把语句中的$n替换成input[n-1]
            private void parserStatement(){
                StringBuffer stmt = new StringBuffer();
                Matcher m = pFieldIdx.matcher(this.javaStatement);
                while (m.find()) {
                	//取得域序号
                    int fIdx = Integer.parseInt(m.group(1));
                    // The count lives in the enclosing `SqlInfo`, so it ends as the largest `$n`
                    // across all blocks, for example 5 if one block uses `$2` and another `$5`.
                    if (fIdx > file_min_field_count)
                    	//记录文件中要求的最少域数目
                        file_min_field_count = fIdx;
                    // `$12` becomes `input[11]`; the pattern takes all consecutive digits, so
                    // `$12` is not read as `$1` followed by "2".
                    m.appendReplacement(stmt, new StringBuilder("input[").
                    		append(fIdx - 1).append("]").toString());
                }//while
                m.appendTail(stmt);
                this.javaStatement = stmt.toString();
            }
        }

    }

    //接口类－－用于判断相应记录是否入库
    //Filter式中的回调函数（CallBack Function ）
    public interface Filter {
        /**
         * Return false to skip the line; `lineNum` is the line's 1-based position in the file and
         * `fields` the split values before formatting.
         */
        public boolean isToDB(int lineNum, String[] fields);
    }

}
