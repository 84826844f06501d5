/*
 * Runs a file of SQL statements, one per line, against a connection from `ConnectionFactory`, and
 * logs how many lines were read, how many statements were run and the total of their update
 * counts. Blank lines are skipped. An optional second argument greater than 0 groups statements
 * into JDBC batches of that size; otherwise each statement runs on its own with `executeUpdate`.
 */
package com.dallanex.jdbc;

import com.dallanex.util.Log4j;

import java.io.BufferedReader;
import java.io.FileReader;
import java.sql.Connection;
import java.sql.Statement;

/**
 * 把文件中每行一条的SQL语句送给数据库执行
 *
 *
 */
public class Sql2DB {
    private static final Log4j log = new Log4j();

    public static void main(String[] args) throws Exception {
        String filename = args[0];
        int batch_num = 0;
        int commit_num = 0;
        // Zero, a missing argument or a negative value all select one-at-a-time execution.
        if (args.length > 1)
            batch_num = Integer.parseInt(args[1]);

        Connection dbConn = ConnectionFactory.getConnection(true);
        Statement stmt = dbConn.createStatement();

        BufferedReader bufFile = new BufferedReader(new FileReader(filename));
        int num = 0;
        int rc = 0;
        try {
            String sql;
            while ((sql = bufFile.readLine()) != null) {
                num++;
                // Leading and trailing spaces are removed from every statement before it is sent.
                if (sql.trim().length() == 0) {
                    log.info("\u7b2c[", Integer.valueOf(num), "]\u884c\u662f\u7a7a\u884c\uff0c\u8df3\u8fc7");
                    continue;
                }
                if (batch_num > 0) {
                    stmt.addBatch(sql.trim());
                    commit_num++;
                    // With a batch size of 100 and 250 statements, batches run after the 100th and
                    // 200th statements, and the last 50 run after the loop.
                    if ((commit_num % batch_num) == 0) {
                        for (int r: stmt.executeBatch()) {
                            rc += r;
                        }
                    }
                } else {
                    rc += stmt.executeUpdate(sql.trim());
                    commit_num++;
                }
            }

            // A remainder of 0 means the last batch already ran inside the loop, so nothing is
            // left to send.
            if (batch_num > 0) {
                //执行剩余不足一批的语句
                if ((commit_num % batch_num) > 0) {
                    for (int r: stmt.executeBatch()) {
                        rc += r;
                    }
                }
            }
        } catch (Exception e) {
            // Any failure stops reading the file, but the finally block still logs the counts so
            // far and closes the file and the connection. Statements already executed are not
            // undone here.
            log.error(e);
        } finally {
            log.info("\u4ece[", filename, "]\u4e2d\u8bfb\u53d6\u4e86[", Integer.valueOf(num), "]\u884c\u8bed\u53e5");
            log.info("\u63d0\u4ea4\u6267\u884c\u4e86[", Integer.valueOf(commit_num), "]\u6761");
            log.info("\u5f71\u54cd\u4e86[", Integer.valueOf(rc), "]\u6761\u8bb0\u5f55");
            bufFile.close();
            stmt.close();
            dbConn.close();
        }
    }
}
