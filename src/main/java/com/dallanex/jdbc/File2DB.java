/*
 * Loads text files into a database through a prepared statement whose parameters come from Java
 * code generated from the SQL. SqlInfo turns each %expr% in the SQL into a "?" placeholder plus an
 * expression over $n field references. It then writes, compiles and loads a class whose static
 * format method maps a row's fields to parameter values, or returns null to drop the row. SqlInfo
 * objects are cached in a static pool, so each SQL and filter case is compiled once. The file2db
 * overloads split each line by delimiter, fixed widths or both, hold back header and trailer
 * lines, apply an optional Filter and pass fields to field2db, which binds and executes or
 * batches; committing is left to the caller.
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
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class File2DB {
	private static final Log4j log = new Log4j();
	/**
	 * Matches a field reference such as $12 and captures its digits.
	 */
	private static Pattern pFieldIdx;
	/**
	 * Shared by all instances and keyed by the SQL text, or by SQL, a newline and the filter case;
	 * each entry carries a compiled format method.
	 */
	private static Hashtable<String, File2DB.SqlInfo> sqlInfoPool;
	private HashMap columMap;
	private File2DB.SqlInfo sqlInfo;
	/**
	 * Per-parameter overrides set through setVar; a non-null entry replaces the computed value of
	 * the same parameter for every row.
	 */
	private String[] vars;
	/**
	 * Lines before start_line and the last end_line lines from the most recent file2db call; null
	 * before the first call.
	 */
	private LinkedList<String> headLines;
	private LinkedList<String> tailLines;
	private File2DB.Filter filter;
	/**
	 * 0 runs each row with executeUpdate; a positive value batches rows and executes every
	 * batch_num of them.
	 */
	private int batch_num = 0;
	/**
	 * Rows added to the batch during one file2db call, counted so the remainder can be flushed at
	 * end of file.
	 */
	private int commit_num = 0;

	/**
	 * On a pool miss, SqlInfo parses the SQL and compiles its format class, which is the slow
	 * path; later instances with the same SQL reuse the cached entry.
	 */
	public File2DB(String sql) throws Exception {
		this.columMap = new HashMap();
		this.sqlInfo = sqlInfoPool.get(sql);
		if (this.sqlInfo == null) {
			this.sqlInfo = new File2DB.SqlInfo(sql);
			sqlInfoPool.put(sql, this.sqlInfo);
		}

	}

	/**
	 * Like the one-argument constructor, but the generated format method returns null, dropping
	 * the row, whenever filterCase is true.
	 */
	public File2DB(String sql, String filterCase) throws Exception {
		this.columMap = new HashMap();
		// The filter case is compiled into the format class, so it is part of the key.
		this.sqlInfo = sqlInfoPool.get(sql + "\n" + filterCase);
		if (this.sqlInfo == null) {
			this.sqlInfo = new File2DB.SqlInfo(sql, filterCase);
			sqlInfoPool.put(sql + "\n" + filterCase, this.sqlInfo);
		}

	}

	public static File2DB getInstance(String sql) throws Exception {
		return new File2DB(sql);
	}

	public static File2DB getInstance(String sql, String filterCase)
			throws Exception {
		return new File2DB(sql, filterCase);
	}

	/**
	 * The filter case drops rows whose first field equals 1000, and the rest go in as (id,
	 * amount); file2db does not commit, so commit is called here.
	 */
	public static void main(String[] args) throws Exception {
		File2DB f2db = getInstance(
				"INSERT INTO test.test(id, amount)     VALUES (%$1%, %$2%)",
				"$1.equals(\"1000\")");
		Connection conn = ConnectionFactory.getConnection("jdbc230ps");
		f2db.file2db(conn, "test.txt", ",");
		conn.commit();
	}

	public void setBatchNum(int num) {
		this.batch_num = num;
	}

	public void setFilter(File2DB.Filter filter) {
		this.filter = filter;
	}

	/**
	 * idx is 1-based in placeholder order: setVar(2, "x") stores vars[1] and binds x as the second
	 * parameter. The array is sized by the field count on first use.
	 */
	public void setVar(int idx, String value) {
		if (this.vars == null) {
			this.vars = new String[this.sqlInfo.getFieldCount()];
		}

		this.vars[idx - 1] = value;
	}

	/**
	 * Later rows use only computed values.
	 */
	public void clearVar() {
		this.vars = null;
	}

	public LinkedList<String> getHeadLines() {
		return this.headLines;
	}

	public LinkedList<String> getTailLines() {
		return this.tailLines;
	}

	public int file2db(Connection conn, String filename, String delim)
			throws Exception {
		return this.file2db(conn, filename, delim, 1, 0);
	}

	public int file2db(Connection conn, String filename, String delim,
			int start_line) throws Exception {
		return this.file2db(conn, filename, delim, start_line, 0);
	}

	/**
	 * Returns the rows sent to the database, not counting lines that are malformed, rejected by
	 * the Filter or dropped by the filter case.
	 */
	public int file2db(Connection conn, String filename, String delim,
			int start_line, int end_line) throws Exception {
		try (PreparedStatement pstmt = conn
				.prepareStatement(this.sqlInfo.pstmt_sql);
				BufferedReader in = new BufferedReader(new FileReader(filename))) {
			int lineNum = 0;
			int realNum = 0;
			// A negative end_line means the same as its absolute value.
			end_line = Math.abs(end_line);
			this.headLines = new LinkedList();
			this.tailLines = new LinkedList();
			this.commit_num = 0;

			while (true) {
				String line = in.readLine();
				if (line == null) {
					// Flushes a partly filled batch: with batch_num 3 and 7 rows, 6 were executed
					// in field2db and the 7th runs here.
					if (this.batch_num > 0 && this.commit_num % this.batch_num > 0) {
						pstmt.executeBatch();
					}

					return realNum;
				}

				if (start_line > ++lineNum) {
					this.headLines.addLast(line);
				} else {
					if (end_line > 0) {
						this.tailLines.addLast(line);
						if (this.tailLines.size() <= end_line) {
							continue;
						}

						// The line loaded is end_line lines before the one just read, so the filter
						// and warnings are given lineNum - end_line.
						line = this.tailLines.removeFirst();
					}

					// delim is a regular expression, and limit -1 keeps trailing empty fields, so
					// "1,," with "," gives three fields.
					String[] fields = line.split(delim, -1);
					// file_min_field_count is the highest $n used in the SQL or filter case; a
					// line with fewer fields is logged with its line number and skipped.
					if (fields.length < this.sqlInfo.file_min_field_count) {
						log.warn(new Object[] { "\u4e0d\u5408\u683c\u7684\u884c\uff1a[",
								Integer.valueOf(lineNum - end_line), "]", line });
					} else {
						// The Filter sees the raw fields before the format method runs.
						if (this.filter == null
								|| this.filter.isToDB(lineNum - end_line, fields)) {
							if (this.field2db(pstmt, fields)) {
								++realNum;
							}
						}
					}
				}
			}
		}
	}

	public int file2db(Connection conn, String filename, int[] flengths)
			throws Exception {
		return this.file2db(conn, filename, flengths, 1, 0);
	}

	public int file2db(Connection conn, String filename, int[] flengths,
			int start_line) throws Exception {
		return this.file2db(conn, filename, flengths, start_line, 0);
	}

	/**
	 * Widths count bytes of the line in the platform default charset, so a multi-byte character
	 * takes several.
	 */
	public int file2db(Connection conn, String filename, int[] flengths,
			int start_line, int end_line) throws Exception {
		int fcount = flengths.length;
		// Fails before opening the file when there are fewer widths than the highest $n
		// referenced.
		if (fcount < this.sqlInfo.file_min_field_count) {
			throw new Exception("\u57df\u957f\u5ea6\u6570\u7ec4\u7684\u957f\u5ea6<SQL\u8bed\u53e5\u8981\u6c42\u7684\u957f\u5ea6\uff1a"
					+ fcount + "<" + this.sqlInfo.file_min_field_count);
		} else {
			try (PreparedStatement pstmt = conn
					.prepareStatement(this.sqlInfo.pstmt_sql);
					BufferedReader in = new BufferedReader(new FileReader(filename))) {
				int lineNum = 0;
				int realNum = 0;
				end_line = Math.abs(end_line);
				this.headLines = new LinkedList();
				this.tailLines = new LinkedList();
				this.commit_num = 0;

				while (true) {
					String line = in.readLine();
					if (line == null) {
						if (this.batch_num > 0
								&& this.commit_num % this.batch_num > 0) {
							pstmt.executeBatch();
						}

						return realNum;
					}

					++lineNum;
					if (start_line > lineNum) {
						this.headLines.addLast(line);
					} else {
						if (end_line > 0) {
							this.tailLines.addLast(line);
							if (this.tailLines.size() <= end_line) {
								continue;
							}

							line = this.tailLines.removeFirst();
						}

						// Any IndexOutOfBoundsException in this block, such as from a line too
						// short for its widths, is logged as a malformed line and the line is
						// skipped.
						try {
							String[] fields = this.split(line, flengths);
							if (this.filter == null
									|| this.filter.isToDB(lineNum - end_line, fields)) {
								if (this.field2db(pstmt, fields)) {
									++realNum;
								}
							}
						} catch (IndexOutOfBoundsException e) {
							log.warn(new Object[] { "\u4e0d\u5408\u683c\u7684\u884c\uff1a["
									, Integer.valueOf(lineNum - end_line), "]", line });
						}
					}
				}
			}
		}
	}

	public int file2db(Connection conn, String filename, String delim,
			int[] flengths) throws Exception {
		return this.file2db(conn, filename, delim, flengths, 1, 0);
	}

	public int file2db(Connection conn, String filename, String delim,
			int[] flengths, int start_line) throws Exception {
		return this.file2db(conn, filename, delim, flengths, start_line, 0);
	}

	/**
	 * Each delimited piece is cut further by the widths, as in split(line, delim, flengths).
	 */
	public int file2db(Connection conn, String filename, String delim,
			int[] flengths, int start_line, int end_line) throws Exception {
		int fcount = flengths.length;
		if (fcount < this.sqlInfo.file_min_field_count) {
			throw new Exception("\u57df\u957f\u5ea6\u6570\u7ec4\u7684\u957f\u5ea6<SQL\u8bed\u53e5\u8981\u6c42\u7684\u957f\u5ea6\uff1a"
					+ fcount + "<" + this.sqlInfo.file_min_field_count);
		} else {
			try (PreparedStatement pstmt = conn
					.prepareStatement(this.sqlInfo.pstmt_sql);
					BufferedReader in = new BufferedReader(new FileReader(filename))) {
				int lineNum = 0;
				int realNum = 0;
				end_line = Math.abs(end_line);
				this.headLines = new LinkedList();
				this.tailLines = new LinkedList();
				this.commit_num = 0;

				while (true) {
					String line = in.readLine();
					if (line == null) {
						if (this.batch_num > 0
								&& this.commit_num % this.batch_num > 0) {
							pstmt.executeBatch();
						}

						return realNum;
					}

					++lineNum;
					if (start_line > lineNum) {
						this.headLines.addLast(line);
					} else {
						if (end_line > 0) {
							this.tailLines.addLast(line);
							if (this.tailLines.size() <= end_line) {
								continue;
							}

							line = this.tailLines.removeFirst();
						}

						String[] fields;
						// A piece shorter than its width gives null fields, reported the same way
						// as too few fields.
						try {
							fields = this.split(line, delim, flengths);
						} catch (IndexOutOfBoundsException e) {
							fields = null;
						}
						if (fields == null || fields.length < this.sqlInfo.file_min_field_count) {
							log.warn(new Object[] { "\u4e0d\u5408\u683c\u7684\u884c\uff1a["
									, Integer.valueOf(lineNum - end_line), "]", line });
						} else {

							if (this.filter == null
									|| this.filter.isToDB(lineNum - end_line, fields)) {
								if (this.field2db(pstmt, fields)) {
									++realNum;
								}
							}

						}
					}
				}
			}
		}
	}

	/**
	 * Cuts the bytes in order: with {3,2,-1}, "abc12rest" gives "abc", "12", "rest". A negative
	 * last width takes the remaining bytes, even none; a width past the end throws
	 * IndexOutOfBoundsException.
	 */
	private String[] split(String line, int[] flengths) {
		String[] strs = new String[flengths.length];
		byte[] bline = line.getBytes();
		int offset = 0;

		for (int i = 0; i < flengths.length; ++i) {
			// A negative width that is not last is used as its absolute value.
			if (flengths[i] < 0) {
				if (flengths.length == i + 1) {
					strs[i] = new String(bline, offset, bline.length - offset);
					return strs;
				}

				flengths[i] = Math.abs(flengths[i]);
			}

			strs[i] = new String(bline, offset, flengths[i]);
			offset += flengths[i];
		}

		return strs;
	}

	/**
	 * Pieces after the last slot is filled are ignored, because the inner loop starts at idx; the
	 * result is trimmed to the slots filled, which the caller checks against the field count.
	 */
	private String[] split(String line, String delim, int[] flengths) {
		String[] strs = new String[flengths.length];
		String[] lines = line.split(delim, -1);
		int idx = 0;

		// Each delimited piece is cut by the widths from where the last piece stopped, and a
		// negative width takes the rest of the piece. With {2,-1,-1}, "ab12,xyz" gives "ab", "12",
		// "xyz"; the fields end at the last slot a piece reaches, and a piece shorter than its
		// width throws IndexOutOfBoundsException.
		for (int k = 0; k < lines.length; ++k) {
			byte[] bline = lines[k].getBytes();
			int offset = 0;

			for (int i = idx; i < flengths.length; ++i) {
				if (flengths[i] < 0) {
					strs[idx++] = new String(bline, offset,
							bline.length - offset);
					break;
				}

				strs[idx++] = new String(bline, offset, flengths[i]);
				offset += flengths[i];
			}
		}

		return Arrays.copyOf(strs, idx);
	}

	/**
	 * Returns false when the filter case drops the row.
	 */
	private boolean field2db(PreparedStatement pstmt, String[] field)
			throws Exception {
		try {
			ParameterMetaData md = pstmt.getParameterMetaData();
			// The static format method maps the raw fields to one string per placeholder, in SQL
			// order.
			String[] values = (String[]) this.sqlInfo.format_method.invoke(
					null, new Object[] { field });
			if (values == null) {
				log.info(new Object[] { "Field2db\u8fc7\u6ee4\u6570\u636e!" });
				return false;
			}

			// values.length equals the number of placeholders, so i + 1 is the JDBC parameter
			// index.
			for (int i = 0; i < values.length; ++i) {
				String parameterClassName = md.getParameterClassName(i + 1);
				Object columValue;
				// Only String parameters are bound as text; any other type is parsed as an int, so
				// a non-integer value or override throws NumberFormatException out of file2db.
				if (parameterClassName.equals("java.lang.String")) {
					if (this.vars != null && this.vars[i] != null) {
						columValue = this.vars[i];
					} else {
						columValue = values[i];
					}
				} else if (this.vars != null && this.vars[i] != null) {
					columValue = Integer.valueOf(Integer.parseInt(this.vars[i]));
				} else {
					columValue = Integer.valueOf(Integer.parseInt(values[i]));
				}

				pstmt.setObject(i + 1, columValue);
			}

			// With batch_num 100, rows are executed here in groups of 100; the caller flushes any
			// remainder at end of file.
			if (this.batch_num > 0) {
				pstmt.addBatch();
				++this.commit_num;
				if (this.commit_num % this.batch_num == 0) {
					pstmt.executeBatch();
				}
			} else {
				pstmt.executeUpdate();
			}
			return true;
		} catch (InvocationTargetException e) {
			// Unwraps exceptions thrown inside the generated code so callers see the original one.
			throw (Exception) e.getTargetException();
		}
	}

	static {
		pFieldIdx = Pattern.compile("\\$([0-9]{1,})");
		sqlInfoPool = new Hashtable();
	}

	/**
	 * Parsed form of one SQL and filter case: placeholder SQL, field expressions, minimum field
	 * count and the loaded format method.
	 */
	private class SqlInfo {
		private ArrayList<File2DB.SqlInfo.Field> fieldList = new ArrayList();
		private int file_min_field_count = 0;
		private String pstmt_sql;
		private Method format_method;
		/**
		 * The default case is always false, so the generated code drops no row.
		 */
		private String filterCase = "1==0";

		public String getFilterCase() {
			return this.filterCase;
		}

		public void setFilterCase(String filterCase) {
			this.filterCase = filterCase;
		}

		/**
		 * parser must run first because buildFmtMethod writes one statement per parsed field. The
		 * class name is File2DB's qualified name with dots as underscores, plus the hex of the
		 * key's hash code.
		 */
		public SqlInfo(String sql) throws Exception {
			this.parser(sql);
			int key = sql.hashCode();
			this.buildFmtMethod(File2DB.class.getName().replace('.', '_')
					+ "_" + ToolBox.b2HEX(ToolBox.int2b(key)));
		}

		/**
		 * The hashed key matches the pool key: SQL and filter case joined by a newline.
		 */
		public SqlInfo(String sql, String filterCase) throws Exception {
			this.filterCase = filterCase;
			this.parser(sql);
			int key = (sql + "\n" + filterCase).hashCode();
			this.buildFmtMethod(File2DB.class.getName().replace('.', '_')
					+ "_" + ToolBox.b2HEX(ToolBox.int2b(key)));
		}

		public int getFieldCount() {
			return this.fieldList.size();
		}

		// Replaces each %expr% in the SQL with "?" and keeps expr as a field; "%%" is skipped.
		private void parser(String in_sql) throws Exception {
			StringBuffer sql = new StringBuffer(in_sql);
			int tag_idx = 0;
			File2DB.SqlInfo.Field field = this.new Field();

			while (true) {
				// Example: VALUES (%$1%, %$2%) becomes VALUES (?, ?) with fields input[0] and
				// input[1] and a minimum field count of 2.
				tag_idx = sql.indexOf("%", tag_idx + 1);
				if (tag_idx == -1) {
					// Running out of % while a field is open means the % signs are unbalanced.
					if (field.isWaitEndOfStatement()) {
						throw new Exception("\u89e3\u6790sql\u5931\u8d25, \u8bf7\u68c0\u67e5%\u662f\u5426\u914d\u5bf9!");
					}

					this.pstmt_sql = sql.toString();
					return;
				}

				// Two adjacent % stay in the SQL unchanged and neither open nor close a field.
				if (tag_idx + 1 < sql.length()
						&& sql.charAt(tag_idx + 1) == '%') {
					++tag_idx;
				} else if (field.isWaitEndOfStatement()) {
					field.endPattern(sql, tag_idx);
					this.fieldList.add(field);
					// Replacing the span, both % included, with one "?" shifts later text, so the
					// next search starts just past the inserted "?".
					sql.replace(field.stmtBeginIdx, field.stmtEndIdx + 1, "?");
					tag_idx = field.stmtBeginIdx;
				} else {
					// A closed field is already in fieldList, so the next span needs a fresh
					// Field.
					if (field.isEndStatement()) {
						field = this.new Field();
					}

					field.beginStatement(tag_idx);
				}
			}
		}

		// Writes a Java source with a static format(String[]) method (from the
		// template file if present), compiles it and loads the method.
		private void buildFmtMethod(String class_name) throws Exception {
			// The source is written as class_name.java in the working directory, where the
			// template is also looked up; without a template the built-in class below is written.
			PrintWriter out = new PrintWriter(new FileWriter(class_name
					+ ".java"));

			try (BufferedReader temp = new BufferedReader(new FileReader(
					"format_method_template.java"))) {
				while (true) {
					String line = temp.readLine();
					if (line == null) {
						break;
					}

					// Only one placeholder kind is handled per line, in this order: #CLASS_NAME#,
					// #OUTPUT_SIZE#, the format block, #FILTERCASE#.
					if (line.indexOf("#CLASS_NAME#") >= 0) {
						out.println(line.replaceAll("#CLASS_NAME#", class_name));
					} else if (line.indexOf("#OUTPUT_SIZE#") >= 0) {
						out.println(line.replaceAll("#OUTPUT_SIZE#",
								String.valueOf(this.fieldList.size())));
					} else {
						Field field;
						// Lines between the BEGIN and END markers are collected, then written once
						// per field with #OUTPUT_INDEX# set to its index; marker lines are not
						// written. Without an END marker the block is emitted at end of template.
						if (line.indexOf("#BEGIN_FORMAT_STATEMENTS#") >= 0) {
							ArrayList<String> fmt_lines = new ArrayList<String>();

							while (true) {
								line = temp.readLine();
								if (line == null || line.indexOf("#END_FORMAT_STATEMENTS#") >= 0) {
									for (int i = 0; i < this.fieldList
											.size(); ++i) {
										field = this.fieldList.get(i);

										for (int j = 0; j < fmt_lines.size(); ++j) {
											String fmt_line = fmt_lines
													.get(j);
											if (fmt_line
													.indexOf("#OUTPUT_INDEX#") >= 0) {
												fmt_line = fmt_line
														.replaceAll(
																"#OUTPUT_INDEX#",
																String.valueOf(i));
											}

											if (fmt_line
													.indexOf("#FORMAT_STATEMENT#") >= 0) {
												// The statement goes in as literal text.
												fmt_line = fmt_line
														.replace(
																"#FORMAT_STATEMENT#",
																field.javaStatement);
											}

											if (fmt_line
													.indexOf("#OUTPUT_SIZE#") >= 0) {
												fmt_line = fmt_line
														.replaceAll(
																"#OUTPUT_SIZE#",
																String.valueOf(this.fieldList
																		.size()));
											}

											out.println(fmt_line);
										}
									}
									break;
								}

								fmt_lines.add(line);
							}
						} else if (line.indexOf("#FILTERCASE#") >= 0) {
							// The whole filter case is parsed as one expression from index 0, so
							// its $n become input[n-1] and can raise the minimum field count.
							field = this.new Field();
							field.beginStatement(-1);
							field.endPattern(new StringBuffer(this.filterCase),
									this.filterCase.length());
							out.println(line.replace("#FILTERCASE#",
									field.javaStatement));
						} else {
							out.println(line);
						}
					}
				}
			} catch (FileNotFoundException e) {
				// Each output is the expression's value trimmed, so every expression must yield a
				// String. With filter case $1.equals("1000"), a row whose first field is 1000
				// returns null and is dropped.
				out.println("public class " + class_name + " {");
				out.println("    public static String[] format(String[] input) {");
				out.println("        String[] output = new String["
						+ this.fieldList.size() + "];");

				for (int i = 0; i < this.fieldList.size(); ++i) {
					Field field = fieldList.get(i);
					out.println("        output[" + i + "] = ("
							+ field.javaStatement + ").trim();");
				}

				Field filterField = this.new Field();
				filterField.beginStatement(-1);
				filterField.endPattern(new StringBuffer(this.filterCase),
						this.filterCase.length());
				out.println("        if( " + filterField.javaStatement + " ) {");
				out.println("                return null;");
				out.println("        }");
				out.println("        return output;");
				out.println("    }");
				out.println("}");
			} finally {
				out.close();
			}
			// Compiles with in-process javac; a nonzero status aborts construction, so nothing
			// enters the pool.
			int status = Main
					.compile(new String[] { class_name + ".java" });
			if (status != 0) {
				throw new Exception("编译" + class_name + ".java 失败: " + status);
			} else {
				// The class is loaded by name through CachedClassLoader, and its static
				// format(String[]) is kept for field2db.
				this.format_method = (new CachedClassLoader()).loadClass(
						class_name).getMethod("format",
						new Class[] { String[].class });
			}
		}

		/**
		 * One %expr% span: the positions of its two % in the SQL and the expression rewritten as
		 * Java.
		 */
		private class Field {
			int stmtBeginIdx = -1;
			int stmtEndIdx = -1;
			String javaStatement;

			public boolean isWaitEndOfStatement() {
				return this.stmtBeginIdx >= 0 && this.stmtEndIdx < 0;
			}

			public boolean isEndStatement() {
				return this.stmtEndIdx >= 0;
			}

			public void beginStatement(int idx) {
				this.stmtBeginIdx = idx;
			}

			/**
			 * Takes the text strictly between the two positions, trimmed; a begin of -1 takes it
			 * from index 0.
			 */
			public void endPattern(StringBuffer sql, int idx) {
				this.stmtEndIdx = idx;
				this.javaStatement = sql.substring(this.stmtBeginIdx + 1,
						this.stmtEndIdx).trim();
				this.parserStatement();
			}

			// Rewrites $n references to input[n-1] and tracks the highest n used.
			private void parserStatement() {
				StringBuffer stmt = new StringBuffer();
				Matcher m = File2DB.pFieldIdx.matcher(this.javaStatement);

				while (m.find()) {
					int fIdx = Integer.parseInt(m.group(1));
					// The highest n across all fields and the filter case becomes
					// file_min_field_count.
					if (fIdx > SqlInfo.this.file_min_field_count) {
						SqlInfo.this.file_min_field_count = fIdx;
					}

					// $3 becomes input[2]; the replacement holds no $ or backslash, so
					// appendReplacement copies it as is.
					m.appendReplacement(stmt, "input[" + (fIdx - 1) + "]");
				}

				m.appendTail(stmt);
				this.javaStatement = stmt.toString();
			}
		}
	}

	/**
	 * Called per candidate line with its 1-based number and split fields; returning false skips
	 * the line without counting it.
	 */
	public interface Filter {
		boolean isToDB(int lineNum, String[] fields);
	}
}
