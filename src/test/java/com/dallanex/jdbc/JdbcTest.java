/*
 * Exercises ConnectionFactory and the loaders Sql2DB, File2DB, File2DB2 and File2DB_COMMIT against
 * table test.test, which has id and amount columns. The settings and schema are copied into the
 * working directory once, and the table is emptied before each test. rows() reads the table back
 * as one sorted string for comparison. Each test writes its input file with file() and checks the
 * rows and, where a loader reports them, its counts, head lines and tail lines.
 */
package com.dallanex.jdbc;

import static org.junit.Assert.*;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Arrays;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class JdbcTest {
	/**
	 * %$1% and %$2% take the first and second field of each line.
	 */
	private static final String INSERT = "INSERT INTO test.test(id, amount) VALUES (%$1%, %$2%)";

	/** The shipped settings and schema, as the README has them used: in the working directory. */
	@BeforeClass
	public static void schema() throws Exception {
		// The files are copied because ConnectionFactory reads jdbc.properties from the working
		// directory.
		for (String name : new String[] { "jdbc.properties", "schema.sql", "test.txt" }) {
			Files.copy(Paths.get(System.getProperty("project.basedir"), name), Paths.get(name),
					StandardCopyOption.REPLACE_EXISTING);
		}
		Sql2DB.main(new String[] { "schema.sql" });
	}

	@Before
	public void empty() throws Exception {
		// Emptying the table before every test keeps each test's expected rows independent of the
		// order the tests run in.
		execute("DELETE FROM test.test");
	}

	private static void execute(String sql) throws Exception {
		// Auto-commit is on, so each statement takes effect without an explicit commit.
		try (Connection conn = ConnectionFactory.getConnection(true); Statement st = conn.createStatement()) {
			st.executeUpdate(sql);
		}
	}

	private static String rows() throws Exception {
		StringBuilder sb = new StringBuilder();
		try (Connection conn = ConnectionFactory.getConnection(true); Statement st = conn.createStatement();
				ResultSet rs = st.executeQuery("SELECT id, amount FROM test.test ORDER BY id")) {
			while (rs.next()) {
				// Rows s1 with 1 and s2 with 2 give s1:1,s2:2; an empty table gives an empty
				// string.
				sb.append(sb.length() > 0 ? "," : "").append(rs.getString(1)).append(':').append(rs.getInt(2));
			}
		}
		return sb.toString();
	}

	private static String file(String name, String... lines) throws Exception {
		// A final line break is added so the last line ends like all the others.
		Files.write(Paths.get(name), (String.join("\n", lines) + "\n").getBytes(StandardCharsets.UTF_8));
		return name;
	}

	@Test
	public void sql2dbRunsAScriptSkippingBlankLinesWithAndWithoutBatch() throws Exception {
		file("rows.sql", "INSERT INTO test.test VALUES('s1', 1)", "", "INSERT INTO test.test VALUES('s2', 2)",
				"INSERT INTO test.test VALUES('s3', 3)");
		Sql2DB.main(new String[] { "rows.sql" });
		assertEquals("s1:1,s2:2,s3:3", rows());
		execute("DELETE FROM test.test");
		// The second run passes 2 for batching and must give the same three rows.
		Sql2DB.main(new String[] { "rows.sql", "2" });
		assertEquals("s1:1,s2:2,s3:3", rows());
	}

	@Test
	public void file2dbMainLoadsTestTxtLeavingOutTheFilterCase() throws Exception {
		File2DB.main(new String[0]);
		assertEquals("1001:20,1002:30", rows());

		// the same SQL with another filter case
		Connection conn = ConnectionFactory.getConnection(true);
		File2DB.getInstance("INSERT INTO test.test(id, amount)     VALUES (%$1%, %$2%)", "$1.equals(\"1001\")")
				.file2db(conn, "test.txt", ",");
		conn.close();
		// The second load adds 1000:10 and a second 1002:30 but no 1001, so a line whose filter
		// case holds is skipped.
		assertEquals("1000:10,1001:20,1002:30,1002:30", rows());
	}

	@Test
	public void file2dbByDelimiterKeepsHeadAndTailAndSkipsFilteredAndShortLines() throws Exception {
		File2DB f2db = File2DB.getInstance("INSERT INTO test.test(id, amount) VALUES (%$1.toUpperCase()%, %$2%)",
				"$1.equals(\"drop\")");
		// Lines are dropped both by this lambda (skip,3) and by the filter case (drop,2).
		f2db.setFilter((lineNum, fields) -> !fields[0].equals("skip"));
		// This connection has auto-commit off, so the commit below is needed before rows(), on
		// another connection, can see the inserts.
		Connection conn = ConnectionFactory.getConnection("jdbc230ps");
		f2db.file2db(conn, file("delim.txt", "H1", "H2", "a,1", "drop,2", "short", "skip,3", "b,4", "T1"), ",", 3, 1);
		conn.commit();
		conn.close();
		// a and b come out upper case from the expression, and short has no second field, so it is
		// skipped.
		assertEquals("A:1,B:4", rows());
		assertEquals(Arrays.asList("H1", "H2"), f2db.getHeadLines());
		assertEquals(Arrays.asList("T1"), f2db.getTailLines());
	}

	@Test
	public void file2dbByWidthsWithVarAndBatchWritesEveryRow() throws Exception {
		File2DB f2db = File2DB.getInstance(INSERT);
		f2db.setBatchNum(2);
		// setVar fixes $2 at 9 for every line until clearVar is called.
		f2db.setVar(2, "9");
		Connection conn = ConnectionFactory.getConnection(true);
		// Width -1 takes the rest of the line, and X is too short for the first width, so it is
		// skipped. Three rows with a batch of 2 show that the last, partial batch is still
		// written.
		f2db.file2db(conn, file("widths.txt", "AB  0012", "CD  0034", "X", "EF  56"), new int[] { 4, -1 });
		assertEquals("AB:9,CD:9,EF:9", rows());

		f2db.clearVar();
		execute("DELETE FROM test.test");
		// After clearVar the second field comes from the line again: 0012 is stored as 12.
		f2db.file2db(conn, "widths.txt", new int[] { 4, -1 });
		assertEquals("AB:12,CD:34,EF:56", rows());
		conn.close();
	}

	@Test
	public void file2dbByDelimiterAndWidthsCutsEachPieceAndSkipsBadLines() throws Exception {
		String sql = "INSERT INTO test.test(id, amount) VALUES (%$1 + $2%, %$3%)";
		int[] widths = { 2, -1, -1 };
		Connection conn = ConnectionFactory.getConnection(true);
		// "EF" has one piece of the two, "G" is shorter than its width
		assertEquals(2, File2DB.getInstance(sql).file2db(conn, file("both.txt", "AB12#0034", "EF", "G#7", "CDxy#5"), "#", widths));
		// AB12#0034 splits at # into AB12 and 0034. AB12 is cut into AB and 12, and $1 + $2 joins
		// them back, giving id AB12 with amount 34.
		assertEquals("AB12:34,CDxy:5", rows());
		assertEquals(2, File2DB2.getInstance(sql).file2db(conn, "both.txt", "#", widths));
		assertEquals(2, File2DB_COMMIT.getInstance(sql).file2db(conn, "both.txt", "#", widths));
		conn.close();
		// Each of the three loaders added the same two rows.
		assertEquals("AB12:34,AB12:34,AB12:34,CDxy:5,CDxy:5,CDxy:5", rows());
	}

	@Test
	public void delimitedLoadersKeepAnEmptyLastField() throws Exception {
		String sql = "INSERT INTO test.test(amount, id) VALUES (%$1%, %$2%)";
		Connection conn = ConnectionFactory.getConnection(true);
		// In "5," the empty second field still counts as a field, giving an empty id with amount
		// 5.
		assertEquals(2, File2DB.getInstance(sql).file2db(conn, file("empty.txt", "5,", "6,x"), ","));
		assertEquals(2, File2DB2.getInstance(sql).file2db(conn, "empty.txt", ","));
		assertEquals(2, File2DB_COMMIT.getInstance(sql).file2db(conn, "empty.txt", ","));
		conn.close();
		// The empty id sorts before x.
		assertEquals(":5,:5,:5,x:6,x:6,x:6", rows());
	}

	@Test
	public void file2db2PutsStatementsIntoTheTemplateAsWritten() throws Exception {
		file("format_method_template.java", "public class #CLASS_NAME# {",
				"    public static String[] format(String[] input) {",
				"        String[] output = new String[#OUTPUT_SIZE#];",
				"        // #BEGIN_FORMAT_STATEMENTS#",
				"        output[#OUTPUT_INDEX#] = #FORMAT_STATEMENT#;",
				"        // #END_FORMAT_STATEMENTS#",
				"        return output;", "    }", "}");
		try {
			Connection conn = ConnectionFactory.getConnection(true);
			File2DB2.getInstance("INSERT INTO test.test(id, amount) VALUES (%\"$\" + $1%, %$2%)")
					.file2db(conn, file("dollar.txt", "a,1"), ",");
			conn.close();
		} finally {
			// The template is deleted in finally so it cannot affect later tests, even if the load
			// fails.
			Files.delete(Paths.get("format_method_template.java"));
		}
		// The $ inside the string literal is kept rather than taken as a field reference.
		assertEquals("$a:1", rows());
	}

	@Test
	public void file2db2AndFile2dbCommitLoadRows() throws Exception {
		Connection conn = ConnectionFactory.getConnection(true);
		File2DB2 f2 = File2DB2.getInstance(INSERT);
		// The bar is escaped, so the delimiter is read as a pattern.
		f2.file2db(conn, file("two.txt", "head", "k1|1", "k2|2"), "\\|", 2);
		assertEquals(Arrays.asList("head"), f2.getHeadLines());
		File2DB_COMMIT fc = File2DB_COMMIT.getInstance(INSERT);
		fc.file2db(conn, file("commit.txt", "k3  3", "k4  4", "tail"), new int[] { 4, -1 }, 1, 1);
		assertEquals(Arrays.asList("tail"), fc.getTailLines());
		conn.close();
		assertEquals("k1:1,k2:2,k3:3,k4:4", rows());
	}

	@Test
	public void getInstanceRefusesAnUnpairedPercent() {
		try {
			File2DB.getInstance("INSERT INTO test.test(id) VALUES (%$1)");
			fail("unpaired % was taken");
		} catch (Exception e) {
			// Only a message mentioning % is checked, not the exception type.
			assertTrue(e.getMessage().contains("%"));
		}
	}
}
