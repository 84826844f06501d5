/*
 * Loads the lines of a text file into a database through one prepared statement whose parameters
 * come from Java expressions written inside the SQL. The constructor parses the SQL once per
 * distinct text, using a static cache. Each %...% pair becomes a ? parameter, and its expressions
 * are compiled into a generated static format method. Each file2db overload reads the file, sets
 * aside head and tail lines, splits each remaining line by delimiter, fixed byte widths or both,
 * applies the optional filter, and passes the fields to field2db. field2db runs format, lets set
 * variables override parameters, then executes or batches the statement.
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

public class File2DB2 {
	private final static Log4j log = new Log4j();
	
	private static Pattern	pFieldIdx	= Pattern.compile("\\$([0-9]{1,})");
	/**
	 * Keyed by the full SQL text, so every File2DB2 built from the same text in this JVM reuses
	 * one parsed statement and one compiled format class.
	 */
	private static Hashtable<String,SqlInfo> sqlInfoPool = new Hashtable<String,SqlInfo>();
	
	private SqlInfo sqlInfo;
	/**
	 * Fixed per-parameter values, indexed from 0 by parameter position; a non-null entry replaces
	 * the computed value for every row.
	 */
	private String[] vars;
	/**
	 * 0 executes each row at once; a positive value groups rows into JDBC batches of this size.
	 */
	private int batch_num = 0;	
	/**
	 * Counts rows added in the current file2db call; reset by each call and used afterwards to
	 * flush a partial batch.
	 */
	private int commit_num = 0;
	private LinkedList<String> headLines;
	private LinkedList<String> tailLines;
	private Filter filter;
	
	public static interface Filter {
		/**
		 * lineNum is the file line number of the row being processed, counting from 1 and
		 * including head lines; returning false skips the row without counting it.
		 */
		public boolean isToDB(int lineNum, String[] fields);
	}
	
	public static File2DB2 getInstance(String sql) throws Exception {
		return new File2DB2(sql);
	}
	
	public static void main(String[] args) throws Exception {
		// This SQL has no %...% pairs, so there are no parameters and no minimum field count.
		File2DB2 f2db = File2DB2.getInstance("VALUES(CURRENTTIMESTAMP)");
		Connection conn = ConnectionFactory.getConnection(true);
		
		// ICBC
		int[] icbc = new int[] {30,18,22,20,20,16,14,-1};
		f2db.file2db(conn, "ICBC.txt", icbc, 3);
		
		// UnionPay
		int[] up = new int[] {8,8,4,15,8,-1,4,6,12,6,4,6,6};
		// The -1 in the middle takes the rest of the current #-separated piece; end_line 1 keeps
		// the last line out as a trailer.
		f2db.file2db(conn, "UNIONPAY.txt", "#", up, 1, 1);
		
		// SPDB
		f2db.file2db(conn, "SPDB.txt","\\|", 2);
	}

	public File2DB2(String sql) throws Exception {
		// A new SQL text triggers parsing plus source generation and javac compilation in the
		// working directory; a cached one skips both.
		sqlInfo = sqlInfoPool.get(sql);
		if (sqlInfo == null) {
			sqlInfo = new SqlInfo(sql);
			sqlInfoPool.put(sql,sqlInfo);
		}
	}
	
	public void setBatchNum(int num) {
		this.batch_num = num;
	}

	public void setFilter(Filter filter) {
		this.filter = filter;
	}

	/**
	 * 设置输出字段的变量值。注意: 每条记录此变量都是一样的。
	 */
	public void setVar(int idx, String value) {
		if (vars == null) {
			// Sized to the parameter count; idx is 1-based like JDBC parameter indexes, so idx 0
			// or above the count throws ArrayIndexOutOfBoundsException.
			vars = new String[sqlInfo.getFieldCount()];
		}
		vars[idx-1] = value;
	}
	
	/**
	 * 清除输出字段的变量值
	 */
	public void clearVar() {
		vars = null;
	}
	
	/**
	 * 每次调用file2db处理某个文件时，都会将此文件的头部行记录在此处
	 */
	public LinkedList<String> getHeadLines() {
		return headLines;
	}
	
	/**
	 * 每次调用file2db处理某个文件时，都会将此文件的尾部行记录在此处
	 */
	public LinkedList<String> getTailLines() {
		return tailLines;
	}
	
	/**
	 * 每条记录的字段以指定的分隔符进行切割。
	 * @return 写入数据库的总记录条数。
	 */
	public int file2db(Connection conn, String filename, String delim) throws Exception {
		return file2db(conn, filename, delim, 1, 0);
	}
	
	public int file2db(Connection conn, String filename, String delim, int start_line) throws Exception {
		return file2db(conn, filename, delim, start_line, 0);
	}
	
	/**
	 * delim is a regular expression passed to String.split, so a pipe must be given as "\\|", and
	 * trailing empty fields are kept. Lines before start_line go to headLines and the last
	 * |end_line| lines go to tailLines; neither is written.
	 */
	public int file2db(Connection conn, String filename, String delim, int start_line, int end_line) throws Exception {
		try (PreparedStatement pstmt = conn.prepareStatement(sqlInfo.pstmt_sql);
				BufferedReader in = new BufferedReader(new FileReader(filename))) {
			String line, fields[];
			int lineNum=0, realNum=0;
			// A negative end_line counts as its magnitude, so -2 and 2 both keep two trailer
			// lines.
			end_line = Math.abs(end_line);
			// Fresh lists on each call, so the getters reflect only the most recent file.
			this.headLines = new LinkedList<String>();
			this.tailLines = new LinkedList<String>();
			commit_num = 0;
			while((line=in.readLine()) != null) {
				lineNum++;

				// 头部
				if (start_line > lineNum) {
					headLines.addLast(line);
					continue;
				}
			
				// 尾部
				if (end_line > 0) {
					// The tail list is a window of end_line lines: a line is processed only after
					// end_line newer lines have been read. With end_line 2 and five lines, lines 1 to
					// 3 are written and tailLines ends as [4, 5]. The line processed is then number
					// lineNum - end_line.
					tailLines.addLast(line);
					if (tailLines.size() <= end_line) continue;
					else line = tailLines.removeFirst();
				}
			
				// 转换
				fields = line.split(delim, -1);
				// 字段数不够
				if (fields.length < sqlInfo.file_min_field_count) {
					// file_min_field_count is the highest $n used, so with $3 in the SQL, "a|b"
					// split on "\\|" gives two fields and is skipped. The logged number, lineNum -
					// end_line, is the line actually taken from the tail window.
					log.warn("不合格的行：[",lineNum - end_line,"]",line);
					continue;
				}

				// 应用过滤器
				if (filter != null && !filter.isToDB(lineNum - end_line, fields)) continue;
			
				// 写库
				field2db(pstmt, fields);

				realNum++;
			}
		
			// Sends the rows left after the last full batch; with batch_num 100 and 250 rows, 50
			// are flushed here. With batch_num 0, rows were already executed one by one.
			if (batch_num > 0 && commit_num % batch_num > 0) {
				pstmt.executeBatch();
			}
			return realNum;
		}
	}
	
	/**
	 *  每条记录按照指定的长度进行切割。
	 * @return 写入数据库的总记录条数。
	 */
	public int file2db(Connection conn, String filename, int[] flengths) throws Exception {
		return file2db(conn, filename, flengths, 1, 0);
	}
	
	public int file2db(Connection conn, String filename, int[] flengths, int start_line) throws Exception {
		return file2db(conn, filename, flengths, start_line, 0);
	}
	
	public int file2db(Connection conn, String filename, int[] flengths, int start_line, int end_line) throws Exception {
		// Checked once up front because every line is cut into exactly flengths.length fields, so
		// too few widths would fail on every line.
		int fcount = flengths.length;
		// 字段个数不足
		if (fcount < sqlInfo.file_min_field_count) {
			throw new Exception("域长度数组的长度<SQL语句要求的长度："+fcount+"<"+sqlInfo.file_min_field_count);
		}
		
		try (PreparedStatement pstmt = conn.prepareStatement(sqlInfo.pstmt_sql);
				BufferedReader in = new BufferedReader(new FileReader(filename))) {
			String line, fields[];
			int lineNum=0, realNum = 0;
			end_line = Math.abs(end_line);
			this.headLines = new LinkedList<String>();
			this.tailLines = new LinkedList<String>();
			commit_num = 0;
			while((line=in.readLine()) != null) {
				lineNum++;

				// 头部
				if (start_line > lineNum) {
					headLines.addLast(line);
					continue;
				}
			
				// 尾部
				if (end_line > 0) {
					tailLines.addLast(line);
					if (tailLines.size() <= end_line) continue;
					else line = tailLines.removeFirst();
				}
			
				// 转换
				try {
					// The catch also covers filter and field2db, so an IndexOutOfBoundsException
					// from either is logged as a bad line and the loop continues.
					fields = split(line, flengths);
	
					// 应用过滤器
					if (filter != null && !filter.isToDB(lineNum - end_line, fields)) continue;
				
					// 写库
					field2db(pstmt, fields);
				
					realNum ++;
				}
				catch (IndexOutOfBoundsException e) {
					// 不合格行
					log.warn("不合格的行：[",lineNum - end_line,"]",line);
				}
			}
		
			if (batch_num > 0 && commit_num % batch_num > 0) {
				pstmt.executeBatch();
			}
			return realNum;
		}
	}
	
	/**
	 * 每条记录的字段以指定的分隔符进行切割。
	 * 然后每个字段再按照指定的长度进行切割。
	 * @return 写入数据库的总记录条数。
	 */	
	public int file2db(Connection conn, String filename, String delim, int[] flengths) throws Exception {
		return file2db(conn, filename, delim, flengths, 1, 0);
	}
	
	public int file2db(Connection conn, String filename, String delim, int[] flengths, int start_line) throws Exception {
		return file2db(conn, filename, delim, flengths, start_line, 0);
	}

	public int file2db(Connection conn, String filename, String delim, int[] flengths, int start_line, int end_line) throws Exception {
		int fcount = flengths.length;
		// 字段个数不足
		if (fcount < sqlInfo.file_min_field_count) {
			throw new Exception("域长度数组的长度<SQL语句要求的长度："+fcount+"<"+sqlInfo.file_min_field_count);
		}
		
		try (PreparedStatement pstmt = conn.prepareStatement(sqlInfo.pstmt_sql);
				BufferedReader in = new BufferedReader(new FileReader(filename))) {
			String line;
			String[] fields;
			int lineNum=0, realNum = 0;
			end_line = Math.abs(end_line);
			this.headLines = new LinkedList<String>();
			this.tailLines = new LinkedList<String>();
			commit_num = 0;
			while((line=in.readLine()) != null) {
				lineNum++;

				// 头部
				if (start_line > lineNum) {
					headLines.addLast(line);
					continue;
				}
			
				// 尾部
				if (end_line > 0) {
					tailLines.addLast(line);
					if (tailLines.size() <= end_line) continue;
					else line = tailLines.removeFirst();
				}
			
				// 转换
				try {
					// split throws when a piece is shorter than its widths; null sends that line
					// to the bad-line branch below, as does a result shortened by too few pieces.
					fields = split(line, delim, flengths);
				}
				catch (IndexOutOfBoundsException e) {
					fields = null;
				}
				// 字段数不够, 或者某段不够长
				if (fields == null || fields.length < sqlInfo.file_min_field_count) {
					log.warn("不合格的行：[",lineNum - end_line,"]",line);
					continue;
				}

				// 应用过滤器
				if (filter != null && !filter.isToDB(lineNum - end_line, fields)) continue;
			
				// 写库
				field2db(pstmt, fields);
			
				realNum ++;
			}
		
			if (batch_num > 0 && commit_num % batch_num > 0) {
				pstmt.executeBatch();
			}
			return realNum;
		}
	}
	/**
	 * Cuts by byte widths in the platform default encoding, so multi-byte characters count by
	 * bytes. With {3,2,-1} and "abcdeXYZ" the fields are "abc", "de" and "XYZ". A shorter line
	 * throws IndexOutOfBoundsException from the String constructor.
	 */
	private String[] split(String line, int[] flengths) {
		String[] strs = new String[flengths.length];
		byte[] bline = line.getBytes();
		int offset = 0;
		
		for (int i = 0; i < flengths.length; i++) {
			if (flengths[i] < 0) {
				// A negative last width takes all remaining bytes, however many.
				if (flengths.length == i + 1) {
					strs[i] = new String(bline, offset, bline.length - offset);
					return strs;
				}
				else {
					// A negative width elsewhere is rewritten in the caller's array as its
					// absolute value and then cut as a fixed width.
					flengths[i] = Math.abs(flengths[i]);
				}
			}
			
			strs[i] = new String(bline, offset, flengths[i]);
			offset += flengths[i];
		}
		return strs;
	}
	
	/**
	 * Each delimited piece is cut by the lengths, continuing where the previous piece stopped. A
	 * negative length takes the rest of the current piece and moves on to the next piece. With
	 * lengths {2,-1,3} and "abXY#123", the fields are "ab", "XY" and "123". The fields end at the
	 * last position filled, and a piece shorter than its length throws IndexOutOfBoundsException.
	 */
	private String[] split(String line, String delim, int[] flengths) {
		String[] strs = new String[flengths.length];
		String[] lines = line.split(delim, -1);
		int idx = 0;
		for (int k = 0; k < lines.length; k++) {
			byte[] bline = lines[k].getBytes();
			int offset = 0;
			// Resumes at idx, so widths are used across pieces in order. With {2,3} and "abXYZ#QQ"
			// the first piece yields "ab" and "XYZ", and the second adds nothing because all
			// widths are used.
			for (int i = idx; i < flengths.length; i++) {
				if (flengths[i] < 0) {
					strs[idx++] = new String(bline, offset, bline.length - offset);
					break;
				}
				
				strs[idx++] = new String(bline, offset, flengths[i]);
				offset += flengths[i];
			}
		}
		// Keeps only filled positions, so a line with too few pieces gives a shorter array that
		// the caller rejects by length.
		return Arrays.copyOf(strs, idx);
	}
	
	private void field2db(PreparedStatement pstmt, String[] field) throws Exception {
		try {
			// The array is wrapped in Object[] so reflection passes it as the single String[]
			// argument of the static format method; the result holds one value per ? parameter.
			String[] values = (String[]) sqlInfo.format_method.invoke(null, new Object[] {field});

			// 设定值
			for (int i = 0; i < values.length; i++) {
				// 使用变量值
				if (vars != null &&  vars[i] != null) {
					// vars and values share the parameter count as length, so index i and JDBC
					// position i+1 line up; a set variable wins over the computed value.
					pstmt.setString(i+1, vars[i]);
				}
				// 使用文件值
				else {
					pstmt.setString(i+1, values[i]);
				}
			}

			// 提交
			if (batch_num > 0) {
				pstmt.addBatch();
				++commit_num;
				// Runs the batch each time the count reaches a multiple of batch_num; the calling
				// file2db flushes the remainder.
				if (commit_num % batch_num == 0) {
					pstmt.executeBatch();
				}
			}
			else {
				pstmt.executeUpdate();
			}
		}
		catch(InvocationTargetException e) {
			// Unwraps exceptions thrown inside the generated code, so callers see the original
			// exception.
			throw (Exception)e.getTargetException();
		}
	}

	/**
	 * Parsed form of one SQL text: the rewritten SQL with ? markers, one expression per parameter,
	 * the highest $n referenced and the compiled format method.
	 */
	private class SqlInfo {
		private ArrayList<Field> fieldList = new ArrayList<Field>();
		private int file_min_field_count = 0;
		private String pstmt_sql;
		private Method format_method;
		
		public SqlInfo(String sql) throws Exception {
			parser(sql);
			StringBuilder class_name = new StringBuilder();
			// The name is this class's qualified name with dots replaced, plus the hex of the SQL
			// hash code, so the same SQL maps to the same generated file name.
			class_name.append(File2DB2.class.getName().replace('.', '_'))
					  .append("_")
					  .append(ToolBox.b2HEX(ToolBox.int2b(sql.hashCode())));
			buildFmtMethod(class_name.toString());
		}
		
		public int getFieldCount() {
			return fieldList.size();
		}
		
		/**
		 * Works on % marks in pairs: the opening % records its position, and the closing one takes
		 * the text between them as a Java expression and replaces the whole span with ?. For
		 * example, "INSERT INTO T VALUES(%$1%, %$2.substring(0,4)%)" becomes "INSERT INTO T
		 * VALUES(?, ?)", with expressions input[0] and input[1].substring(0,4) and a minimum field
		 * count of 2.
		 */
		private void parser(String in_sql) throws Exception {
			StringBuffer sql = new StringBuffer(in_sql);
			int tag_idx = 0;
			Field field = new Field();

			// 依次查看所有%
			while ((tag_idx = sql.indexOf("%", tag_idx + 1)) != -1) {
				// 如果是连续两个%,那么是普通字符%
				if (tag_idx + 1 < sql.length() && sql.charAt(tag_idx+1) == '%') {
					// "%%" is stepped over as a pair and left in the SQL unchanged.
					tag_idx++;
					continue;
				}
				
				// 如果存在前%，表示处理后%
				if (field.isWaitEndOfStatement()) {
					field.endPattern(sql, tag_idx);
					fieldList.add(field);
					
					sql.replace(field.stmtBeginIdx, field.stmtEndIdx+1, "?");
					// The replacement shortens the buffer, so scanning restarts just after the new
					// ?.
					tag_idx = field.stmtBeginIdx; // 重置位置
				}
				else {
					// 如果处于语句已结束状态，重新创建所处理过的下一个字段
					if (field.isEndStatement()) {
						// A finished Field is already in fieldList, so the next pair needs a fresh
						// one.
						field = new Field();
					}
					
					// 第一个处理的是：前%
					field.beginStatement(tag_idx);
				}
			}
			
			// 处理后%不齐全
			if (field.isWaitEndOfStatement()) {
				// An odd number of unpaired % marks leaves an expression begun but unclosed, which
				// fails parsing.
				throw new Exception("解析sql失败, 请检查%是否配对!");
			}
			
			pstmt_sql = sql.toString();
		}
		
		private void buildFmtMethod(String class_name) throws Exception {
			// The source file is written to the current working directory under the class name.
			PrintWriter out = new PrintWriter(new FileWriter(class_name + ".java"));
			
			// 根据模板生成代码
			try (BufferedReader temp = new BufferedReader(new FileReader("format_method_template.java"))) {
				// With a template, #CLASS_NAME# and #OUTPUT_SIZE# are substituted. The lines
				// between #BEGIN_FORMAT_STATEMENTS# and #END_FORMAT_STATEMENTS# are emitted once
				// per parameter, filling #OUTPUT_INDEX#, #FORMAT_STATEMENT# and #OUTPUT_SIZE#.
				String line;
				while ((line=temp.readLine()) != null) {
					// 类名
					if (line.indexOf("#CLASS_NAME#") >= 0) {
						out.println(line.replaceAll("#CLASS_NAME#", class_name));
						continue; // 下一行
					}
					
					// 输出字段个数
					if (line.indexOf("#OUTPUT_SIZE#") >= 0) {
						out.println(line.replaceAll("#OUTPUT_SIZE#", String.valueOf(fieldList.size())));
						continue; // 下一行
					}
					
					// 动态代码
					if (line.indexOf("#BEGIN_FORMAT_STATEMENTS#") >= 0) {
						ArrayList<String> fmt_lines = new ArrayList<String>();
						while ((line=temp.readLine()) != null) {
							if (line.indexOf("#END_FORMAT_STATEMENTS#") >= 0) {
								break;
							}
							fmt_lines.add(line);
						}
						
						for (int i = 0; i < fieldList.size(); i++) {
							Field field = fieldList.get(i);
							
							for (int j = 0; j < fmt_lines.size(); j++) {
								String fmt_line = fmt_lines.get(j);
								
								if (fmt_line.indexOf("#OUTPUT_INDEX#") >= 0) {
									fmt_line = fmt_line.replaceAll("#OUTPUT_INDEX#", String.valueOf(i));
								}
								
								if (fmt_line.indexOf("#FORMAT_STATEMENT#") >= 0) {
									fmt_line = fmt_line.replace("#FORMAT_STATEMENT#", field.javaStatement);
								}
								
								if (fmt_line.indexOf("#OUTPUT_SIZE#") >= 0) {
									fmt_line = fmt_line.replaceAll("#OUTPUT_SIZE#", String.valueOf(fieldList.size()));
								}
								
								out.println(fmt_line);
							}
						}
						
						continue; // 下一行
					}

					out.println(line); // 其它行
				}
			}
			catch (FileNotFoundException e) {
				// 生成代码
				out.println("public class " + class_name + " {");
				out.println("    public static String[] format(String[] input) {");
				out.println("        String[] output = new String[" + fieldList.size() + "];");
				for (int i = 0; i < fieldList.size(); i++) {
					Field field = fieldList.get(i);
					out.println("        output[" + i + "] = (" + field.javaStatement + ").trim();");
				}
				out.println("        return output;");
				out.println("    }");
				out.println("}");
			}
			finally {
				out.close();
			}
			
			// 编译
			int status = Main.compile(new String[] {class_name + ".java"});
			// javac runs in-process, and a non-zero status aborts construction. On success, the
			// class is loaded by name and its format(String[]) is kept for field2db to invoke
			// statically.
			if (status != 0) {
				throw new Exception("编译" + class_name + ".java 失败: " + status);
			}
			
			// 加载
			format_method = new CachedClassLoader().loadClass(class_name).getMethod("format", String[].class);
		}
		
		private class Field {
			int stmtBeginIdx = -1; // 开始语句偏移位置
			int stmtEndIdx = -1; // 结束语句偏移位置
			String javaStatement; // 处理%之间的Java语句
			
			/**
			 * Begun but not yet closed by a matching %.
			 */
			public boolean isWaitEndOfStatement() {
				return stmtBeginIdx >= 0 && stmtEndIdx < 0;
			}
			public boolean isEndStatement() {
				return stmtEndIdx >= 0;
			}
			
			public void beginStatement(int idx) {
				stmtBeginIdx = idx;
			}
			
			public void endPattern(StringBuffer sql, int idx) {
				stmtEndIdx = idx;
				// 截取中间部分
				javaStatement = sql.substring(stmtBeginIdx+1, stmtEndIdx).trim();
				// 处理$[0-9]+
				parserStatement();
			}
			
			/**
			 * Rewrites each $n to input[n-1] and raises the enclosing SqlInfo's
			 * file_min_field_count to the largest n seen. For example, "$3+$1" becomes
			 * "input[2]+input[0]" and the minimum becomes at least 3.
			 */
			private void parserStatement() {
				StringBuffer stmt = new StringBuffer();
				Matcher m = File2DB2.pFieldIdx.matcher(javaStatement);
				while (m.find()) {
					int fIdx = Integer.parseInt(m.group(1));
					if (fIdx > file_min_field_count) {
						file_min_field_count = fIdx;
					}
					fIdx = fIdx-1;
					m.appendReplacement(stmt, "input[" + fIdx + "]");
				}
				m.appendTail(stmt);
				javaStatement = stmt.toString();
			}
		}
	}
}
